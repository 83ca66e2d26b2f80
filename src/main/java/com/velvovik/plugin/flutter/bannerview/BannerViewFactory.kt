package com.velvovik.plugin.flutter.bannerview

import android.content.Context
import android.widget.FrameLayout
import com.velvovik.plugin.flutter.bridge.MediationManagerMethodHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates the platform view that holds a banner: a container with the view id as its id.
 */
class BannerViewFactory(
    private val binding: FlutterPlugin.FlutterPluginBinding,
    mediationManagerHandler: MediationManagerMethodHandler
) : PlatformViewFactory() {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val container = FrameLayout(context ?: binding.applicationContext).apply { id = viewId }
        return object : PlatformView {
            override fun getView() = container
        }
    }
}
