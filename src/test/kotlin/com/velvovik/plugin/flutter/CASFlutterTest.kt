/*
 * Robolectric tests check what attaching CASFlutter leaves behind: handlers on the binding's
 * messenger, a view factory in its registry, and the context held by the global
 * ServiceLocator.contextService. JUnit builds a fresh test instance per method, so each test gets
 * a new binding and plugin attached in the field initializers. The activity callbacks are then
 * driven in the host's order.
 */
package com.velvovik.plugin.flutter

import android.app.Activity
import android.widget.FrameLayout
import com.velvovik.internal.services.ServiceLocator
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CASFlutterTest {

    private val application = RuntimeEnvironment.getApplication()
    private val binding = FlutterPlugin.FlutterPluginBinding(application)
    private val plugin = CASFlutter().apply { onAttachedToEngine(binding) }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun attachRegistersHandlersFactoryAndContext() {
        var answers = 0
        // The stub Result has only notImplemented, so this counter is the number of calls
        // answered.
        val result = object : MethodChannel.Result {
            override fun notImplemented() {
                answers++
            }
        }
        val messenger = binding.binaryMessenger
        // Seven channels, each with a handler of its own class.
        assertEquals(7, messenger.handlers.values.map { it.javaClass }.toSet().size)
        // The method name "any" is not expected to match, so seven answers means every registered
        // handler replied notImplemented.
        for (channel in messenger.handlers.keys) messenger.send(channel, MethodCall("any", null), result)
        assertEquals(7, answers)
        assertEquals(setOf("<cas-banner-view>"), binding.platformViewRegistry.factories.keys)
        // With no activity attached, the context service falls back to the application context.
        assertSame(application, ServiceLocator.contextService!!.getContextOrNull())
    }

    @Test
    fun pluginTracksTheActivity() {
        val context = ServiceLocator.contextService!!
        val first = activity()
        val second = activity()
        plugin.onAttachedToActivity(ActivityPluginBinding(first))
        assertSame(first, context.getContextOrNull())
        plugin.onDetachedFromActivityForConfigChanges()
        // Detaching for a config change drops the activity, and the application context is
        // returned again.
        assertSame(application, context.getContextOrNull())
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(second))
        // The cast assumes the shared service is the plugin's CASFlutterContext.
        assertSame(second, (context as CASFlutterContext).lastActivity)
        plugin.onDetachedFromActivity()
        assertEquals(null, context.lastActivity)
    }

    @Test
    fun factoryCreatesBannerView() {
        val factory = binding.platformViewRegistry.factories.getValue("<cas-banner-view>")
        // The factory is expected to use the given viewId, here 7, as the FrameLayout's id.
        val view = factory.create(activity(), 7, null).getView() as FrameLayout
        assertEquals(7, view.id)
    }
}
