package sdk

object SdkConfig {
    var settings = SdkSettings()
}

/**
 * The SDK's settings, handed to what reads them.
 */
class SdkSettings
