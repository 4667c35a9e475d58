/*
 * Provides five one-shot diagnostic probes. Each is armed by its run method and consumed by the
 * next call to onFrame, which inspects a single frame's bytes and writes the results into public
 * counter and last-value properties. A run method logs the tap, then returns early if the probe's
 * Enabled flag is false or isStreamActive reports no preview; otherwise it increments that probe's
 * TestsRun counter and sets its Armed flag. onFrame checks the five Armed flags in a fixed order,
 * so several armed probes all act on the same frame. Each block clears its flag before doing
 * anything else. Results go both to onLog and to the Android log under the NATIVE-PROOF tag, and
 * caught exceptions are counted in per-probe Errors fields rather than thrown to the caller.
 */
package com.obrotix.thrallvision.app

import java.util.concurrent.LinkedBlockingQueue

/**
 * Real-frame diagnostic probes for the WebRTC pipeline.
 *
 * Each probe is one-shot: arm on a button tap, intercept exactly ONE real glasses frame
 * on the next frame callback, measure/inspect it, log bounded NATIVE-PROOF result
 * lines, and disarm. No arrays of frames or samples are stored.
 *
 * State is held in instance properties so repeated button taps accumulate across calls.
 * Every probe line is forwarded to [onLog]. [isStreamActive] guards arming until a
 * preview is live.
 */
