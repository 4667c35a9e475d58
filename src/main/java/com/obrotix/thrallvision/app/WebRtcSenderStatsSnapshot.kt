/*
 * Holds one immutable snapshot of sender counters and readings, each optional, stamped with the
 * wall-clock time it was built.
 */
package com.obrotix.thrallvision.app

/**
 * Every field except timestampMs defaults to null, so a caller can set only the values it has, and
 * null stays distinct from a real zero. timestampMs is read from System.currentTimeMillis() when
 * the object is constructed, unless a value is passed in. As a data class it compares by all
 * fields, the timestamp included, and copy() keeps the original stamp unless it is overridden.
 */
data class WebRtcSenderStatsSnapshot(
    val timestampMs: Long = System.currentTimeMillis(),
    val framesEncoded: Long? = null,
    val framesSent: Long? = null,
    val keyFramesEncoded: Long? = null,
    val hugeFramesSent: Long? = null,
    val bytesSent: Long? = null,
    val packetsSent: Long? = null,
    val retransmittedPacketsSent: Long? = null,
    val retransmittedBytesSent: Long? = null,
    val nackCount: Long? = null,
    val pliCount: Long? = null,
    val firCount: Long? = null,
    val qpSum: Long? = null,
    val sourceFrames: Long? = null,
    val sourceFps: Double? = null,
    val sourceWidth: Int? = null,
    val sourceHeight: Int? = null,
    val qualityLimitationReason: String? = null,
    val qualityLimitationDurations: String? = null,
    val qualityLimitationResolutionChanges: Long? = null,
    val targetBitrateBps: Double? = null,
    val totalEncodeTimeSeconds: Double? = null,
    val encoderImplementation: String? = null,
    val powerEfficientEncoder: Boolean? = null,
    val availableOutgoingBitrateBps: Double? = null,
    val currentRoundTripTimeSeconds: Double? = null,
    val transportBytesSent: Long? = null,
    val transportPacketsSent: Long? = null,
    val localCandidateType: String? = null,
    val localCandidateProtocol: String? = null,
    val remoteCandidateType: String? = null,
    val remoteCandidateProtocol: String? = null,
    val packetsLost: Long? = null,
    val jitterSeconds: Double? = null,
    val roundTripTimeSeconds: Double? = null,
    val fractionLost: Double? = null,
)
