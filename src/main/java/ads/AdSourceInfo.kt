package ads

/**
 * What a loaded ad tells of the network request that it came from.
 */
interface AdSourceInfo {
    val identifier: String
    val network: String
    val versionInfo: String
    val priceAccuracy: Int
    val creativeIdentifier: String?
    val lifetimeRevenue: Double
    val impressionDepth: Int
    val adType: AdType
}

enum class AdType { None, Banner, Interstitial, Rewarded }
