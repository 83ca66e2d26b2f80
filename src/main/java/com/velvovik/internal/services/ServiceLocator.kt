package com.velvovik.internal.services

import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's shared services and values, each set by the SDK.
 */
object ServiceLocator {
    var privacySettings: Any? = null
    var demoMode = false
    var lifetimeRevenueMicros = 0L
    var impressionDepth = 0
    val adapters = AdapterRegistry()
    var contextService: ContextService? = null
    var userId = ""

    fun isDemo(): Boolean = demoMode
}

interface NetworkAdapter {
    val adapterVersion: String
}

/**
 * The registered network adapters, by network name.
 */
class AdapterRegistry : ConcurrentHashMap<String, NetworkAdapter>() {
    fun find(network: String): NetworkAdapter? = get(network)
}
