package com.velvovik.internal

import sdk.SdkSettings

object RetryDelay {

    /**
     * The first delay before a failed request is retried, in milliseconds.
     */
    fun defaultFor(settings: SdkSettings): Int = 30_000
}
