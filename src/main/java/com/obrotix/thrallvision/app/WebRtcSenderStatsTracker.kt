/*
 * Turns WebRTC stats reports into snapshots of outbound video sender figures and formats them into
 * log text. onStatsReport walks each report once and merges the video outbound-rtp, media-source
 * and remote-inbound-rtp entries, plus the chosen candidate-pair entry, into one snapshot. It then
 * publishes that snapshot both as the latest value and onto a history list. formatPeriodicLog
 * reads the latest snapshot against a private previous one to print counters with their growth
 * since its last call, while buildFinalWebRtcSummary aggregates over the whole history. Both log
 * builders also pull encoder and video source diagnostics from static org.webrtc calls, and reset
 * clears all state so the next run starts empty.
 */
package com.obrotix.thrallvision.app

import java.util.concurrent.atomic.AtomicReference
import org.webrtc.RTCStatsReport

class WebRtcSenderStatsTracker {
    /**
     * Holds the newest snapshot. It stays null until the first report arrives and again after
     * reset, which is what makes formatPeriodicLog print its waiting line.
     */
    private val latestSnapshotRef = AtomicReference<WebRtcSenderStatsSnapshot?>(null)
    /**
     * Snapshot seen by the previous formatPeriodicLog call, used only as the baseline for its
     * increments. It is a plain field, unlike the other two, and only formatPeriodicLog and reset
     * touch it.
     */
    private var previousSnapshot: WebRtcSenderStatsSnapshot? = null
    /**
     * Every snapshot since the last reset, in arrival order, which buildFinalWebRtcSummary
     * averages and counts over. It is public and grows by one per report until reset clears it.
     */
    val snapshotHistory = java.util.concurrent.CopyOnWriteArrayList<WebRtcSenderStatsSnapshot>()

    fun getCurrentSnapshot(): WebRtcSenderStatsSnapshot? = latestSnapshotRef.get()

    /**
     * Clears all three pieces of state and the static diagnostics counters. After this, the next
     * periodic line shows +0 increments and the final summary covers only later reports.
     */
    fun reset() {
        latestSnapshotRef.set(null)
        previousSnapshot = null
        snapshotHistory.clear()
        // Any Throwable from the two diagnostics resets is swallowed, so reset always finishes and
        // the state above is already cleared either way.
        try {
            org.webrtc.VideoSource.resetDiagnostics()
            org.webrtc.HardwareVideoEncoder.resetDiagnostics()
        } catch (ignore: Throwable) {}
    }

