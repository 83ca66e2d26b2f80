package com.velvovik.adapters.promo

import android.content.res.Configuration
import com.velvovik.internal.services.ServiceLocator

internal object PromoConfig {

    var isDebug = false

    val contextService get() = ServiceLocator.contextService

    fun hasFlag(value: Int, flag: Int): Boolean = value and flag == flag
}

/**
 * Reads a kit's frequency bits: 1 phone, 2 tablet, 4 portrait, 8 landscape. A pair with no bit set
 * allows both, and so does a missing context.
 */
internal object DeviceFilter {

    fun isDeviceTypeSupported(frequency: Int): Boolean {
        val configuration = configuration() ?: return true
        return isAllowed(frequency, 1, 2, configuration.smallestScreenWidthDp >= 600)
    }

    fun isOrientationSupported(frequency: Int): Boolean {
        val configuration = configuration() ?: return true
        return isAllowed(frequency, 4, 8, configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun configuration() = PromoConfig.contextService?.getContextOrNull()?.resources?.configuration

    private fun isAllowed(frequency: Int, first: Int, second: Int, isSecond: Boolean): Boolean =
        frequency and (first or second) == 0 || PromoConfig.hasFlag(frequency, if (isSecond) second else first)
}
