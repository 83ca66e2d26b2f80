/*
 * Binds each of the plugin's method channels to a handler. Constructing a handler registers it on
 * the engine's binary messenger under its channel name, so creating the object is all the wiring
 * it needs. Every subclass only fixes the channel name and keeps the shared not-implemented
 * answer.
 */
package com.velvovik.plugin.flutter.bridge

import com.velvovik.plugin.flutter.CASFlutterContext
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Listens on its own channel of the engine's messenger. No channel method is handled yet, so each
 * call is answered as not implemented.
 */
open class MethodHandler(binding: FlutterPlugin.FlutterPluginBinding, channelName: String) :
    MethodChannel.MethodCallHandler {

    init {
        // In Flutter, a later handler set for the same channel name replaces this one, so each
        // name should be built once per engine.
        MethodChannel(binding.binaryMessenger, channelName).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}

class AdSizeMethodHandler(binding: FlutterPlugin.FlutterPluginBinding) :
    MethodHandler(binding, "com.velvovik.flutter/ad_size")

class AdsSettingsMethodHandler(binding: FlutterPlugin.FlutterPluginBinding) :
    MethodHandler(binding, "com.velvovik.flutter/ads_settings")

class TargetingOptionsMethodHandler(binding: FlutterPlugin.FlutterPluginBinding) :
    MethodHandler(binding, "com.velvovik.flutter/targeting_options")

class CASMethodHandler(binding: FlutterPlugin.FlutterPluginBinding, flutterContext: CASFlutterContext) :
    MethodHandler(binding, "com.velvovik.flutter/cas")

class ConsentFlowMethodHandler(binding: FlutterPlugin.FlutterPluginBinding, flutterContext: CASFlutterContext) :
    MethodHandler(binding, "com.velvovik.flutter/consent_flow")

class MediationManagerMethodHandler(binding: FlutterPlugin.FlutterPluginBinding, flutterContext: CASFlutterContext) :
    MethodHandler(binding, "com.velvovik.flutter/mediation_manager")

/**
 * Takes the consent flow and mediation manager handlers as arguments, so those must be built
 * before this one.
 */
class ManagerBuilderMethodHandler(
    binding: FlutterPlugin.FlutterPluginBinding,
    consentFlowHandler: ConsentFlowMethodHandler,
    mediationManagerHandler: MediationManagerMethodHandler,
    flutterContext: CASFlutterContext
) : MethodHandler(binding, "com.velvovik.flutter/manager_builder")
