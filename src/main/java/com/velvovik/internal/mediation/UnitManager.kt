package com.velvovik.internal.mediation

import ads.AdType
import com.velvovik.mediation.MediationAdRequest

/**
 * The SDK unit that owns requests, told whenever a request's status changes.
 */
interface UnitManager {
    fun adType(): AdType
    fun onStatusChanged(request: MediationAdRequest)
}
