// Stand-in for the Flutter engine's embedding, which no registry here serves: only the members
// that this project calls. The registry records each factory by its view type.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

class PlatformViewRegistry {
    val factories = LinkedHashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewType, factory) == null
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

interface PlatformView {
    fun getView(): View?
}
