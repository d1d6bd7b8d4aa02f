/*
 * Runs DeviceStatusSyncWorker directly with the input source push_token. Against a running hub it
 * succeeds, and the hub records one heartbeat from that source; once the hub is stopped, the same
 * work returns retry.
 */
package com.fenriza.notify

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.fenriza.notify.device.DeviceStatusSyncWorker
import hubstub.HubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DeviceStatusSyncWorkerTest {
    /**
     * Each call builds a fresh worker on its own single-thread executor, so the second doWork
     * starts anew.
     */
    private fun worker() = TestWorkerBuilder.from(TestHost.context, DeviceStatusSyncWorker::class.java, Executors.newSingleThreadExecutor())
        .setInputData(workDataOf("source" to "push_token"))
        .build()

    @Test fun sendsItsSourceAndRetriesWithoutAServer() {
        val hub = HubServer.start()
        TestHost.pointAt(hub)

        assertEquals(Result.success(), worker().doWork())
        assertEquals(listOf("push_token"), TestHost.heartbeatSources(hub))

        hub.stop()
        assertEquals(Result.retry(), worker().doWork())
    }
}
