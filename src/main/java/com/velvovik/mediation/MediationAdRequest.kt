/*
 * Tracks the load state of one mediation ad request as a numeric status code, the last error
 * message and one timestamp. While loading, the timestamp is the request start; after a delayed
 * failure, it is the time before which no new request may begin. beginRequest marks the request as
 * loading, and the success, timeout, failure and dispose callbacks then change the status.
 * Failures go through setErrorDelay, which picks the status and the delay. isRequestAllowed and
 * penaltyTimeLeft read the timestamp to gate the next request, and the result callbacks leave
 * status 71 unchanged.
 */
package com.velvovik.mediation

import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread

import ads.AdSourceInfo
import ads.AdType

import com.velvovik.internal.RefHolder
import com.velvovik.internal.RetryDelay
import com.velvovik.internal.mediation.SimpleNetworkInfo
import com.velvovik.internal.mediation.UnitManager
import com.velvovik.internal.services.ServiceLocator

import java.lang.ref.WeakReference

import kotlin.math.min

import org.json.JSONException

import sdk.SdkConfig

abstract class MediationAdRequest : AdSourceInfo {

    /**
     * The manager is held only through a weak reference, so the manager getter returns null once
     * it has been collected.
     */
    private val managerHolder = RefHolder<UnitManager>(null)
    var placementId: String
    var networkInfo: NetworkInfo
    final override var priceAccuracy = 0
    final override var creativeIdentifier: String? = null

    // Request start time while loading, otherwise the time until which new requests are delayed
    private var lastRequestTime: Long = 0
    var statusCode = 0
        internal set
    var error = ""
    /**
     * This is the delay used for failures with a negative delay. It starts at the default for the
     * current settings and grows in setErrorDelay.
     */
    private var retryDelay = RetryDelay.defaultFor(SdkConfig.settings)

    constructor(placementId: String, net: String) : this(placementId, SimpleNetworkInfo(net, null, 14))

    constructor(placementId: String, networkInfo: NetworkInfo) {
        this.placementId = placementId
        this.networkInfo = networkInfo
    }

    internal var manager: UnitManager?
        get() = managerHolder.ref?.get()
        set(value) {
            managerHolder.ref = if (value == null) null else WeakReference(value)
        }

    val adSettings get() = SdkConfig.settings

    val privacySettings get() = ServiceLocator.privacySettings

    open val placementName get() = placementId
    override val identifier get() = placementId
    override val network get() = networkInfo.networkName()
    val isDemo get() = ServiceLocator.isDemo()

    /**
     * Converts micros to units, so 2500000 micros gives 2.5.
     */
    final override val lifetimeRevenue get() = ServiceLocator.lifetimeRevenueMicros / 1_000_000.0

    final override val impressionDepth get() = ServiceLocator.impressionDepth

    final override val versionInfo
        get() = try {
            // A missing adapter and any exception from the lookup both give an empty string.
            ServiceLocator.adapters.find(network)?.adapterVersion ?: ""
        } catch (e: Throwable) {
            ""
        }

    /**
     * Gives AdType.None while no manager is set or after it has been collected.
     */
    override val adType
        get() = manager?.adType() ?: AdType.None


    val contextService get() = ServiceLocator.contextService

    /**
     * Gives the milliseconds since the stored timestamp, or 0 when the timestamp is not positive.
     */
    internal val lastResponseTime: Long get() = if (lastRequestTime <= 0) 0 else System.currentTimeMillis() - lastRequestTime

    /**
     * Gives the milliseconds before the delay ends, or -1 when none is pending. A timestamp 1500
     * ms ahead gives 1500, and during loading the past start time gives -1.
     */
    val penaltyTimeLeft: Int
        get() {
            val reload = lastRequestTime
            if (reload > 0) {
                val left = reload - System.currentTimeMillis()
                if (left >= 0) return left.toInt()
            }
            return -1
        }

    /**
     * Any status of 40 or above blocks requests, including timeout and 71-73. Statuses 30-36 block
     * only until their timestamp passes.
     */
    internal open val isRequestAllowed: Boolean get() = statusCode < 40 && lastRequestTime < System.currentTimeMillis()

