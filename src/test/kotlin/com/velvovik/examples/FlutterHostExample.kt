/*
 * Drives the plugin the way a Flutter engine would. It prints the registered channels and view
 * types, the answer of one channel, the banner view, and the last activity around attach and
 * detach.
 */
package com.velvovik.examples

import android.app.Activity
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.plugin.flutter.CASFlutter
import com.velvovik.plugin.flutter.CASFlutterContext
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the Flutter host's part, and no more, on the stand-in in stubs/: attaches the plugin and
 * prints what it registered. Run: mvn -q test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    @Test
    fun run() {
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication())
        val plugin = CASFlutter()
        plugin.onAttachedToEngine(binding)
        println("Channels: ${binding.binaryMessenger.handlers.keys}")
        println("View types: ${binding.platformViewRegistry.factories.keys}")

        // Uses the first registered channel. A MethodHandler channel answers notImplemented, so
        // that is the only callback overridden.
        val channel = binding.binaryMessenger.handlers.keys.first()
        binding.binaryMessenger.send(channel, MethodCall("getSDKVersion", null), object : MethodChannel.Result {
            override fun notImplemented() = println("$channel answered: not implemented")
        })
        // BannerViewFactory returns a FrameLayout whose id is the view id, here 1.
        val banner = binding.platformViewRegistry.factories.getValue("<cas-banner-view>")
            .create(RuntimeEnvironment.getApplication(), 1, null).getView()
        println("Banner view: $banner with id ${banner?.id}")

        // Attaches a fully set-up Robolectric activity. CASFlutterContext returns lastActivity in
        // place of the application context while it is set, so it is printed before and after
        // detaching.
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        println("Last activity: ${(ServiceLocator.contextService as CASFlutterContext).lastActivity}")
        plugin.onDetachedFromActivity()
        println("After detach: ${(ServiceLocator.contextService as CASFlutterContext).lastActivity}")
    }
}
