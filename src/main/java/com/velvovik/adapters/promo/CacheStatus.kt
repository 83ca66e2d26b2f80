package com.velvovik.adapters.promo

/**
 * Code 1 with the cache when it can be shown; otherwise no cache and the reason.
 */
internal class CacheStatus(val cache: PromoCache?, val code: Int, val message: String)
