/*
 * Starts NativeMetaProofService once per action, in order, idling after each so slower steps such
 * as session creation (5.5 s) finish. Then it checks that the expected [PROOF-SERVICE] lines
 * appear as an ordered subsequence.
 */
package com.obrotix.thrallvision.app.glasses

import com.obrotix.thrallvision.app.NativeMetaProofService
import com.obrotix.thrallvision.stubs.AndroidHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host sends the proof service its six intents in order; the app's log receives its lines. */
@RunWith(RobolectricTestRunner::class)
class NativeMetaProofServiceTest {
    @Test
    fun intentsInOrderLogInitRegistrationDevicesStableSessionAndFrames() {
        val activity = AndroidHost.launch()
        listOf("INIT_SDK" to 200L, "CHECK_REGISTRATION" to 200L, "LIST_DEVICES" to 200L, "CREATE_SESSION" to 5_500L, "START_VIDEO" to 1_000L, "CLEANUP" to 200L)
            .forEach { (action, idleMs) ->
                AndroidHost.startService(NativeMetaProofService::class.java, "com.obrotix.thrallvision.app.ACTION_$action")
                AndroidHost.idle(activity, idleMs)
            }
        // The prefix is stripped so the expected entries compare with the message body.
        val lines = GlassesDriver.appLog().filter { it.startsWith("[PROOF-SERVICE] ") }.map { it.removePrefix("[PROOF-SERVICE] ") }
        val expected = listOf("[THRALLVISION] versionName=1.0.86-VIDEO-test", "[THRALLVISION] sdkAars=core-1.0.0.5.0,camera-1.0.0.5.0",
            "[THRALLVISION] sdkInit pass", "[THRALLVISION] isRegistered=true", "[THRALLVISION] deviceCount=1",
            "[THRALLVISION] device index=0 name=Ray-Ban Meta Glasses type=RAYBAN_META", "[THRALLVISION] createSession stableSuccess=true",
            "[THRALLVISION] frameReceived count=10 format=I420 width=96 height=64", "Cleanup finished.")
        var at = 0
        expected.forEach { start ->
            val found = lines.drop(at).indexOfFirst { it.startsWith(start) }
            assertTrue("\"$start\" after line $at of\n${lines.joinToString("\n")}", found >= 0)
            at += found + 1
        }
    }
}