    /**
     * Builds one snapshot from a whole report; a report with a null stats map is dropped without
     * touching any state. Each out* local starts null and stays null if no matching entry carries
     * that member, which the log builders print as <unavailable>.
     */
    fun onStatsReport(report: RTCStatsReport) {
        val stats = report.statsMap ?: return
        
        var outFramesEncoded: Long? = null
        var outFramesSent: Long? = null
        var outKeyFramesEncoded: Long? = null
        var outHugeFramesSent: Long? = null
        var outBytesSent: Long? = null
        var outPacketsSent: Long? = null
        var outRetransmittedPacketsSent: Long? = null
        var outRetransmittedBytesSent: Long? = null
        var outNackCount: Long? = null
        var outPliCount: Long? = null
        var outFirCount: Long? = null
        var outQpSum: Long? = null
        var outSourceFrames: Long? = null
        var outSourceFps: Double? = null
        var outSourceWidth: Int? = null
        var outSourceHeight: Int? = null
        var outQualityLimitationReason: String? = null
        var outQualityLimitationDurations: String? = null
        var outQualityLimitationResolutionChanges: Long? = null
        var outTargetBitrateBps: Double? = null
        var outTotalEncodeTimeSeconds: Double? = null
        var outEncoderImplementation: String? = null
        var outPowerEfficientEncoder: Boolean? = null
        var outAvailableOutgoingBitrateBps: Double? = null
        var outCurrentRoundTripTimeSeconds: Double? = null
        var outTransportBytesSent: Long? = null
        var outTransportPacketsSent: Long? = null
        var outLocalCandidateType: String? = null
        var outLocalCandidateProtocol: String? = null
        var outRemoteCandidateType: String? = null
        var outRemoteCandidateProtocol: String? = null
        var outPacketsLost: Long? = null
        var outJitterSeconds: Double? = null
        var outRoundTripTimeSeconds: Double? = null
        var outFractionLost: Double? = null
        var selectedPairSeen = false

        // Each field is merged with ?:, so an entry that lacks a member keeps what an earlier
        // entry gave. If two video outbound-rtp entries carry bytesSent 5000 then 7000, the one
        // later in map iteration order wins and 7000 is kept. Fields are chosen independently, so
        // one snapshot can mix values from different entries.
        for (entry in stats.entries) {
            val stat = entry.value
            // Entries without members or without a type are skipped rather than failing the whole
            // report.
            val members = stat.members ?: continue
            val type = stat.type ?: continue

            when (type) {
                "outbound-rtp" -> {
                    // Falls back to mediaType when kind is absent or not a String. The check below
                    // skips only entries that name a kind other than video; an entry with neither
                    // member is treated as video, and the same rule holds for the other two
                    // filtered types.
                    val kind = members["kind"] as? String ?: members["mediaType"] as? String
                    if (kind != "video" && kind != null) continue

                    outFramesEncoded = asLong(members["framesEncoded"]) ?: outFramesEncoded
                    outFramesSent = asLong(members["framesSent"]) ?: outFramesSent
                    outKeyFramesEncoded = asLong(members["keyFramesEncoded"]) ?: outKeyFramesEncoded
                    outHugeFramesSent = asLong(members["hugeFramesSent"]) ?: outHugeFramesSent
                    outBytesSent = asLong(members["bytesSent"]) ?: outBytesSent
                    outPacketsSent = asLong(members["packetsSent"]) ?: outPacketsSent
                    outRetransmittedPacketsSent = asLong(members["retransmittedPacketsSent"]) ?: outRetransmittedPacketsSent
                    outRetransmittedBytesSent = asLong(members["retransmittedBytesSent"]) ?: outRetransmittedBytesSent
                    outNackCount = asLong(members["nackCount"]) ?: outNackCount
                    outPliCount = asLong(members["pliCount"]) ?: outPliCount
                    outFirCount = asLong(members["firCount"]) ?: outFirCount
                    outQpSum = asLong(members["qpSum"]) ?: outQpSum
                    // Kept in bits per second; the log builders divide by 1000 to print kbps.
                    outTargetBitrateBps = asDouble(members["targetBitrate"]) ?: outTargetBitrateBps
                    outTotalEncodeTimeSeconds = asDouble(members["totalEncodeTime"]) ?: outTotalEncodeTimeSeconds
                    
                    val qLimit = members["qualityLimitationReason"] as? String
                    outQualityLimitationReason = qLimit ?: outQualityLimitationReason
                    
                    val qDur = members["qualityLimitationDurations"]
                    // Only the toString text of this member is kept, so the snapshot holds a
                    // printable form rather than the original object.
                    outQualityLimitationDurations = qDur?.toString() ?: outQualityLimitationDurations
                    
                    outQualityLimitationResolutionChanges = asLong(members["qualityLimitationResolutionChanges"]) ?: outQualityLimitationResolutionChanges
                    
                    val implType = members["encoderImplementation"] as? String
                    outEncoderImplementation = implType ?: outEncoderImplementation
                    
                    val powerEff = members["powerEfficientEncoder"] as? Boolean
                    outPowerEfficientEncoder = powerEff ?: outPowerEfficientEncoder
                }
                "media-source" -> {
                    val kind = members["kind"] as? String
                    if (kind != "video" && kind != null) continue
                    
                    // Frame count, rate and size of the video source feeding the sender, before
                    // encoding.
                    outSourceFrames = asLong(members["frames"]) ?: outSourceFrames
                    outSourceFps = asDouble(members["framesPerSecond"]) ?: outSourceFps
                    outSourceWidth = asInt(members["width"]) ?: outSourceWidth
                    outSourceHeight = asInt(members["height"]) ?: outSourceHeight
                }
                "remote-inbound-rtp" -> {
                    val kind = members["kind"] as? String
                    if (kind != "video" && kind != null) continue
                    
                    // Figures reported back by the receiver; jitter and roundTripTime stay in
                    // seconds and are scaled to ms only when logged.
                    outPacketsLost = asLong(members["packetsLost"]) ?: outPacketsLost
                    outJitterSeconds = asDouble(members["jitter"]) ?: outJitterSeconds
                    outRoundTripTimeSeconds = asDouble(members["roundTripTime"]) ?: outRoundTripTimeSeconds
                    outFractionLost = asDouble(members["fractionLost"]) ?: outFractionLost
                }
                "candidate-pair" -> {
                    // Missing or non-Boolean flags count as false, so a pair is in use only when
                    // one flag is explicitly true.
                    val nominated = members["nominated"] as? Boolean ?: false
                    val selected = members["selected"] as? Boolean ?: false
                    val state = members["state"] as? String
                    
                    // Pairs that are only in progress or succeeded also pass, even when not
                    // nominated or selected, until a nominated or selected pair is seen. After
                    // that, only another nominated or selected pair overwrites the transport fields.
                    val inUse = nominated || selected
                    if (!inUse && (selectedPairSeen || (state != "succeeded" && state != "in-progress"))) continue
                    // Once true, it stays true for the rest of this report; being a local, it
                    // starts false for each new report.
                    selectedPairSeen = selectedPairSeen || inUse
                    
                    // Transport fields use ?: like the others, so a later passing pair without a
                    // member keeps the earlier pair's value.
                    outAvailableOutgoingBitrateBps = asDouble(members["availableOutgoingBitrate"]) ?: outAvailableOutgoingBitrateBps
                    outCurrentRoundTripTimeSeconds = asDouble(members["currentRoundTripTime"]) ?: outCurrentRoundTripTimeSeconds
                    outTransportBytesSent = asLong(members["bytesSent"]) ?: outTransportBytesSent
                    outTransportPacketsSent = asLong(members["packetsSent"]) ?: outTransportPacketsSent
                    
                    val localCandId = members["localCandidateId"] as? String
                    if (localCandId != null) {
                        // Candidate ids are looked up in the same report's map. These four fields
                        // have no ?: fallback: each passing pair with an id overwrites them, and
                        // an id that resolves to nothing, or a candidate lacking the member, sets
                        // them to null.
                        val localCand = stats[localCandId]
                        outLocalCandidateType = localCand?.members?.get("candidateType") as? String
                        outLocalCandidateProtocol = localCand?.members?.get("protocol") as? String
                    }
                    
                    val remoteCandId = members["remoteCandidateId"] as? String
                    if (remoteCandId != null) {
                        val remoteCand = stats[remoteCandId]
                        outRemoteCandidateType = remoteCand?.members?.get("candidateType") as? String
                        outRemoteCandidateProtocol = remoteCand?.members?.get("protocol") as? String
                    }
                }
            }
        }

        // Stamped with wall-clock time when built, not with the report's own timestamp.
        val snap = WebRtcSenderStatsSnapshot(
            timestampMs = System.currentTimeMillis(),
            framesEncoded = outFramesEncoded,
            framesSent = outFramesSent,
            keyFramesEncoded = outKeyFramesEncoded,
            hugeFramesSent = outHugeFramesSent,
            bytesSent = outBytesSent,
            packetsSent = outPacketsSent,
            retransmittedPacketsSent = outRetransmittedPacketsSent,
            retransmittedBytesSent = outRetransmittedBytesSent,
            nackCount = outNackCount,
            pliCount = outPliCount,
            firCount = outFirCount,
            qpSum = outQpSum,
            sourceFrames = outSourceFrames,
            sourceFps = outSourceFps,
            sourceWidth = outSourceWidth,
            sourceHeight = outSourceHeight,
            qualityLimitationReason = outQualityLimitationReason,
            qualityLimitationDurations = outQualityLimitationDurations,
            qualityLimitationResolutionChanges = outQualityLimitationResolutionChanges,
            targetBitrateBps = outTargetBitrateBps,
            totalEncodeTimeSeconds = outTotalEncodeTimeSeconds,
            encoderImplementation = outEncoderImplementation,
            powerEfficientEncoder = outPowerEfficientEncoder,
            availableOutgoingBitrateBps = outAvailableOutgoingBitrateBps,
            currentRoundTripTimeSeconds = outCurrentRoundTripTimeSeconds,
            transportBytesSent = outTransportBytesSent,
            transportPacketsSent = outTransportPacketsSent,
            localCandidateType = outLocalCandidateType,
            localCandidateProtocol = outLocalCandidateProtocol,
            remoteCandidateType = outRemoteCandidateType,
            remoteCandidateProtocol = outRemoteCandidateProtocol,
            packetsLost = outPacketsLost,
            jitterSeconds = outJitterSeconds,
            roundTripTimeSeconds = outRoundTripTimeSeconds,
            fractionLost = outFractionLost
        )
        
        // The same snapshot object goes to both places, so the ending values in the final summary
        // equal the last history entry.
        latestSnapshotRef.set(snap)
        snapshotHistory.add(snap)
    }

