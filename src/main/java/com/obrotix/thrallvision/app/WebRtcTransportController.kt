/*
 * Runs one WebRTC session through the SDK's IWebRTCClient, either publishing frames from a
 * wearable, the phone camera or a synthetic source, or playing a remote stream as a watcher.
 * startTransport builds the client on the main thread, and the listener issues publish or play
 * only after the WebSocket connects; a publish then starts a ticker of flat warmup frames that
 * stops once the first real frame is written. Frames reach the client's CustomVideoCapturer either
 * as raw I420 copied into a JavaI420Buffer or as HEVC passed through a MediaCodec decoder on its
 * own thread. Lifecycle state (isPublishing, isPlaying, antMediaClient, isIntentionalStop) is
 * changed on the main looper. An unexpected disconnect stops the client and restarts it after 2 s
 * unless stopTransport has marked the stop as intentional.
 */
package com.obrotix.thrallvision.app

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.antmedia.webrtcandroidframework.api.DefaultWebRTCListener
import io.antmedia.webrtcandroidframework.api.IWebRTCClient
import io.antmedia.webrtcandroidframework.core.CustomVideoCapturer
import io.antmedia.webrtcandroidframework.core.StreamInfo
import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.JavaI420Buffer
import org.webrtc.NV21Buffer
import org.webrtc.RtpParameters
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

/**
 * State changes from listener callbacks are posted to the main looper before onStateChanged runs,
 * but some onLog calls come straight from the HEVC decoder thread or from SDK callbacks without
 * posting.
 */
