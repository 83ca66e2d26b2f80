package com.velvovik.adapters.promo

import java.io.File

/**
 * Finds, checks, downloads, reads and deletes the content of one target. Each target keeps its own
 * loader.
 */
internal interface CacheLoader {

    fun getCacheFile(target: CacheTarget): File?

    /**
     * Returns an error text, or null when the content is valid or not loaded yet.
     */
    fun validateContent(target: CacheTarget): String?

    fun startDownload(target: CacheTarget, logger: CacheLogger)

    fun loadContent(target: CacheTarget, logger: CacheLogger): Any?

    fun setContent(target: CacheTarget, data: ByteArray?)

    fun deleteCache(target: CacheTarget)
}