    /**
     * Each call that finds stats moves previousSnapshot to the current snapshot, so the increments
     * cover the span since the previous call, not since the previous report. elapsedSec is only
     * printed.
     */
    fun formatPeriodicLog(elapsedSec: Double): String {
        val curr = latestSnapshotRef.get()
        // Returns early without touching previousSnapshot, so the first line that has stats still
        // shows +0 for each counter.
        if (curr == null) {
            return "[WEBRTC_SENDER_1S] t=${"%.1f".format(elapsedSec)}s | stats: <waiting for peerconnection stats>"
        }
        val prev = previousSnapshot
        // If no report arrived since the last call, curr and prev are the same object and every
        // increment prints +0.
        previousSnapshot = curr
        
        // Prints the counter with its growth since prev: 300 after 270 gives 300(+30). A missing
        // baseline, or a counter that went down such as 10 after 300, gives +0 rather than a
        // negative step.
        fun deltaStr(curVal: Long?, prevVal: Long?): String {
            if (curVal == null) return "<unavailable>"
            val d = if (prevVal != null && curVal >= prevVal) curVal - prevVal else 0L
            return "$curVal(+$d)"
        }
        
        val fEncStr = deltaStr(curr.framesEncoded, prev?.framesEncoded)
        val fSentStr = deltaStr(curr.framesSent, prev?.framesSent)
        val pktSentStr = deltaStr(curr.packetsSent, prev?.packetsSent)
        
        val bytesSentStr = curr.bytesSent?.toString() ?: "<unavailable>"
        // Bits per second to kbps with no decimals: 1_500_000.0 prints 1500 kbps.
        val targetKbps = curr.targetBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
        val availKbps = curr.availableOutgoingBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
        
        val limitReason = curr.qualityLimitationReason ?: "<unavailable>"
        val encoderImpl = curr.encoderImplementation ?: "<unavailable>"
        
        // Prefers the candidate-pair currentRoundTripTime and falls back to the remote-inbound
        // roundTripTime; 0.0423 s prints as 42.3 ms.
        val rttMs = curr.currentRoundTripTimeSeconds?.let { "%.1f ms".format(it * 1000.0) } ?: 
                    curr.roundTripTimeSeconds?.let { "%.1f ms".format(it * 1000.0) } ?: "<unavailable>"
        
        val lossStr = curr.packetsLost?.toString() ?: "<unavailable>"
        val jitterMs = curr.jitterSeconds?.let { "%.1f ms".format(it * 1000.0) } ?: "<unavailable>"
        
        // Adapter gate diagnostics
        var vSrcDiag: org.webrtc.VideoSource.DiagnosticSnapshot? = null
        // A Throwable here leaves the value null and the section below is omitted.
        try {
            vSrcDiag = org.webrtc.VideoSource.getLatestDiagnostics()
        } catch (ignore: Throwable) {}
        var vSrcStr = ""
        // Appended only once the source has offered at least one frame. Inter-arrival nanoseconds
        // become ms, so 33_333_333 ns prints 33.3ms.
        if (vSrcDiag != null && vSrcDiag.sourceFramesOffered > 0) {
            vSrcStr = " | vSrc: off=${vSrcDiag.sourceFramesOffered} drop=${vSrcDiag.sourceFramesDroppedByAdapter} pass=${vSrcDiag.sourceFramesPassedAdapter} intv=${"%.1f".format(vSrcDiag.lastInterArrivalNs / 1_000_000.0)}ms"
        }

        // Hardware encoder diagnostics
        var hwDiag: org.webrtc.HardwareVideoEncoder.DiagnosticSnapshot? = null
        try {
            hwDiag = org.webrtc.HardwareVideoEncoder.getLatestDiagnostics()
        } catch (ignore: Throwable) {}
        var hwStr = ""
        // Appended only after at least one encode request, with the same nanosecond-to-ms scaling
        // for the last encode, dequeue wait and inter-arrival times.
        if (hwDiag != null && hwDiag.totalEncodeRequests > 0) {
            val durStr = "%.1f".format(hwDiag.lastEncodeDurationNs / 1_000_000.0)
            val waitStr = "%.1f".format(hwDiag.lastDequeueDurationNs / 1_000_000.0)
            val intvStr = "%.1f".format(hwDiag.lastInterArrivalNs / 1_000_000.0)
            hwStr = " | hwEnc: req=${hwDiag.totalEncodeRequests} acc=${hwDiag.acceptedFrames} rej=${hwDiag.rejectedFrames} (noBuf=${hwDiag.droppedNoBuffer}, qFull=${hwDiag.droppedQueueFull}, rst=${hwDiag.codecResetCount}) cfg=${hwDiag.codecConfigOutputCount} img=${hwDiag.encodedImageOutputCount} " +
                    "q=${hwDiag.currentQueueDepth} dur=${durStr}ms wait=${waitStr}ms intv=${intvStr}ms"
        }

        // Fields keep a fixed order with " | " separators. The two diagnostic parts carry their
        // own leading separator and are empty strings when absent.
        return "[WEBRTC_SENDER_1S] t=${"%.1f".format(elapsedSec)}s | " +
                "fEnc=$fEncStr | " +
                "fSent=$fSentStr | " +
                "pktSent=$pktSentStr | " +
                "bytesSent=$bytesSentStr | " +
                "targetRate=$targetKbps | " +
                "availRate=$availKbps | " +
                "limitReason=$limitReason | " +
                "encImpl=$encoderImpl | " +
                "rtt=$rttMs | " +
                "jitter=$jitterMs | " +
                "loss=$lossStr" +
                vSrcStr +
                hwStr
    }

