/*
 * Opens a MethodChannel on the shared Flutter engine for the release-year screen and handles its
 * calls once startFlutterSession runs.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity

class YearOverviewCommunicator (val context: Context): FlutterStandaloneCommunicatorProtocol {

    var activityRef: FlutterStandaloneActivity? = null

    /**
     * Lazy, so the channel is created on first use in startFlutterSession.
     */
    private val messageChannel: MethodChannel by lazy {
        MethodChannel(FlutterStandaloneActivity.flutterEngine(context).dartExecutor, "org.sydevio.fluttertalk.releaseyear")
    }

    override fun startFlutterSession() {
        messageChannel.setMethodCallHandler { call, result ->
            // the Flutter module asks to close its hosting activity
            result.success(null)
            // Every call, including unknown methods, is answered with null before the method name
            // is checked.
            if(call.method == "forceclose"){
                activityRef?.finish()
                if(activityRef == null){
                    System.out.print("not ok")
                }
            }
        }
    }
}