class WebRtcTransportController(
    private val activity: Activity,
    private val onLog: (String) -> Unit,
    private val onStateChanged: (WebRtcTransportState) -> Unit,
    private val onQualityTelemetry: (StreamQualityTelemetry) -> Unit = {}
) {
    // Remembered with lastUseFrontCamera so an automatic reconnect restarts with the same video
    // source.
    private var lastUseCamera = false
    private var lastUseFrontCamera = false
    // Replaced as a whole through copy() or a new instance, then pushed through updateState;
    // isRunning reads its transportMode.
    var currentState = WebRtcTransportState()
        private set
    // Non-null from build until stopTransport or an unexpected disconnect. Its presence blocks a
    // second start and gates frame writes, stats polling and the WebSocket-driven publish or play.
    private var antMediaClient: IWebRTCClient? = null
    // Blank tokens are stored as null, so publish and play fall back to the overloads without a
    // token.
    private var mediaToken: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // Set by stopTransport and cleared by startTransport. While it is true the WebSocket start,
    // the reconnect runnable, error recovery and network-change handling all return early.
    private var isIntentionalStop = false

    // Chooses play over publish in onWebSocketConnected and is passed back to startTransport on
    // reconnect.
    private var isWatcherMode = false
    // Counts every submitRealFrame call, drops included, and is reset on each start; it drives the
    // log throttle (frames 1 to 5, then every 30th).
    var realFramesOffered = 0L
        private set
    
    // Raised after each successful writeFrame on the raw I420 path and on the decoded HEVC path,
    // but not by submitRealNV21Frame. The warmup ticker cancels itself once this is above zero.
    var realFramesWritten = 0L
        private set
        
    // Only the raw I420 path raises this, when its copy or write throws.
    var realFrameWriteFailures = 0L
        private set
        
    // Raised before the write is tried, so it counts warmup attempts that found a custom capturer,
    // including writes that then failed.
    var syntheticWarmupFramesWritten = 0L
        private set
        
    // Set once per start to Instant.toString() of the first written real frame; startTransport
    // resets it to null.
    var firstRealFrameUtc: String? = null
        private set

    /** UTC Instant.toString() of the most recent intentional transport stop. */
    var lastTransportStopUtc: String? = null
        private set
        
    var webrtcRequiresBackendSignaling: Boolean = false
    // Read by startFrameSource when a publish begins; startSyntheticTest sets it and nothing in
    // this class clears it.
    var webrtcUseSyntheticFrames: Boolean = false
    // Starts empty so the first frame always logs; a change in the capturer's class name forces a
    // log line.
    private var lastObservedCapturerClass = ""
    
    private var isPlaying = false
    // Makes sure publish or play is issued once per client even if the WebSocket-connected
    // callback fires again. Cleared on start, on stop and when issuing the request throws.
    private var startRequestIssued = false
    // The pending 2-second restart. It is removed from the handler on start, on stop and before a
    // new one is posted, so only one is queued.
    private var reconnectRunnable: Runnable? = null
    private var connectivityManager: ConnectivityManager? = null
    // The last default network seen; onAvailable compares against it to tell a route switch from a
    // first report.
    private var defaultNetwork: Network? = null
    private var networkCallbackRegistered = false
    private var networkRecoveryScheduled = false
    private var lastNetworkRecoveryElapsedMs = 0L

    // Async callback into SDK can overlap with close/reopen; keep one disconnect action per start.
    private val disconnectHandledForTransport = AtomicBoolean(false)

    // Networking dependencies
    var webrtcTransportEnabled = true
    // May be given with or without a scheme; startTransport normalises it and appends a WebSocket
    // path when needed.
    var signalingUrl: String = "wss://media.streamhost.example/WebRTCApp/websocket"
    // Used as the stream id for publish, play, stop and stats. When blank, stats polling and the
    // automatic reconnect are skipped.
    var sessionCode: String = ""
    
    // Rendering dependencies
    var remoteVideoRenderer: SurfaceViewRenderer? = null
    // If this is null when publishing, startTransport passes a freshly created SurfaceViewRenderer
    // instead.
    var localVideoRenderer: SurfaceViewRenderer? = null

    // Split-domain cadence instrumentation.
    var cadenceTracker: LiveCaptureCadenceTracker? = null
        set(value) {
            // Assigning null only clears the field; the tick hook is installed only on a non-null
            // tracker.
            field = value
            // The tracker's periodic tick drives sender-stats polling.
            value?.onPeriodicTick = { pollWebRtcSenderStats() }
        }

    // Wearable-timestamp fallback used when no tracker is registered.
    val fallbackTimestampResolver = LiveCaptureCadenceTracker.WearableTimestampTracker()

    // Updates the field and the state snapshot without calling onStateChanged, so observers see
    // the new URL on the next state push; the URL is used on the next startTransport.
    fun updateSignalingUrl(url: String) {
        this.signalingUrl = url
        this.currentState = currentState.copy(signalingUrl = url)
    }

    // Changing the code mid-session changes the stream id used by later stop, stats and reconnect
    // calls.
    fun updateSessionCode(code: String) {
        this.sessionCode = code
        this.currentState = currentState.copy(sessionCode = code)
    }

    fun updateMediaToken(token: String?) {
        this.mediaToken = if (token.isNullOrBlank()) null else token
    }

    // Set by startTransport after preferences and the orientation rule are applied. They feed
    // telemetry, the warmup frame size and the max bitrate re-applied in listener callbacks; they
    // stay zero until the first start, and the warmup ticker then uses 720x1280.
    private var requestedWidth = 0
    private var requestedHeight = 0
    private var requestedFps = 0
    private var requestedBitrateKbps = 0

    // A client that is built but still waiting for its WebSocket counts as not running, because
    // both flags are set only once publish or play has been issued.
    val isRunning: Boolean
        get() = currentState.transportMode != "Disabled" && (isPlaying || isPublishing)

    // Only logs; the stop-and-restart path lives in handleTransportDisconnected.
    private fun observeSdkReconnect(source: String) {
        if (isIntentionalStop) {
            onLog("[WebRTC Reconnect] SDK recovery suppressed because stop was intentional")
        } else {
            onLog("[WebRTC Reconnect] Automatic recovery scheduled after $source")
        }
    }

    // Called on each cadence-tracker tick and once by stopTransport while the client still exists.
    // It returns without work when there is no client, no session code or no active publish or
    // play, and the report arrives asynchronously at the tracker's sender-stats tracker.
    fun pollWebRtcSenderStats() {
        val client = antMediaClient ?: return
        val streamId = sessionCode.takeIf { it.isNotBlank() } ?: return
        if (!(isPublishing || isPlaying)) return
        try {
            client.getStatsReport(streamId) { report ->
                cadenceTracker?.senderStatsTracker?.onStatsReport(report)
            }
        } catch (_: Throwable) {
            // No publisher peer connection yet, or stats unavailable during startup/teardown.
        }
    }

    var webrtcSendRealGlassesFrames = true

    // Checked when the ticker starts and again on every tick, so clearing it mid-publish stops the
    // ticker at its next tick.
    var enableWarmupTicker = true
    private var warmupFrameTimer: Timer? = null
    // Set to true as soon as the publish request is issued, before the server acknowledges it.
    private var isPublishing = false

    // Created on the first compressed frame and replaced when an incoming frame has different
    // dimensions.
    private var hevcDecoder: HevcDecoder? = null

    /** Real glasses frames handed in by the app; it passes them on only while a publish runs. */
    val realGlassesFrameSource = RealGlassesFrameSource()
    private var frameSource: WebRtcFrameSource? = null

    /** Starts the publish's frame source (synthetic when webrtcUseSyntheticFrames is set); its frames go through WebRTCFrameSink. */
    private fun startFrameSource() {
        // Stopping the previous source first keeps a single source feeding the sink across
        // repeated publishes.
        frameSource?.stop()
        val sink = WebRTCFrameSink(this)
        frameSource = (if (webrtcUseSyntheticFrames) SyntheticFrameSource() else realGlassesFrameSource)
            .also { it.start { frame -> sink.onFrame(frame) } }
    }

    // Loss is reported as a percent already (2.0 for 2 %). Round-trip time and jitter are
    // multiplied by 1000 and truncated (0.045 becomes 45). The route is null when no AudioManager
    // is available.
    private fun reportQualityTelemetry(codec: String? = null) {
        // Every stats value is null before a client exists or before it has collected stats, so
        // early reports carry only the requested settings and the audio route.
        val publishStats = antMediaClient?.statsCollector?.publishStats
        val video = publishStats?.videoTrackStats
        val audio = publishStats?.audioTrackStats
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val route = audioManager?.let {
            // communicationDevice needs API 31 (S); older versions, and a null device, report
            // "system default".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                it.communicationDevice?.let { d -> "${d.type}: ${d.productName}" } ?: "system default"
            } else "system default"
        }
        onQualityTelemetry(
            StreamQualityTelemetry(
                requestedWidth,
                requestedHeight,
                requestedFps,
                requestedBitrateKbps,
                publishStats?.videoBitrate,
                publishStats?.audioBitrate,
                video?.packetLostRatio,
                video?.let { (it.roundTripTime * 1000).toLong() },
                video?.let { (it.jitter * 1000).toLong() },
                video?.framesEncodedPerSecond,
                codec,
                route
            )
        )
    }

    // Runs once per registration thanks to the flag. The current active network is taken as the
    // baseline before registering, so the first onAvailable for that same network is only logged.
    // If registration throws, the flag stays false and the next start tries again.
    private fun registerNetworkRecoveryCallback() {
        if (networkCallbackRegistered) return
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager = manager
        defaultNetwork = manager.activeNetwork
        try {
            manager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            onLog("[WebRTC Reconnect] Monitoring default-network changes")
        } catch (t: Throwable) {
            onLog("[WebRTC Reconnect] Network monitoring unavailable: ${t.message}")
        }
    }

    // Unregistration errors are ignored; the cleared baseline makes the next registration capture
    // a fresh one.
    private fun unregisterNetworkRecoveryCallback() {
        if (!networkCallbackRegistered) return
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {
        }
        networkCallbackRegistered = false
        connectivityManager = null
        defaultNetwork = null
        networkRecoveryScheduled = false
    }

    // The system calls these off the main thread; each callback posts to mainHandler so
    // defaultNetwork is read and written only on the main looper.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post {
                val previous = defaultNetwork
                defaultNetwork = network
                // previous is null when registration found no active network; the first network
                // reported then just becomes the baseline.
                if (previous != null && previous != network) {
                    requestSdkRecoveryForNetworkChange(previous, network)
                } else {
                    onLog("[WebRTC Reconnect] Default network available; baseline retained")
                }
            }
        }

        // The lost network stays stored as defaultNetwork, so the replacement reported by
        // onAvailable is compared against it and counted as a change.
        override fun onLost(network: Network) {
            mainHandler.post {
                if (network == defaultNetwork) {
                    onLog("[WebRTC Reconnect] Default network lost; waiting for replacement route")
                }
            }
        }
    }

    // Returns early after an intentional stop, without a client or without a session code;
    // otherwise it only logs the switch.
    private fun requestSdkRecoveryForNetworkChange(previous: Network, replacement: Network) {
        if (isIntentionalStop || antMediaClient == null || sessionCode.isBlank()) return
        // A default-network change is left to libwebrtc's native ICE migration; only a
        // real WebRTC disconnect enters the SDK stop/start recovery path.
        onLog(
            "[WebRTC Reconnect] Default network changed ($previous -> $replacement); " +
                "allowing WebRTC native ICE migration"
        )
    }

    /**
     * Converts a planar I420 buffer to NV21 (Y plane followed by interleaved V/U samples).
     */
    private fun i420ToNv21(i420: ByteArray, width: Int, height: Int): ByteArray {
        // Assumes even dimensions: for 1280x720, ySize is 921600, each chroma plane 230400 and
        // expectedSize 1382400. With odd sizes the division truncates the chroma plane.
        val ySize = width * height
        val uvPlaneSize = ySize / 4
        val expectedSize = ySize + (2 * uvPlaneSize)

        // Larger inputs are accepted and their trailing bytes ignored.
        if (i420.size < expectedSize) {
            throw IllegalArgumentException("I420 frame too small: actual=${i420.size} expected=$expectedSize")
        }

        val nv21 = ByteArray(expectedSize)
        System.arraycopy(i420, 0, nv21, 0, ySize)

        val uPlaneStart = ySize
        val vPlaneStart = ySize + uvPlaneSize
        var outIndex = ySize

        // For a 4x2 frame uvPlaneSize is 2, so the output is Y0..Y7, V0, U0, V1, U1: bytes 8 to 11
        // take V then U from offsets 10 and 8, then 11 and 9.
        for (i in 0 until uvPlaneSize) {
            val v = i420[vPlaneStart + i]
            val u = i420[uPlaneStart + i]
            nv21[outIndex++] = v  // NV21 stores V before U
            nv21[outIndex++] = u
        }

        return nv21
    }

    // Owns one MediaCodec HEVC decoder running on its own thread: submitRealFrame queues
    // compressed frames, the thread feeds them into the codec, and each decoded Image is converted
    // to NV21 and written to the client's capturer. Being an inner class, it reads the outer
    // client, tracker and counters directly.
    private inner class HevcDecoder(val width: Int, val height: Int) {
        private var codec: MediaCodec? = null
        /**
         * Volatile so that stop() called on the main thread is seen by the decoder loop.
         */
        @Volatile private var isRunning = false
        private var decoderThread: Thread? = null
        /**
         * Unbounded; the decoder thread is its only consumer.
         */
        private val frameQueue = LinkedBlockingQueue<ThrallVisionFrame>()

        /**
         * The codec itself is created and configured on the decoder thread, not on the caller's.
         */
        fun start() {
            if (isRunning) return
            isRunning = true
            decoderThread = Thread {
                try {
                    // If creation or configuration throws, the outer catch logs the error and the
                    // thread ends after the finally block.
                    codec = MediaCodec.createDecoderByType("video/hevc")
                    val format = MediaFormat.createVideoFormat("video/hevc", width, height)
                    // Use surface null and fetch Image instead
                    codec?.configure(format, null, null, 0)
                    codec?.start()

                    val bufferInfo = MediaCodec.BufferInfo()
                    
                    while (isRunning) {
                        // The 10 ms poll keeps the loop rechecking isRunning and draining output
                        // about every 10 ms while no input arrives.
                        val frame = frameQueue.poll(10, TimeUnit.MILLISECONDS)
                        
                        if (frame != null) {
                            var inputBufId = -1
                            // dequeueInputBuffer waits up to 10000 µs (10 ms) per try; draining
                            // output between tries frees codec buffers so an input slot can open.
                            while (isRunning && inputBufId < 0) {
                                inputBufId = codec?.dequeueInputBuffer(10000) ?: -1
                                if (inputBufId < 0) {
                                    drainOutput(bufferInfo)
                                }
                            }
                            
                            // A negative id here means stop() ended the wait; the frame is then
                            // dropped.
                            if (inputBufId >= 0) {
                                val inputBuffer = codec?.getInputBuffer(inputBufId)
                                inputBuffer?.clear()
                                inputBuffer?.put(frame.bufferBytes)
                                
                                // A metadata entry of "true" marks parameter-set data, which is
                                // queued with the codec-config flag instead of as a picture.
                                val flags = if (frame.metadata["isCodecConfig"] == "true") MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
                                // The timestamp travels through the codec and comes back as
                                // bufferInfo.presentationTimeUs, which pushImageToWebRTC turns
                                // into a capture time.
                                codec?.queueInputBuffer(inputBufId, 0, frame.bufferBytes.size, frame.timestampUs, flags)
                            }
                        }
                        
                        // Always drain decoded output, even when no input frame arrived.
                        drainOutput(bufferInfo)
                    }
                } catch (e: Exception) {
                    onLog("[HevcDecoder] Thread error: ${e.message}")
                } finally {
                    // Runs after the loop ends or after an error; stop and release failures are
                    // ignored so both calls are attempted.
                    try { codec?.stop() } catch (e: Exception) {}
                    try { codec?.release() } catch (e: Exception) {}
                }
            }
            decoderThread?.start()
        }

        /**
         * Non-blocking (timeout 0): each ready output buffer is handled, and any negative status,
         * such as try-again or a format change, ends the loop until the next call.
         */
        private fun drainOutput(bufferInfo: MediaCodec.BufferInfo) {
            var outIdx = codec?.dequeueOutputBuffer(bufferInfo, 0) ?: -1
            while (outIdx >= 0) {
                // A null image is skipped, but its buffer is still released; with no surface the
                // release never renders.
                val image = codec?.getOutputImage(outIdx)
                if (image != null) {
                    pushImageToWebRTC(image, bufferInfo.presentationTimeUs, width, height)
                }
                codec?.releaseOutputBuffer(outIdx, false)
                outIdx = codec?.dequeueOutputBuffer(bufferInfo, 0) ?: -1
            }
        }

        /**
         * Runs on the decoder thread and updates the same counters and cadence stage as the raw
         * path. Without a custom capturer the decoded frame is discarded without recording a drop.
         */
        private fun pushImageToWebRTC(image: Image, timestampUs: Long, width: Int, height: Int) {
            val capturer = antMediaClient?.videoCapturer as? CustomVideoCapturer ?: return
            
            val nv21Bytes = extractNV21FromImage(image)
            val nv21Buffer = NV21Buffer(nv21Bytes, width, height, null)
            val arrivalNs = LiveCaptureCadenceTracker.defaultArrivalNs()
            // Unlike the raw path, no captureFrameId is passed, since decoded output only carries
            // the presentation time.
            val captureTimeNs = cadenceTracker?.timestampTracker
                ?.resolveAndRecord(timestampUs, arrivalNs)
                ?: fallbackTimestampResolver.resolveAndRecord(timestampUs, arrivalNs)
            val videoFrame = VideoFrame(nv21Buffer, 0, captureTimeNs)
            capturer.writeFrame(videoFrame)

            realFramesWritten += 1L
            cadenceTracker?.stage5WebRtcWritten?.recordFrame()
            if (firstRealFrameUtc == null) {
                firstRealFrameUtc = Instant.now().toString()
            }
            stopWarmupFrameTicker()
        }

        /**
         * Expects three YUV 4:2:0 planes. Luma rows are copied one by one from row * rowStride,
         * skipping padding: with width 1280 and rowStride 1408, row 1 is read from offset 1408 and
         * 1280 bytes are copied.
         */
        private fun extractNV21FromImage(image: Image): ByteArray {
            val w = image.width
            val h = image.height
            val nv21 = ByteArray(w * h * 3 / 2)
            val yPlane = image.planes[0]
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]
            
            val yBuffer = yPlane.buffer
            var yIndex = 0
            val yRowStride = yPlane.rowStride
            for (row in 0 until h) {
                yBuffer.position(row * yRowStride)
                yBuffer.get(nv21, yIndex, w)
                yIndex += w
            }
            
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer
            // Chroma starts right after the w*h luma bytes and fills the remaining w*h/2.
            var uvIndex = w * h
            
            val uRowStride = uPlane.rowStride
            val vRowStride = vPlane.rowStride
            val uPixelStride = uPlane.pixelStride
            val vPixelStride = vPlane.pixelStride
            
            // Row-wise NV21 (V/U interleaved) chroma extraction
            val halfH = h / 2
            val halfW = w / 2
            // One scratch row per plane; the last row of a plane can be shorter than its stride,
            // so each read is limited to what remains in the buffer.
            val rowV = ByteArray(vRowStride)
            val rowU = ByteArray(uRowStride)
            
            for (row in 0 until halfH) {
                vBuffer.position(row * vRowStride)
                vBuffer.get(rowV, 0, if (vBuffer.remaining() < vRowStride) vBuffer.remaining() else vRowStride)
                
                uBuffer.position(row * uRowStride)
                uBuffer.get(rowU, 0, if (uBuffer.remaining() < uRowStride) uBuffer.remaining() else uRowStride)
                
                // Samples are taken at col * pixelStride: a stride of 2 skips the interleaved
                // partner byte of a semi-planar layout, a stride of 1 reads a planar row; V is
                // written before U for NV21.
                for (col in 0 until halfW) {
                    nv21[uvIndex++] = rowV[col * vPixelStride]
                    nv21[uvIndex++] = rowU[col * uPixelStride]
                }
            }
            return nv21
        }

        fun queueFrame(frame: ThrallVisionFrame) {
            // Every compressed frame is kept: the frames after a key or config frame are decoded
            // from it.
            frameQueue.offer(frame)
        }

        /**
         * Waits up to 1 s for the thread; the codec is released in the thread's finally block, not
         * here, and queued frames are left in the queue.
         */
        fun stop() {
            isRunning = false
            decoderThread?.join(1000)
        }
    }

    // Uses a daemon Timer that fires at once and then every 200 ms (5 frames per second). Each
    // tick runs on the timer thread and cancels the timer once a real frame has been written, the
    // publish has ended, the client is gone or warmup was disabled.
    private fun startWarmupFrameTicker() {
        if (!enableWarmupTicker) {
            onLog("[WebRTC Warmup] Warmup ticker disabled (camera-first active)")
            return
        }
        warmupFrameTimer?.cancel()
        val tickerTimer = Timer("WebRtcWarmupTicker", true)
        tickerTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (realFramesWritten > 0L || !isPublishing || antMediaClient == null || !enableWarmupTicker) {
                    tickerTimer.cancel()
                    warmupFrameTimer = null
                    return
                }
                // Falls back to 720x1280, the portrait default used for the wearable source.
                val w = if (requestedWidth > 0) requestedWidth else 720
                val h = if (requestedHeight > 0) requestedHeight else 1280
                writeWarmupFrame(w, h)
            }
        }, 0L, 200L)
        warmupFrameTimer = tickerTimer
    }

    // Called from the main thread and from the frame-writing paths, so it may run on the decoder
    // or caller thread.
    private fun stopWarmupFrameTicker() {
        warmupFrameTimer?.cancel()
        warmupFrameTimer = null
    }

    // Builds a flat frame with luma 16 and both chroma planes 128 (black in limited-range YUV) and
    // writes it with a System.nanoTime() timestamp, bypassing the timestamp trackers. It does
    // nothing without a custom capturer.
    fun writeWarmupFrame(width: Int, height: Int) {
        val capturer = antMediaClient?.videoCapturer as? CustomVideoCapturer ?: return
        syntheticWarmupFramesWritten += 1L
        try {
            val buffer = JavaI420Buffer.allocate(width, height)
            val dataY = buffer.dataY
            val strideY = buffer.strideY
            // Each row writes exactly width bytes at its stride offset, leaving any stride padding
            // untouched.
            val yRow = ByteArray(width) { 16.toByte() }
            for (r in 0 until height) {
                dataY.position(r * strideY)
                dataY.put(yRow)
            }
            
            // Chroma sizes round up: for a 721-pixel width, (721 + 1) / 2 gives 361 columns.
            val halfW = (width + 1) / 2
            val halfH = (height + 1) / 2
            
            val dataU = buffer.dataU
            val strideU = buffer.strideU
            val uRow = ByteArray(halfW) { 0x80.toByte() }
            for (r in 0 until halfH) {
                dataU.position(r * strideU)
                dataU.put(uRow)
            }
            
            val dataV = buffer.dataV
            val strideV = buffer.strideV
            val vRow = ByteArray(halfW) { 0x80.toByte() }
            for (r in 0 until halfH) {
                dataV.position(r * strideV)
                dataV.put(vRow)
            }
            
            val videoFrame = VideoFrame(buffer, 0, System.nanoTime())
            capturer.writeFrame(videoFrame)
        } catch (t: Throwable) {
            // Swallow frame writing exceptions for warmup
        }
    }

    // Entry point for wearable frames. Every call is counted and may be logged; without a custom
    // capturer the frame is recorded as a drop, compressed frames go to the HEVC decoder, and raw
    // frames are copied as I420 and written at once on the caller's thread.
    fun submitRealFrame(frame: ThrallVisionFrame) {
        realFramesOffered += 1L
        val capturer = antMediaClient?.videoCapturer
        val capturerClass = capturer?.javaClass?.name ?: "null"
        // Used only in the log line: a 720x1280 frame gives 1382400 expected bytes.
        val expectedI420Bytes = frame.width * frame.height * 3 / 2
        val captureSliceChanged = capturerClass != lastObservedCapturerClass
        // Logs frames 1 to 5, every 30th frame, and any frame where the capturer class changed.
        val shouldLog = realFramesOffered <= 5L ||
            realFramesOffered % 30L == 0L ||
            captureSliceChanged

        if (shouldLog) {
            onLog(
                "[WebRTC FrameInjection] offered=$realFramesOffered written=$realFramesWritten failures=$realFrameWriteFailures " +
                    "capturer=$capturerClass publishing=$isPublishing format=${frame.format} " +
                    "compressed=${frame.isCompressed} width=${frame.width} height=${frame.height} " +
                    "bytes=${frame.bufferBytes.size} expectedI420Bytes=$expectedI420Bytes"
            )
        }
        lastObservedCapturerClass = capturerClass

        // A camera capturer, or no client at all, gives no CustomVideoCapturer, so the frame is
        // recorded as dropped.
        val customCapturer = capturer as? CustomVideoCapturer
        if (customCapturer == null) {
            cadenceTracker?.stage5WebRtcWritten?.recordDrop()
            if (shouldLog) onLog("[WebRTC FrameInjection] DROP: CustomVideoCapturer is not available")
            return
        }

        // Compressed frames are not counted as written here; they count when pushImageToWebRTC
        // writes the decoded image. Replacing the decoder after a size change waits up to 1 s for
        // the old thread on the calling thread.
        if (frame.isCompressed) {
            if (hevcDecoder == null || hevcDecoder!!.width != frame.width || hevcDecoder!!.height != frame.height) {
                hevcDecoder?.stop()
                hevcDecoder = HevcDecoder(frame.width, frame.height)
                hevcDecoder?.start()
            }
            hevcDecoder?.queueFrame(frame)
            return
        }

        try {
            // Copy the frame into a JavaI420Buffer honouring each plane's stride
            val width = frame.width
            val height = frame.height
            val ySize = width * height
            // Odd sizes round up: 721x481 gives halfW 361, halfH 241 and uvSize 87001, so
            // expectedBytes is 346801 + 174002 = 520803.
            val halfW = (width + 1) / 2
            val halfH = (height + 1) / 2
            val uvSize = halfW * halfH
            
            val expectedBytes = ySize + 2 * uvSize
            // A short buffer is copied into a zero-filled one so the plane copies below never read
            // past its end; the missing bytes become zeros. Longer buffers are used as they are
            // and their tail is ignored.
            val rawBytes = if (frame.bufferBytes.size >= expectedBytes) {
                frame.bufferBytes
            } else {
                ByteArray(expectedBytes).also { System.arraycopy(frame.bufferBytes, 0, it, 0, frame.bufferBytes.size) }
            }
            
            val i420Buffer = JavaI420Buffer.allocate(width, height)
            
            // Y Plane
            val dataY = i420Buffer.dataY
            val strideY = i420Buffer.strideY
            // When the allocated stride equals the width the whole plane goes in one bulk put;
            // otherwise each row is placed at r * strideY.
            if (strideY == width) {
                dataY.put(rawBytes, 0, ySize)
            } else {
                for (r in 0 until height) {
                    dataY.position(r * strideY)
                    dataY.put(rawBytes, r * width, width)
                }
            }
            
            // U Plane
            val dataU = i420Buffer.dataU
            val strideU = i420Buffer.strideU
            // The input is taken as three contiguous planes: Y, then U at ySize, then V at ySize +
            // uvSize.
            val startU = ySize
            if (strideU == halfW) {
                dataU.put(rawBytes, startU, uvSize)
            } else {
                for (r in 0 until halfH) {
                    dataU.position(r * strideU)
                    dataU.put(rawBytes, startU + r * halfW, halfW)
                }
            }
            
            // V Plane
            val dataV = i420Buffer.dataV
            val strideV = i420Buffer.strideV
            val startV = ySize + uvSize
            if (strideV == halfW) {
                dataV.put(rawBytes, startV, uvSize)
            } else {
                for (r in 0 until halfH) {
                    dataV.position(r * strideV)
                    dataV.put(rawBytes, startV + r * halfW, halfW)
                }
            }
            
            // Capture time is resolved from the wearable timestamp by the tracker,
            // or by the fallback resolver when no tracker is set.
            val arrivalNs = LiveCaptureCadenceTracker.defaultArrivalNs()
            // Also passes captureFrameId, which the NV21 and decoded paths do not have.
            val captureTimeNs = cadenceTracker?.timestampTracker
                ?.resolveAndRecord(frame.timestampUs, arrivalNs, frame.captureFrameId)
                ?: fallbackTimestampResolver.resolveAndRecord(frame.timestampUs, arrivalNs, frame.captureFrameId)

            val videoFrame = VideoFrame(i420Buffer, 0, captureTimeNs)
            customCapturer.writeFrame(videoFrame)
            
            realFramesWritten += 1L
            cadenceTracker?.stage5WebRtcWritten?.recordFrame()
            if (firstRealFrameUtc == null) {
                firstRealFrameUtc = Instant.now().toString()
            }
            
            stopWarmupFrameTicker()
            
            // Logs writes 1 to 5 and every 30th write, separately from the offer throttle.
            if (realFramesWritten <= 5L || realFramesWritten % 30L == 0L) {
                onLog("[WebRTC FrameInjection] WRITE COMPLETE: written=$realFramesWritten captureFrameId=${frame.captureFrameId} timestampUs=${frame.timestampUs} captureTimeNs=$captureTimeNs")
            }
        } catch (t: Throwable) {
            cadenceTracker?.stage5WebRtcWritten?.recordDrop()
            realFrameWriteFailures += 1L
            onLog("[WebRTC FrameInjection] WRITE FAILED: ${t.javaClass.name}: ${t.message}")
        }
    }

    // Writes an NV21 frame with a resolved capture time but touches no counters and does not stop
    // the warmup ticker; without a custom capturer it returns silently.
    fun submitRealNV21Frame(nv21Bytes: ByteArray, width: Int, height: Int, timestampUs: Long) {
        val capturer = antMediaClient?.videoCapturer as? CustomVideoCapturer ?: return
        
        val nv21Buffer = NV21Buffer(nv21Bytes, width, height, null)
        val arrivalNs = LiveCaptureCadenceTracker.defaultArrivalNs()
        val captureTimeNs = cadenceTracker?.timestampTracker
            ?.resolveAndRecord(timestampUs, arrivalNs)
            ?: fallbackTimestampResolver.resolveAndRecord(timestampUs, arrivalNs)
        val videoFrame = VideoFrame(nv21Buffer, 0, captureTimeNs)
        capturer.writeFrame(videoFrame)
    }

    // The synthetic flag stays set for later starts too.
    fun startSyntheticTest() {
        webrtcUseSyntheticFrames = true
        startTransport(false, false, false)
    }

    // Must run on the main thread and re-posts itself if it is not. It resets per-session state,
    // derives the server URL and video settings, builds the client and registers network
    // monitoring; publish or play is issued later, by onWebSocketConnected.
    fun startTransport(
        isWatcherMode: Boolean = false,
        useCamera: Boolean = false,
        useFrontCamera: Boolean = false
    ) {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            mainHandler.post { startTransport(isWatcherMode, useCamera, useFrontCamera) }
            return
        }

        onLog("[WebRTC Lifecycle] User-started transport accepted")

        // The client check also covers the window after build and before the WebSocket connects,
        // when neither flag is set yet.
        if (isPublishing || isPlaying || antMediaClient != null) {
            onLog("[WebRTC Lifecycle] DUPLICATE START SUPPRESSED: publishing=$isPublishing playing=$isPlaying clientExists=${antMediaClient != null} session=$sessionCode")
            return
        }

        // These resets run before the enabled check, so a blocked start still clears the counters
        // and the intentional-stop flag.
        isIntentionalStop = false
        this.isWatcherMode = isWatcherMode
        lastUseCamera = useCamera
        lastUseFrontCamera = useFrontCamera
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        startRequestIssued = false
        disconnectHandledForTransport.set(false)
        realFramesOffered = 0L
        realFramesWritten = 0L
        realFrameWriteFailures = 0L
        syntheticWarmupFramesWritten = 0L
        firstRealFrameUtc = null
        lastTransportStopUtc = null

        onLog("WEBRTC TRANSPORT STARTING")
        // When disabled, the state is not changed and no client is built.
        if (!webrtcTransportEnabled) {
            onLog("WEBRTC START BLOCKED: disabled")
            return
        }

        currentState = WebRtcTransportState(
            transportMode = "WebRTC Active",
            signalingUrl = signalingUrl,
            sessionCode = sessionCode,
            peerState = "Connecting",
            iceState = "Checking",
            signalingState = "Connecting",
            outboundVideo = "Starting",
            sentFrameCount = 0L,
            lastError = "--"
        )
        updateState(currentState)

        val cleanUrl = signalingUrl.replace("https://", "").replace("http://", "").replace("wss://", "").replace("ws://", "")
        var serverUrl = if (signalingUrl.startsWith("wss://") || signalingUrl.startsWith("https://") || (!signalingUrl.contains("://") && (cleanUrl.contains("5443") || cleanUrl.contains("streamhost")))) {
            "wss://$cleanUrl"
        } else {
            "ws://$cleanUrl"
        }
        // A path is appended only when none of the four listed WebSocket paths is already present.
        if (!(serverUrl.contains("/WebRTCAppEE/websocket") || serverUrl.contains("/WebRTCApp/websocket") || serverUrl.contains("/LiveApp/websocket") || serverUrl.contains("/livevantageapp/websocket"))) {
            serverUrl += "/WebRTCApp/websocket"
        }
        Log.e("ANTMEDIA_DEBUG", "Final WebRTC serverUrl is: $serverUrl")

        val prefs = activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // Publish the wearable source as portrait by default and the phone camera as landscape.
        val isSourceSeer = !useCamera
        val defaultWidth = if (isSourceSeer) 720 else 1280
        val defaultHeight = if (isSourceSeer) 1280 else 720
        val defaultFps = if (isSourceSeer) 24 else 30

        // Stored preferences override the defaults; the bitrate default is 4500.
        var width = prefs.getInt("webrtc_video_width", defaultWidth)
        var height = prefs.getInt("webrtc_video_height", defaultHeight)
        val fps = prefs.getInt("webrtc_video_fps", defaultFps)
        val bitrateKbps = prefs.getInt("webrtc_video_bitrate", 4500)

        // A stored 1920x720 pair is replaced by the source default, for example 720x1280 for the
        // wearable.
        if (width == 1920 && height == 720) {
            width = if (isSourceSeer) 720 else 1280
            height = if (isSourceSeer) 1280 else 720
        }

        // Enforce orientation: portrait for the wearable source, landscape for the phone camera.
        if (isSourceSeer && width > height) {
            val temp = width; width = height; height = temp
        } else if (!isSourceSeer && height > width) {
            val temp = width; width = height; height = temp
        }

        requestedWidth = width
        requestedHeight = height
        requestedFps = fps
        requestedBitrateKbps = bitrateKbps

        // The max bitrate equals the start bitrate, and the listener re-applies both degradation
        // preference and max bitrate once a peer connection exists and again when publishing
        // starts.
        val clientBuilder = IWebRTCClient.builder()
            .setActivity(activity)
            .setServerUrl(serverUrl)
            .setWebRTCListener(createWebRTCListener())
            .setInitiateBeforeStream(true)
            .setVideoWidth(width)
            .setVideoHeight(height)
            .setVideoFps(fps)
            .setVideoStartBitrate(bitrateKbps)
            .setVideoCodec("H264")
            .setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
            .setVideoMaxBitrate(bitrateKbps)
            .setDataChannelEnabled(false)
            .setBluetoothEnabled(true)
            .setStunServerUri("stun:142.250.14.46:19302")

        // A watcher uses the CUSTOM source, so no camera is opened, and attaches the remote
        // renderer when one has been set.
        if (isWatcherMode) {
            clientBuilder.setVideoSource(IWebRTCClient.StreamSource.CUSTOM)
            val rv = remoteVideoRenderer
            if (rv != null) {
                onLog("[WebRTC Client] Registered Remote Video Renderer SurfaceView: $rv")
                val registered = clientBuilder.addRemoteVideoRenderer(rv)
                if (registered == null) {
                    onLog("[WebRTC Client] WARNING: remoteVideoRenderer is NULL!")
                }
            } else {
                onLog("[WebRTC Client] WARNING: remoteVideoRenderer is NULL!")
            }
        } else {
            // Always pass a local renderer, creating one when none has been set.
            val lv = localVideoRenderer ?: SurfaceViewRenderer(activity)
            clientBuilder.setLocalVideoRenderer(lv)
            
            // A publisher opens the front or rear camera only when useCamera is set; otherwise
            // frames come from the custom capturer fed by this class.
            if (useCamera) {
                if (useFrontCamera) clientBuilder.setVideoSource(IWebRTCClient.StreamSource.FRONT_CAMERA)
                else clientBuilder.setVideoSource(IWebRTCClient.StreamSource.REAR_CAMERA)
            } else {
                clientBuilder.setVideoSource(IWebRTCClient.StreamSource.CUSTOM)
            }
        }

        try {
            // Route publisher audio to a connected headset or Bluetooth voice device when one is available.
            if (!isWatcherMode) {
                try {
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
                    if (am != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            val devices = am.availableCommunicationDevices
                            val voiceDevice = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                            if (voiceDevice != null) {
                                am.setCommunicationDevice(voiceDevice)
                                onLog("[WebRTC Audio] Routed communication device to: ${voiceDevice.productName}")
                            }
                        }
                        am.setSpeakerphoneOn(false)
                    }
                } catch (e: Exception) {
                    onLog("Failed to configure audio route: ${e.message}")
                }
            }

            // If build throws, antMediaClient stays null, so a later start is not blocked by the
            // duplicate guard.
            antMediaClient = clientBuilder.build()
            registerNetworkRecoveryCallback()
            antMediaClient?.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
            // This first report carries only the requested settings, since no stats exist yet.
            reportQualityTelemetry()
            // Re-installs the stats hook in case the tracker's tick was replaced after the tracker
            // was assigned.
            cadenceTracker?.onPeriodicTick = { pollWebRtcSenderStats() }
            onLog("[WebRTC Lifecycle] Client initialized; waiting for a writable WebSocket before issuing the request")
        } catch (t: Throwable) {
            onLog("ERROR starting WebRTC transport: ${t.message}")
        }
    }

    // Must run on the main thread and re-posts itself if it is not. It marks the stop as
    // intentional, cancels every pending restart and frame producer, stops the client, restores
    // audio routing and publishes a Disabled state.
    fun stopTransport() {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            mainHandler.post { stopTransport() }
            return
        }
        // Set first so that callbacks already in flight see an intentional stop and do not
        // restart.
        isIntentionalStop = true
        lastTransportStopUtc = Instant.now().toString()
        onLog("[WebRTC Reconnect] Intentional stop flag set; suppress reconnect enabled")
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        startRequestIssued = false
        stopWarmupFrameTicker()
        frameSource?.stop()
        hevcDecoder?.stop()
        hevcDecoder = null
        // Intentional stop: no reconnect path may be entered.
        disconnectHandledForTransport.set(true)
        unregisterNetworkRecoveryCallback()
        // Polls once more while the client still exists so the last sender stats are captured.
        pollWebRtcSenderStats()
        onLog("WEBRTC TRANSPORT STOPPING")
        // A client whose publish or play was not issued yet is stopped here too, so its socket
        // closes.
        if (isPlaying || !isPublishing) {
            try {
                antMediaClient?.stop(sessionCode)
            } catch (t: Throwable) {
                onLog("[WebRTC Lifecycle] Warning stopping play transport: ${t.message}")
            }
            isPlaying = false
        }
        // isPlaying and isPublishing are set in separate branches, so normally only one of these
        // two blocks stops the client.
        if (isPublishing) {
            try {
                antMediaClient?.stop(sessionCode)
            } catch (t: Throwable) {
                onLog("[WebRTC Lifecycle] Warning stopping publish transport: ${t.message}")
            }
            isPublishing = false
            cadenceTracker?.setPublisherActive(false)
            fallbackTimestampResolver.reset()
        }
        // Undoes the publisher routing: clears the communication device on API 31 and later, turns
        // off speakerphone and any active Bluetooth SCO, and returns the mode to normal; errors
        // are ignored.
        try {
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
            if (am != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice()
                }
                am.setSpeakerphoneOn(false)
                if (am.isBluetoothScoOn) {
                    am.setBluetoothScoOn(false)
                    am.stopBluetoothSco()
                }
                am.mode = android.media.AudioManager.MODE_NORMAL
            }
        } catch (e: Exception) {}
        // Later SDK callbacks find a null client and return early at their guards.
        antMediaClient = null
        currentState = WebRtcTransportState(
            transportMode = "Disabled",
            signalingUrl = signalingUrl,
            sessionCode = sessionCode,
            peerState = "Not connected",
            iceState = "--",
            signalingState = "--",
            outboundVideo = "Off",
            sentFrameCount = 0L,
            lastError = "--"
        )
        updateState(currentState)
        onLog("WEBRTC TRANSPORT STOPPED")
    }

    private fun updateState(state: WebRtcTransportState) {
        onStateChanged(state)
    }

    // SDK threads may call this several times for one failure (WebSocket disconnect, general
    // disconnect, error); compareAndSet lets only the first proceed until the flag is cleared by
    // the next WebSocket connect or by the reconnect runnable.
    private fun handleTransportDisconnected(source: String) {
        if (!disconnectHandledForTransport.compareAndSet(false, true)) return

        mainHandler.post {
            isPlaying = false
            isPublishing = false

            // Reached when stopTransport ran between the SDK callback and this posted block.
            if (isIntentionalStop) {
                currentState = currentState.copy(
                    peerState = "Disconnected",
                    signalingState = "Disconnected",
                    outboundVideo = "Off",
                    lastError = "--"
                )
                updateState(currentState)
                onLog("[WebRTC Lifecycle] $source disconnected (intentional stop).")
            } else {
                currentState = currentState.copy(
                    peerState = "Reconnecting",
                    signalingState = "Disconnected",
                    outboundVideo = "Reconnecting",
                    lastError = "Connection lost ($source). Reconnecting..."
                )
                updateState(currentState)
                onLog("[WebRTC Lifecycle] $source disconnected unexpectedly. Scheduling reconnect in 2s...")

                // The old client is stopped and dropped, and both flags were cleared above, so the
                // duplicate-start guard lets the scheduled restart through.
                try {
                    antMediaClient?.stop(sessionCode)
                } catch (_: Throwable) {}
                antMediaClient = null

                reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
                // Rechecks at run time, so a stop within the 2 s, or a blanked session code,
                // cancels the restart.
                reconnectRunnable = Runnable {
                    if (!isIntentionalStop && sessionCode.isNotBlank()) {
                        onLog("[WebRTC Reconnect] Attempting auto-reconnect for stream: $sessionCode")
                        // Cleared so a disconnect of the new transport can be handled.
                        disconnectHandledForTransport.set(false)
                        startTransport(isWatcherMode, lastUseCamera, lastUseFrontCamera)
                    }
                }
                mainHandler.postDelayed(reconnectRunnable!!, 2000L)
            }
            observeSdkReconnect("$source disconnect")
        }
    }

    private fun endWatcherPlaybackForTerminalStreamState(streamId: String, reason: String) {
        // This applies only to watchers not already stopping, and only to the stream now played:
        // a late finish of a stream left for another is only logged. stopTransport sets the
        // intentional-stop flag, so no reconnect follows.
        if (!isWatcherMode || isIntentionalStop || streamId != sessionCode) return
        onLog(
            "[WebRTC Lifecycle] Watch'er playback ended for $streamId: $reason; cancelling recovery"
        )
        stopTransport()
    }

    // Most callbacks post to mainHandler before touching lifecycle fields or state; bitrate and
    // stream-info callbacks build telemetry directly on the calling thread.
    private fun createWebRTCListener(): DefaultWebRTCListener {
        return object : DefaultWebRTCListener() {
            override fun onWebSocketConnected() {
                super.onWebSocketConnected()
                mainHandler.post {
                    // Guards against a WebSocket that connects after a stop, after an unexpected
                    // disconnect dropped the client, or with no session code.
                    if (isIntentionalStop || antMediaClient == null || sessionCode.isEmpty()) {
                        onLog("[WebRTC Lifecycle] WebSocket start suppressed because transport is no longer active")
                        return@post
                    }
                    // Re-arms disconnect handling for this connection, including after a
                    // reconnect.
                    disconnectHandledForTransport.set(false)
                    if (startRequestIssued) {
                        onLog("[WebRTC Lifecycle] Duplicate WebSocket start callback suppressed")
                        return@post
                    }
                    startRequestIssued = true
                    try {
                        if (isWatcherMode) {
                            onLog("Starting WebRTC Play (Watcher) after WebSocket connected: $sessionCode")
                            // With a token the full play overload gets the token and empty
                            // remaining fields; otherwise the stream id alone is used.
                            mediaToken?.takeIf { it.isNotBlank() }?.let {
                                antMediaClient?.play(sessionCode, it, null, "", "", "")
                            } ?: antMediaClient?.play(sessionCode)
                            isPlaying = true
                        } else {
                            Log.i("NATIVE-PROOF", "[THRALLCAST] publish streamId=$sessionCode")
                            onLog("Starting WebRTC Publish (See'er) after WebSocket connected: $sessionCode")
                            mediaToken?.takeIf { it.isNotBlank() }?.let {
                                antMediaClient?.publish(sessionCode, it, true, true, null, null, null, null)
                            } ?: antMediaClient?.publish(sessionCode)
                            // Marked publishing before the server acknowledges, so the warmup
                            // ticker, whose first tick checks this flag, keeps running; the frame
                            // source then starts.
                            isPublishing = true
                            startWarmupFrameTicker()
                            startFrameSource()
                        }
                    } catch (t: Throwable) {
                        // Clearing these lets a later connect callback try the request again.
                        startRequestIssued = false
                        isPlaying = false
                        isPublishing = false
                        stopWarmupFrameTicker()
                        onLog("ERROR issuing WebRTC request after WebSocket connection: ${t.message}")
                    }
                }
            }

            /**
             * Both disconnect callbacks go to the same handler, which lets only the first one act.
             */
            override fun onDisconnected() {
                handleTransportDisconnected("WebSocket")
            }

            override fun onWebSocketDisconnected() {
                handleTransportDisconnected("WebSocket")
            }

            /**
             * Re-applies the degradation preference and max bitrate right away on the SDK thread,
             * then posts the state update.
             */
            override fun onPublishStarted(streamId: String) {
                super.onPublishStarted(streamId)
                cadenceTracker?.setPublisherActive(true)
                antMediaClient?.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
                antMediaClient?.setVideoMaxBitrate(requestedBitrateKbps)
                mainHandler.post {
                    currentState = currentState.copy(
                        peerState = "Connected",
                        signalingState = "Connected",
                        outboundVideo = "Live",
                        lastError = "--"
                    )
                    updateState(currentState)
                    onLog("Publish started successfully for stream: $streamId")
                }
            }

            /**
             * An intermediate state between issuing the request and the server's acknowledgement.
             */
            override fun onPublishAttempt(streamId: String) {
                super.onPublishAttempt(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        peerState = "Negotiating",
                        signalingState = "Publish requested",
                        outboundVideo = "Awaiting Ant Media acknowledgment"
                    )
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] Publish attempt sent for stream: $streamId")
                }
            }

            /**
             * The bitrate cap and degradation preference are also applied here, as soon as the
             * peer connection exists.
             */
            override fun onPeerConnectionCreated(streamId: String) {
                super.onPeerConnectionCreated(streamId)
                antMediaClient?.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
                antMediaClient?.setVideoMaxBitrate(requestedBitrateKbps)
                mainHandler.post {
                    currentState = currentState.copy(
                        peerState = "Peer connection created"
                    )
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] Peer connection created for stream: $streamId")
                }
            }

            override fun onIceConnected(streamId: String) {
                super.onIceConnected(streamId)
                mainHandler.post {
                    currentState = currentState.copy(iceState = "Connected")
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] ICE connected for stream: $streamId")
                }
            }

            /**
             * Only updates state and logs; no restart is scheduled from an ICE disconnect.
             */
            override fun onIceDisconnected(streamId: String) {
                super.onIceDisconnected(streamId)
                mainHandler.post {
                    currentState = currentState.copy(iceState = "Disconnected", lastError = "ICE media path disconnected")
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] ICE disconnected for stream: $streamId")
                    observeSdkReconnect("ICE disconnect")
                }
            }

            /**
             * Reports built here carry no codec; only onStreamInfoList supplies one.
             */
            override fun onBitrateMeasurement(streamId: String?, targetBitrate: Int, videoBitrate: Int, audioBitrate: Int) {
                onLog("[WebRTC Quality] target=${targetBitrate}bps video=${videoBitrate}bps audio=${audioBitrate}bps")
                reportQualityTelemetry()
            }

            /**
             * The codec comes from the first stream info entry, or stays null when the list is
             * empty.
             */
            override fun onStreamInfoList(streamId: String?, streamInfoList: java.util.ArrayList<StreamInfo?>?) {
                reportQualityTelemetry(streamInfoList?.firstOrNull()?.codec)
            }

            /**
             * Only logs; publish end does not change state or schedule anything.
             */
            override fun onPublishFinished(streamId: String?) {
                super.onPublishFinished(streamId)
                onLog("Publish finished for stream: $streamId")
            }

            override fun onPlayStarted(streamId: String) {
                super.onPlayStarted(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        peerState = "Connected",
                        signalingState = "Connected",
                        outboundVideo = "Live",
                        lastError = "--"
                    )
                    updateState(currentState)
                    onLog("Play started successfully for stream: $streamId")
                }
            }

            /**
             * Hands off to endWatcherPlaybackForTerminalStreamState, which stops a watcher playing
             * this stream.
             */
            override fun onPlayFinished(streamId: String) {
                super.onPlayFinished(streamId)
                mainHandler.post {
                    onLog("Play finished for stream: $streamId")
                    endWatcherPlaybackForTerminalStreamState(
                        streamId,
                        "Ant Media reported play_finished"
                    )
                }
            }

            /**
             * Records the error, then ends watcher playback the same way a finished play does.
             */
            override fun noStreamExistsToPlay(streamId: String) {
                super.noStreamExistsToPlay(streamId)
                mainHandler.post {
                    currentState = currentState.copy(lastError = "No stream exists")
                    updateState(currentState)
                    onLog("No stream exists: $streamId")
                    endWatcherPlaybackForTerminalStreamState(
                        streamId,
                        "Ant Media reported no_stream_exist"
                    )
                }
            }

            override fun streamIdInUse(streamId: String) {
                super.streamIdInUse(streamId)
                onLog("Stream ID in use: $streamId")
            }

            /**
             * Errors whose description mentions WebSocket, connection, EOF, DTLS or
             * publishTimeout, in any case, are recoverable: they set Reconnecting and go through
             * handleTransportDisconnected. Any other description sets Error and Off with no
             * restart. After an intentional stop every error counts as unrecoverable.
             */
            override fun onError(description: String, streamId: String) {
                super.onError(description, streamId)
                mainHandler.post {
                    val isRecoverable = !isIntentionalStop && description != null && (
                        description.contains("WebSocket", ignoreCase = true) ||
                        description.contains("connection", ignoreCase = true) ||
                        description.contains("EOF", ignoreCase = true) ||
                        description.contains("DTLS", ignoreCase = true) ||
                        description.contains("publishTimeout", ignoreCase = true)
                    )
                    
                    currentState = currentState.copy(
                        peerState = if (isRecoverable) "Reconnecting" else "Error",
                        outboundVideo = if (isRecoverable) "Reconnecting" else "Off",
                        lastError = description ?: "Unknown error"
                    )
                    updateState(currentState)
                    onLog("WebRTC Error: $description")
                    // If a disconnect for this transport was already handled, this call returns at
                    // once and the Reconnecting state stays until the scheduled restart updates
                    // it.
                    if (isRecoverable) {
                        handleTransportDisconnected("WebRTC error: ${description ?: "unknown"}")
                    }
                }
            }
        }
    }
}