    /**
     * Reads the history and the latest snapshot but never moves previousSnapshot, so calling it
     * leaves the periodic increments undisturbed. The two counts passed in are printed as given.
     */
    fun buildFinalWebRtcSummary(datCallbackCount: Long, webrtcWrittenCount: Long): String {
        val sb = java.lang.StringBuilder()
        val last = latestSnapshotRef.get()
        
        // Counters come from the last snapshot alone, printed without any increment.
        val fEncStr = last?.framesEncoded?.toString() ?: "<unavailable>"
        val fSentStr = last?.framesSent?.toString() ?: "<unavailable>"
        val pktSentStr = last?.packetsSent?.toString() ?: "<unavailable>"
        
        // Averages only snapshots that carried a target bitrate, each weighted equally. 1000, 2000
        // and 3000 kbps average to 2000 kbps, and snapshots with no value are left out rather than
        // counted as zero.
        val avgTargetRateStr = snapshotHistory.mapNotNull { it.targetBitrateBps }.let {
            if (it.isNotEmpty()) "%.0f kbps".format(it.average() / 1000.0) else "<unavailable>"
        }
        val endingTargetRateStr = last?.targetBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
        
        val avgAvailRateStr = snapshotHistory.mapNotNull { it.availableOutgoingBitrateBps }.let {
            if (it.isNotEmpty()) "%.0f kbps".format(it.average() / 1000.0) else "<unavailable>"
        }
        val endingAvailRateStr = last?.availableOutgoingBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
        
        // Counts each reason across history and picks the most frequent: none, bandwidth,
        // bandwidth gives bandwidth. On a tie, maxByOrNull keeps the first reason with that count
        // in the count map's iteration order. With no reason anywhere in history, the last
        // snapshot is read instead.
        val dominantReason = snapshotHistory.mapNotNull { it.qualityLimitationReason }.let {
            if (it.isNotEmpty()) it.groupingBy { r -> r }.eachCount().maxByOrNull { it.value }?.key ?: "none"
            else last?.qualityLimitationReason ?: "<unavailable>"
        }

        // Prefers the last snapshot's encoder; otherwise it takes the earliest snapshot in history
        // that named one.
        var encoderImpl = last?.encoderImplementation
        if (encoderImpl == null) {
            encoderImpl = snapshotHistory.mapNotNull { it.encoderImplementation }.firstOrNull() ?: "<unavailable>"
        }
        
        sb.appendLine("[LIVE_CADENCE_FINAL] ---------------- WEBRTC SENDER STATS ----------------")
        sb.appendLine("[LIVE_CADENCE_FINAL] DAT_CALLBACK count: $datCallbackCount")
        sb.appendLine("[LIVE_CADENCE_FINAL] WEBRTC_WRITTEN count: $webrtcWrittenCount")
        sb.appendLine("[LIVE_CADENCE_FINAL] framesEncoded: $fEncStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] framesSent: $fSentStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] packetsSent: $pktSentStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] average targetBitrate: $avgTargetRateStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] ending targetBitrate: $endingTargetRateStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] average availableOutgoingBitrate: $avgAvailRateStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] ending availableOutgoingBitrate: $endingAvailRateStr")
        sb.appendLine("[LIVE_CADENCE_FINAL] dominant qualityLimitationReason: $dominantReason")
        sb.appendLine("[LIVE_CADENCE_FINAL] encoderImplementation: $encoderImpl")
        sb.appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
        
        var vSrcDiag: org.webrtc.VideoSource.DiagnosticSnapshot? = null
        try {
            vSrcDiag = org.webrtc.VideoSource.getLatestDiagnostics()
        } catch (ignore: Throwable) {}
        
        // Written whenever the call returned a snapshot, even with zero offered frames, unlike the
        // periodic line.
        if (vSrcDiag != null) {
            val intvStr = "%.2f".format(vSrcDiag.lastInterArrivalNs / 1_000_000.0)
            sb.appendLine("[LIVE_CADENCE_FINAL] ---------------- VIDEO SOURCE / ADAPTER ----------------")
            sb.appendLine("[LIVE_CADENCE_FINAL] sourceFramesOffered: ${vSrcDiag.sourceFramesOffered}")
            sb.appendLine("[LIVE_CADENCE_FINAL] sourceFramesDroppedByAdapter: ${vSrcDiag.sourceFramesDroppedByAdapter}")
            sb.appendLine("[LIVE_CADENCE_FINAL] sourceFramesPassedAdapter: ${vSrcDiag.sourceFramesPassedAdapter}")
            sb.appendLine("[LIVE_CADENCE_FINAL] lastInterArrival: $intvStr ms")
            sb.appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
        }
        
        var hwDiag: org.webrtc.HardwareVideoEncoder.DiagnosticSnapshot? = null
        try {
            hwDiag = org.webrtc.HardwareVideoEncoder.getLatestDiagnostics()
        } catch (ignore: Throwable) {}

        // Native Video Stream Encoder Layer
        if (vSrcDiag != null && hwDiag != null) {
            // Frames the adapter passed minus encode requests the encoder saw: 900 passed and 870
            // requests print 30.
            val nativeDrops = vSrcDiag.sourceFramesPassedAdapter - hwDiag.totalEncodeRequests
            sb.appendLine("[LIVE_CADENCE_FINAL] ----------- NATIVE VIDEO STREAM ENCODER (GATE 2) ----------")
            sb.appendLine("[LIVE_CADENCE_FINAL] framesPassedToNative (adapterPassed): ${vSrcDiag.sourceFramesPassedAdapter}")
            sb.appendLine("[LIVE_CADENCE_FINAL] framesDispatchedToEncoder (totalEncodeRequests): ${hwDiag.totalEncodeRequests}")
            sb.appendLine("[LIVE_CADENCE_FINAL] nativeStreamDrops (adapterPassed - totalEncodeRequests): $nativeDrops")
            sb.appendLine("[LIVE_CADENCE_FINAL] nativeSubCounters: [NATIVE C++ NOT LOCALLY REBUILDABLE IN TREE]")
            sb.appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
        }

        // Times print with two decimals here, against one in the periodic line: 33_333_333 ns
        // prints 33.33 ms.
        if (hwDiag != null) {
            val durStr = "%.2f".format(hwDiag.lastEncodeDurationNs / 1_000_000.0)
            val waitStr = "%.2f".format(hwDiag.lastDequeueDurationNs / 1_000_000.0)
            val intvStr = "%.2f".format(hwDiag.lastInterArrivalNs / 1_000_000.0)
            sb.appendLine("[LIVE_CADENCE_FINAL] ----------- HARDWARE VIDEO ENCODER INPUT STATS -----------")
            sb.appendLine("[LIVE_CADENCE_FINAL] totalEncodeRequests: ${hwDiag.totalEncodeRequests}")
            sb.appendLine("[LIVE_CADENCE_FINAL] acceptedFrames (OK): ${hwDiag.acceptedFrames}")
            sb.appendLine("[LIVE_CADENCE_FINAL] rejectedFrames (dropped): ${hwDiag.rejectedFrames}")
            sb.appendLine("[LIVE_CADENCE_FINAL]   - droppedNoBuffer (index == -1): ${hwDiag.droppedNoBuffer}")
            sb.appendLine("[LIVE_CADENCE_FINAL]   - droppedQueueFull (q > 2): ${hwDiag.droppedQueueFull}")
            sb.appendLine("[LIVE_CADENCE_FINAL]   - droppedResetFailed: ${hwDiag.droppedResetFailed}")
            sb.appendLine("[LIVE_CADENCE_FINAL]   - droppedOther: ${hwDiag.droppedOther}")
            sb.appendLine("[LIVE_CADENCE_FINAL] totalDequeueCalls: ${hwDiag.totalDequeueCalls}")
            sb.appendLine("[LIVE_CADENCE_FINAL] dequeueTimeoutUs: ${hwDiag.dequeueTimeoutUs} us (${hwDiag.dequeueTimeoutUs / 1000} ms)")
            sb.appendLine("[LIVE_CADENCE_FINAL] codecResetEvents: ${hwDiag.codecResetCount}")
            sb.appendLine("[LIVE_CADENCE_FINAL] lastDequeueIndex: ${hwDiag.lastDequeueIndex}")
            sb.appendLine("[LIVE_CADENCE_FINAL] currentQueueDepth: ${hwDiag.currentQueueDepth}")
            sb.appendLine("[LIVE_CADENCE_FINAL] lastEncodeDuration: $durStr ms")
            sb.appendLine("[LIVE_CADENCE_FINAL] lastDequeueWaitDuration: $waitStr ms")
            sb.appendLine("[LIVE_CADENCE_FINAL] lastInterArrival: $intvStr ms")
            sb.appendLine("[LIVE_CADENCE_FINAL] lastVideoCodecStatus: ${hwDiag.lastStatus}")
            
            sb.appendLine("[LIVE_CADENCE_FINAL] ----------- HARDWARE VIDEO ENCODER OUTPUT STATS ----------")
            sb.appendLine("[LIVE_CADENCE_FINAL] codecConfigOutputCount: ${hwDiag.codecConfigOutputCount}")
            sb.appendLine("[LIVE_CADENCE_FINAL] encodedImageOutputCount: ${hwDiag.encodedImageOutputCount}")
            sb.appendLine("[LIVE_CADENCE_FINAL] framesInFlightAtReset: ${hwDiag.framesInFlightAtReset}")
            sb.appendLine("[LIVE_CADENCE_FINAL] framesInFlightAtStop: ${hwDiag.framesInFlightAtStop}")
            sb.appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
        }
        
        return sb.toString()
    }

    /**
     * Normalizes a stats member to Long, whatever numeric or text form it arrived in. Fractional
     * numbers truncate, so 12.9 gives 12, and unparsable text or other types give null, which the
     * callers treat as absent.
     */
    private fun asLong(obj: Any?): Long? {
        return when (obj) {
            is Long -> obj
            is Int -> obj.toLong()
            is java.math.BigInteger -> obj.toLong()
            is Number -> obj.toLong()
            is String -> obj.toLongOrNull()
            else -> null
        }
    }

    /**
     * Same normalization for Double: the text "abc" or a Boolean gives null.
     */
    private fun asDouble(obj: Any?): Double? {
        return when (obj) {
            is Double -> obj
            is Float -> obj.toDouble()
            is Number -> obj.toDouble()
            is String -> obj.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Used only for source width and height; a Double such as 1280.0 becomes 1280.
     */
    private fun asInt(obj: Any?): Int? {
        return when (obj) {
            is Int -> obj
            is Number -> obj.toInt()
            is String -> obj.toIntOrNull()
            else -> null
        }
    }
}
