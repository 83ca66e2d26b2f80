package com.velvovik.mediation

import android.util.Log

/**
 * The request of one network adapter: each network subclasses it with its own load and destroy.
 */
abstract class MediationAgent : MediationAdRequest {

    constructor(placementId: String, net: String) : super(placementId, net)

    constructor(placementId: String, networkInfo: NetworkInfo) : super(placementId, networkInfo)

    abstract fun onRequestMainThread()

    abstract fun onDestroyMainThread(target: Any)

    fun onAdFailedToLoad(message: String, code: Int, delay: Int) {
        onRequestFailed(message, code, delay)
        manager?.onStatusChanged(this)
    }

    fun warning(message: String) {
        Log.w("CASMediation", "[$network] $message")
    }
}
