/*
 * Checks how ConnectionGate.resolve picks the gate mode from internet access, server connection
 * state and cached work, and when the gate blocks work.
 */
package pl.raldavik.driver.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot

class ConnectionGateTest {
    private val emptyOnDuty = SessionSnapshot(onDuty = true)
    private val queuedWork = SessionSnapshot(pendingMutationCount = 1)

    @Test
    fun blocksWithoutCachedWorkAndStepsAsideWithIt() {
        // Without internet the mode is NoInternet even while the server state is Online; with
        // nothing cached it blocks and offers retry.
        ConnectionGate.resolve(false, ConnectionState.Online, emptyOnDuty).let {
            assertTrue(it.blocksWork && it.showRetry)
            assertEquals(ConnectionGateMode.NoInternet, it.mode)
        }
        // A queued mutation counts as cached work, so the gate steps aside while staying in
        // NoInternet.
        ConnectionGate.resolve(false, ConnectionState.Online, queuedWork).let {
            assertFalse(it.blocksWork)
            assertEquals(ConnectionGateMode.NoInternet, it.mode)
        }
        ConnectionGate.resolve(true, ConnectionState.Online, emptyOnDuty).let {
            assertTrue(it.blocksWork && it.showSpinner)
            assertEquals(ConnectionGateMode.Syncing, it.mode)
        }
        // A default snapshot, not on duty, isn't blocked while syncing.
        assertFalse(ConnectionGate.resolve(true, ConnectionState.Online, SessionSnapshot()).blocksWork)
        ConnectionGate.resolve(true, ConnectionState.Offline, emptyOnDuty).let {
            assertTrue(it.blocksWork && it.showRetry)
            assertEquals(ConnectionGateMode.ServerOffline, it.mode)
        }
        // Queued work keeps the gate open even while still connecting.
        assertFalse(ConnectionGate.resolve(true, ConnectionState.Connecting, queuedWork).blocksWork)
    }
}
