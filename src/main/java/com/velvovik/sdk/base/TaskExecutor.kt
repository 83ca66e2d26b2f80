package com.velvovik.sdk.base

import java.util.concurrent.Executors

/**
 * Runs the SDK's background work on a pool of daemon threads.
 */
object TaskExecutor {

    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "velvovik-task").apply { isDaemon = true }
    }

    val isAvailable: Boolean get() = !executor.isShutdown

    fun execute(runnable: Runnable) = executor.execute(runnable)
}
