/*
 * Keeps one decoded image in memory behind a soft reference, layered on the file handling
 * inherited from FileCacheLoader. Reads try memory first and then decode the cache file. Writes
 * decode the incoming bytes before the base class clears its download task. Deletion drops the
 * in-memory copy before the file is removed.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.FileInputStream
import java.lang.ref.SoftReference

internal class BitmapCacheLoader : FileCacheLoader() {

    /**
     * Under memory pressure the garbage collector may clear this reference, and the next
     * loadContent then decodes the file again.
     */
    private var cachedBitmap: SoftReference<Bitmap>? = null

    override fun loadContent(target: CacheTarget, logger: CacheLogger): Any? {
        // A live cached bitmap is returned at once; otherwise the file from getCacheFile is
        // decoded and its path is logged with the result.
        return cachedBitmap?.get() ?: run {
            val file = getCacheFile(target)
            if (file != null && file.exists()) {
                val path = file.absolutePath
                try {
                    val options = BitmapFactory.Options()
                    FileInputStream(file).use {
                        val image = BitmapFactory.decodeStream(it, null, options)
                        // These returns leave loadContent itself once use has closed the stream,
                        // so a finished decode never reaches the trailing null.
                        return if (image == null) {
                            logger.warning(target.name + " Bitmap load in memory failed $path")
                            null
                        } else {
                            logger.info(target.name + " Bitmap load in memory successes $path")
                            cachedBitmap = SoftReference(image)
                            image
                        }
                    }
                } catch (t: Throwable) {
                    Log.e("CASTargetAds", "Catched Create " + target.name + " bitmap " + path, t)
                }
            }
            // Reached when there is no path, the file is missing, or decoding threw.
            null
        }
    }

    override fun setContent(target: CacheTarget, data: ByteArray?) {
        // Bytes are decoded only for a ready target with data, but super.setContent runs in every
        // case so the download task is always cleared.
        if (target.isReady && data != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                if (bitmap != null)
                    cachedBitmap = SoftReference(bitmap)
            } catch (t: Throwable) {
                Log.e("CASTargetAds", "Catched Create " + target.name + " bitmap", t)
            }
        }
        super.setContent(target, data)
    }

    override fun deleteCache(target: CacheTarget) {
        cachedBitmap = null
        super.deleteCache(target)
    }

}
