package org.sydevio.retrogamecollector.ui.components.flutter

import android.content.Context
import android.net.Uri
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.datasource.FlutterStandaloneCommunicatorProtocol
import org.sydevio.retrogamecollector.datasource.YearOverviewCommunicator

class FlutterStandaloneActivity : FlutterActivity() {

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        return Companion.flutterEngine(context)
    }

    override fun onStart() {
        super.onStart()
        // Hand the activity reference to the year overview communicator on every start
        (GlobalSessionManager.flutterStandaloneCommunicator as? YearOverviewCommunicator)?.activityRef = this
    }
    companion object {
        private const val flutterEngineName = "flutterStandalone"

        fun url(routeHost: String, parameters: Map<String, String>) : String {
            val builder = Uri.Builder()
            builder.scheme("rgc").authority(routeHost)

            parameters.forEach {
                builder.appendQueryParameter(it.key, it.value)
            }
            val url = builder.build().toString()

            return url
        }

        /**
         * The engine counts as dead if either holder has lost it, so a cached engine without the
         * session reference, or the reverse, is replaced.
         */
        fun flutterEngineDied() : Boolean {
            if (GlobalSessionManager.flutterEngine == null
                || !FlutterEngineCache.getInstance()
                    .contains(flutterEngineName)) {
                return true
            }
            return false
        }

        fun flutterEngine(context: Context, preferredRoute: String? = null): FlutterEngine {

            val engine: FlutterEngine? = if (!flutterEngineDied()) {
                GlobalSessionManager.flutterEngine
            } else {
                val engine = FlutterEngine(context)

                // The initial route only affects a newly built engine and is set before the Dart
                // entrypoint runs, so the first screen sees it.
                if (preferredRoute != null) {
                    engine.navigationChannel.setInitialRoute(preferredRoute);
                }

                val entrypoint =
                    io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint.createDefault()

                engine.dartExecutor.executeDartEntrypoint(entrypoint)

                FlutterEngineCache.getInstance().put(flutterEngineName, engine)
                GlobalSessionManager.flutterSystemCommunicator =
                    MethodChannel(
                        engine.dartExecutor.binaryMessenger,
                        "org.sydevio.fluttertalk.system"
                    )
                GlobalSessionManager.flutterEngine = engine

                engine
            }

            return engine ?: FlutterEngine(context)
        }
        fun openFlutter(
            route: String,
            parameters: Map<String, String>,
            communicator: FlutterStandaloneCommunicatorProtocol?,
            context: Context
        ) {
            val url = url(route, parameters)

            flutterEngine(context, url)

            GlobalSessionManager.flutterStandaloneCommunicator = communicator

            communicator?.startFlutterSession();

            val system =  GlobalSessionManager.flutterSystemCommunicator

            // The route is sent on both paths: a running engine switches to it, and a new one
            // receives the URL it already started with.
            if (system != null) {
                system.invokeMethod("route", url)
            }
        }
    }
}
