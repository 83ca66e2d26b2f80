/*
 * Maps a cache target to a file in the app cache directory, checks whether that file is valid, and
 * starts one background download of the target's asset. The stored DownloadTask and the
 * next-allowed-request time are shared by calls on the same loader. startDownload sets both,
 * validateContent leaves state alone while the task runs, and setContent clears the task so a new
 * download can start. Refusals and failures reach the target through onLoadResult with numeric
 * codes.
 */
package com.velvovik.adapters.promo

import android.util.Log
import com.velvovik.sdk.base.TaskExecutor
import java.io.File

internal open class FileCacheLoader : CacheLoader {

    /**
     * A non-null task that is not done means a download is in flight.
     */
    private var downloadTask: DownloadTask? = null

    /**
     * Epoch milliseconds before which startDownload refuses new requests.
     */
    private var nextRequestTime = 0L

    override fun getCacheFile(target: CacheTarget): File? {
        // Only types 1, 2 and 4 get a file name; any other type returns null here without changing
        // target.state.
        val ext = when (target.type) {
            1 -> ".icon"
            2 -> ".texture"
            4 -> ".mp4"
            else -> return null
        }
        val cache = target.kit
        if (cache != null) try {
            val context = PromoConfig.contextService?.getContextOrNull()
            val dirFile = File(context?.cacheDir, "/promotargetadcache/")
            dirFile.mkdirs()
            // A suffix of "+0" is dropped: alias "x" with type 4 gives "x.mp4", while suffix "+1"
            // gives "x+1.mp4".
            val suffix = if (cache.suffix == "+0") "" else cache.suffix
            return File(dirFile, cache.alias + suffix + ext)
        } catch (e: SecurityException) {
            Log.e("CASTargetAds", "Get path" + e.localizedMessage)
        } catch (t: Throwable) {
            Log.e("CASTargetAds", "Catched ", t)
        }
        // Reached with a null kit or a thrown error; state -1 makes validateContent report
        // "Invalid".
        target.state = -1
        return null
    }

    override fun validateContent(target: CacheTarget): String? {
        if (target.state == -1) return "Invalid"
        val task = downloadTask
        // While a download runs, the target's state is left unchanged.
        if (task == null || task.isDone) {
            val file = getCacheFile(target)
            // A valid file sets state 1. A target that reports ready without a valid file falls
            // back to 0, and any other state is kept.
            if (file != null && CacheTarget.isFileValid(file)) {
                target.state = 1
            } else if (target.isReady) {
                if (PromoConfig.isDebug) Log.d(
                    "CASTargetAds",
                    "validContent: " + target.name + " set Ready but file not found " + file
                )
                target.state = 0
            }
        }
        return null
    }

    /**
     * The checks run in a fixed order and the first that fails reports and returns: no path (-1),
     * executor unavailable (2), download running (only logged), throttled (5), no kit (-1).
     */
    override fun startDownload(target: CacheTarget, logger: CacheLogger) {
        val file = target.file
        if (file == null) {
            target.onLoadResult(
                -1,
                "Cache path is NULL",
                null
            )
            return
        }
        if (!TaskExecutor.isAvailable) {
            target.onLoadResult(
                2,
                null,
                null
            )
            return
        }
        val task = downloadTask
        if (task != null && !task.isDone) {
            logger.info("Cache still loading and wait are done.")
            return
        }
        val nowTime = System.currentTimeMillis()
        if (nextRequestTime > nowTime) {
            target.onLoadResult(
                5,
                "Request cannot be so often. Please wait.",
                null
            )
            return
        }
        val cache = target.kit
        if (cache == null) {
            target.onLoadResult(
                -1,
                "Cache App is NULL",
                null
            )
            return
        }
        // The throttle is set before the URL is resolved, so even an unsupported type blocks for
        // 20 s. For example, a request accepted at 1,000,000 ms makes any call before 1,020,000 ms
        // get code 5.
        nextRequestTime = nowTime + 20000
        var url = cache.getAssetUrl(target.type)
        // An empty or "default" URL is rebuilt from alias and suffix for types 4 and 2, keeping a
        // "+0" suffix. Other types end with -1.
        if (url.isNullOrEmpty() || url == "default")
            url = when (target.type) {
                4 -> {
                    "https://promo-data.example/PromoData/HomeVideoAd/" + cache.alias + cache.suffix + ".mp4"
                }

                2 -> {
                    "https://promo-data.example/PromoData/HomeVideoAd/" + cache.alias + cache.suffix + ".jpg"
                }

                else -> {
                    target.onLoadResult(
                        -1,
                        "Not supported cache " + target.name,
                        null
                    )
                    return
                }
            }
        // Any URL starting with "http", including "https", is kept as is.
        if (!url.startsWith("http"))
            url = "https://$url"
        try {
            // The task is stored as it is submitted, and the catch resets it so a failed submit
            // leaves no stale in-flight task.
            TaskExecutor.execute(DownloadTask(url, file, target, logger).also {
                downloadTask = it
            })
        } catch (t: Throwable) {
            Log.e("CASTargetAds", "Catched ", t)
            target.onLoadResult(
                -1,
                t.localizedMessage,
                null
            )
            downloadTask = null
        }
    }

    /**
     * The base loader holds nothing in memory; BitmapCacheLoader overrides this.
     */
    override fun loadContent(target: CacheTarget, logger: CacheLogger): Any? {
        return null
    }

    override fun setContent(target: CacheTarget, data: ByteArray?) {
        // Only the in-flight marker is cleared; the bytes are not written here.
        downloadTask = null
    }

    override fun deleteCache(target: CacheTarget) {
        try {
            val file = target.file
            if (file != null && file.exists()) {
                if (PromoConfig.isDebug) Log.d(
                    "CASTargetAds",
                    "delete cache " + target.name + " content: " + file
                )
                file.delete()
            }
        } catch (t: Throwable) {
            Log.e("CASTargetAds", "Catched delete cached " + target.name, t)
        }
        // State goes to 0 even when no file existed or deletion threw.
        target.state = 0
    }

}
