/*
 * Holds one immutable snapshot of a viewing session's state, with no behaviour of its own. It
 * covers device and session identity, the chosen glasses device and its permissions, stream and
 * last-frame statistics, build and signed-envelope metadata, feature flags, and, for each WebRTC
 * frame probe, its enabled flag, run and outcome counters, and the last width, height, format,
 * byte counts, digest and timings it recorded. Most states are plain Strings rather than enums, so
 * the type itself restricts neither their values nor which flag combinations can appear together.
 */
package com.obrotix.thrallvision.app

/**
 * As a data class, it gets equals, toString, copy and componentN functions generated over every
 * constructor property; hashCode, written in the body, folds those same properties. Two snapshots
 * are equal only when all of the more than one hundred fields match, and availableDevices is
 * compared by list contents. Every property but sessionId has a default value, so a construction
 * passes sessionId and whatever differs. Named arguments keep the many same-typed Int and Boolean
 * parameters from being swapped silently. To change state, call copy with just the changed fields:
 * for example, copy(webrtcTransportPacketsRejected = 3) keeps every other value. The generated
 * toString prints every property, including the envelope nonce, signature and frame digests.
 */
data class SeeerSessionState(
    val deviceId: String = "android_box_local",
    val sessionId: String,
    val registrationState: String = "not_registered",
    val selectedDeviceName: String = "none",
    val selectedDeviceType: String = "none",
    val selectedDeviceBleAddress: String = "none",
    val selectedDeviceStableId: String = "none",
    val selectedDeviceSelectionReason: String = "none",
    val datCameraPermission: String = "unknown",
    val datMicrophonePermission: String = "not requested",
    val streamState: String = "not_started",
    val lastFrameCount: Int = 0,
    val lastFrameWidth: Int = 0,
    val lastFrameHeight: Int = 0,
    val lastFrameFormat: String = "unknown",
    val lastFpsEstimate: Double = 0.0,
    val lastFrameSha256: String = "none",
    val cleanupState: String = "not started",
    val appVersionName: String = "unknown",
    val appVersionCode: String = "unknown",
    val buildLabel: String = "debug-runtime",
    val envelopeTimestampMs: Long = 0L,
    val envelopeNonce: String = "none",
    val envelopeSignature: String = "unavailable",
    val envelopeSignedFields: String = "none",
    val selectedRole: String = "local",
    val currentModeLabel: String = "Pang Local",
    val loginRequiredForLocalPreview: Boolean = false,
    val streamingTransportEnabled: Boolean = false,
    val publicDiagnosticsExportEnabled: Boolean = false,
    val availableDevices: List<String> = emptyList(),
    val localDemoSessionCode: String = "local-demo",
    val seeerDisplayName: String = "Pang Local",
    val watcherDisplayName: String = "local",
    val commercialWorkflowShellEnabled: Boolean = false,
    val localPreviewEnabled: Boolean = false,
    val backendAuthDiagnosticsEnabled: Boolean = false,
    val watcherConsoleEnabled: Boolean = false,
    val realSessionJoinEnabled: Boolean = false,
    val networkCallsEnabled: Boolean = false,
    val commercialFallbackPreviewEnabled: Boolean = false,
    val fallbackPreviewActive: Boolean = false,
    val realGlassesPreviewRequired: Boolean = true,
    val lastStartBlockedReason: String = "none",
    val selectedDeviceConnectionState: String = "not connected",
    val previewSource: String = "Pang LOCAL preview",
    val selectedDeviceCameraState: String = "unknown",
    val selectedDeviceHingeOpen: Boolean = false,
    val selectedDeviceMounted: Boolean = false,
    val webrtcTransportScaffoldPresent: Boolean = true,
    val webrtcTransportEnabled: Boolean = false,
    val webrtcSendRealGlassesFrames: Boolean = false,
    val webrtcRealGlassesFramesEnabled: Boolean = false,
    val webrtcSyntheticFrameDryRunEnabled: Boolean = false,
    val webrtcSyntheticDryRunLastFrameCount: Int = 0,
    val webrtcTransportPacketBoundaryEnabled: Boolean = false,
    val webrtcTransportPacketsCreated: Int = 0,
    val webrtcTransportPacketsAccepted: Int = 0,
    val webrtcTransportPacketsConsumed: Int = 0,
    val webrtcTransportPacketsRejected: Int = 0,
    val webrtcTransportRealFrameGuardTestEnabled: Boolean = false,
    val webrtcTransportRealFrameGuardTestsRun: Int = 0,
    val webrtcTransportRealFrameGuardRejects: Int = 0,
    val webrtcTransportRealFrameGuardUnexpectedAccepts: Int = 0,
    val webrtcSyntheticDryRunInProgress: Boolean = false,
    val webrtcRealFrameGuardTestInProgress: Boolean = false,
    val webrtcSyntheticDryRunReentryBlocks: Int = 0,
    val webrtcRealFrameGuardReentryBlocks: Int = 0,
    val webrtcRealFrameAdapterStubEnabled: Boolean = false,
    val webrtcRealFrameAdapterObservedFrames: Int = 0,
    val webrtcRealFrameAdapterRejectedFrames: Int = 0,
    val webrtcRealFrameAdapterUnexpectedAcceptedFrames: Int = 0,
    val webrtcRealFrameAdapterLastWidth: Int = 0,
    val webrtcRealFrameAdapterLastHeight: Int = 0,
    val webrtcRealFrameAdapterLastFormat: String = "none",
    val webrtcRealFrameMetadataDryRunAcceptEnabled: Boolean = false,
    val webrtcRealFrameMetadataDryRunAccepted: Int = 0,
    val webrtcRealFrameMetadataDryRunConsumed: Int = 0,
    val webrtcRealFrameMetadataDryRunRejected: Int = 0,
    val webrtcRealFrameMetadataDryRunUnexpectedPayloadRejects: Int = 0,
    val webrtcRealFrameMetadataDryRunLastWidth: Int = 0,
    val webrtcRealFrameMetadataDryRunLastHeight: Int = 0,
    val webrtcRealFrameMetadataDryRunLastFormat: String = "none",
    val webrtcRealFrameMetadataPayloadGuardTestEnabled: Boolean = false,
    val webrtcRealFrameMetadataPayloadGuardTestsRun: Int = 0,
    val webrtcRealFrameMetadataPayloadGuardRejects: Int = 0,
    val webrtcRealFrameMetadataPayloadGuardUnexpectedAccepts: Int = 0,
    val webrtcRealFrameMetadataPayloadGuardReentryBlocks: Int = 0,
    val webrtcRealFrameSampleProbeEnabled: Boolean = false,
    val webrtcRealFrameSampleProbeTestsRun: Int = 0,
    val webrtcRealFrameSampleProbeCaptures: Int = 0,
    val webrtcRealFrameSampleProbeErrors: Int = 0,
    val webrtcRealFrameSampleProbeLastWidth: Int = 0,
    val webrtcRealFrameSampleProbeLastHeight: Int = 0,
    val webrtcRealFrameSampleProbeLastFormat: String = "none",
    val webrtcRealFrameSampleProbeLastBufferSize: Int = 0,
    val webrtcRealFrameSampleProbeLastSampleByteCount: Int = 0,
    val webrtcRealFrameSampleProbeLastSampleHash: String = "none",
    val webrtcRealFrameFullDigestProbeEnabled: Boolean = false,
    val webrtcRealFrameFullDigestProbeTestsRun: Int = 0,
    val webrtcRealFrameFullDigestProbeCaptures: Int = 0,
    val webrtcRealFrameFullDigestProbeErrors: Int = 0,
    val webrtcRealFrameFullDigestProbeLastWidth: Int = 0,
    val webrtcRealFrameFullDigestProbeLastHeight: Int = 0,
    val webrtcRealFrameFullDigestProbeLastFormat: String = "none",
    val webrtcRealFrameFullDigestProbeLastBufferSize: Int = 0,
    val webrtcRealFrameFullDigestProbeLastDigest: String = "none",
    val webrtcRealFrameFullDigestProbeLastElapsedMs: Long = 0L,
    val webrtcRealFrameCopyDropProbeEnabled: Boolean = false,
    val webrtcRealFrameCopyDropProbeTestsRun: Int = 0,
    val webrtcRealFrameCopyDropProbeCopies: Int = 0,
    val webrtcRealFrameCopyDropProbeDrops: Int = 0,
    val webrtcRealFrameCopyDropProbeErrors: Int = 0,
    val webrtcRealFrameCopyDropProbeLastWidth: Int = 0,
    val webrtcRealFrameCopyDropProbeLastHeight: Int = 0,
    val webrtcRealFrameCopyDropProbeLastFormat: String = "none",
    val webrtcRealFrameCopyDropProbeLastSourceBufferSize: Int = 0,
    val webrtcRealFrameCopyDropProbeLastCopiedByteCount: Int = 0,
    val webrtcRealFrameCopyDropProbeLastDigest: String = "none",
    val webrtcRealFrameCopyDropProbeLastCopyElapsedMs: Long = 0L,
    val webrtcRealFrameCopyDropProbeLastTotalElapsedMs: Long = 0L,
    val webrtcRealFrameCopyDropProbeRetainedBytes: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeEnabled: Boolean = false,
    val webrtcRealFramePayloadPacketDropProbeTestsRun: Int = 0,
    val webrtcRealFramePayloadPacketDropProbePacketsCreated: Int = 0,
    val webrtcRealFramePayloadPacketDropProbePayloadsZeroed: Int = 0,
    val webrtcRealFramePayloadPacketDropProbePacketsDropped: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeErrors: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeLastWidth: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeLastHeight: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeLastFormat: String = "none",
    val webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeLastDigest: String = "none",
    val webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs: Long = 0L,
    val webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs: Long = 0L,
    val webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs: Long = 0L,
    val webrtcRealFramePayloadPacketDropProbeRetainedPayloadBytes: Int = 0,
    val webrtcRealFramePayloadPacketDropProbeRetainedPacket: Boolean = false,
    val webrtcRealFramePayloadQueueDrainProbeEnabled: Boolean = false,
    val webrtcRealFramePayloadQueueDrainProbeTestsRun: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbePacketsCreated: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbePacketsEnqueued: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbePacketsDrained: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbePayloadsZeroed: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbePacketsDropped: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeErrors: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeLastWidth: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeLastHeight: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeLastFormat: String = "none",
    val webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeLastDigest: String = "none",
    val webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs: Long = 0L,
    val webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs: Long = 0L,
    val webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeRetainedPayloadBytes: Int = 0,
    val webrtcRealFramePayloadQueueDrainProbeRetainedPacket: Boolean = false,
    val webrtcRealFramePayloadQueueDrainProbeRetainedQueueDepth: Int = 0,
    val webrtcUseSyntheticFrames: Boolean = false,
    val localPreviewRequiresWebRTC: Boolean = false,
    val webrtcPeerState: String = "disabled by default",
    val webrtcIceState: String = "not started",
    val webrtcSignalingState: String = "disabled by default",
    val webrtcOutboundVideoEnabled: Boolean = false,
    val webrtcSentFrameCount: Long = 0L,
    val webrtcLastError: String = "none",
    val signalingUrlConfigured: String = "disabled by default",
    val watcherSessionCode: String = "watcher-paste-from-seeer",
)
{
    // Builds the hash as a polynomial in 31. It starts from the first property's hash, then for
    // each later property multiplies the running value by 31 and adds that property's hash, in
    // constructor order. Every constructor property takes part, and the generated equals compares
    // those same properties. Two equal instances therefore always produce the same number, which
    // HashMap and HashSet keys rely on.
    override fun hashCode(): Int {
        // Seeds with deviceId's String hash instead of a constant. For a one-character id "a" the
        // seed is 97, and an empty id seeds 0.
        var result = deviceId.hashCode()
        // Worked example: if deviceId hashed to 1 and sessionId to 2, result becomes 31 * 1 + 2 =
        // 33. A registrationState hashing to 3 on the next line then gives 31 * 33 + 3 = 1026.
        result = 31 * result + sessionId.hashCode()
        // Each step scales everything folded so far by 31 before adding. A property's influence on
        // the result therefore depends on how many properties come after it.
        result = 31 * result + registrationState.hashCode()
        result = 31 * result + selectedDeviceName.hashCode()
        result = 31 * result + selectedDeviceType.hashCode()
        result = 31 * result + selectedDeviceBleAddress.hashCode()
        result = 31 * result + selectedDeviceStableId.hashCode()
        result = 31 * result + selectedDeviceSelectionReason.hashCode()
        result = 31 * result + datCameraPermission.hashCode()
        result = 31 * result + datMicrophonePermission.hashCode()
        result = 31 * result + streamState.hashCode()
        // Int.hashCode returns the value itself, so a lastFrameCount of 30 adds exactly 30 at this
        // step. Width and height below behave the same way.
        result = 31 * result + lastFrameCount.hashCode()
        result = 31 * result + lastFrameWidth.hashCode()
        result = 31 * result + lastFrameHeight.hashCode()
        result = 31 * result + lastFrameFormat.hashCode()
        // A Double hashes its 64-bit pattern folded down to 32 bits, not its numeric value. As a
        // result, 0.0 and -0.0 contribute different amounts even though they compare equal as
        // numbers.
        result = 31 * result + lastFpsEstimate.hashCode()
        result = 31 * result + lastFrameSha256.hashCode()
        result = 31 * result + cleanupState.hashCode()
        result = 31 * result + appVersionName.hashCode()
        result = 31 * result + appVersionCode.hashCode()
        result = 31 * result + buildLabel.hashCode()
        // A Long hashes as its low 32 bits XOR its high 32 bits. A timestamp of 2^32 + 5 gives 5
        // XOR 1 = 4, and any timestamp below 2^32 contributes its own value.
        result = 31 * result + envelopeTimestampMs.hashCode()
        result = 31 * result + envelopeNonce.hashCode()
        result = 31 * result + envelopeSignature.hashCode()
        result = 31 * result + envelopeSignedFields.hashCode()
        result = 31 * result + selectedRole.hashCode()
        result = 31 * result + currentModeLabel.hashCode()
        // Boolean.hashCode yields 1231 for true and 1237 for false. Flipping one of these flags
        // alone therefore shifts this step's addend by 6 before later multiplications spread it.
        result = 31 * result + loginRequiredForLocalPreview.hashCode()
        result = 31 * result + streamingTransportEnabled.hashCode()
        result = 31 * result + publicDiagnosticsExportEnabled.hashCode()
        // The list hash starts at 1 and folds each element as 31 * h + element hash. An empty list
        // contributes 1, and ["a"] contributes 31 * 1 + 97 = 128. The same elements in another
        // order generally give a different number.
        result = 31 * result + availableDevices.hashCode()
        result = 31 * result + localDemoSessionCode.hashCode()
        result = 31 * result + seeerDisplayName.hashCode()
        result = 31 * result + watcherDisplayName.hashCode()
        result = 31 * result + commercialWorkflowShellEnabled.hashCode()
        result = 31 * result + localPreviewEnabled.hashCode()
        result = 31 * result + backendAuthDiagnosticsEnabled.hashCode()
        result = 31 * result + watcherConsoleEnabled.hashCode()
        result = 31 * result + realSessionJoinEnabled.hashCode()
        result = 31 * result + networkCallsEnabled.hashCode()
        result = 31 * result + commercialFallbackPreviewEnabled.hashCode()
        result = 31 * result + fallbackPreviewActive.hashCode()
        result = 31 * result + realGlassesPreviewRequired.hashCode()
        result = 31 * result + lastStartBlockedReason.hashCode()
        result = 31 * result + selectedDeviceConnectionState.hashCode()
        result = 31 * result + previewSource.hashCode()
        result = 31 * result + selectedDeviceCameraState.hashCode()
        result = 31 * result + selectedDeviceHingeOpen.hashCode()
        result = 31 * result + selectedDeviceMounted.hashCode()
        // From here the fold covers the transport flags and counters in the order they are
        // declared. The pattern is unchanged: multiply by 31, then add the property's own hash.
        result = 31 * result + webrtcTransportScaffoldPresent.hashCode()
        result = 31 * result + webrtcTransportEnabled.hashCode()
        result = 31 * result + webrtcSendRealGlassesFrames.hashCode()
        result = 31 * result + webrtcRealGlassesFramesEnabled.hashCode()
        result = 31 * result + webrtcSyntheticFrameDryRunEnabled.hashCode()
        // Order matters in the fold. If two adjacent properties hashing to 1 and 2 were swapped, a
        // step that gave 31 * 1 + 2 = 33 would give 31 * 2 + 1 = 63. Keeping these lines in
        // constructor order makes the mapping easy to check against the property list.
        result = 31 * result + webrtcSyntheticDryRunLastFrameCount.hashCode()
        result = 31 * result + webrtcTransportPacketBoundaryEnabled.hashCode()
        result = 31 * result + webrtcTransportPacketsCreated.hashCode()
        result = 31 * result + webrtcTransportPacketsAccepted.hashCode()
        result = 31 * result + webrtcTransportPacketsConsumed.hashCode()
        result = 31 * result + webrtcTransportPacketsRejected.hashCode()
        result = 31 * result + webrtcTransportRealFrameGuardTestEnabled.hashCode()
        result = 31 * result + webrtcTransportRealFrameGuardTestsRun.hashCode()
        result = 31 * result + webrtcTransportRealFrameGuardRejects.hashCode()
        result = 31 * result + webrtcTransportRealFrameGuardUnexpectedAccepts.hashCode()
        // By now the running value has wrapped past the Int range many times. Kotlin Int
        // multiplication and addition overflow silently and keep only the low 32 bits, so no
        // exception can come from any step here.
        result = 31 * result + webrtcSyntheticDryRunInProgress.hashCode()
        result = 31 * result + webrtcRealFrameGuardTestInProgress.hashCode()
        result = 31 * result + webrtcSyntheticDryRunReentryBlocks.hashCode()
        result = 31 * result + webrtcRealFrameGuardReentryBlocks.hashCode()
        result = 31 * result + webrtcRealFrameAdapterStubEnabled.hashCode()
        // The observed, rejected and unexpected-accept counters add their raw Int values. A
        // counter going from 0 to 1 raises this step's addend by exactly 1 before the remaining
        // multiplications.
        result = 31 * result + webrtcRealFrameAdapterObservedFrames.hashCode()
        result = 31 * result + webrtcRealFrameAdapterRejectedFrames.hashCode()
        result = 31 * result + webrtcRealFrameAdapterUnexpectedAcceptedFrames.hashCode()
        result = 31 * result + webrtcRealFrameAdapterLastWidth.hashCode()
        result = 31 * result + webrtcRealFrameAdapterLastHeight.hashCode()
        // A String hashes from its characters, s[0] * 31^(n-1) + ... + s[n-1]. Two formats with
        // the same text always contribute the same amount, and an empty format contributes 0.
        result = 31 * result + webrtcRealFrameAdapterLastFormat.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunAcceptEnabled.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunAccepted.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunConsumed.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunRejected.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunUnexpectedPayloadRejects.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunLastWidth.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunLastHeight.hashCode()
        result = 31 * result + webrtcRealFrameMetadataDryRunLastFormat.hashCode()
        result = 31 * result + webrtcRealFrameMetadataPayloadGuardTestEnabled.hashCode()
        result = 31 * result + webrtcRealFrameMetadataPayloadGuardTestsRun.hashCode()
        result = 31 * result + webrtcRealFrameMetadataPayloadGuardRejects.hashCode()
        result = 31 * result + webrtcRealFrameMetadataPayloadGuardUnexpectedAccepts.hashCode()
        result = 31 * result + webrtcRealFrameMetadataPayloadGuardReentryBlocks.hashCode()
        // Each probe block below follows the same shape of enabled flag, run and outcome counters,
        // and last-seen width, height, format and sizes. Each field is folded exactly once.
        result = 31 * result + webrtcRealFrameSampleProbeEnabled.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeTestsRun.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeCaptures.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeErrors.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeLastWidth.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeLastHeight.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeLastFormat.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeLastBufferSize.hashCode()
        result = 31 * result + webrtcRealFrameSampleProbeLastSampleByteCount.hashCode()
        // The stored sample hash is folded by its String hash like any other text. Its contents
        // are not checked or decoded here.
        result = 31 * result + webrtcRealFrameSampleProbeLastSampleHash.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeEnabled.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeTestsRun.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeCaptures.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeErrors.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeLastWidth.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeLastHeight.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeLastFormat.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeLastBufferSize.hashCode()
        result = 31 * result + webrtcRealFrameFullDigestProbeLastDigest.hashCode()
        // Elapsed times are Long, so a value of 12 ms contributes 12. Only values at or above 2^32
        // would mix high bits in through the XOR fold.
        result = 31 * result + webrtcRealFrameFullDigestProbeLastElapsedMs.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeEnabled.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeTestsRun.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeCopies.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeDrops.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeErrors.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastWidth.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastHeight.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastFormat.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastSourceBufferSize.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastCopiedByteCount.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastDigest.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastCopyElapsedMs.hashCode()
        result = 31 * result + webrtcRealFrameCopyDropProbeLastTotalElapsedMs.hashCode()
        // Retained byte counts are Int values added as-is, so a count of 0 adds nothing beyond the
        // multiplication by 31 at this step.
        result = 31 * result + webrtcRealFrameCopyDropProbeRetainedBytes.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeEnabled.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeTestsRun.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbePacketsCreated.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbePayloadsZeroed.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbePacketsDropped.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeErrors.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastWidth.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastHeight.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastFormat.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastDigest.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs.hashCode()
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeRetainedPayloadBytes.hashCode()
        // The retained-packet Boolean contributes 1231 or 1237, following the same rule as the
        // other flags.
        result = 31 * result + webrtcRealFramePayloadPacketDropProbeRetainedPacket.hashCode()
        // The queue-drain probe block repeats the packet-drop fields and adds queue-depth values,
        // each still folded once in declaration order.
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeEnabled.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeTestsRun.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbePacketsCreated.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbePacketsEnqueued.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbePacketsDrained.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbePayloadsZeroed.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbePacketsDropped.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeErrors.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastWidth.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastHeight.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastFormat.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastDigest.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs.hashCode()
        // Queue depths are Int values, so a depth of 1 after enqueue and 0 after drain add 1 and 0
        // at their steps.
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeRetainedPayloadBytes.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeRetainedPacket.hashCode()
        result = 31 * result + webrtcRealFramePayloadQueueDrainProbeRetainedQueueDepth.hashCode()
        // The closing fields describe frame source, peer, ICE and signaling state. The state
        // strings hash by their text, so identical state names always contribute identically.
        result = 31 * result + webrtcUseSyntheticFrames.hashCode()
        result = 31 * result + localPreviewRequiresWebRTC.hashCode()
        result = 31 * result + webrtcPeerState.hashCode()
        result = 31 * result + webrtcIceState.hashCode()
        result = 31 * result + webrtcSignalingState.hashCode()
        result = 31 * result + webrtcOutboundVideoEnabled.hashCode()
        // webrtcSentFrameCount is a Long, unlike the Int counters above. It goes through the XOR
        // fold, so counts under 2^32 contribute their own value.
        result = 31 * result + webrtcSentFrameCount.hashCode()
        result = 31 * result + webrtcLastError.hashCode()
        result = 31 * result + signalingUrlConfigured.hashCode()
        // This is the last constructor property. A new property appended to the constructor would
        // go after this line to keep the fold aligned with declaration order.
        result = 31 * result + watcherSessionCode.hashCode()
        // The folded value is returned with no final mixing step. Small field hashes therefore
        // yield predictable results, as in the 33 and 1026 example above.
        return result
    }

}
