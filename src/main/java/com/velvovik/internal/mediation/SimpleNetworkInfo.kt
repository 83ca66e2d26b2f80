/*
 * Reports a network's name exactly as it was passed in.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.NetworkInfo

class SimpleNetworkInfo(private val net: String, val version: String?, val flags: Int) : NetworkInfo {
    override fun networkName(): String = net
}
