/*
 * Tests the request state of MediationAgent: status codes and penalties after each result, growth
 * of the retry delay, ignore mode, source info and ActionRunnable dispatch. TestAgent records
 * request and destroy calls and can be made to throw. TestManager records each status it is told,
 * and TestContent records which content callback ran.
 */
package com.velvovik.mediation

import ads.AdSourceInfo
import ads.AdType
import com.velvovik.internal.content.BaseContentWrapper
import com.velvovik.internal.mediation.UnitManager
import com.velvovik.internal.services.NetworkAdapter
import com.velvovik.internal.services.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediationAdRequestTest {

    private class TestAgent : MediationAgent("placement", "TestNet") {
        var failure: Throwable? = null
        val calls = mutableListOf<Any>()
        override fun onRequestMainThread() {
            // Throws the preset failure so the error path of ActionRunnable can be checked.
            failure?.let { throw it }
            calls += "request"
        }
        override fun onDestroyMainThread(target: Any) {
            calls += target
        }
    }

    private class TestManager : UnitManager {
        val changes = mutableListOf<Int>()
        override fun adType() = AdType.Banner
        override fun onStatusChanged(request: MediationAdRequest) {
            changes += request.statusCode
        }
    }

    private class TestContent : BaseContentWrapper() {
        val calls = mutableListOf<Any>()
        override fun handle(agent: MediationAgent) {
            calls += "handle"
        }
        override fun handleError(agent: MediationAgent, error: Throwable) {
            calls += error
        }
    }

    /**
     * The penalty may have counted down by up to one second since it was set.
     */
    private fun assertPenalty(expected: Int, agent: MediationAdRequest) =
        assertTrue("${agent.penaltyTimeLeft}", agent.penaltyTimeLeft in expected - 1000..expected)

    @Test
    fun requestStateFollowsItsResults() {
        val agent = TestAgent()
        agent.beginRequest()
        assertEquals("Loading", agent.status)
        agent.onRequestSuccess()
        assertEquals(3, agent.statusCode)
        assertTrue(agent.isRequestAllowed)
        agent.disposeAd()
        assertEquals(0, agent.statusCode)

        // Each triple holds a failure code, the resulting status and the penalty. Given 5000,
        // codes 6 and 1004 give 500000, code 2 gives 10000, and codes 3 and 9 keep 5000.
        for ((code, status, delay) in listOf(Triple(6, 36, 500_000), Triple(2, 32, 10_000),
            Triple(1004, 35, 500_000), Triple(3, 33, 5_000), Triple(9, 30, 5_000))) {
            agent.onRequestFailed("failed $code", code, 5_000)
            assertEquals(status, agent.statusCode)
            assertEquals("failed $code", agent.error)
            assertPenalty(delay, agent)
            assertFalse(agent.isRequestAllowed)
            // disposeAd leaves a failed status in place, whereas after success it reset the status
            // to 0.
            agent.disposeAd()
            assertEquals(status, agent.statusCode)
        }
        // Code 1001 clears the status to 0 and allows requests again.
        agent.onRequestFailed("cleared", 1001, 5_000)
        assertEquals(0, agent.statusCode)
        assertTrue(agent.isRequestAllowed)
        agent.onRequestTimeout()
        assertEquals("Timeout", agent.status)
        assertFalse(agent.isRequestAllowed)
    }

    @Test
    fun retryDelayGrowsUntilReset() {
        val agent = TestAgent()
        // A delay of -1 takes the default of 30000 first, and each further failure multiplies it
        // by 4/3: 30000, 40000, 53333.
        for (delay in listOf(30_000, 40_000, 53_333)) {
            agent.onRequestFailed("", 3, -1)
            assertPenalty(delay, agent)
        }
        // Growth stops at 500000.
        repeat(20) { agent.onRequestFailed("", 3, -1) }
        assertPenalty(500_000, agent)
        // A success resets the growth, and so does a failure with an explicit delay.
        agent.onRequestSuccess()
        agent.onRequestFailed("", 3, -1)
        assertPenalty(30_000, agent)
        agent.onRequestFailed("", 3, 1_000)
        agent.onRequestFailed("", 3, -1)
        assertPenalty(30_000, agent)
    }

    @Test
    fun ignoreModeTogglesAndTellsManager() {
        val agent = TestAgent()
        val manager = TestManager()
        agent.manager = manager
        // onRequestFailed alone does not tell the manager; the first recorded change comes from
        // the toggle.
        agent.onRequestFailed("error", 3, 5_000)
        agent.toggleIgnoreMode()
        assertEquals("Ignored", agent.status)
        assertFalse(agent.isRequestAllowed)
        agent.toggleIgnoreMode()
        assertEquals("", agent.error)
        assertTrue(agent.isRequestAllowed)
        agent.onRequestSuccess()
        agent.toggleIgnoreMode()
        agent.toggleIgnoreMode()
        agent.statusCode = 1
        agent.toggleIgnoreMode()
        // While ignored, success, failure and timeout all leave the status at 71.
        agent.onRequestSuccess()
        agent.onRequestFailed("error", 3, 5_000)
        agent.onRequestTimeout()
        assertEquals(71, agent.statusCode)
        agent.toggleIgnoreMode()
        // Entering from statuses 33, 3 and 1 gave 72, 73 and 71, and leaving restored 0, 3 and 1.
        assertEquals(listOf(72, 0, 73, 3, 71, 1), manager.changes)
    }

    @Test
    fun requestDescribesItsSource() {
        ServiceLocator.adapters["TestNet"] = object : NetworkAdapter {
            override val adapterVersion = "1.2.3"
        }
        // Revenue is held in micros, so 2500000 reads as 2.5.
        ServiceLocator.lifetimeRevenueMicros = 2_500_000
        ServiceLocator.impressionDepth = 4
        ServiceLocator.userId = "user"
        val agent = TestAgent()
        val info: AdSourceInfo = agent
        // Without a manager, adType is None; once a manager is set, it follows the manager's type.
        assertEquals(AdType.None, info.adType)
        agent.manager = TestManager()
        assertEquals("placement TestNet 1.2.3 2.5 4 Banner user",
            "${info.identifier} ${info.network} ${info.versionInfo} ${info.lifetimeRevenue} " +
                "${info.impressionDepth} ${info.adType} ${agent.userID}")
        ServiceLocator.adapters.clear()
        // With the adapter gone from the registry, versionInfo is empty.
        assertEquals("", info.versionInfo)
    }

    @Test
    fun actionRunnableRunsTheActionOfItsCode() {
        val agent = TestAgent()
        val manager = TestManager()
        agent.manager = manager
        val content = TestContent()
        val error = IllegalStateException("no ad")
        // Action 0 brings the status from 0 to 3.
        ActionRunnable(agent, 0).run()
        assertEquals(3, agent.statusCode)
        // Action 4 hands the content to handle, and action 12 hands it and the error to
        // handleError.
        ActionRunnable(agent, 4, content).run()
        ActionRunnable(agent, 12, content, error).run()
        assertEquals(listOf("handle", error), content.calls)
        ActionRunnable(agent, 11).run()
        // Action 11 runs one request, and unknown code 99 does nothing.
        ActionRunnable(agent, 99).run()
        assertEquals(listOf<Any>("request"), agent.calls)
        assertEquals(3, agent.statusCode)

        agent.failure = error
        // A throwing request becomes a failure with status 30, the error's text, a 360000 penalty
        // and one manager update.
        ActionRunnable(agent, 11).run()
        assertEquals(30, agent.statusCode)
        assertEquals(error.toString(), agent.error)
        assertPenalty(360_000, agent)
        assertEquals(listOf(30), manager.changes)

        // Action 4 without content is caught and logged under CASMediation with the network
        // prefix.
        ActionRunnable(agent, 4).run()
        assertTrue(ShadowLog.getLogsForTag("CASMediation").any { it.msg.startsWith("[TestNet] Action 4 exception") })

        // For action 22, call() destroys the given view and returns true; with no view, or for
        // another code, it returns false and runs nothing.
        assertEquals(true, ActionRunnable(agent, 22, "view").call())
        assertEquals(false, ActionRunnable(agent, 22).call())
        assertEquals(false, ActionRunnable(agent, 11, "view").call())
        assertEquals(listOf("request", "view"), agent.calls)
    }
}
