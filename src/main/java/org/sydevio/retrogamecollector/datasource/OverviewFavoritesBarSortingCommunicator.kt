/*
 * Bridges a native screen and a Flutter sorting-list view for the favorites bar. The companion's
 * parameters builds the launch payload. startFlutterSession registers a handler on a lazily
 * created method channel. Incoming identifier lists are decoded the same way the payload was
 * encoded and are handed to onDidUpdateSortingList. Updates reach the callback only after
 * startFlutterSession has been called.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import android.util.Base64
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.beust.klaxon.Parser
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.overview.SortingListItem

class OverviewFavoritesBarSortingCommunicator(
    context: Context,
    val onDidUpdateSortingList: (List<String>) -> Unit
) :
    FlutterStandaloneCommunicatorProtocol {
    companion object {
        // Sorting items are sent to Flutter as URL-safe base64 encoded JSON
        fun parameters(sortingItems: List<SortingListItem>): Map<String, String> {
            // The items sit under "elements" beside a fixed "type" of "FAV", so the Flutter side
            // receives one JSON object rather than a bare array.
            val json = Klaxon().toJsonString(
                mapOf(
                    "elements" to sortingItems,
                    "type" to "FAV"
                )
            )
            val parameterString =
                String(Base64.encode(json.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE))
            return mapOf("json" to parameterString)
        }
    }

    /**
     * Lazy, so the Flutter engine for this context is first looked up when startFlutterSession
     * touches the channel.
     */
    private val messageChannel by lazy {
        MethodChannel(
            FlutterStandaloneActivity.flutterEngine(context).dartExecutor,
            "org.sydevio.fluttertalk.sortinglist"
        )
    }

    override fun startFlutterSession() {
        messageChannel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                // Every call is answered with success before it is handled, so the Dart caller
                // never sees an error, even for unknown methods or unreadable payloads.
                result.success(null)

                when (call.method) {
                    "didUpdateSortingList" -> {
                        // These flags must match those in parameters, or decoding will not mirror
                        // the encoding.
                        val bytes = Base64.decode(
                            call.arguments.toString(),
                            Base64.NO_PADDING or
                                    Base64.NO_WRAP or
                                    Base64.URL_SAFE
                        )
                        val string = String(bytes)

                        (Parser().parse(StringBuilder(string)) as? JsonObject)?.let {
                            val identifiers = it.array<String>("identifiers")

                            // A missing "identifiers" array likewise skips the callback, while an
                            // empty one is passed on as an empty list.
                            identifiers?.let {
                                onDidUpdateSortingList(it.toList())
                            }
                        }
                    }
                }
            }
        })
    }
}
