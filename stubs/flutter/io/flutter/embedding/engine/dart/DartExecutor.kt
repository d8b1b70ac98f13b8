// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart): no Dart runs; it is the engine's messenger, handing each call to the handler of its channel on the main thread.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    class DartEntrypoint(dartEntrypointFunctionName: String) {
        companion object {
            fun createDefault() = DartEntrypoint("main")
        }
    }

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    /** Without an engine nothing executes the entry point. */
    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {}

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Hands each call back to this side's handler for that channel and drops the reply; the
     * library sends it to Dart instead.
     */
    override fun send(channel: String, call: MethodCall) {
        val handler = handlers[channel] ?: return
        val deliver = Runnable { handler.onMethodCall(call, MethodChannel.Result { }) }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else Handler(Looper.getMainLooper()).post(deliver)
    }
}
