/*
 * Carries sorting lists between the Android side and a Flutter screen over a method channel, with
 * JSON wrapped in URL-safe Base64 without padding or line wraps in both directions. parameters
 * builds the outgoing payload from an Identifier and the items. startFlutterSession installs the
 * handler that decodes an incoming list and passes its identifiers to the callback given at
 * construction.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import android.util.Base64

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.beust.klaxon.Parser

import io.flutter.plugin.common.MethodChannel

import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.overview.SortingListItem

/**
 * SortingCommunicator (Sorting List Helper from Flutter to the Android Side.)
 */
class SortingCommunicator(
    context: Context,
    val onDidUpdateSortingList: (List<String>) -> Unit
): FlutterStandaloneCommunicatorProtocol {

    /**
     * Each constant maps to the fixed type string that parameters writes into the outgoing JSON
     * through rawValue.
     */
    enum class Identifier {
        OverviewFavorites, OverviewWidgets;

        fun rawValue(): String {
            return when(this) {
                OverviewFavorites -> "FAV"
                OverviewWidgets -> "OVERVIEWWIDGETS"
            }
        }
    }

    private val messageChannel: MethodChannel by lazy {
        MethodChannel(FlutterStandaloneActivity.flutterEngine(context).dartExecutor, "org.sydevio.fluttertalk.sortinglist")
    }

    override fun startFlutterSession() {
        // The call is acknowledged before its payload is decoded, so the Flutter side gets success
        // whatever happens during parsing.
        this.messageChannel.setMethodCallHandler { call, result ->
            result.success(null)
            when(call.method) {
                "didUpdateSortingList" -> {
                    val content = call.arguments.toString()
                    // These flags must match the ones in parameters so both directions agree on
                    // the alphabet and framing.
                    val json = Base64.decode(content, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
                    val jsonString = String(json)
                    val parser: Parser = Parser()
                    val stringBuilder: StringBuilder = StringBuilder(jsonString)
                    val jsonContent: JsonObject? = parser.parse(stringBuilder) as? JsonObject
                    // If the root is not a JSON object or has no identifiers array, the callback
                    // is not invoked at all.
                    jsonContent?.array<String>("identifiers")?.let {
                        this.onDidUpdateSortingList(it.toList())
                    }
                }
            }
        }
    }

    companion object {
        fun parameters(identifier: Identifier, sortingItems: List<SortingListItem>): Map<String, String> {
            val items = mapOf("elements" to sortingItems, "type" to identifier.rawValue())
            val jsonString = Klaxon().toJsonString(items)
            val base64String = Base64.encode(jsonString.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
            return mapOf("json" to String(base64String))
        }
    }

}
