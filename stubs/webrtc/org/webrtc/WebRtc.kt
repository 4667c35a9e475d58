/*
 * Stand-in for the org.webrtc classes of the modified Ant Media WebRTC build (stubs/webrtc), which
 * can't be had and whose engine is native. Only the members the app calls: frames and their
 * buffers (NV21 converts to I420 here in Kotlin), stats reports, the degradation preference, a
 * renderer view that draws nothing, and the video source / encoder diagnostics, which count the
 * frames the stand-in client is given.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import java.nio.ByteBuffer

/** One video frame: a buffer, its rotation and its capture time in ns. */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    fun release() = buffer.release()
}

/** Planar I420 in three direct buffers; each plane getter returns a fresh view from the plane start. */
class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    private val y: ByteBuffer,
    private val u: ByteBuffer,
    private val v: ByteBuffer
) : VideoFrame.I420Buffer {
    override val dataY: ByteBuffer get() = y.slice()
    override val dataU: ByteBuffer get() = u.slice()
    override val dataV: ByteBuffer get() = v.slice()
    override val strideY: Int get() = width
    override val strideU: Int get() = (width + 1) / 2
    override val strideV: Int get() = (width + 1) / 2
    override fun toI420() = this
    override fun release() {}

    companion object {
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val chroma = (width + 1) / 2 * ((height + 1) / 2)
            return JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height),
                ByteBuffer.allocateDirect(chroma), ByteBuffer.allocateDirect(chroma))
        }
    }
}

/** NV21 bytes (Y plane, then V/U pairs); bytes missing from a short array read as 0. */
class NV21Buffer(val data: ByteArray, override val width: Int, override val height: Int, private val releaseCallback: Runnable?) :
    VideoFrame.Buffer {
    override fun toI420(): VideoFrame.I420Buffer {
        val out = JavaI420Buffer.allocate(width, height)
        val ySize = width * height
        out.dataY.put(data, 0, minOf(ySize, data.size))
        val chromaWidth = (width + 1) / 2
        val u = out.dataU
        val v = out.dataV
        for (row in 0 until (height + 1) / 2) for (col in 0 until chromaWidth) {
            val i = ySize + row * chromaWidth * 2 + col * 2
            v.put(data.getOrElse(i) { 0 })
            u.put(data.getOrElse(i + 1) { 0 })
        }
        return out
    }

    override fun release() {
        releaseCallback?.run()
    }
}

class RTCStats(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Long, val statsMap: Map<String, RTCStats>)

class RtpParameters {
    enum class DegradationPreference { MAINTAIN_RESOLUTION }
}

/** A renderer view; onFrame receives each frame the client renders into it and draws nothing here. */
open class SurfaceViewRenderer(context: Context) : SurfaceView(context) {
    open fun onFrame(frame: VideoFrame) {}
}

/** Capture-side counters of the frames offered to the video source (the stand-in's adapter drops none). */
class VideoSource {
    class DiagnosticSnapshot(
        val sourceFramesOffered: Long,
        val sourceFramesDroppedByAdapter: Long,
        val sourceFramesPassedAdapter: Long,
        val lastInterArrivalNs: Long
    )

    companion object {
        private var offered = 0L
        private var lastArrivalNs = 0L
        private var lastInterArrivalNs = 0L

        @Synchronized
        internal fun onFrameOffered(arrivalNs: Long) {
            if (offered > 0) lastInterArrivalNs = arrivalNs - lastArrivalNs
            lastArrivalNs = arrivalNs
            offered++
        }

        @Synchronized
        fun resetDiagnostics() {
            offered = 0L
            lastInterArrivalNs = 0L
        }

        @Synchronized
        fun getLatestDiagnostics() = DiagnosticSnapshot(offered, 0L, offered, lastInterArrivalNs)
    }
}

/** Encoder-side counters; the stand-in has no encoder, so each frame's I420 conversion is its "encode". */
class HardwareVideoEncoder {
    class DiagnosticSnapshot(
        val totalEncodeRequests: Long = 0, val acceptedFrames: Long = 0, val rejectedFrames: Long = 0,
        val droppedNoBuffer: Long = 0, val droppedQueueFull: Long = 0, val droppedResetFailed: Long = 0,
        val droppedOther: Long = 0, val codecResetCount: Long = 0, val codecConfigOutputCount: Long = 0,
        val encodedImageOutputCount: Long = 0, val currentQueueDepth: Int = 0, val lastEncodeDurationNs: Long = 0,
        val lastDequeueDurationNs: Long = 0, val lastInterArrivalNs: Long = 0, val totalDequeueCalls: Long = 0,
        val dequeueTimeoutUs: Long = 0, val lastDequeueIndex: Int = 0, val lastStatus: String = "OK",
        val framesInFlightAtReset: Long = 0, val framesInFlightAtStop: Long = 0
    )

    companion object {
        private var encoded = 0L
        private var lastArrivalNs = 0L
        private var lastInterArrivalNs = 0L
        private var lastEncodeDurationNs = 0L

        @Synchronized
        internal fun onFrameEncoded(arrivalNs: Long, durationNs: Long) {
            if (encoded > 0) lastInterArrivalNs = arrivalNs - lastArrivalNs
            lastArrivalNs = arrivalNs
            lastEncodeDurationNs = durationNs
            encoded++
        }

        @Synchronized
        fun resetDiagnostics() {
            encoded = 0L
            lastInterArrivalNs = 0L
            lastEncodeDurationNs = 0L
        }

        @Synchronized
        fun getLatestDiagnostics() = DiagnosticSnapshot(
            totalEncodeRequests = encoded, acceptedFrames = encoded, encodedImageOutputCount = encoded,
            lastEncodeDurationNs = lastEncodeDurationNs, lastInterArrivalNs = lastInterArrivalNs
        )
    }
}

/** Correlation of capture frames with encoded ones; no encoder here reads it, so it keeps nothing. */
object FrameCorrelationTracker {
    fun registerCaptureFrame(
        captureFrameId: Long, metaTimestampUs: Long, arrivalNs: Long, emittedCaptureNs: Long,
        candidateMappedNs: Long, usedFallback: Boolean, isReanchor: Boolean
    ) {}
}
