// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common): a named channel on a messenger; an invoked call goes to the handler registered for that name on the same messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    /**
     * Passes arguments unencoded, where the library encodes them for Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }
}
