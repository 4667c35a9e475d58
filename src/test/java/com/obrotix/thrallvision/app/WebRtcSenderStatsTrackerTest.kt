/*
 * Checks the tracker's periodic line: a placeholder before any stats report, then the video
 * outbound counters, each with its rise since the previous line. Audio stats must not leak into
 * the video line, a counter that falls shows +0, and missing fields show as unavailable.
 */
package com.obrotix.thrallvision.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

class WebRtcSenderStatsTrackerTest {
    /**
     * The audio entry carries framesSent 999, which must never show up in the video counters.
     */
    private fun report(vararg outbound: Pair<String, Any>) = RTCStatsReport(0L, mapOf(
        "audio" to RTCStats(0L, "outbound-rtp", "audio", mapOf("kind" to "audio", "framesSent" to 999L)),
        "video" to RTCStats(0L, "outbound-rtp", "video", mapOf("kind" to "video", *outbound))
    ))

    @Test
    fun periodicLineShowsVideoCountersWithTheirRiseSinceTheLastLine() {
        val tracker = WebRtcSenderStatsTracker()
        assertTrue(tracker.formatPeriodicLog(0.0).endsWith("stats: <waiting for peerconnection stats>"))
        tracker.onStatsReport(report("framesSent" to 120L, "packetsSent" to 400L))
        // The first report has no earlier line to compare with, so each rise is +0.
        assertTrue(tracker.formatPeriodicLog(1.0).contains("fSent=120(+0) | pktSent=400(+0)"))
        tracker.onStatsReport(report("framesSent" to 150L, "packetsSent" to 390L))
        val line = tracker.formatPeriodicLog(2.0)
        // framesSent goes from 120 to 150, giving +30. packetsSent falls from 400 to 390 and shows
        // +0, and fields the report lacks show <unavailable>.
        assertTrue(line, line.contains("fEnc=<unavailable> | fSent=150(+30) | pktSent=390(+0) | bytesSent=<unavailable>"))
    }
}
