/*
 * Stand-in for the Ant Media WebRTC client (stubs/webrtc): the library's client interface, its
 * implementation and its builder are this one class, with only the members the app calls. It opens
 * no socket; the "media server" is this process. A built client is connected at once
 * (onWebSocketConnected) and stays in [connected] until stop. publish and play take the session
 * code as stream id and call the listener's callbacks in the library's order on the main looper; a
 * player gets the frames of a client publishing the same stream id in this process. The CUSTOM
 * source's capturer converts each frame it is given to I420, shows it in the local renderer and
 * counts it; getStatsReport reports the counts as outbound-rtp (frames, I420 bytes, 1200-byte
 * packets) and media-source stats, and VideoSource / HardwareVideoEncoder diagnostics count the
 * same frames.
 */
package io.antmedia.webrtcandroidframework.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.antmedia.webrtcandroidframework.core.CustomVideoCapturer
import io.antmedia.webrtcandroidframework.core.StatsCollector
import io.antmedia.webrtcandroidframework.core.StreamInfo
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.HardwareVideoEncoder
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

class IWebRTCClient private constructor(private val config: Builder) {
    enum class StreamSource { CUSTOM, FRONT_CAMERA, REAR_CAMERA }

    private val main = Handler(Looper.getMainLooper())
    private var streamId: String? = null
    @Volatile private var publishing = false
    private var maxBitrateKbps = config.maxBitrateKbps
    private var framesCaptured = 0L
    private var framesSent = 0L
    private var bytesSent = 0L
    private var packetsSent = 0L
    private var lastWidth = 0
    private var lastHeight = 0
    private var lastReportNs = 0L
    private var lastReportFrames = 0L
    private var lastReportBytes = 0L

    /** Only a CUSTOM source has a capturer: there is no camera here. */
    val videoCapturer: CustomVideoCapturer? =
        if (config.videoSource == StreamSource.CUSTOM) CustomVideoCapturer(::onFrameCaptured) else null
    val statsCollector = StatsCollector()

    init {
        connected += this
        main.post { config.listener?.onWebSocketConnected() }
    }

    private fun onFrameCaptured(frame: VideoFrame) {
        val arrivalNs = System.nanoTime()
        VideoSource.onFrameOffered(arrivalNs)
        val i420 = frame.buffer.toI420()
        val bytes = i420.width.toLong() * i420.height + 2L * i420.strideU * ((i420.height + 1) / 2)
        synchronized(this) {
            framesCaptured++
            lastWidth = i420.width
            lastHeight = i420.height
            if (publishing) {
                HardwareVideoEncoder.onFrameEncoded(arrivalNs, System.nanoTime() - arrivalNs)
                framesSent++
                bytesSent += bytes
                packetsSent += (bytes + 1199) / 1200
            }
        }
        config.localRenderer?.onFrame(frame)
        if (publishing) players.filter { it.streamId == streamId }.forEach { p -> p.config.remoteRenderers.forEach { it.onFrame(frame) } }
    }

    /** No encoder here to degrade: the preference is accepted and has no effect. */
    fun setDegradationPreference(preference: RtpParameters.DegradationPreference) {}

    fun setVideoMaxBitrate(kbps: Int) {
        maxBitrateKbps = kbps
    }

    fun publish(streamId: String) {
        this.streamId = streamId
        publishing = true
        main.post {
            config.listener?.run {
                onPublishAttempt(streamId)
                onPeerConnectionCreated(streamId)
                onIceConnected(streamId)
                onPublishStarted(streamId)
            }
        }
    }

    /** There is no server to check the token against. */
    fun publish(
        streamId: String, token: String?, videoCallEnabled: Boolean, audioCallEnabled: Boolean,
        subscriberId: String?, subscriberCode: String?, streamName: String?, mainTrackId: String?
    ) = publish(streamId)

    fun play(streamId: String) {
        this.streamId = streamId
        players += this
        main.post {
            config.listener?.run {
                onPeerConnectionCreated(streamId)
                onIceConnected(streamId)
                onPlayStarted(streamId)
            }
        }
    }

    fun play(streamId: String, token: String?, tracks: Array<String>?, subscriberId: String?, subscriberCode: String?, viewerInfo: String?) =
        play(streamId)

    fun stop(streamId: String) {
        val wasPublishing = publishing
        publishing = false
        players.remove(this)
        connected.remove(this)
        this.streamId = null
        main.post {
            if (wasPublishing) config.listener?.onPublishFinished(streamId) else config.listener?.onPlayFinished(streamId)
        }
    }

