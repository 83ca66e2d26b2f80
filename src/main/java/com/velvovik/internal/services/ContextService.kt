/*
 * Supplies the Android context that promo device filters read, or null.
 */
package com.velvovik.internal.services

import android.content.Context

interface ContextService {
    fun getContextOrNull(): Context?
}
