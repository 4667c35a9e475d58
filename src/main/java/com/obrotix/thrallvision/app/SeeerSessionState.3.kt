/*
 * Holds one immutable snapshot of a capture session: identifiers, registration and stream status
 * strings, details of the selected device, build and envelope fields, feature flags, and counters
 * plus last-seen width, height and format for each WebRTC test path. Every value is a read-only
 * val set when the instance is built. Changing any value means building a new instance, for
 * example with the generated copy, which takes named arguments for only the fields that differ.
 * The generated equals, hashCode, toString and componentN functions cover only the
 * primary-constructor properties, in declaration order. The getters after the constructor add no
 * logic and each returns one property as stored.
 */
package com.obrotix.thrallvision.app

// Holds the session, device, stream and WebRTC status values, and the accessors for the WebRTC
// real-frame probe results.
data class SeeerSessionState(
    val deviceId: String,
    val sessionId: String,
    val registrationState: String,
    val selectedDeviceName: String,
    val selectedDeviceType: String,
    val selectedDeviceBleAddress: String,
    val selectedDeviceStableId: String,
    val selectedDeviceSelectionReason: String,
    val datCameraPermission: String,
    val datMicrophonePermission: String,
    val streamState: String,
    val lastFrameCount: Int,
    val lastFrameWidth: Int,
    val lastFrameHeight: Int,
    val lastFrameFormat: String,
    val lastFpsEstimate: Double,
    val lastFrameSha256: String,
    val cleanupState: String,
    val appVersionName: String,
    val appVersionCode: String,
    val buildLabel: String,
    val envelopeTimestampMs: Long,
    val envelopeNonce: String,
    val envelopeSignature: String,
    val envelopeSignedFields: String,
    val selectedRole: String,
    val currentModeLabel: String,
    val loginRequiredForLocalPreview: Boolean,
    val streamingTransportEnabled: Boolean,
    val publicDiagnosticsExportEnabled: Boolean,
    val availableDevices: List<String>,
    val localDemoSessionCode: String,
    val seeerDisplayName: String,
    val watcherDisplayName: String,
    val commercialWorkflowShellEnabled: Boolean,
    val localPreviewEnabled: Boolean,
    val backendAuthDiagnosticsEnabled: Boolean,
    val watcherConsoleEnabled: Boolean,
    val realSessionJoinEnabled: Boolean,
    val networkCallsEnabled: Boolean,
    val commercialFallbackPreviewEnabled: Boolean,
    val fallbackPreviewActive: Boolean,
    val realGlassesPreviewRequired: Boolean,
    val lastStartBlockedReason: String,
    val selectedDeviceConnectionState: String,
    val previewSource: String,
    val selectedDeviceCameraState: String,
    val selectedDeviceHingeOpen: Boolean,
    val selectedDeviceMounted: Boolean,
    val webrtcTransportScaffoldPresent: Boolean,
    val webrtcTransportEnabled: Boolean,
    val webrtcSendRealGlassesFrames: Boolean,
    val webrtcRealGlassesFramesEnabled: Boolean,
    val webrtcSyntheticFrameDryRunEnabled: Boolean,
    val webrtcSyntheticDryRunLastFrameCount: Int,
    val webrtcTransportPacketBoundaryEnabled: Boolean,
    val webrtcTransportPacketsCreated: Int,
    val webrtcTransportPacketsAccepted: Int,
    val webrtcTransportPacketsConsumed: Int,
    val webrtcTransportPacketsRejected: Int,
    val webrtcTransportRealFrameGuardTestEnabled: Boolean,
    val webrtcTransportRealFrameGuardTestsRun: Int,
    val webrtcTransportRealFrameGuardRejects: Int,
    val webrtcTransportRealFrameGuardUnexpectedAccepts: Int,
    val webrtcSyntheticDryRunInProgress: Boolean,
    val webrtcRealFrameGuardTestInProgress: Boolean,
    val webrtcSyntheticDryRunReentryBlocks: Int,
    val webrtcRealFrameGuardReentryBlocks: Int,
    val webrtcRealFrameAdapterStubEnabled: Boolean,
    val webrtcRealFrameAdapterObservedFrames: Int,
    val webrtcRealFrameAdapterRejectedFrames: Int,
    val webrtcRealFrameAdapterUnexpectedAcceptedFrames: Int,
    val webrtcRealFrameAdapterLastWidth: Int,
    val webrtcRealFrameAdapterLastHeight: Int,
    val webrtcRealFrameAdapterLastFormat: String,
    val webrtcRealFrameMetadataDryRunAcceptEnabled: Boolean,
    val webrtcRealFrameMetadataDryRunAccepted: Int,
    val webrtcRealFrameMetadataDryRunConsumed: Int,
    val webrtcRealFrameMetadataDryRunRejected: Int,
    val webrtcRealFrameMetadataDryRunUnexpectedPayloadRejects: Int,
    val webrtcRealFrameMetadataDryRunLastWidth: Int,
    val webrtcRealFrameMetadataDryRunLastHeight: Int,
    val webrtcRealFrameMetadataDryRunLastFormat: String,
    val webrtcRealFrameMetadataPayloadGuardTestEnabled: Boolean,
    val webrtcRealFrameMetadataPayloadGuardTestsRun: Int,
    val webrtcRealFrameMetadataPayloadGuardRejects: Int,
    val webrtcRealFrameMetadataPayloadGuardUnexpectedAccepts: Int,
    val webrtcRealFrameMetadataPayloadGuardReentryBlocks: Int,
    val webrtcRealFrameSampleProbeEnabled: Boolean,
    val webrtcRealFrameSampleProbeTestsRun: Int,
    val webrtcRealFrameSampleProbeCaptures: Int,
    val webrtcRealFrameSampleProbeErrors: Int,
    val webrtcRealFrameSampleProbeLastWidth: Int,
    val webrtcRealFrameSampleProbeLastHeight: Int,
    val webrtcRealFrameSampleProbeLastFormat: String
) {
    // Returns the stored value as is. Nothing here clamps, defaults or recomputes it, so a zero or
    // negative size reaches callers unchanged.
    fun getWebrtcRealFrameSampleProbeLastBufferSize(): Int = webrtcRealFrameSampleProbeLastBufferSize

    // The sample byte count is kept apart from the buffer size above. The two are never compared
    // here, so a count larger than the buffer size passes through unchanged.
    fun getWebrtcRealFrameSampleProbeLastSampleByteCount(): Int = webrtcRealFrameSampleProbeLastSampleByteCount

    // Returns the stored hash string without checking its length or encoding.
    fun getWebrtcRealFrameSampleProbeLastSampleHash(): String = webrtcRealFrameSampleProbeLastSampleHash

    // Opens the full-digest probe group. Its enabled flag is read independently of the counters,
    // so a false flag does not force the counters to zero in this class.
    fun getWebrtcRealFrameFullDigestProbeEnabled(): Boolean = webrtcRealFrameFullDigestProbeEnabled

    // Tests run, captures and errors are separate Int values. Nothing here requires captures plus
    // errors to equal tests run.
    fun getWebrtcRealFrameFullDigestProbeTestsRun(): Int = webrtcRealFrameFullDigestProbeTestsRun

    fun getWebrtcRealFrameFullDigestProbeCaptures(): Int = webrtcRealFrameFullDigestProbeCaptures

    fun getWebrtcRealFrameFullDigestProbeErrors(): Int = webrtcRealFrameFullDigestProbeErrors

    // Width, height and format are returned independently. They describe the same frame only if
    // whoever built the state set them together.
    fun getWebrtcRealFrameFullDigestProbeLastWidth(): Int = webrtcRealFrameFullDigestProbeLastWidth

    fun getWebrtcRealFrameFullDigestProbeLastHeight(): Int = webrtcRealFrameFullDigestProbeLastHeight

    fun getWebrtcRealFrameFullDigestProbeLastFormat(): String = webrtcRealFrameFullDigestProbeLastFormat

    fun getWebrtcRealFrameFullDigestProbeLastBufferSize(): Int = webrtcRealFrameFullDigestProbeLastBufferSize

    // Returns the digest string unchanged. The class neither computes it nor checks it against the
    // buffer size or any frame data.
    fun getWebrtcRealFrameFullDigestProbeLastDigest(): String = webrtcRealFrameFullDigestProbeLastDigest

    // Elapsed times are Long while counts and sizes are Int, so arithmetic that mixes them needs
    // the Int values widened first.
    fun getWebrtcRealFrameFullDigestProbeLastElapsedMs(): Long = webrtcRealFrameFullDigestProbeLastElapsedMs

    // Opens the copy-drop probe group, which follows the same pattern of an enabled flag, counters
    // and last-frame fields as the probes above.
    fun getWebrtcRealFrameCopyDropProbeEnabled(): Boolean = webrtcRealFrameCopyDropProbeEnabled

    fun getWebrtcRealFrameCopyDropProbeTestsRun(): Int = webrtcRealFrameCopyDropProbeTestsRun

    // Copies and drops are independent counters. The class holds no rule linking them to tests run
    // or to each other.
    fun getWebrtcRealFrameCopyDropProbeCopies(): Int = webrtcRealFrameCopyDropProbeCopies

    fun getWebrtcRealFrameCopyDropProbeDrops(): Int = webrtcRealFrameCopyDropProbeDrops

    fun getWebrtcRealFrameCopyDropProbeErrors(): Int = webrtcRealFrameCopyDropProbeErrors

    fun getWebrtcRealFrameCopyDropProbeLastWidth(): Int = webrtcRealFrameCopyDropProbeLastWidth

    fun getWebrtcRealFrameCopyDropProbeLastHeight(): Int = webrtcRealFrameCopyDropProbeLastHeight

    fun getWebrtcRealFrameCopyDropProbeLastFormat(): String = webrtcRealFrameCopyDropProbeLastFormat

    // The source buffer size and the copied byte count are stored separately and are never
    // compared here.
    fun getWebrtcRealFrameCopyDropProbeLastSourceBufferSize(): Int = webrtcRealFrameCopyDropProbeLastSourceBufferSize

    fun getWebrtcRealFrameCopyDropProbeLastCopiedByteCount(): Int = webrtcRealFrameCopyDropProbeLastCopiedByteCount

    fun getWebrtcRealFrameCopyDropProbeLastDigest(): String = webrtcRealFrameCopyDropProbeLastDigest

    // Copy time and total time are separate Long values. Nothing here requires the copy time to be
    // at most the total.
    fun getWebrtcRealFrameCopyDropProbeLastCopyElapsedMs(): Long = webrtcRealFrameCopyDropProbeLastCopyElapsedMs

    fun getWebrtcRealFrameCopyDropProbeLastTotalElapsedMs(): Long = webrtcRealFrameCopyDropProbeLastTotalElapsedMs

    // Returns the retained byte count as stored, as an Int like the other sizes.
    fun getWebrtcRealFrameCopyDropProbeRetainedBytes(): Int = webrtcRealFrameCopyDropProbeRetainedBytes
}
