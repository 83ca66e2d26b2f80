package com.velvovik.internal.content

import com.velvovik.mediation.MediationAgent

/**
 * A network's loaded content, handed to its agent or failed with an error.
 */
abstract class BaseContentWrapper {

    abstract fun handle(agent: MediationAgent)

    abstract fun handleError(agent: MediationAgent, error: Throwable)
}
