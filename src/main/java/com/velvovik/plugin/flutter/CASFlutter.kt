/*
 * Connects the SDK to a Flutter engine through one shared CASFlutterContext. When attached, it
 * registers that context with ServiceLocator, builds the handler objects around the plugin binding
 * and registers a banner platform view factory. The consent flow and mediation manager handlers go
 * to the manager builder handler, and the mediation manager handler also goes to the banner
 * factory. The activity callbacks keep the context's lastActivity set to the current activity or
 * null.
 */
package com.velvovik.plugin.flutter

import com.velvovik.plugin.flutter.bannerview.BannerViewFactory
import com.velvovik.plugin.flutter.bridge.AdSizeMethodHandler
import com.velvovik.plugin.flutter.bridge.AdsSettingsMethodHandler
import com.velvovik.plugin.flutter.bridge.CASMethodHandler
import com.velvovik.plugin.flutter.bridge.ConsentFlowMethodHandler
import com.velvovik.plugin.flutter.bridge.ManagerBuilderMethodHandler
import com.velvovik.plugin.flutter.bridge.MediationManagerMethodHandler
import com.velvovik.plugin.flutter.bridge.TargetingOptionsMethodHandler

import com.velvovik.internal.services.ServiceLocator

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class CASFlutter : FlutterPlugin, ActivityAware {
    /**
     * This stays null until onAttachedToEngine, and the activity callbacks do nothing while it is
     * null.
     */
    private var flutterContext: CASFlutterContext? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext

        // also stores the new context in the field before apply runs, so it is set before any
        // handler is built.
        CASFlutterContext(context).also { flutterContext = it }.apply {
            // The SDK finds its context, such as the promo cache folder, through this service.
            ServiceLocator.contextService = this

            val consentFlowHandler = ConsentFlowMethodHandler(flutterPluginBinding, this)
            // These two are kept in locals because the manager builder handler and the banner
            // factory take these same instances.
            val mediationManagerHandler =
                MediationManagerMethodHandler(flutterPluginBinding, this)
            // The other handlers are only constructed, and no reference to them is kept here.
            AdSizeMethodHandler(flutterPluginBinding)
            AdsSettingsMethodHandler(flutterPluginBinding)
            CASMethodHandler(flutterPluginBinding, this)
            ManagerBuilderMethodHandler(
                flutterPluginBinding,
                consentFlowHandler,
                mediationManagerHandler,
                this
            )
            TargetingOptionsMethodHandler(flutterPluginBinding)

            //Banner
            val bannerViewFactory = BannerViewFactory(flutterPluginBinding, mediationManagerHandler)
            // Flutter platform views are created by this view type, so the Dart side must use the
            // same string.
            flutterPluginBinding.platformViewRegistry.registerViewFactory("<cas-banner-view>", bannerViewFactory)
        }
    }

    /**
     * Nothing is released on detach, and the context stays registered with ServiceLocator.
     */
    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {}
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        flutterContext?.apply {
            lastActivity = binding.activity
        }
    }

    override fun onDetachedFromActivity() {
        flutterContext?.apply {
            lastActivity = null
        }
    }

    /**
     * A configuration change runs as a detach then an attach, so lastActivity is cleared and then
     * set to the new activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