    // Switches between the ignored states (71-73) and the regular ones, then notifies the manager
    open fun toggleIgnoreMode() {
        // With 72, setErrorDelay has already set status 0 before this branch reads statusCode, so
        // 72 becomes 0. 71 and 1 swap, 3 and 73 swap, and any other status becomes 72.
        statusCode = when (statusCode) {
            72 -> {
                setErrorDelay("", 0, 0)
                statusCode
            }
            71 -> 1
            1 -> 71
            3 -> 73
            73 -> 3
            else -> 72
        }
        manager?.onStatusChanged(this)
    }

    @WorkerThread
    @CallSuper
    @Throws(JSONException::class)
    open fun beginRequest() {
        // Records the start time that lastResponseTime measures from; being in the past, it does
        // not block isRequestAllowed.
        error = ""
        statusCode = 2
        lastRequestTime = System.currentTimeMillis()
    }

    @WorkerThread
    @CallSuper
    open fun onRequestSuccess() {
        // An ignored request keeps status 71 and its error, but the retry delay and the timestamp
        // are still reset.
        if (statusCode != 71) {
            error = ""
            statusCode = 3
        }
        retryDelay = RetryDelay.defaultFor(adSettings)
        lastRequestTime = 0
    }

    @WorkerThread
    @CallSuper
    internal open fun onRequestTimeout() {
        // The start timestamp stays as it is, and status 40 alone makes isRequestAllowed false.
        if (statusCode != 71) statusCode = 40
    }

    @WorkerThread
    @CallSuper
    open fun onRequestFailed(message: String, code: Int, nextReloadInMillis: Int) {
        // Known codes get fixed results: code 2 gives status 32 with a 10 s delay, and code 1001
        // clears the error state with no delay.
        when (code) {
            6 -> {
                setErrorDelay(message, 36, 500_000)
            }
            1001 -> {
                setErrorDelay(message, 0, 0)
            }
            2 -> {
                setErrorDelay(message, 32, 10_000)
            }
            1004 -> {
                setErrorDelay(message, 35, 500_000)
            }
            else -> {
                // A code up to 6 maps to 30 plus the code, so 3 gives 33, and larger codes map to
                // 30. The caller's delay passes through unchanged, so a negative value uses the
                // growing retry delay.
                setErrorDelay(message, if (code <= 6) code + 30 else 30, nextReloadInMillis)
            }
        }
    }

    @WorkerThread
    @CallSuper
    open fun disposeAd() {
        creativeIdentifier = null
        // Only a loaded request, status 3, returns to 0.
        if (statusCode == 3) statusCode = 0
    }

    // A negative delay uses the retry delay, which grows by a third after each use
    @WorkerThread
    @CallSuper
    internal open fun setErrorDelay(message: String, newStatusCode: Int, delayMillis: Int) {
        // A zero delay ends any penalty and, unless the status is 71, resets it to 0 while keeping
        // the message.
        if (delayMillis == 0) {
            if (statusCode != 71) {
                this.error = message
                statusCode = 0
            }
            lastRequestTime = 0
        } else {
            this.error = message
            if (statusCode != 71) statusCode = newStatusCode
            if (delayMillis < 0) {
                val delay = retryDelay
                // A retry delay of 30000 blocks requests for 30 s and becomes 40000 for the next
                // use, capped at 500000.
                lastRequestTime = System.currentTimeMillis() + delay
                retryDelay = min(delay + delay / 3, 500_000)
            } else {
                lastRequestTime = System.currentTimeMillis() + delayMillis
                // A fixed delay resets the growth, so the next negative-delay failure starts again
                // from the default.
                retryDelay = RetryDelay.defaultFor(adSettings)
            }
        }
    }

    val status: String
        get() = when (statusCode) {
            1 -> "Pending"
            2 -> "Loading"
            30 -> "Internal error"
            32 -> "No internet connection detected"
            33 -> "No Fill"
            35 -> "Reached cap for user"
            36 -> "Invalid configuration"
            40 -> "Timeout"
            41 -> "Below Floor"
            51 -> "Not supported"
            52 -> "Init failed"
            71, 72, 73 -> "Ignored"
            else -> ""
        }

    val userID: String get() = ServiceLocator.userId
}