    /** Reports the frames counted so far; the rates are taken over the time since the previous report. */
    fun getStatsReport(streamId: String, callback: (RTCStatsReport) -> Unit) {
        if (streamId != this.streamId) return
        val report = synchronized(this) {
            val nowNs = System.nanoTime()
            val seconds = if (lastReportNs > 0) (nowNs - lastReportNs) / 1e9 else 0.0
            val fps = if (seconds > 0) (framesSent - lastReportFrames) / seconds else 0.0
            statsCollector.publishStats.videoBitrate = if (seconds > 0) ((bytesSent - lastReportBytes) * 8 / seconds).toLong() else 0L
            statsCollector.publishStats.videoTrackStats.framesEncodedPerSecond = fps.toLong()
            lastReportNs = nowNs
            lastReportFrames = framesSent
            lastReportBytes = bytesSent
            val us = System.currentTimeMillis() * 1000
            val outbound = mapOf(
                "kind" to "video", "framesEncoded" to framesSent, "framesSent" to framesSent, "bytesSent" to bytesSent,
                "packetsSent" to packetsSent, "targetBitrate" to maxBitrateKbps * 1000.0,
                "qualityLimitationReason" to "none", "encoderImplementation" to "stand-in (I420, no encoder)"
            )
            val source = mapOf("kind" to "video", "frames" to framesCaptured, "framesPerSecond" to fps, "width" to lastWidth, "height" to lastHeight)
            RTCStatsReport(us, mapOf("OT01V" to RTCStats(us, "outbound-rtp", "OT01V", outbound), "SV1" to RTCStats(us, "media-source", "SV1", source)))
        }
        callback(report)
    }

    class Builder internal constructor() {
        internal var listener: DefaultWebRTCListener? = null
        internal var videoSource = StreamSource.CUSTOM
        internal var localRenderer: SurfaceViewRenderer? = null
        internal val remoteRenderers = mutableListOf<SurfaceViewRenderer>()
        internal var maxBitrateKbps = 0

        fun setActivity(activity: Activity) = this
        fun setServerUrl(url: String) = this
        fun setWebRTCListener(listener: DefaultWebRTCListener) = apply { this.listener = listener }
        fun setInitiateBeforeStream(initiate: Boolean) = this
        fun setVideoWidth(width: Int) = this
        fun setVideoHeight(height: Int) = this
        fun setVideoFps(fps: Int) = this
        fun setVideoStartBitrate(kbps: Int) = this
        fun setVideoCodec(codec: String) = this
        fun setDegradationPreference(preference: RtpParameters.DegradationPreference) = this
        fun setVideoMaxBitrate(kbps: Int) = apply { maxBitrateKbps = kbps }
        fun setDataChannelEnabled(enabled: Boolean) = this
        fun setBluetoothEnabled(enabled: Boolean) = this
        fun setStunServerUri(uri: String) = this
        fun setVideoSource(source: StreamSource) = apply { videoSource = source }
        fun addRemoteVideoRenderer(vararg renderers: SurfaceViewRenderer) = apply { remoteRenderers += renderers }
        fun setLocalVideoRenderer(renderer: SurfaceViewRenderer) = apply { localRenderer = renderer }
        fun build() = IWebRTCClient(this)
    }

    companion object {
        private val players = CopyOnWriteArrayList<IWebRTCClient>()
        /** Built clients not stopped yet: their socket to the media server is open. */
        val connected = CopyOnWriteArrayList<IWebRTCClient>()

        fun builder() = Builder()
    }
}

/** The listener the client calls; every callback does nothing unless overridden. */
open class DefaultWebRTCListener {
    open fun onWebSocketConnected() {}
    open fun onDisconnected() {}
    open fun onWebSocketDisconnected() {}
    open fun onPublishStarted(streamId: String) {}
    open fun onPublishAttempt(streamId: String) {}
    open fun onPeerConnectionCreated(streamId: String) {}
    open fun onIceConnected(streamId: String) {}
    open fun onIceDisconnected(streamId: String) {}
    open fun onBitrateMeasurement(streamId: String?, targetBitrate: Int, videoBitrate: Int, audioBitrate: Int) {}
    open fun onStreamInfoList(streamId: String?, streamInfoList: java.util.ArrayList<StreamInfo?>?) {}
    open fun onPublishFinished(streamId: String?) {}
    open fun onPlayStarted(streamId: String) {}
    open fun onPlayFinished(streamId: String) {}
    open fun noStreamExistsToPlay(streamId: String) {}
    open fun streamIdInUse(streamId: String) {}
    open fun onError(description: String, streamId: String) {}
}
