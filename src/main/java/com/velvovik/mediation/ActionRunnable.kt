/*
 * Wraps one agent action, picked by a numeric code, so it can run as a Runnable or a Callable. run
 * handles codes 0, 4, 11 and 12, and call handles only code 22.
 */
package com.velvovik.mediation

import com.velvovik.internal.content.BaseContentWrapper

import java.util.concurrent.Callable

// Runs the agent action selected by the action code
internal class ActionRunnable(
    @JvmField val target: MediationAgent,
    @JvmField val action: Byte,
    @JvmField val payload: Any? = null,
    @JvmField val extra: Any? = null
) : Runnable, Callable<Any?> {

    override fun run() {
        try {
            when (action.toInt()) {
                0 -> target.onRequestSuccess()
                // A payload that is not a BaseContentWrapper throws here, and the outer catch
                // turns that into a warning.
                4 -> (payload as BaseContentWrapper).handle(target)
                11 -> {
                    try {
                        target.onRequestMainThread()
                    } catch (e: Throwable) {
                        // A failure in the main-thread request is reported as a load failure with
                        // code 0 and a 360000 ms delay.
                        target.onAdFailedToLoad(e.toString(), 0, 360_000)
                    }
                }
                12 -> (payload as BaseContentWrapper).handleError(target, extra as Throwable)
            }
        } catch (e: Throwable) {
            target.warning("Action $action exception: $e")
        }
    }

    override fun call(): Any? {
        // Any other code or a null payload returns false, so the caller can tell whether the
        // destroy ran.
        return if (action.toInt() == 22 && payload != null) {
            target.onDestroyMainThread(payload)
            true
        } else false
    }
}
