// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common): carries method calls between the channels of one engine.
package io.flutter.plugin.common

/**
 * Passes MethodCall objects; the library passes bytes.
 */
interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler that receives calls sent on channel. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Delivers call to the handler registered for channel, if any. */
    fun send(channel: String, call: MethodCall)
}
