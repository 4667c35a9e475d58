/*
 * Holds one immutable snapshot of a session: a device id, microphone permission and stream state
 * as strings, figures for the last frame, and four groups of probe fields. Each probe group has
 * counters, the last width, height, format and digest, byte counts, and elapsed times in
 * milliseconds, and some groups also have an enabled flag and a retained flag. The type has no
 * behavior beyond what a Kotlin data class generates, so nothing here updates, validates or resets
 * these values. Every property is a val, so state can only change by building a new instance.
 */
package com.obrotix.thrallvision.app

/**
 * Every parameter is required and has no default, so each construction must supply all of them,
 * while copy(name = value) keeps the rest unchanged. The generated equals and hashCode compare
 * every property, so two snapshots that differ only in one elapsed-time field are unequal. The
 * componentN functions follow declaration order, so inserting a field shifts positional
 * destructuring and positional constructor calls. Counts are plain Int and durations plain Long
 * with no range checks, so negative or overflowed values are stored as given.
 */
data class SeeerSessionState(
    val deviceId: String,
    val datMicrophonePermission: String,
    val streamState: String,
    val lastFrameCount: Int,
    val lastFrameWidth: Int,
    val lastFrameHeight: Int,
    val lastFrameFormat: String,
    val webrtcRealFrameFullDigestProbeTestsRun: Int,
    val webrtcRealFrameFullDigestProbeCaptures: Int,
    val webrtcRealFrameFullDigestProbeErrors: Int,
    val webrtcRealFrameFullDigestProbeLastWidth: Int,
    val webrtcRealFrameFullDigestProbeLastHeight: Int,
    val webrtcRealFrameFullDigestProbeLastFormat: String,
    val webrtcRealFrameFullDigestProbeLastBufferSize: Int,
    val webrtcRealFrameFullDigestProbeLastDigest: String,
    val webrtcRealFrameFullDigestProbeLastElapsedMs: Long,
    val webrtcRealFrameCopyDropProbeEnabled: Boolean,
    val webrtcRealFrameCopyDropProbeTestsRun: Int,
    val webrtcRealFrameCopyDropProbeCopies: Int,
    val webrtcRealFrameCopyDropProbeDrops: Int,
    val webrtcRealFrameCopyDropProbeErrors: Int,
    val webrtcRealFrameCopyDropProbeLastWidth: Int,
    val webrtcRealFrameCopyDropProbeLastHeight: Int,
    val webrtcRealFrameCopyDropProbeLastFormat: String,
    val webrtcRealFrameCopyDropProbeLastSourceBufferSize: Int,
    val webrtcRealFrameCopyDropProbeLastCopiedByteCount: Int,
    val webrtcRealFrameCopyDropProbeLastDigest: String,
    val webrtcRealFrameCopyDropProbeLastCopyElapsedMs: Long,
    val webrtcRealFrameCopyDropProbeLastTotalElapsedMs: Long,
    val webrtcRealFrameCopyDropProbeRetainedBytes: Int,
    val webrtcRealFramePayloadPacketDropProbeEnabled: Boolean,
    val webrtcRealFramePayloadPacketDropProbeTestsRun: Int,
    val webrtcRealFramePayloadPacketDropProbePacketsCreated: Int,
    val webrtcRealFramePayloadPacketDropProbePayloadsZeroed: Int,
    val webrtcRealFramePayloadPacketDropProbePacketsDropped: Int,
    val webrtcRealFramePayloadPacketDropProbeErrors: Int,
    val webrtcRealFramePayloadPacketDropProbeLastWidth: Int,
    val webrtcRealFramePayloadPacketDropProbeLastHeight: Int,
    val webrtcRealFramePayloadPacketDropProbeLastFormat: String,
    val webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize: Int,
    val webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount: Int,
    val webrtcRealFramePayloadPacketDropProbeLastDigest: String,
    val webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs: Long,
    val webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs: Long,
    val webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs: Long,
    val webrtcRealFramePayloadPacketDropProbeRetainedPayloadBytes: Int,
    val webrtcRealFramePayloadPacketDropProbeRetainedPacket: Boolean,
    val webrtcRealFramePayloadQueueDrainProbeEnabled: Boolean,
    val webrtcRealFramePayloadQueueDrainProbeTestsRun: Int,
    val webrtcRealFramePayloadQueueDrainProbePacketsCreated: Int,
    val webrtcRealFramePayloadQueueDrainProbePacketsEnqueued: Int,
    val webrtcRealFramePayloadQueueDrainProbePacketsDrained: Int,
    val webrtcRealFramePayloadQueueDrainProbePayloadsZeroed: Int,
    val webrtcRealFramePayloadQueueDrainProbePacketsDropped: Int,
    val webrtcRealFramePayloadQueueDrainProbeErrors: Int,
    val webrtcRealFramePayloadQueueDrainProbeLastWidth: Int,
    val webrtcRealFramePayloadQueueDrainProbeLastHeight: Int,
    val webrtcRealFramePayloadQueueDrainProbeLastFormat: String,
    val webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize: Int,
    val webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount: Int,
    val webrtcRealFramePayloadQueueDrainProbeLastDigest: String,
    val webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs: Long,
    val webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs: Long,
    val webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue: Int,
    val webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain: Int,
    val webrtcRealFramePayloadQueueDrainProbeRetainedPacket: Boolean,
) {

}
