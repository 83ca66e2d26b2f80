package com.velvovik.adapters.promo

internal interface CacheLogger {
    fun info(message: String)
    fun warning(message: String)
}

/**
 * Hears the end of a target's load: code 1 on success, otherwise the error text tells why.
 */
internal interface LoadObserver : CacheLogger {
    fun onLoadResult(target: CacheTarget, code: Int, error: String?)
}

/**
 * The observers that wait for a target's load, in the order they asked.
 */
internal class ObserverQueue : ArrayList<LoadObserver>() {
    val head: LoadObserver? get() = firstOrNull()
}