class StreamDiagnosticsProbes(
    private val onLog: (String) -> Unit,
    private val isStreamActive: () -> Boolean
) {
    // ---------------------------------------------------------------------------
    // WEBRTC REAL FRAME SAMPLE PROBE
    // ---------------------------------------------------------------------------
    var webrtcRealFrameSampleProbeEnabled: Boolean = true
    /**
     * Set only by runWebRtcRealFrameSampleProbe and cleared as the first statement of the matching
     * block in onFrame, so it stays true only while the probe waits for a frame. Two taps before a
     * frame arrives still produce one capture.
     */
    var webrtcRealFrameSampleProbeArmed: Boolean = false
    /**
     * Counts accepted taps, not frames. It is bumped when the run method arms the probe, so two
     * taps that both land before any frame give testsRun=2 with captures=1.
     */
    var webrtcRealFrameSampleProbeTestsRun: Int = 0
    /**
     * Incremented only after the hash and every Last field have been written, so while the probe
     * is armed and waiting it trails testsRun by one.
     */
    var webrtcRealFrameSampleProbeCaptures: Int = 0
    /**
     * Counts exceptions caught by the outer try of the sample block. A hashing failure is not
     * counted here because the inner handler turns it into the text "error-hash".
     */
    var webrtcRealFrameSampleProbeErrors: Int = 0
    var webrtcRealFrameSampleProbeLastWidth: Int = 0
    var webrtcRealFrameSampleProbeLastHeight: Int = 0
    var webrtcRealFrameSampleProbeLastFormat: String = "N/A"
    var webrtcRealFrameSampleProbeLastBufferSize: Int = 0
    /**
     * Number of bytes actually hashed, min(32, bufferBytes.size). A 10-byte buffer records 10 and
     * a 4096-byte buffer records 32.
     */
    var webrtcRealFrameSampleProbeLastSampleByteCount: Int = 0
    /**
     * Lowercase hex SHA-256 of the sample, 64 characters long, or "error-hash" when digesting
     * failed. It stays "N/A" until the first capture.
     */
    var webrtcRealFrameSampleProbeLastSampleHash: String = "N/A"

    // ---------------------------------------------------------------------------
    // WEBRTC REAL FRAME FULL DIGEST PROBE
    // ---------------------------------------------------------------------------
    var webrtcRealFrameFullDigestProbeEnabled: Boolean = true
    /**
     * Same lifecycle as the sample probe's flag: set by runWebRtcRealFrameFullDigestProbe and
     * cleared at the top of its block in onFrame.
     */
    var webrtcRealFrameFullDigestProbeArmed: Boolean = false
    var webrtcRealFrameFullDigestProbeTestsRun: Int = 0
    /**
     * Captures plus errors can fall short of testsRun while an arm is still pending or after
     * repeated taps before a frame.
     */
    var webrtcRealFrameFullDigestProbeCaptures: Int = 0
    var webrtcRealFrameFullDigestProbeErrors: Int = 0
    var webrtcRealFrameFullDigestProbeLastWidth: Int = 0
    var webrtcRealFrameFullDigestProbeLastHeight: Int = 0
    var webrtcRealFrameFullDigestProbeLastFormat: String = "N/A"
    var webrtcRealFrameFullDigestProbeLastBufferSize: Int = 0
    /**
     * Hex SHA-256 over the entire frame buffer rather than a prefix, or "error-digest" if hashing
     * threw.
     */
    var webrtcRealFrameFullDigestProbeLastDigest: String = "N/A"
    /**
     * Wall-clock span from before MessageDigest.getInstance until after hex formatting. Its
     * resolution is whole milliseconds, so a small buffer can record 0.
     */
    var webrtcRealFrameFullDigestProbeLastElapsedMs: Long = 0L

    // ---------------------------------------------------------------------------
    // WEBRTC REAL FRAME COPY DROP PROBE
    // ---------------------------------------------------------------------------
    var webrtcRealFrameCopyDropProbeEnabled: Boolean = true
    /**
     * Set by runWebRtcRealFrameCopyDropProbe and cleared at the start of the copy-drop block in
     * onFrame.
     */
    var webrtcRealFrameCopyDropProbeArmed: Boolean = false
    var webrtcRealFrameCopyDropProbeTestsRun: Int = 0
    /**
     * Bumped once the copy, digest and Last fields are done; Drops follows only after the copy has
     * been zeroed.
     */
    var webrtcRealFrameCopyDropProbeCopies: Int = 0
    /**
     * Equals Copies unless an exception lands between the two increments, for example while
     * logging the COPIED line.
     */
    var webrtcRealFrameCopyDropProbeDrops: Int = 0
    var webrtcRealFrameCopyDropProbeErrors: Int = 0
    var webrtcRealFrameCopyDropProbeLastWidth: Int = 0
    var webrtcRealFrameCopyDropProbeLastHeight: Int = 0
    var webrtcRealFrameCopyDropProbeLastFormat: String = "N/A"
    /**
     * Taken from frame.bufferSize, while LastCopiedByteCount comes from the length of bufferBytes.
     * Comparing the two shows whether those frame properties agree.
     */
    var webrtcRealFrameCopyDropProbeLastSourceBufferSize: Int = 0
    var webrtcRealFrameCopyDropProbeLastCopiedByteCount: Int = 0
    var webrtcRealFrameCopyDropProbeRetainedBytes: Int = 0
    var webrtcRealFrameCopyDropProbeLastDigest: String = "N/A"
    /**
     * Covers only allocation plus arraycopy; LastTotalElapsedMs adds the SHA-256 over the copy on
     * top of this.
     */
    var webrtcRealFrameCopyDropProbeLastCopyElapsedMs: Long = 0L
    var webrtcRealFrameCopyDropProbeLastTotalElapsedMs: Long = 0L

    // ---------------------------------------------------------------------------
    // WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE
    // ---------------------------------------------------------------------------
    var webrtcRealFramePayloadPacketDropProbeEnabled: Boolean = true
    /**
     * Set by runWebRtcRealFramePayloadPacketDropProbe and cleared before the FRAME SEEN line is
     * logged.
     */
    var webrtcRealFramePayloadPacketDropProbeArmed: Boolean = false
    var webrtcRealFramePayloadPacketDropProbeTestsRun: Int = 0
    /**
     * The three step counters advance in order created, zeroed, dropped. A throw partway through
     * leaves the earlier ones ahead, for example created=3, zeroed=2.
     */
    var webrtcRealFramePayloadPacketDropProbePacketsCreated: Int = 0
    var webrtcRealFramePayloadPacketDropProbePayloadsZeroed: Int = 0
    var webrtcRealFramePayloadPacketDropProbePacketsDropped: Int = 0
    var webrtcRealFramePayloadPacketDropProbeErrors: Int = 0
    var webrtcRealFramePayloadPacketDropProbeLastWidth: Int = 0
    var webrtcRealFramePayloadPacketDropProbeLastHeight: Int = 0
    var webrtcRealFramePayloadPacketDropProbeLastFormat: String = "N/A"
    var webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize: Int = 0
    /**
     * Length of the copied payload, taken from bufferBytes.size rather than frame.bufferSize.
     */
    var webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount: Int = 0
    var webrtcRealFramePayloadPacketDropProbeLastDigest: String = "N/A"
    var webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs: Long = 0L
    /**
     * Measures only the packet constructor call and the created counter increment, not the copy or
     * the digest.
     */
    var webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs: Long = 0L
    /**
     * Runs from before the copy to after the digest, so it is at least copy time plus
     * packet-create time.
     */
    var webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs: Long = 0L
    var webrtcRealFramePayloadPacketDropProbeRetainedPayloadBytes: Int = 0
    var webrtcRealFramePayloadPacketDropProbeRetainedPacket: Boolean = false

    // ---------------------------------------------------------------------------
    // WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE
    // Bounded queue capacity 1. One real frame → one packet → enqueue → drain →
    // log drained payloadByteCount → zero drained payload → clear queue.
    // ---------------------------------------------------------------------------
    var webrtcRealFramePayloadQueueDrainProbeEnabled: Boolean = true
    /**
     * Set by runWebRtcRealFramePayloadQueueDrainProbe and cleared before its FRAME SEEN line.
     */
    var webrtcRealFramePayloadQueueDrainProbeArmed: Boolean = false
    var webrtcRealFramePayloadQueueDrainProbeTestsRun: Int = 0
    var webrtcRealFramePayloadQueueDrainProbePacketsCreated: Int = 0
    /**
     * Enqueued, drained, zeroed and dropped each rise by one per successful pass, in that order,
     * so on a clean run they match PacketsCreated.
     */
    var webrtcRealFramePayloadQueueDrainProbePacketsEnqueued: Int = 0
    var webrtcRealFramePayloadQueueDrainProbePacketsDrained: Int = 0
    var webrtcRealFramePayloadQueueDrainProbePayloadsZeroed: Int = 0
    var webrtcRealFramePayloadQueueDrainProbePacketsDropped: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeErrors: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeLastWidth: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeLastHeight: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeLastFormat: String = "N/A"
    var webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeLastDigest: String = "N/A"
    var webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs: Long = 0L
    var webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs: Long = 0L
    /**
     * Queue size read right after put; with the queue empty beforehand this records 1.
     */
    var webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue: Int = 0
    /**
     * Queue size read right after poll; a normal pass records 0.
     */
    var webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeRetainedPayloadBytes: Int = 0
    var webrtcRealFramePayloadQueueDrainProbeRetainedPacket: Boolean = false
    var webrtcRealFramePayloadQueueDrainProbeRetainedQueueDepth: Int = 0

    // Bounded queue capacity 1. One real frame roundtrips enqueue→drain(poll)→clear
    // inside a single probe call, so depth returns to 0 synchronously.
    val webrtcLocalQueueDrainProbeQueue =
        LinkedBlockingQueue<WebRtcLocalQueueDrainProbePacket>(1)

    /**
     * Frame hook. Runs each real-frame probe when it is armed, intercepting exactly one frame.
     */
    fun onFrame(frame: ThrallVisionFrame) {
        // Real-frame payload probe - intercepts exactly ONE real glasses frame
        if (webrtcRealFrameSampleProbeArmed) {
            // Disarming before the try keeps the probe off even if anything below throws, so
            // another capture needs another tap.
            webrtcRealFrameSampleProbeArmed = false // one-shot: disarm immediately
            try {
                // Fixed prefix length: only the first 32 bytes, or fewer for a shorter buffer, are
                // copied and hashed.
                val SAMPLE_BYTE_COUNT = 32
                // minOf keeps arraycopy inside the source array. A 20-byte buffer gives a 20-byte
                // sample, and an empty buffer gives a zero-length sample that still hashes without
                // error.
                val actualSampleSize = minOf(SAMPLE_BYTE_COUNT, frame.bufferBytes.size)
                val sampleBytes = ByteArray(actualSampleSize)
                System.arraycopy(frame.bufferBytes, 0, sampleBytes, 0, actualSampleSize)
                
                // Compute sample hash
                val sampleHash = try {
                    // A new MessageDigest per call, so no hash state carries between frames. Any
                    // failure here yields "error-hash" and leaves the error counter unchanged.
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    val hashBytes = digest.digest(sampleBytes)
                    // Each byte becomes two hex digits, so the 32-byte SHA-256 output renders as
                    // 64 characters. A negative byte prints as its unsigned value, so -1 becomes
                    // ff.
                    hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    "error-hash"
                }
                
                // Update diagnostic fields
                webrtcRealFrameSampleProbeLastWidth = frame.width
                webrtcRealFrameSampleProbeLastHeight = frame.height
                // The format label depends only on isCompressed: true gives HEVC and false gives
                // YUV. No other label is ever produced.
                webrtcRealFrameSampleProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                // Recorded from the frame's bufferSize property, whereas the sample length was
                // clamped against bufferBytes.size.
                webrtcRealFrameSampleProbeLastBufferSize = frame.bufferSize
                webrtcRealFrameSampleProbeLastSampleByteCount = actualSampleSize
                webrtcRealFrameSampleProbeLastSampleHash = sampleHash
                // Counted only after every Last field is assigned, so a throw before this point
                // leaves captures unchanged and raises errors instead.
                webrtcRealFrameSampleProbeCaptures++
                
                val captureMessage = "WEBRTC REAL FRAME SAMPLE PROBE CAPTURED frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} sampleByteCount=$actualSampleSize frameBufferSize=${frame.bufferSize} sampleHash=$sampleHash"
                // Each result line goes first to the onLog callback and then to the Android log
                // under the NATIVE-PROOF tag.
                onLog(captureMessage)
                android.util.Log.i("NATIVE-PROOF", captureMessage)
                
                // The summary's testsRun counts taps accepted so far, so it can exceed captures
                // plus errors when the probe was tapped again before a frame arrived.
                onLog("WEBRTC REAL FRAME SAMPLE PROBE COMPLETE testsRun=$webrtcRealFrameSampleProbeTestsRun captures=$webrtcRealFrameSampleProbeCaptures errors=$webrtcRealFrameSampleProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE COMPLETE testsRun=$webrtcRealFrameSampleProbeTestsRun captures=$webrtcRealFrameSampleProbeCaptures errors=$webrtcRealFrameSampleProbeErrors")
            } catch (e: Exception) {
                // When the throw happens before the Last fields are assigned, they keep the values
                // from the previous capture.
                webrtcRealFrameSampleProbeErrors++
                val errorMessage = "WEBRTC REAL FRAME SAMPLE PROBE ERROR: ${e.message}"
                onLog(errorMessage)
                android.util.Log.e("NATIVE-PROOF", errorMessage, e)
                // The error path also emits the COMPLETE summary, so both outcomes end with a
                // COMPLETE line carrying the current totals.
                onLog("WEBRTC REAL FRAME SAMPLE PROBE COMPLETE testsRun=$webrtcRealFrameSampleProbeTestsRun captures=$webrtcRealFrameSampleProbeCaptures errors=$webrtcRealFrameSampleProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE COMPLETE testsRun=$webrtcRealFrameSampleProbeTestsRun captures=$webrtcRealFrameSampleProbeCaptures errors=$webrtcRealFrameSampleProbeErrors")
            }
        }

        // Real-frame full digest probe - intercepts exactly ONE real glasses frame
        if (webrtcRealFrameFullDigestProbeArmed) {
            // Cleared before the try, so this probe cannot fire on a second frame even if
            // digesting fails.
            webrtcRealFrameFullDigestProbeArmed = false // one-shot: disarm immediately
            try {
                // The start time is taken before getInstance, so digest setup is included in the
                // elapsed figure.
                val probeStartTime = System.currentTimeMillis()
                
                // Compute full digest over frame.bufferBytes
                val fullDigest = try {
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    // Hashes the whole buffer, so cost grows with frame size: a buffer of N bytes
                    // is read in full, unlike the 32-byte prefix above.
                    val hashBytes = digest.digest(frame.bufferBytes)
                    hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    "error-digest"
                }
                
                // Taken after hex formatting, so building the string is part of the reported time.
                val probeElapsedMs = System.currentTimeMillis() - probeStartTime
                
                // Update diagnostic fields
                webrtcRealFrameFullDigestProbeLastWidth = frame.width
                webrtcRealFrameFullDigestProbeLastHeight = frame.height
                webrtcRealFrameFullDigestProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                webrtcRealFrameFullDigestProbeLastBufferSize = frame.bufferSize
                webrtcRealFrameFullDigestProbeLastDigest = fullDigest
                webrtcRealFrameFullDigestProbeLastElapsedMs = probeElapsedMs
                // Incremented after the elapsed time and digest are stored, so a capture always
                // has matching Last values.
                webrtcRealFrameFullDigestProbeCaptures++
                
                val captureMessage = "WEBRTC REAL FRAME FULL DIGEST PROBE CAPTURED frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} bufferSize=${frame.bufferSize} digest=$fullDigest elapsedMs=$probeElapsedMs"
                onLog(captureMessage)
                android.util.Log.i("NATIVE-PROOF", captureMessage)
                
                // The success and error branches log the same summary format, with the counters
                // read at the moment of logging.
                onLog("WEBRTC REAL FRAME FULL DIGEST PROBE COMPLETE testsRun=$webrtcRealFrameFullDigestProbeTestsRun captures=$webrtcRealFrameFullDigestProbeCaptures errors=$webrtcRealFrameFullDigestProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE COMPLETE testsRun=$webrtcRealFrameFullDigestProbeTestsRun captures=$webrtcRealFrameFullDigestProbeCaptures errors=$webrtcRealFrameFullDigestProbeErrors")
            } catch (e: Exception) {
                webrtcRealFrameFullDigestProbeErrors++
                val errorMessage = "WEBRTC REAL FRAME FULL DIGEST PROBE ERROR: ${e.message}"
                onLog(errorMessage)
                android.util.Log.e("NATIVE-PROOF", errorMessage, e)
                onLog("WEBRTC REAL FRAME FULL DIGEST PROBE COMPLETE testsRun=$webrtcRealFrameFullDigestProbeTestsRun captures=$webrtcRealFrameFullDigestProbeCaptures errors=$webrtcRealFrameFullDigestProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE COMPLETE testsRun=$webrtcRealFrameFullDigestProbeTestsRun captures=$webrtcRealFrameFullDigestProbeCaptures errors=$webrtcRealFrameFullDigestProbeErrors")
            }
        }

        // Real-frame copy drop probe - copies EXACTLY ONE real glasses frame then drops it
        if (webrtcRealFrameCopyDropProbeArmed) {
            // Disarmed first so that a failure to allocate or copy does not retrigger on the next
            // frame.
            webrtcRealFrameCopyDropProbeArmed = false // one-shot: disarm immediately
            try {
                // One start mark serves both timings: copyElapsedMs stops after arraycopy and
                // totalElapsedMs stops after the digest.
                val copyStartTime = System.currentTimeMillis()
                
                // Create one bounded local copy of frame.bufferBytes
                val sourceBufferSize = frame.bufferBytes.size
                // Allocates a fresh array the full length of the source, so for a moment two
                // arrays of the frame's size are held.
                val copiedBytes = ByteArray(sourceBufferSize)
                // The copy length equals the source array's length, so arraycopy cannot run past
                // either end; an empty buffer gives an empty copy.
                System.arraycopy(frame.bufferBytes, 0, copiedBytes, 0, sourceBufferSize)
                
                val copyEndTime = System.currentTimeMillis()
                // Measures allocation plus copy only, in whole milliseconds.
                val copyElapsedMs = copyEndTime - copyStartTime
                
                // Compute SHA-256 digest from the copied local bytes only
                val copiedDigest = try {
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    // Hashes the local copy rather than frame.bufferBytes, so the digest reflects
                    // the bytes that were copied.
                    val hashBytes = digest.digest(copiedBytes)
                    hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    "error-digest"
                }
                
                // Includes the digest and hex formatting, so it is never smaller than
                // copyElapsedMs.
                val totalElapsedMs = System.currentTimeMillis() - copyStartTime
                
                // Update diagnostic fields
                webrtcRealFrameCopyDropProbeLastWidth = frame.width
                webrtcRealFrameCopyDropProbeLastHeight = frame.height
                webrtcRealFrameCopyDropProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                webrtcRealFrameCopyDropProbeLastSourceBufferSize = frame.bufferSize
                // The array's own length, which matches sourceBufferSize because the copy was
                // allocated at that size.
                webrtcRealFrameCopyDropProbeLastCopiedByteCount = copiedBytes.size
                webrtcRealFrameCopyDropProbeLastDigest = copiedDigest
                webrtcRealFrameCopyDropProbeLastCopyElapsedMs = copyElapsedMs
                webrtcRealFrameCopyDropProbeLastTotalElapsedMs = totalElapsedMs
                // Counted before the COPIED line is logged; zeroing and the drop count follow.
                webrtcRealFrameCopyDropProbeCopies++
                
                val copyMessage = "WEBRTC REAL FRAME COPY DROP PROBE COPIED frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} sourceBufferSize=${frame.bufferSize} copiedByteCount=${copiedBytes.size} digest=$copiedDigest copyElapsedMs=$copyElapsedMs totalElapsedMs=$totalElapsedMs"
                onLog(copyMessage)
                android.util.Log.i("NATIVE-PROOF", copyMessage)
                
                // Drop the copied frame immediately (local scope - goes out of scope after this block)
                // Fill with zeros to prevent any lingering data
                copiedBytes.fill(0)
                
                // Counted after zeroing. The DROPPED line still reports the original length
                // because fill overwrites the contents without resizing the array.
                webrtcRealFrameCopyDropProbeDrops++
                
                val dropMessage = "WEBRTC REAL FRAME COPY DROP PROBE DROPPED copiedByteCount=${copiedBytes.size} retained=false"
                // The retained=false in this line is fixed text, not a measured value.
                onLog(dropMessage)
                android.util.Log.i("NATIVE-PROOF", dropMessage)
                
                // Summary reports copies and drops side by side, so a gap between them shows a
                // pass that stopped between the two steps.
                onLog("WEBRTC REAL FRAME COPY DROP PROBE COMPLETE testsRun=$webrtcRealFrameCopyDropProbeTestsRun copies=$webrtcRealFrameCopyDropProbeCopies drops=$webrtcRealFrameCopyDropProbeDrops errors=$webrtcRealFrameCopyDropProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE COMPLETE testsRun=$webrtcRealFrameCopyDropProbeTestsRun copies=$webrtcRealFrameCopyDropProbeCopies drops=$webrtcRealFrameCopyDropProbeDrops errors=$webrtcRealFrameCopyDropProbeErrors")
            } catch (e: Exception) {
                webrtcRealFrameCopyDropProbeErrors++
                val errorMessage = "WEBRTC REAL FRAME COPY DROP PROBE ERROR: ${e.message}"
                onLog(errorMessage)
                android.util.Log.e("NATIVE-PROOF", errorMessage, e)
                onLog("WEBRTC REAL FRAME COPY DROP PROBE COMPLETE testsRun=$webrtcRealFrameCopyDropProbeTestsRun copies=$webrtcRealFrameCopyDropProbeCopies drops=$webrtcRealFrameCopyDropProbeDrops errors=$webrtcRealFrameCopyDropProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE COMPLETE testsRun=$webrtcRealFrameCopyDropProbeTestsRun copies=$webrtcRealFrameCopyDropProbeCopies drops=$webrtcRealFrameCopyDropProbeDrops errors=$webrtcRealFrameCopyDropProbeErrors")
            }
        }

        // Real-frame payload packet drop probe - creates EXACTLY ONE packet from EXACTLY ONE real frame, zeros payload, drops packet
        if (webrtcRealFramePayloadPacketDropProbeArmed) {
            // Cleared before anything else, including the FRAME SEEN line below.
            webrtcRealFramePayloadPacketDropProbeArmed = false // one-shot: disarm immediately
            
            // CRITICAL CONFIRMATION: Log that probe is executing in onFrame() path
            val confirmMessage = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE FRAME SEEN armed=true frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} bufferSize=${frame.bufferSize}"
            // Logged outside the try, so it appears even when packet building later fails. That
            // tells "no frame arrived" apart from "the probe failed on a frame".
            onLog(confirmMessage)
            android.util.Log.i("NATIVE-PROOF", confirmMessage)
            
            try {
                // A single start mark used for both copyElapsedMs and totalElapsedMs.
                val probeStartTime = System.currentTimeMillis()
                
                // Create one bounded local copy of frame.bufferBytes
                val sourceBufferSize = frame.bufferBytes.size
                // Same full-length copy as the copy-drop probe; this array becomes the packet's
                // payload.
                val copiedBytes = ByteArray(sourceBufferSize)
                System.arraycopy(frame.bufferBytes, 0, copiedBytes, 0, sourceBufferSize)
                val copyEndTime = System.currentTimeMillis()
                // Covers allocation and arraycopy only.
                val copyElapsedMs = copyEndTime - probeStartTime
                
                // Create exactly one WebRtcLocalDropProbePacket
                val packetCreateStartTime = System.currentTimeMillis()
                // payloadByteCount carries the copied length from bufferBytes.size while
                // sourceBufferSize carries frame.bufferSize, so the packet records both values.
                val packet = WebRtcLocalDropProbePacket(
                    source = "REAL_GLASSES_LOCAL_PAYLOAD_DROP_PROBE",
                    frameIndex = frame.sequenceNumber,
                    width = frame.width,
                    height = frame.height,
                    format = if (frame.isCompressed) "HEVC" else "YUV",
                    timestampUs = frame.timestampUs,
                    sourceBufferSize = frame.bufferSize,
                    payloadByteCount = sourceBufferSize,
                    containsRealCameraData = true,
                    synthetic = false,
                    localDropOnly = true,
                    payload = copiedBytes
                )
                
                // Counted as soon as the constructor returns. A later throw therefore leaves
                // PacketsCreated ahead of PayloadsZeroed and PacketsDropped.
                webrtcRealFramePayloadPacketDropProbePacketsCreated++
                val packetCreateEndTime = System.currentTimeMillis()
                // Spans only construction and the counter increment, in whole milliseconds.
                val packetCreateElapsedMs = packetCreateEndTime - packetCreateStartTime
                
                // SHA-256 digest of the packet payload (best-effort)
                val payloadDigest = try {
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    // payload!! throws if the payload is null here. The inner handler catches that
                    // and the digest becomes "error-digest" instead of raising the error count.
                    val hashBytes = digest.digest(packet.payload!!)
                    hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    "error-digest"
                }
                
                // Measured after the digest, so it includes copy, packet creation and hashing.
                val totalElapsedMs = System.currentTimeMillis() - probeStartTime
                
                // Update diagnostic fields
                webrtcRealFramePayloadPacketDropProbeLastWidth = frame.width
                webrtcRealFramePayloadPacketDropProbeLastHeight = frame.height
                webrtcRealFramePayloadPacketDropProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize = frame.bufferSize
                webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount = sourceBufferSize
                // Either a 64-character hex digest or "error-digest".
                webrtcRealFramePayloadPacketDropProbeLastDigest = payloadDigest
                webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs = copyElapsedMs
                webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs = packetCreateElapsedMs
                // The three timing fields are written together, so they always describe the same
                // frame.
                webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs = totalElapsedMs
                
                val creationMessage = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE PACKET CREATED frameIndex=${frame.sequenceNumber} source=REAL_GLASSES_LOCAL_PAYLOAD_DROP_PROBE width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} sourceBufferSize=${frame.bufferSize} payloadByteCount=$sourceBufferSize digest=$payloadDigest copyElapsedMs=$copyElapsedMs packetCreateElapsedMs=$packetCreateElapsedMs totalElapsedMs=$totalElapsedMs"
                // The CREATED line is logged before zeroing, so the digest it reports was computed
                // over the unzeroed payload.
                onLog(creationMessage)
                android.util.Log.i("NATIVE-PROOF", creationMessage)
                
                // ZERO the payload before dropping
                packet.payload?.fill(0)
                
                // Incremented whether or not the safe call above found a payload, so it counts
                // passes through the step.
                webrtcRealFramePayloadPacketDropProbePayloadsZeroed++
                
                val payloadZeroedMessage = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE PAYLOAD ZEROED payloadByteCount=$sourceBufferSize"
                // Reports the copied length, not a count of bytes that are now zero.
                onLog(payloadZeroedMessage)
                android.util.Log.i("NATIVE-PROOF", payloadZeroedMessage)
                
                // Drop the packet immediately (set payload to null)
                packet.payload = null
                
                // Counted once payload has been set to null; this is the last counter of a
                // successful pass.
                webrtcRealFramePayloadPacketDropProbePacketsDropped++
                
                val dropMessage = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE PACKET DROPPED retainedPayloadBytes=0 retainedPacket=false"
                onLog(dropMessage)
                android.util.Log.i("NATIVE-PROOF", dropMessage)
                
                // The summary lists every counter, so created, zeroed and dropped can be compared
                // in one line.
                val completeMessage = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE COMPLETE testsRun=$webrtcRealFramePayloadPacketDropProbeTestsRun packetsCreated=$webrtcRealFramePayloadPacketDropProbePacketsCreated payloadsZeroed=$webrtcRealFramePayloadPacketDropProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadPacketDropProbePacketsDropped errors=$webrtcRealFramePayloadPacketDropProbeErrors"
                onLog(completeMessage)
                android.util.Log.i("NATIVE-PROOF", completeMessage)
                
            } catch (e: Exception) {
                // Only exceptions from the outer try land here; digest failures are absorbed
                // earlier as "error-digest".
                webrtcRealFramePayloadPacketDropProbeErrors++
                val errorMessage = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE ERROR: ${e.message}"
                onLog(errorMessage)
                android.util.Log.e("NATIVE-PROOF", errorMessage, e)
                onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE COMPLETE testsRun=$webrtcRealFramePayloadPacketDropProbeTestsRun packetsCreated=$webrtcRealFramePayloadPacketDropProbePacketsCreated payloadsZeroed=$webrtcRealFramePayloadPacketDropProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadPacketDropProbePacketsDropped errors=$webrtcRealFramePayloadPacketDropProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE COMPLETE testsRun=$webrtcRealFramePayloadPacketDropProbeTestsRun packetsCreated=$webrtcRealFramePayloadPacketDropProbePacketsCreated payloadsZeroed=$webrtcRealFramePayloadPacketDropProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadPacketDropProbePacketsDropped errors=$webrtcRealFramePayloadPacketDropProbeErrors")
            }
        }

        // Real-frame payload queue drain probe - one real frame, one packet, bounded queue depth 1,
        // poll-and-clear drain, zero drained payload, one-shot disarm.
        if (webrtcRealFramePayloadQueueDrainProbeArmed) {
            // Cleared before the FRAME SEEN line, so the probe cannot run again on a later frame
            // without a new tap.
            webrtcRealFramePayloadQueueDrainProbeArmed = false // one-shot: disarm immediately
            
            // CRITICAL CONFIRMATION: Log that probe is executing in onFrame() path
            val confirmMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE FRAME SEEN armed=true frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} bufferSize=${frame.bufferSize}"
            // Logged outside the try, so the log shows the frame reached this probe even if the
            // queue steps later fail.
            onLog(confirmMessage)
            android.util.Log.i("NATIVE-PROOF", confirmMessage)
            
            try {
                // A single start mark for copyElapsedMs; this probe records no total elapsed time.
                val probeStartTime = System.currentTimeMillis()
                
                // Create one bounded local copy of frame.bufferBytes
                val sourceBufferSize = frame.bufferBytes.size
                // Full-length copy of the frame bytes, handed to the packet as its payload.
                val copiedBytes = ByteArray(sourceBufferSize)
                System.arraycopy(frame.bufferBytes, 0, copiedBytes, 0, sourceBufferSize)
                val copyEndTime = System.currentTimeMillis()
                val copyElapsedMs = copyEndTime - probeStartTime
                
                // Create exactly one WebRtcLocalQueueDrainProbePacket
                val packetCreateStartTime = System.currentTimeMillis()
                // Carries localQueueDrainOnly where the drop probe's packet carries localDropOnly;
                // otherwise both packets are filled from the same frame fields.
                val packet = WebRtcLocalQueueDrainProbePacket(
                    source = "REAL_GLASSES_LOCAL_PAYLOAD_QUEUE_DRAIN_PROBE",
                    frameIndex = frame.sequenceNumber,
                    width = frame.width,
                    height = frame.height,
                    format = if (frame.isCompressed) "HEVC" else "YUV",
                    timestampUs = frame.timestampUs,
                    sourceBufferSize = frame.bufferSize,
                    payloadByteCount = sourceBufferSize,
                    containsRealCameraData = true,
                    synthetic = false,
                    localQueueDrainOnly = true,
                    payload = copiedBytes
                )
                
                // Counted right after construction; the queue counters follow one step at a time.
                webrtcRealFramePayloadQueueDrainProbePacketsCreated++
                val packetCreateEndTime = System.currentTimeMillis()
                // Covers construction and the counter increment only.
                val packetCreateElapsedMs = packetCreateEndTime - packetCreateStartTime
                
                // SHA-256 digest (best-effort, drop failure to digest=error-digest)
                val digestHex = try {
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    // A null payload throws at !!, and the inner handler turns that into
                    // "error-digest".
                    val hashBytes = digest.digest(packet.payload!!)
                    hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    "error-digest"
                }
                
                // Update diagnostic fields
                webrtcRealFramePayloadQueueDrainProbeLastWidth = frame.width
                webrtcRealFramePayloadQueueDrainProbeLastHeight = frame.height
                webrtcRealFramePayloadQueueDrainProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize = frame.bufferSize
                webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount = sourceBufferSize
                // Stored before enqueuing, so the digest describes the payload as it was created,
                // not as it was drained.
                webrtcRealFramePayloadQueueDrainProbeLastDigest = digestHex
                webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs = copyElapsedMs
                // Timing stops here; the queue steps below are not timed.
                webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs = packetCreateElapsedMs
                
                val creationMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE PACKET CREATED frameIndex=${frame.sequenceNumber} source=REAL_GLASSES_LOCAL_PAYLOAD_QUEUE_DRAIN_PROBE width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} sourceBufferSize=${frame.bufferSize} payloadByteCount=$sourceBufferSize digest=$digestHex copyElapsedMs=$copyElapsedMs packetCreateElapsedMs=$packetCreateElapsedMs"
                // Logged before the packet enters the queue.
                onLog(creationMessage)
                android.util.Log.i("NATIVE-PROOF", creationMessage)
                
                // Enqueue into the one-item bounded queue (capacity 1)
                webrtcLocalQueueDrainProbeQueue.put(packet)
                // With capacity 1, put blocks the calling thread while the queue already holds a
                // packet, so the queue must be empty on entry. The poll and clear below return it
                // to empty within this same call.
                webrtcRealFramePayloadQueueDrainProbePacketsEnqueued++
                webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue = webrtcLocalQueueDrainProbeQueue.size
                
                // Depth is read again for the log; it matches the stored value unless the queue
                // changes in between.
                val enqueueMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ENQUEUED queueDepth=${webrtcLocalQueueDrainProbeQueue.size} enqueuedPackets=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued"
                onLog(enqueueMessage)
                android.util.Log.i("NATIVE-PROOF", enqueueMessage)
                
                // Drain/poll before clear
                val polledPacket = webrtcLocalQueueDrainProbeQueue.poll()
                // poll returns null instead of waiting on an empty queue, and this counter rises
                // either way. With the packet just put, the normal trace is depth 1 then 0 with a
                // non-null polledPacket.
                webrtcRealFramePayloadQueueDrainProbePacketsDrained++
                webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain = webrtcLocalQueueDrainProbeQueue.size
                
                // The ?: 0 fallback reports 0 bytes when poll returned null.
                val drainMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE DRAINED queueDepth=${webrtcLocalQueueDrainProbeQueue.size} drainedPackets=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadByteCount=${polledPacket?.payloadByteCount ?: 0}"
                onLog(drainMessage)
                android.util.Log.i("NATIVE-PROOF", drainMessage)
                
                // ZERO the drained payload
                polledPacket?.payload?.fill(0)
                // Incremented even when the safe calls above skip the fill because the packet or
                // its payload is null.
                webrtcRealFramePayloadQueueDrainProbePayloadsZeroed++
                
                val zeroMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE PAYLOAD ZEROED payloadByteCount=${polledPacket?.payloadByteCount ?: 0}"
                // Reports the packet's recorded payload length, or 0 when nothing was polled.
                onLog(zeroMessage)
                android.util.Log.i("NATIVE-PROOF", zeroMessage)
                
                // Drop reference (set payload to null)
                polledPacket?.payload = null
                // Counted after the payload reference is nulled, which ends the drained packet's
                // hold on the bytes.
                webrtcRealFramePayloadQueueDrainProbePacketsDropped++
                
                // Clear the queue - NO long-retained packet
                webrtcLocalQueueDrainProbeQueue.clear()
                
                // Fixed values written into the DROPPED line, not measurements.
                val retainedPayloadBytes = 0
                val retainedPacket = false
                
                // Depth is read after clear, so 0 is expected.
                val dropMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE PACKET DROPPED retainedPayloadBytes=$retainedPayloadBytes retainedPacket=$retainedPacket queueDepth=${webrtcLocalQueueDrainProbeQueue.size}"
                onLog(dropMessage)
                android.util.Log.i("NATIVE-PROOF", dropMessage)
                
                // The summary reports all six step counters plus errors, so a pass that stopped
                // partway shows up as a gap between neighbouring counters.
                val completeMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE COMPLETE testsRun=$webrtcRealFramePayloadQueueDrainProbeTestsRun packetsCreated=$webrtcRealFramePayloadQueueDrainProbePacketsCreated packetsEnqueued=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued packetsDrained=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadsZeroed=$webrtcRealFramePayloadQueueDrainProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadQueueDrainProbePacketsDropped errors=$webrtcRealFramePayloadQueueDrainProbeErrors"
                onLog(completeMessage)
                android.util.Log.i("NATIVE-PROOF", completeMessage)
                
            } catch (e: Exception) {
                // A throw after put and before poll leaves the packet in the queue; clear is not
                // reached on this path.
                webrtcRealFramePayloadQueueDrainProbeErrors++
                val errorMessage = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ERROR: ${e.message}"
                onLog(errorMessage)
                android.util.Log.e("NATIVE-PROOF", errorMessage, e)
                // Same summary as the success path, printed with the counters as they stood when
                // the exception was caught.
                onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE COMPLETE testsRun=$webrtcRealFramePayloadQueueDrainProbeTestsRun packetsCreated=$webrtcRealFramePayloadQueueDrainProbePacketsCreated packetsEnqueued=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued packetsDrained=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadsZeroed=$webrtcRealFramePayloadQueueDrainProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadQueueDrainProbePacketsDropped errors=$webrtcRealFramePayloadQueueDrainProbeErrors")
                android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE COMPLETE testsRun=$webrtcRealFramePayloadQueueDrainProbeTestsRun packetsCreated=$webrtcRealFramePayloadQueueDrainProbePacketsCreated packetsEnqueued=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued packetsDrained=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadsZeroed=$webrtcRealFramePayloadQueueDrainProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadQueueDrainProbePacketsDropped errors=$webrtcRealFramePayloadQueueDrainProbeErrors")
            }
        }

    }

    // ---------------------------------------------------------------------------
    // Public probe entry points.
    // Each acknowledges the tap, checks the probe is enabled, guards against running
    // without a live preview, and arms the one-shot frame interceptor.
    // ---------------------------------------------------------------------------

    /** Arms the WebRTC real-frame sample probe ([onFrame] then captures one frame). */
    fun runWebRtcRealFrameSampleProbe() {
        // The tap is logged before any check, so every tap leaves a line even when blocked.
        onLog("WEBRTC REAL FRAME SAMPLE PROBE BUTTON TAPPED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE BUTTON TAPPED")
        // Enabled defaults to true. A disabled probe reports only through onLog, whereas the
        // no-preview case below also writes to the Android log.
        if (!webrtcRealFrameSampleProbeEnabled) {
            onLog("WEBRTC REAL FRAME SAMPLE PROBE BLOCKED: reason=probe disabled")
            return
        }
        // isStreamActive is checked once, at tap time. If the stream stops after arming, the probe
        // stays armed until a frame does arrive.
        if (!isStreamActive()) {
            val message = "WEBRTC REAL FRAME SAMPLE PROBE BLOCKED reason=no-active-preview"
            onLog(message)
            android.util.Log.w("NATIVE-PROOF", message)
            return
        }
        // Incremented before arming, so it counts accepted taps. Tapping again while already armed
        // increments it again without a second capture.
        webrtcRealFrameSampleProbeTestsRun++
        webrtcRealFrameSampleProbeArmed = true
        onLog("WEBRTC REAL FRAME SAMPLE PROBE ARMED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE ARMED")
    }

    /** Arms the WebRTC real-frame FULL DIGEST probe ([onFrame] then captures one frame). */
    fun runWebRtcRealFrameFullDigestProbe() {
        // Same sequence as the sample probe: log the tap, check Enabled, check the preview, then
        // arm.
        onLog("WEBRTC REAL FRAME FULL DIGEST PROBE BUTTON TAPPED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE BUTTON TAPPED")
        // Returns without touching testsRun or the Armed flag.
        if (!webrtcRealFrameFullDigestProbeEnabled) {
            onLog("WEBRTC REAL FRAME FULL DIGEST PROBE BLOCKED: reason=probe disabled")
            return
        }
        // Blocking here also leaves testsRun unchanged, so only taps made while a preview is live
        // are counted.
        if (!isStreamActive()) {
            val message = "WEBRTC REAL FRAME FULL DIGEST PROBE BLOCKED reason=no-active-preview"
            onLog(message)
            android.util.Log.w("NATIVE-PROOF", message)
            return
        }
        // Arming only sets a flag; the full-buffer digest runs later on whichever thread calls
        // onFrame.
        webrtcRealFrameFullDigestProbeTestsRun++
        webrtcRealFrameFullDigestProbeArmed = true
        onLog("WEBRTC REAL FRAME FULL DIGEST PROBE ARMED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE ARMED")
    }

    /** Arms the WebRTC real-frame COPY-and-DROP probe ([onFrame] then copies + drops one frame). */
    fun runWebRtcRealFrameCopyDropProbe() {
        // Each tap leaves a BUTTON TAPPED line even if the checks below block it.
        onLog("WEBRTC REAL FRAME COPY DROP PROBE BUTTON TAPPED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE BUTTON TAPPED")
        if (!webrtcRealFrameCopyDropProbeEnabled) {
            onLog("WEBRTC REAL FRAME COPY DROP PROBE BLOCKED: reason=probe disabled")
            return
        }
        // The preview check comes after the Enabled check, so a disabled probe never queries
        // isStreamActive.
        if (!isStreamActive()) {
            val message = "WEBRTC REAL FRAME COPY DROP PROBE BLOCKED reason=no-active-preview"
            onLog(message)
            android.util.Log.w("NATIVE-PROOF", message)
            return
        }
        // testsRun is counted at arming, so copies plus errors equal it only once every armed pass
        // has fired.
        webrtcRealFrameCopyDropProbeTestsRun++
        webrtcRealFrameCopyDropProbeArmed = true
        onLog("WEBRTC REAL FRAME COPY DROP PROBE ARMED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE ARMED")
    }

    /** Arms the WebRTC real-frame PAYLOAD-packet-then-DROP probe ([onFrame] then builds,
     *  zeros, and drops a single bounded payload packet from one real frame).
     */
    fun runWebRtcRealFramePayloadPacketDropProbe() {
        // The tap line is written before checks, as with the other probes.
        onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BUTTON TAPPED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BUTTON TAPPED")
        if (!webrtcRealFramePayloadPacketDropProbeEnabled) {
            onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BLOCKED: reason=probe disabled")
            return
        }
        // Without a live preview nothing is armed and no counter changes.
        if (!isStreamActive()) {
            val message = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BLOCKED reason=no-active-preview"
            onLog(message)
            android.util.Log.w("NATIVE-PROOF", message)
            return
        }
        // The matching onFrame block logs FRAME SEEN first, so a tap that arms but never sees a
        // frame leaves ARMED with no FRAME SEEN after it.
        webrtcRealFramePayloadPacketDropProbeTestsRun++
        webrtcRealFramePayloadPacketDropProbeArmed = true
        onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE ARMED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE ARMED")
    }

    /** Arms the WebRTC real-frame PAYLOAD QUEUE DRAIN probe ([onFrame] then enqueues,
     *  drains, zeros, and clears one packet through a depth-1 bounded queue).
     */
    fun runWebRtcRealFramePayloadQueueDrainProbe() {
        // The tap line is logged before the Enabled and preview checks.
        onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BUTTON TAPPED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BUTTON TAPPED")
        if (!webrtcRealFramePayloadQueueDrainProbeEnabled) {
            onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BLOCKED: reason=probe disabled")
            return
        }
        // A blocked tap does not touch the queue or any counter.
        if (!isStreamActive()) {
            val message = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BLOCKED reason=no-active-preview"
            onLog(message)
            android.util.Log.w("NATIVE-PROOF", message)
            return
        }
        // Arming does not touch the queue; put, poll and clear all happen inside onFrame on the
        // next frame.
        webrtcRealFramePayloadQueueDrainProbeTestsRun++
        webrtcRealFramePayloadQueueDrainProbeArmed = true
        onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ARMED")
        android.util.Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ARMED")
    }

}
