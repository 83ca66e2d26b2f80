package com.velvovik.adapters.promo

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches one url into the target's cache file, then reports the body to the target.
 */
internal class DownloadTask(
    private val url: String,
    private val file: File,
    private val target: CacheTarget,
    private val logger: CacheLogger
) : Runnable {

    /**
     * Turns true before the result is reported, so validateContent may then check the file.
     */
    @Volatile
    var isDone = false
        private set

    override fun run() {
        val body = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }.also { file.writeBytes(it) }
        } catch (t: Throwable) {
            file.delete()
            logger.warning(target.name + " download failed $url: $t")
            isDone = true
            target.onLoadResult(-1, t.toString(), null)
            return
        }
        logger.info(target.name + " downloaded to $file")
        isDone = true
        target.onLoadResult(1, null, body)
    }
}
