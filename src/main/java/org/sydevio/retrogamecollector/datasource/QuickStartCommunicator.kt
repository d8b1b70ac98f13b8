/*
 * Connects the quick-start Flutter screen to native navigation. It opens a MethodChannel on the
 * shared engine's Dart executor, created lazily on first use. Calls are handled only after
 * startFlutterSession installs the handler. "requestUrl" opens the string argument as a URL, and
 * "defaultTileTapped" opens eBay.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity

class QuickStartCommunicator(val context: Context): FlutterStandaloneCommunicatorProtocol {

    private val messageChannel: MethodChannel by lazy {
        MethodChannel(FlutterStandaloneActivity.flutterEngine(context).dartExecutor, "org.sydevio.fluttertalk.quickstart")
    }

    override fun startFlutterSession() {
        // Every call is answered with success(null) before dispatch, so Dart never waits on
        // navigation. Unknown method names also get success and do nothing.
        messageChannel.setMethodCallHandler { methodCall, result ->
            result.success(null)

            when(methodCall.method) {
                "requestUrl" -> {
                    // A missing or non-string argument casts to null, and no URL is opened.
                    val urlString: String? = methodCall.arguments as? String
                    urlString?.let {
                        ActivityCoordinator.openUrl(context, it)
                    }

                }
                "defaultTileTapped" -> {
                    ActivityCoordinator.openEBay("", false, context)
                }
            }
        }
    }
}
