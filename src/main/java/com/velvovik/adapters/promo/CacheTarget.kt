/*
 * Tracks one asset of a promo cache: its state, the loader that handles its file, and the
 * observers waiting for its download. Call validate before anything else, because loader stays
 * null until then and every loader call is skipped while it is null. load either answers ready at
 * once or queues the observer and asks the loader to download. onLoadResult then stores the bytes
 * and drains the queue in the order the observers asked.
 */
package com.velvovik.adapters.promo

import java.io.File
import java.io.Serializable

/**
 * One asset of a PromoCache by type: 1 icon, 2 texture, 4 video, 8 preview. Only type and state
 * are serialized; validate restores the rest.
 */
internal class CacheTarget : Serializable {

    var type = 0

    /**
     * -2 installed, -1 invalid, 0 not loaded, 1 ready.
     */
    var state = 0

    @Transient
    var kit: PromoCache? = null

    @Transient
    private var loader: CacheLoader? = null

    @Transient
    var observers: ObserverQueue? = null

    val isReady: Boolean get() = state == 1

    val name: String
        get() = when (type) {
            1 -> "Icon"
            2 -> "Texture"
            4 -> "Video"
            8 -> "Preview"
            else -> "Target $type"
        }

    val file: File? get() = loader?.getCacheFile(this)

    fun validate(cache: PromoCache) {
        kit = cache
        // Types 1 and 2 get a bitmap loader and every other type gets a file loader; a loader that
        // already exists is kept, so validating twice does not replace it.
        if (loader == null) loader = if (type == 1 || type == 2) BitmapCacheLoader() else FileCacheLoader()
    }

    fun validateContent(): String? = loader?.validateContent(this)

    fun unload() {
        loader?.deleteCache(this)
    }

    fun load(observer: LoadObserver) {
        if (isReady) {
            observer.onLoadResult(this, 1, null)
            return
        }
        (observers ?: ObserverQueue().also { observers = it }).add(observer)
        loader?.startDownload(this, observer)
    }

    fun onLoadResult(code: Int, error: String?, data: ByteArray?) {
        validateContent()
        loader?.setContent(this, data)
        val queue = observers ?: return
        while (true) {
            val observer = queue.head ?: break
            queue.remove(observer)
            observer.onLoadResult(this, code, error)
        }
    }

    companion object {
        fun isFileValid(file: File): Boolean = file.exists() && file.length() > 0
    }
}
