// Stand-in for the Flutter engine's embedding, which no registry here serves: only the members
// that this project calls. The messenger records each channel's handler and hands a call to it.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()

    // As the engine does, a call on a channel with no handler is answered as not implemented.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun notImplemented()
    }
}
