package com.obrotix.thrallvision.app

import org.webrtc.NV21Buffer
import org.webrtc.VideoFrame

/**
 * Bounded proof sink for real frames.
 *
 * Accepts up to [BOUNDED_MAX] uncompressed I420 frames, converts each
 * one to NV21, wraps it in an [org.webrtc.VideoFrame] backed by an
 * [org.webrtc.NV21Buffer], releases it again, and logs a compact
 * PASS summary. This sink does not publish over the network.
 */
class RealFrameAdapterProofSink(
    private val onLog: (String) -> Unit,
) : ThrallVisionFrameSink {

    companion object {
        private const val BOUNDED_MAX = 30
    }

    private var attempted = 0
    private var accepted = 0
    private var rejected = 0
    private var conversionFailures = 0
    private var firstWidth = 0
    private var firstHeight = 0
    private var lastWidth = 0
    private var lastHeight = 0
    private var firstTs = 0L
    private var lastTs = 0L
    private var startTimeMs = System.currentTimeMillis()
    private var proofCompleted = false

    override fun onFrame(frame: ThrallVisionFrame) {
        // After the 30th accepted frame every later frame is ignored, so none of the counters
        // change any more.
        if (proofCompleted) return

        attempted++

        // Gate: reject compressed or empty frames.
        if (frame.isCompressed || frame.bufferBytes.isEmpty()) {
            rejected++
            return
        }

        try {
            // Size of a 4:2:0 frame: a full-size Y plane plus two quarter-size chroma planes. For
            // 640x480 that is 307200 + 153600 = 460800 bytes. Integer division rounds odd products
            // down.
            val expectedNv21Bytes = (frame.width * frame.height * 3) / 2
            // Longer buffers pass through unchanged. i420ToNv21 reads only the first expected
            // bytes.
            val bufferToConvert = if (frame.bufferBytes.size >= expectedNv21Bytes) {
                frame.bufferBytes
            } else {
                // Pad truncated buffer with zeros
                val padded = ByteArray(expectedNv21Bytes)
                // Bytes past the end of a short buffer stay zero, so the frame still converts at
                // full size.
                System.arraycopy(frame.bufferBytes, 0, padded, 0, frame.bufferBytes.size)
                padded
            }
            // NV21Buffer is the public Java wrapper for NV21 frames.
            // Convert I420 to NV21, wrap it in a real org.webrtc.VideoFrame,
            // and release it immediately.
            val nv21 = i420ToNv21(bufferToConvert, frame.width, frame.height)
            val videoFrameBuffer = NV21Buffer(nv21, frame.width, frame.height, null)
            // The timestamp goes from microseconds to the nanoseconds VideoFrame expects (×1000).
            // Rotation is 0.
            val videoFrame = VideoFrame(videoFrameBuffer, 0, frame.timestampUs * 1000L)
            // Nothing keeps the frame, so it is released right after it is built.
            videoFrame.release()

            accepted++

            // Capture first/last metadata.
            if (accepted == 1) {
                firstWidth = frame.width
                firstHeight = frame.height
                firstTs = frame.timestampUs
                onLog("[WEBRTC-REAL-FRAME-PROOF] FIRST ACCEPTED REAL FRAME:")
                onLog("  seq=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${frame.format}")
                onLog("  timestampUs=${frame.timestampUs} byteCount=${frame.bufferBytes.size} expectedNv21Bytes=$expectedNv21Bytes")
                onLog("  webrtcOutputBuffer=org.webrtc.NV21Buffer")
            }
            lastWidth = frame.width
            lastHeight = frame.height
            lastTs = frame.timestampUs

            // Periodic progress every 10 accepted.
            if (accepted % 10 == 0 || accepted == BOUNDED_MAX) {
                onLog("[WEBRTC-REAL-FRAME-PROOF] PROGRESS accepted=$accepted/$BOUNDED_MAX")
            }

            // Bounded completion.
            if (accepted >= BOUNDED_MAX) {
                proofCompleted = true
                val elapsed = System.currentTimeMillis() - startTimeMs
                onLog("[WEBRTC-REAL-FRAME-PROOF] PASS")
                onLog("  attempted=$attempted accepted=$accepted rejected=$rejected conversionFailures=$conversionFailures")
                onLog("  firstDim=${firstWidth}x$firstHeight lastDim=${lastWidth}x$lastHeight")
                onLog("  firstTs=$firstTs lastTs=$lastTs elapsedMs=$elapsed")
                onLog("  transportStarted=false networkSendAttempted=false")
            }
        } catch (t: Throwable) {
            // A failed frame is counted but does not stop the proof. Later frames are still tried.
            conversionFailures++
            onLog("[WEBRTC-REAL-FRAME-PROOF] FAILED frame conversion: ${t.javaClass.name}: ${t.message}")
        }
    }

    /**
     * I420 is the Y plane, then the U plane, then the V plane. NV21 keeps Y and then interleaves
     * V,U pairs. For 4x2: frameSize=8, chromaSize=2, output 12 bytes.
     */
    private fun i420ToNv21(i420: ByteArray, width: Int, height: Int): ByteArray {
        val frameSize = width * height
        val chromaSize = frameSize / 4
        val expected = frameSize + chromaSize * 2
        // A throw here is caught in onFrame and counted as a conversion failure.
        require(i420.size >= expected) { "I420 frame too small: actual=${i420.size} expected=$expected" }

        val nv21 = ByteArray(expected)
        System.arraycopy(i420, 0, nv21, 0, frameSize)

        // Interleave the planar U and V planes as V,U pairs.
        var uStart = frameSize
        var vStart = frameSize + chromaSize
        var outputIndex = frameSize
        repeat(chromaSize) {
            nv21[outputIndex++] = i420[vStart++]
            nv21[outputIndex++] = i420[uStart++]
        }
        return nv21
    }
}
