/*
 * Builds, once at construction, the display state for a three-column pricing table for one game:
 * catalogue prices, the user's own recorded values, and averages from the collection manager. Each
 * cell is a CellData holding its text, whether it is emphasised and whether it is shown, and the
 * row flags at the end repeat the same visibility rules. The init block assigns userCurrency
 * before the user column because only that column converts from it. Custom games, missing user
 * values and missing averages fall back to localized placeholder text without emphasis.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CurrencyManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Currency
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.ui.components.ExternalPartyHelper
import org.sydevio.retrogamecollector.util.PGDialog

class GamePricingFragmentViewModel(
    val game: Game,
    val context: Context,
    val collectorApp: CollectorApp,
) {
    /**
     * isStrong is true only when a real value is shown and false for a placeholder; visible
     * follows the rule of the row the cell sits in.
     */
    data class CellData(
        val text: String,
        val isStrong: Boolean,
        val visible: Boolean,
    )

    private val userCurrency: Currency
    /**
     * Evaluated as a property initializer, before init runs; when it is null the whole Other
     * column shows noDataText.
     */
    private val averageValue = SessionManager.collectionManager(collectorApp).averageValueFor(game)
    private val valueModel = ValueModel()
    private val pricingViewModel = GamePricingViewModel(game, collectorApp)
    /**
     * Label for the base price row: consoles, controllers and accessories use the generic device
     * string, while both game media types take their name from the settings. As a when expression
     * it must cover every GameMediaType value.
     */
    val cartText: String = when (game.mediaType) {
        GameMediaType.Consoles, GameMediaType.Controllers, GameMediaType.Accessories -> context.getString(R.string.device)
        GameMediaType.Game, GameMediaType.GameOnly -> collectorApp.settings.mediaType(context, game)
    }
    val searchName: String = game.name

    private val showExtendedVariants: Boolean
    private val showManuals: Boolean
    private val noDataText = context.getString(R.string.nodata)
    private val notSetText = context.getString(R.string.notset)
    /**
     * Names the default currency, while the user column converts from userCurrency, which can
     * differ.
     */
    val currencyText: String = GlobalSessionManager.currencyManager.defaultCurrency().name
    private val rarityVisible: Boolean

    // Main column (game prices)
    val mainRarityText: CellData
    val mainCartText: CellData
    val mainCartManualText: CellData
    val mainCompleteText: CellData
    val mainSealedText: CellData
    val showAmazonButton: Boolean

    // My column (user data)
    val myRarityText: CellData
    val myCartText: CellData
    val myCartManualText: CellData
    val myCompleteText: CellData
    val mySealedText: CellData

    // Other column (average values)
    val otherRarityText: CellData
    val otherCartText: CellData
    val otherCartManualText: CellData
    val otherCompleteText: CellData
    val otherSealedText: CellData

    // Row visibility
    val showRarityRow: Boolean
    val showManualRow: Boolean
    val showBoxedRow: Boolean
    val showSealedRow: Boolean

    init {
        // False for magazine or card content and for GameOnly media, which hides the manual, boxed
        // and sealed rows; a GameOnly entry in a game collection therefore shows only the cart row
        // and, where allowed, the rarity row.
        showExtendedVariants = collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Magazine && collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Card && game.mediaType != GameMediaType.GameOnly
        showManuals = collectorApp.settings.hasManualByDefault
        // Rarity cells and the rarity row appear only when isGameMediatype holds.
        rarityVisible = game.isGameMediatype()

        // ── Main column ──
        mainRarityText = if (game.isCustom) {
            CellData(noDataText, isStrong = false, visible = rarityVisible)
        } else {
            // Rating is shown on a twelve-point scale, so a rating of 7 reads "7 / 12".
            val rating = "${game.rating} / 12"
            CellData(rating, isStrong = true, visible = rarityVisible)
        }
        mainCartText = if (game.isCustom) {
            CellData(noDataText, isStrong = false, visible = true)
        } else {
            // convert is called without a currency here and in the Other column; only the user
            // column passes userCurrency.
            CellData(valueModel.formattedValue(value = valueModel.convert(value = game.price)), isStrong = true, visible = true)
        }
        mainCartManualText = if (game.isCustom) {
            CellData(noDataText, isStrong = false, visible = showExtendedVariants && showManuals)
        } else {
            // Manual, boxed and sealed prices come from pricingViewModel for the default region.
            CellData(valueModel.formattedValue(value = valueModel.convert(value = pricingViewModel.priceManual(region = GameRegion.Default))), isStrong = true, visible = showExtendedVariants && showManuals)
        }
        mainCompleteText = if (game.isCustom) {
            CellData(noDataText, isStrong = false, visible = showExtendedVariants)
        } else {
            CellData(valueModel.formattedValue(value = valueModel.convert(value = pricingViewModel.priceBoxed(region = GameRegion.Default))), isStrong = true, visible = showExtendedVariants)
        }
        mainSealedText = if (game.isCustom) {
            CellData(noDataText, isStrong = false, visible = showExtendedVariants)
        } else {
            CellData(valueModel.formattedValue(value = valueModel.convert(value = pricingViewModel.priceSealed(region = GameRegion.Default))), isStrong = true, visible = showExtendedVariants)
        }

        // ── Currency ──
        userCurrency = GlobalSessionManager.currencyManager.currencies.first {
            it.name == (game.userGameValue?.currency ?: CurrencyManager.systemCurrency.name)
        }
        // The Amazon button needs both a category in the app settings and an Amazon prefix for the
        // current region.
        showAmazonButton = collectorApp.settings.prefs_AMAZONCATEGORY != null && Preferences.region().amazonPrefix() != null

        // ── My column ──
        val userGameValue = game.userGameValue
        // With user values every cell is emphasised; priceA, priceB, priceC and priceSealed fill
        // the cart, cart-with-manual, complete and sealed rows.
        if (userGameValue != null) {
            myRarityText = CellData("${userGameValue.rarity} / 12", isStrong = true, visible = rarityVisible)
            myCartText = CellData(valueModel.formattedValue(value = valueModel.convert(currency = userCurrency, value = userGameValue.priceA)), isStrong = true, visible = true)
            myCartManualText = CellData(valueModel.formattedValue(value = valueModel.convert(currency = userCurrency, value = userGameValue.priceB)), isStrong = true, visible = showExtendedVariants && showManuals)
            myCompleteText = CellData(valueModel.formattedValue(value = valueModel.convert(currency = userCurrency, value = userGameValue.priceC)), isStrong = true, visible = showExtendedVariants)
            mySealedText = CellData(valueModel.formattedValue(value = valueModel.convert(currency = userCurrency, value = userGameValue.priceSealed)), isStrong = true, visible = showExtendedVariants)
        } else {
            // notSetText, not noDataText, marks values the user has not entered.
            myRarityText = CellData(notSetText, isStrong = false, visible = rarityVisible)
            myCartText = CellData(notSetText, isStrong = false, visible = true)
            myCartManualText = CellData(notSetText, isStrong = false, visible = showExtendedVariants && showManuals)
            myCompleteText = CellData(notSetText, isStrong = false, visible = showExtendedVariants)
            mySealedText = CellData(notSetText, isStrong = false, visible = showExtendedVariants)
        }

        // ── Other column ──
        if (averageValue != null) {
            otherRarityText = CellData("${averageValue.rarity} / 12", isStrong = true, visible = rarityVisible)
            otherCartText = CellData(valueModel.formattedValue(value = valueModel.convert(value = averageValue.priceA)), isStrong = true, visible = true)
            otherCartManualText = CellData(valueModel.formattedValue(value = valueModel.convert(value = averageValue.priceB)), isStrong = true, visible = showExtendedVariants && showManuals)
            otherCompleteText = CellData(valueModel.formattedValue(value = valueModel.convert(value = averageValue.priceC)), isStrong = true, visible = showExtendedVariants)
            // Only the sealed average treats a value of zero or less as absent: priceSealed 0.0
            // shows noDataText, while priceA 0.0 is still formatted as a price.
            otherSealedText = if (averageValue.priceSealed > 0.0) {
                CellData(valueModel.formattedValue(value = valueModel.convert(value = averageValue.priceSealed)), isStrong = true, visible = showExtendedVariants)
            } else {
                CellData(noDataText, isStrong = false, visible = showExtendedVariants)
            }
        } else {
            otherRarityText = CellData(noDataText, isStrong = false, visible = rarityVisible)
            otherCartText = CellData(noDataText, isStrong = false, visible = true)
            otherCartManualText = CellData(noDataText, isStrong = false, visible = showExtendedVariants && showManuals)
            otherCompleteText = CellData(noDataText, isStrong = false, visible = showExtendedVariants)
            otherSealedText = CellData(noDataText, isStrong = false, visible = showExtendedVariants)
        }

        // Row flags use the same conditions as the cells, so a hidden row never holds a visible
        // cell.
        showRarityRow = rarityVisible
        showManualRow = showExtendedVariants && showManuals
        showBoxedRow = showExtendedVariants
        showSealedRow = showExtendedVariants
    }

    /**
     * Delegates to ExternalPartyHelper with this game and app, passing the caller's action
     * callback through unchanged.
     */
    fun customSearchDialog(action: (ExternalPartyHelper.Action) -> Unit): PGDialog = ExternalPartyHelper.eBayCustomSearchDialog(context, game, collectorApp, action)
}
