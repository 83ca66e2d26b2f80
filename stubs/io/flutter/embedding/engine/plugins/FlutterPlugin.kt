// Stand-in for the Flutter engine's embedding, which no registry here serves: only the members
// that this project calls. The host (the engine, or an example) builds the binding.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(flutterPluginBinding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context) {
        val binaryMessenger = BinaryMessenger()
        val platformViewRegistry = PlatformViewRegistry()
    }
}
