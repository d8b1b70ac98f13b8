/*
 * Connects a Flutter screen for editing how many copies of each item a game has in each region.
 * inputParameters flattens the game's quantities and labels into strings, and startFlutterSession
 * registers a channel handler that decodes updates back into the game and stores the screen's
 * region settings. Both directions identify regions and items by their position in allRegions and
 * allItems, so the order of those lists must stay the same for the whole session. Messages from
 * Flutter are only handled after startFlutterSession has installed the handler.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.ReleaseRegion
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.util.pgBoolean

class GameQuantityCommunicator (val context: Context, val game: Game, val app: CollectorApp, val onUpdateQuantities: () -> Unit): FlutterStandaloneCommunicatorProtocol {
    /**
     * Created on first access, which is normally when startFlutterSession installs the handler,
     * using the engine that FlutterStandaloneActivity provides for this context.
     */
    private val messageChannel: MethodChannel by lazy {
        MethodChannel(FlutterStandaloneActivity.flutterEngine(context).dartExecutor, "org.sydevio.fluttertalk.gamequantity")
    }

    /**
     * The position in this list is the region index exchanged with Flutter: Default is 0, NTSC 1,
     * PAL 2 and NTSC-J 3.
     */
    private val allRegions = listOf(
        GameRegion.Default,
        GameRegion.NTSC,
        GameRegion.PAL,
        GameRegion.NTSCJ
    )

    // Magazines and cards only track the item itself; custom categories are appended when configured
    private val allItems = (
            if (app.settings.prefs_ContentType == CollectorAppSettings.ContentType.Magazine ||
                app.settings.prefs_ContentType == CollectorAppSettings.ContentType.Card) {
                mutableListOf(GameQuantity.Item.Game)
            }
            else {
                mutableListOf(GameQuantity.Item.Game, GameQuantity.Item.Manual, GameQuantity.Item.Box, GameQuantity.Item.Sealed)
            }
            ).apply {
                // Each custom category adds its item only when its name is set, so indices shift:
                // with categories 0 and 2 set on a non-magazine app the list is Game, Manual, Box,
                // Sealed, U1, U3, and U3 has index 5.
                Preferences.customCategory(0, app)?.let {
                    add(GameQuantity.Item.U1)
                }
                Preferences.customCategory(1, app)?.let {
                    add(GameQuantity.Item.U2)
                }
                Preferences.customCategory(2, app)?.let {
                    add(GameQuantity.Item.U3)
                }
            }



    /**
     * Builds the region labels sent to Flutter; only Default is localized.
     */
    private fun Text(region: GameRegion): String {
        return when (region) {
            GameRegion.NTSC -> "NTSC"
            GameRegion.PAL -> "PAL"
            GameRegion.NTSCJ -> "NTSC-J"
            GameRegion.Default -> context.getString(R.string.defaultText)
        }
    }

    private fun Text(item: GameQuantity.Item): String {
        return when (item) {
            // The Game row uses the media type text for Game and GameOnly media types, and the
            // localized device label for any other type.
            GameQuantity.Item.Game -> if (listOf(GameMediaType.Game, GameMediaType.GameOnly).contains(game.mediaType)) app.settings.mediaType(context, game) else context.getString(R.string.device)
            GameQuantity.Item.Manual -> context.getString(R.string.manual)
            GameQuantity.Item.Box -> context.getString(R.string.box)
            GameQuantity.Item.Sealed -> context.getString(R.string.howManyAreSealed)
            GameQuantity.Item.U1 -> Preferences.customCategory(0, app) ?: "U1"
            GameQuantity.Item.U2 -> Preferences.customCategory(1, app) ?: "U2"
            GameQuantity.Item.U3 -> Preferences.customCategory(2, app) ?: "U3"
        }
    }

    // Encodes a quantity as "regionIndex;V;itemIndex;V;value"
    private fun GameQuantity.toInputParameter(regionList: List<GameRegion>, itemList: List<GameQuantity.Item>): String {
        // Callers pass only quantities that gameValues has filtered, so neither index is -1. For
        // example, NTSC-J, Manual and 2 encode as "3;V;1;V;2".
        val regionIndex = regionList.indexOf(region).toString()
        val itemIndex = itemList.indexOf(item).toString()
        val quantityValue = value.toString()

        return listOf(regionIndex, itemIndex, quantityValue).joinToString(";V;")
    }

    // Parses the query-style output sent back from Flutter
    private fun fromOutput(output: String, regions: List<GameRegion>, items: List<GameQuantity.Item>): GameQuantity? {
        // A placeholder scheme and host let Uri read the query, so "region=2&item=0&value=3"
        // decodes to PAL, Game, 3; a missing or non-numeric field yields null.
        val uri = Uri.parse("rgc://data?$output")
        val region = uri.getQueryParameter("region")?.toIntOrNull()
        val item = uri.getQueryParameter("item")?.toIntOrNull()
        val value = uri.getQueryParameter("value")?.toIntOrNull()
        if (region == null || item == null || value == null) return null

        return GameQuantity(regions[region], items[item], value)
    }

    /**
     * Fields inside each list are separated by ";G;". For magazines and cards sealedIndex is "-1"
     * because Sealed is not in allItems.
     */
    fun inputParameters(): Map<String, String> {
        val regionList = allRegions.joinToString(";G;") { Text(it) }
        val itemList = allItems.joinToString(";G;") { Text(it) }
        val quantities = gameValues().joinToString(";G;") { it.toInputParameter(allRegions, allItems) }

        return mapOf<String,String>(
            "regions" to regionList,
            "items" to itemList,
            "values" to quantities,
            "sealedIndex" to allItems.indexOf(GameQuantity.Item.Sealed).toString(),
            "showAllRegions" to Preferences.gameQuantityShowAllRegions().toString(),
            "selectedRegionIndex" to Preferences.gameQuantityRegionIndex().toString(),
            "defaultRegion" to when (Preferences.region().releaseRegion()) {
                ReleaseRegion.PalEurope -> "PAL"
                ReleaseRegion.NtscUS -> "NTSC"
            }
        )
    }

    /**
     * Drops quantities whose region or item is not offered, such as Manual on a magazine or U2
     * when category 1 has no name.
     */
    private fun gameValues(): List<GameQuantity> {
        val allGameQuantities = game.quantities
        return allGameQuantities.filter { allRegions.contains(it.region) && allItems.contains(it.item) }
    }

    private fun applyGameQuantity(gameQuantity: GameQuantity) {
        game.setQuantity(gameQuantity.region, gameQuantity.item, gameQuantity.value)
    }


    override fun startFlutterSession() {
        // Replies success before handling the call, so the Dart side gets its result even when the
        // arguments cannot be decoded.
        messageChannel.setMethodCallHandler { call, result ->
            result.success(null)

            when (call.method) {
                "didUpdateQuantities" -> {
                    val output = call.arguments.toString()
                    fromOutput(output, allRegions, allItems)?.let {
                        applyGameQuantity(it)
                    }
                    // Runs even when fromOutput returned null and nothing was applied.
                    onUpdateQuantities()
                }
                "didSelectRegion" -> {
                    // The index refers to allRegions; a non-numeric argument makes toInt throw.
                    val regionIndex = call.arguments.toString().toInt()
                    Preferences.setGameQuantityRegionIndex(regionIndex)
                }
                "didToggleShowRegionsSetting" -> {
                    val selected = call.arguments.toString().pgBoolean()
                    Preferences.setGameQuantityShowAllRegions(selected)
                }
            }
        }
    }
}
