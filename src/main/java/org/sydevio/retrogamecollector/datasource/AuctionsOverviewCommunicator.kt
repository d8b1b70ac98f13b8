/*
 * Connects a Flutter auction overview screen to native code over a MethodChannel on the standalone
 * Flutter engine. Once startFlutterSession registers the handler, each call is answered with a
 * null success. A "requestUrl" call logs an analytics event and opens its argument as a URL if
 * that argument is a String.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.util.Analytics

class AuctionsOverviewCommunicator(val context: Context) : FlutterStandaloneCommunicatorProtocol {
    /**
     * Created lazily, so the engine is first looked up when startFlutterSession runs.
     */
    private val messageChannel: MethodChannel by lazy {
        MethodChannel(
            FlutterStandaloneActivity.flutterEngine(context).dartExecutor,
            "org.sydevio.fluttertalk.auctionoverview"
        )
    }

    override fun startFlutterSession() {
        messageChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            result.success(null)

            if (call.method == "requestUrl") {
                Analytics.Event.EBayDirectOverview.log()
                (call.arguments as? String)?.let { url ->
                    ActivityCoordinator.openUrl(context, url)
                }
            }
        }
    }
}
