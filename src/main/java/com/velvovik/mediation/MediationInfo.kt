package com.velvovik.mediation

/**
 * What the SDK knows of one network for a placement: its settings JSON.
 */
class MediationInfo(val settings: String)

class RequiredFieldException(field: String) : Exception("Required field is missing: $field")

interface NetworkInfo {
    fun networkName(): String
}
