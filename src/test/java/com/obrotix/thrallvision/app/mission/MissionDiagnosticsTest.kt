/*
 * Runs one phone-camera video mission end to end on a Robolectric-hosted MainActivity and checks
 * what the mission diagnostics record for it. It connects the LiveLink hub first, clears the
 * diagnostic buffer, then opens the market mission, records, consents and submits. It waits for
 * both the upload confirmation and the hub's perception line. Then it checks the stored bytes, the
 * shown evidence ID and hash prefix, the refresh log line, and the exact order of diagnostic
 * events.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionScreen.MARKET
import com.obrotix.thrallvision.app.mission.MissionScreen.tap
import com.obrotix.thrallvision.app.mission.MissionScreen.texts
import com.obrotix.thrallvision.app.mission.MissionScreen.waitFor
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.MissionApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MissionDiagnosticsTest {
    @Test
    fun aPhoneVideoRunIsRecordedInDiagnosticsAndItsPerceptionEventShown() {
        val activity = MissionScreen.launchToMissions()
        // Connects as party 4101 with the signed-in session's access token, so the hub can deliver
        // this party's events; the trailing lambda does nothing.
        activity.signalRManager.connect("https://app.example", 4101, "MissionRun", activity.authenticatedTokenOrNull()!!) {}
        // Nothing is recorded until the stub backend lists a livelinkhub connection for party
        // 4101.
        waitFor(activity, "LiveLink hub") { Backend.connections("livelinkhub", 4101).isNotEmpty() }
        // Events from launching and listing are dropped here, so the index-based checks below
        // begin with this mission's first bind.
        MissionFulfillmentDiagnostics.clearRecentEvents()

        MissionScreen.open(activity, "Market street walkthrough")
        // Opening binds the mission and refreshes it from the server, which binds it again; the user records after that.
        waitFor(activity, "mission refreshed") { MissionFulfillmentDiagnostics.getRecentEvents().count { it.event == "FULFILLMENT_BIND" } >= 2 }
        assertTrue(texts(activity).containsAll(listOf("Source: Phone Camera", "🎥 RECORD MISSION VIDEO", "Choose Existing MP4")))
        tap(activity, "🎥 RECORD MISSION VIDEO")
        waitFor(activity, "captured video") { texts(activity).any { it.startsWith("Captured ") } }
        tap(activity, " I choose to share this video recording as Mission evidence with the commissioner.")
        tap(activity, "Submit Evidence")
        // The hub's event and the upload's answer may arrive in either order.
        waitFor(activity, "evidence supplied and its perception event") {
            texts(activity).let { shown -> shown.any { it.startsWith("👁 ") } && shown.any { it.startsWith("✅ Evidence supplied") } }
        }

        val stored = MissionApi.mission(MARKET)!!
        // The stored evidence must equal, byte for byte, what MissionApi.mp4 builds from 8.0 and
        // 4096 bytes of (index * 31) as Byte.
        assertArrayEquals(MissionApi.mp4(8.0, ByteArray(4096) { (it * 31).toByte() }), stored.evidenceBytes)
        assertTrue(texts(activity).any { it.startsWith("✅ Evidence supplied\nEvidence ID: ${stored.evidence!!.getString("evidenceId")}\nSource: Phone Camera") })
        // The perception line carries only the first 12 characters of the stored SHA-256.
        assertTrue(texts(activity).contains("👁 EVIDENCE_RECEIVED: SHA256 ${stored.evidence!!.getString("sha256").take(12)} (RESOLVED)"))
        assertTrue(AndroidHost.newLogLines().any { it.contains("event=REFRESH_COMPLETE mission=$MARKET task=7103 assignment=8103 gen=1 status=200") })

        val events = MissionFulfillmentDiagnostics.getRecentEvents()
        // The first five events have a fixed order: the two binds and the refresh waited for
        // above, then the capture.
        assertEquals(listOf("FULFILLMENT_BIND", "REFRESH_START", "REFRESH_COMPLETE", "FULFILLMENT_BIND", "CAPTURE"), events.take(5).map { it.event })
        // After the capture, only further binds and the perception resolution may appear; they are
        // compared as a set, so their order and count are free.
        assertEquals(setOf("FULFILLMENT_BIND", "PERCEPTION_RESOLVED"), events.drop(5).map { it.event }.toSet())
        // Every event names the market mission and generation 1, so none of the binds started a
        // new generation.
        assertTrue(events.all { it.missionId == MARKET && it.generationId == 1L })
    }
}
