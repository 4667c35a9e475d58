/*
 * Holds one immutable snapshot of a session: identity and registration values, the chosen device
 * and its physical state, permission and stream status, build and envelope fields, role and
 * feature switches, and a long run of counters and last-seen frame metadata for several transport
 * and frame probes. As a data class it gets generated equals, copy, toString and componentN
 * functions over every constructor property. The hashCode in the body is written by hand and folds
 * those same properties in declaration order. Every property is a val, so a changed state is made
 * with copy and the old instance stays as it was. A property added to the constructor should also
 * be folded into hashCode, or two states that differ only in that property will always hash alike.
 */
package com.obrotix.thrallvision.app

/**
 * Every property has a non-null type, so each hashCode call in the body can run without a null
 * check. The counters are plain Int or Long values with no bounds enforced here, so any range rule
 * lives with whatever code builds these instances. The one collection, availableDevices, is a
 * read-only List, and its equality and hash depend on its elements and their order.
 */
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
    val webrtcRealFrameSampleProbeLastFormat: String,
    val webrtcRealFrameSampleProbeLastBufferSize: Int,
    val webrtcRealFrameSampleProbeLastSampleByteCount: Int,
    val webrtcRealFrameSampleProbeLastSampleHash: String,
    val webrtcRealFrameFullDigestProbeEnabled: Boolean,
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
    val webrtcRealFramePayloadQueueDrainProbeRetainedPayloadBytes: Int,
    val webrtcRealFramePayloadQueueDrainProbeRetainedPacket: Boolean,
    val webrtcRealFramePayloadQueueDrainProbeRetainedQueueDepth: Int,
    val webrtcUseSyntheticFrames: Boolean,
    val localPreviewRequiresWebRTC: Boolean,
    val webrtcPeerState: String,
    val webrtcIceState: String,
    val webrtcSignalingState: String,
    val webrtcOutboundVideoEnabled: Boolean,
    val webrtcSentFrameCount: Long,
    val webrtcLastError: String,
    val signalingUrlConfigured: String,
    val watcherSessionCode: String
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
