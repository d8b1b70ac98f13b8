/*
 * Listens on a Flutter method channel for Retro Game Daily calls and maps each known method name
 * to a preference change or an analytics event. The channel is created lazily from the shared
 * Flutter engine, so nothing is bound until startFlutterSession installs the handler.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.util.Analytics

/**
 * RGDCommunicator (forwards Retro Game Daily events from the Flutter side)
 */
class RGDCommunicator(val context: Context)
    : FlutterStandaloneCommunicatorProtocol {

    private val messageChannel: MethodChannel by lazy {
        MethodChannel(FlutterStandaloneActivity.flutterEngine(context).dartExecutor, "org.sydevio.fluttertalk.retrogamedaily")
    }

    override fun startFlutterSession() {
        // Every call is answered with success before dispatch, so unknown method names also
        // succeed and are then ignored.
        this.messageChannel.setMethodCallHandler { call, result ->
            result.success(null)

            when (call.method) {
                "hideFromOverview" -> Preferences.setHideRetroGameDaily(true)
                "unhideFromOverview" -> Preferences.setHideRetroGameDaily(false)
                "readArticle" -> Analytics.Event.RGDArticleRead.log()
            }
        }
    }
}
