/*
 * Stand-in for a pair of Meta glasses and the companion app they pair through (stubs/glasses),
 * which can't be had here; GlassesShadows.java routes the DAT SDK entry points the app calls to it.
 * It is one registered, connected pair of glasses. A started session's camera stream emits DAT
 * VideoFrames made from an image file, converted to I420 (full-range BT.601), at a frame rate.
 * Settings (system properties, read at each AndroidHost.launch):
 *   glasses.image=<file>          the picture the camera sees (default stubs/glasses/test-view.png)
 *   glasses.size=<W>x<H>          frame size (default: the image's own size)
 *   glasses.fps=<n>               frame rate (default: the app's StreamConfiguration frameRate)
 *   glasses.registered=false      start unregistered; startRegistration then registers the app
 *   glasses.cameraPermission=ask  the camera needs consent in the companion app first
 *   glasses.thermal=<LEVEL>@<n>   raise the thermal level at the n-th frame (e.g. CRITICAL@30)
 *   glasses.streamError=<ERR>@<n> emit a stream error at the n-th frame (e.g. THERMAL_HOT@30)
 * Tests use the same hooks directly: raiseThermal, emitStreamError, and endStream.
 */
package com.obrotix.thrallvision.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.Rect
import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.photo.Photo
import com.meta.wearable.dat.camera.types.AudioFrame
import com.meta.wearable.dat.camera.types.CameraState
import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.ChargingState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.DonState
import com.meta.wearable.dat.core.types.HingeState
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationError
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.ThermalLevel
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

object GlassesStandIn {
    const val NAME = "Ray-Ban Meta Glasses"
    const val CONSENT_ACTION = "com.obrotix.thrallvision.stubs.GLASSES_CAMERA_CONSENT"
    val id = DeviceIdentifier("A4:C1:38:5E:22:0F")

    lateinit var registrationState: MutableStateFlow<RegistrationState>
    lateinit var registrationErrors: MutableSharedFlow<RegistrationError>
    lateinit var devices: MutableStateFlow<Set<DeviceIdentifier>>
    lateinit var device: MutableStateFlow<Device>
    var cameraGranted = true
    /** Every camera stream opened, newest last. */
    val streams = CopyOnWriteArrayList<GlassesStream>()
    /** Frames run on the main looper, so tests and the start command step them with the clock. */
    internal var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val answeredConsents = mutableSetOf<Intent>()

    init { reset() }

    /** Back to one connected pair of glasses, registered unless the settings say otherwise. */
    fun reset() {
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val registered = System.getProperty("glasses.registered") != "false"
        registrationState = MutableStateFlow(if (registered) RegistrationState.REGISTERED else RegistrationState.AVAILABLE)
        registrationErrors = MutableSharedFlow(extraBufferCapacity = 8)
        devices = MutableStateFlow(if (registered) setOf(id) else emptySet())
        device = MutableStateFlow(Device(NAME, LinkState.CONNECTED, DeviceType.RAYBAN_META, "stand-in", DeviceCompatibility.COMPATIBLE,
            ThermalLevel.NONE, 80, ChargingState.NOT_CHARGING, DonState.DONNED, HingeState.OPEN))
        cameraGranted = System.getProperty("glasses.cameraPermission") != "ask"
        streams.clear()
        answeredConsents.clear()
    }

    fun metadata(): Map<DeviceIdentifier, StateFlow<Device>> = if (id in devices.value) mapOf(id to device) else emptyMap()

    /** The companion app registers the app after a moment; the paired glasses then become visible. */
    fun startRegistration() {
        if (registrationState.value == RegistrationState.REGISTERED) {
            registrationErrors.tryEmit(RegistrationError.ALREADY_REGISTERED)
            return
        }
        registrationState.value = RegistrationState.REGISTERING
        scope.launch {
            delay(500)
            registrationState.value = RegistrationState.REGISTERED
            devices.value = setOf(id)
        }
    }

    fun permissionStatus(permission: Permission): DatResult<PermissionStatus, PermissionError> =
        DatResult.success(if (permission != Permission.CAMERA || cameraGranted) PermissionStatus.Granted else PermissionStatus.Denied)

    fun consentIntent(permission: Permission): Intent = Intent(CONSENT_ACTION).putExtra("permission", permission.name)

    fun consentResult(resultCode: Int, data: Intent?): DatResult<PermissionStatus, PermissionError> =
        DatResult.success(if (resultCode == Activity.RESULT_OK && data?.getBooleanExtra("granted", false) == true) PermissionStatus.Granted else PermissionStatus.Denied)

    /** The companion app's consent screen, answered as the user would: allow, and go back to the app. */
    fun answerConsent(activity: Activity) {
        val request = shadowOf(activity).peekNextStartedActivityForResult() ?: return
        if (request.intent.action != CONSENT_ACTION || !answeredConsents.add(request.intent)) return
        cameraGranted = true
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("granted", true))
    }

    fun createSession(): DatResult<DeviceSession, DeviceSessionError> =
        if (registrationState.value != RegistrationState.REGISTERED || devices.value.isEmpty()) DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
        else DatResult.success(GlassesShadows.ShadowDeviceSession.create(id, device))

    /** The glasses connect after a moment when registered and linked. */
    fun startSession(state: MutableStateFlow<DeviceSessionState>) {
        state.value = DeviceSessionState.STARTING
        scope.launch {
            delay(300)
            val ready = registrationState.value == RegistrationState.REGISTERED && device.value.linkState == LinkState.CONNECTED
            state.value = if (ready) DeviceSessionState.STARTED else DeviceSessionState.STOPPED
        }
    }

    /** Stopping a session closes its camera streams. */
    fun stopSession(session: DeviceSession, state: MutableStateFlow<DeviceSessionState>) {
        if (state.value == DeviceSessionState.STOPPED) return
        state.value = DeviceSessionState.STOPPING
        streams.filter { it.session === session }.forEach { it.close() }
        state.value = DeviceSessionState.STOPPED
    }

    fun addCamera(session: DeviceSession, configuration: StreamConfiguration): DatResult<Camera, DeviceSessionError> {
        if (session.state.value != DeviceSessionState.STARTED) return DatResult.failure(DeviceSessionError.SESSION_IDLE)
        return DatResult.success(GlassesCamera(GlassesStream(session, configuration).also { streams += it }))
    }

    /** Test hook: the glasses report another thermal level. */
    fun raiseThermal(level: ThermalLevel) {
        device.value = device.value.copy(thermalLevel = level)
    }

    /** Test hook: the glasses end the newest stream (taken off, say): it closes. */
    fun endStream() {
        streams.lastOrNull()?.close()
    }

    /** Test hook: the newest stream reports [error]. */
    fun emitStreamError(error: StreamError) {
        streams.lastOrNull()?.errors?.tryEmit(error)
    }

    /** The picture the camera sees, in I420. */
    class FrameImage(val width: Int, val height: Int, val i420: ByteArray)

    fun frameImage(): FrameImage {
        System.setProperty("java.awt.headless", "true")
        val file = File(System.getProperty("glasses.image", "stubs/glasses/test-view.png"))
        val source = ImageIO.read(file) ?: error("glasses.image: $file is not a readable image")
        val size = System.getProperty("glasses.size")?.split("x")?.map(String::toInt)
        val width = size?.get(0) ?: source.width
        val height = size?.get(1) ?: source.height
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val i420 = ByteArray(width * height + 2 * chromaWidth * chromaHeight)
        fun clamp(v: Double) = v.toInt().coerceIn(0, 255).toByte()
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = source.getRGB(x * source.width / width, y * source.height / height)
            val r = rgb shr 16 and 255
            val g = rgb shr 8 and 255
            val b = rgb and 255
            i420[y * width + x] = clamp(0.299 * r + 0.587 * g + 0.114 * b + 0.5)
            if (x % 2 == 0 && y % 2 == 0) {
                val i = width * height + (y / 2) * chromaWidth + x / 2
                i420[i] = clamp(128.5 - 0.168736 * r - 0.331264 * g + 0.5 * b)
                i420[i + chromaWidth * chromaHeight] = clamp(128.5 + 0.5 * r - 0.418688 * g - 0.081312 * b)
            }
        }
        return FrameImage(width, height, i420)
    }

    /** YuvImage.compressToJpeg for NV21: the region [rect] as a JPEG at [quality]. */
    fun compressNv21(data: ByteArray, format: Int, height: Int, strides: IntArray, rect: Rect, quality: Int, out: OutputStream): Boolean {
        if (format != ImageFormat.NV21) return false
        val image = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        // The interleaved V/U plane follows the luma plane.
        val chromaStart = strides[0] * height
        for (y in 0 until rect.height()) for (x in 0 until rect.width()) {
            val px = rect.left + x
            val py = rect.top + y
            val luma = data[py * strides[0] + px].toInt() and 255
            val c = chromaStart + (py / 2) * strides[1] + (px / 2) * 2
            val cr = (data[c].toInt() and 255) - 128
            val cb = (data[c + 1].toInt() and 255) - 128
            fun channel(v: Double) = v.toInt().coerceIn(0, 255)
            image.setRGB(x, y, (channel(luma + 1.402 * cr + 0.5) shl 16) or (channel(luma - 0.344136 * cb - 0.714136 * cr + 0.5) shl 8) or
                channel(luma + 1.772 * cb + 0.5))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val params = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality.coerceIn(0, 100) / 100f
        }
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            writer.write(null, IIOImage(image, null, null), params)
        }
        writer.dispose()
        return true
    }

    /** The camera of a session; it has one stream. */
    class GlassesCamera(override val stream: GlassesStream) : Camera {
        override val state: StateFlow<CameraState> = MutableStateFlow(CameraState.STARTED)
        override val photo: Photo get() = throw UnsupportedOperationException("The stand-in glasses take no photos")
        override fun stop() = stream.stop()
        override fun close() = stream.close()
    }

    /** A camera stream: frames of the image at the configured rate while started. */
    class GlassesStream(val session: DeviceSession, private val configuration: StreamConfiguration) : Stream {
        private val mutableState = MutableStateFlow(StreamState.STOPPED)
        private val frames = MutableSharedFlow<VideoFrame>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        internal val errors = MutableSharedFlow<StreamError>(extraBufferCapacity = 8)
        private var job: Job? = null
        var framesSent = 0
            private set

        override val state: StateFlow<StreamState> get() = mutableState
        override val videoStream: Flow<VideoFrame> get() = frames
        override val audioStream: Flow<AudioFrame> get() = emptyFlow()
        override val errorStream: Flow<StreamError> get() = errors

        override fun start(): DatResult<Unit, StreamError> {
            if (session.state.value != DeviceSessionState.STARTED || mutableState.value == StreamState.CLOSED) return DatResult.failure(StreamError.STREAM_ERROR)
            if (job != null) return DatResult.success(Unit)
            mutableState.value = StreamState.STARTING
            val image = frameImage()
            val fps = System.getProperty("glasses.fps")?.toIntOrNull() ?: configuration.frameRate.coerceAtLeast(1)
            val thermal = System.getProperty("glasses.thermal")?.split("@")
            val streamError = System.getProperty("glasses.streamError")?.split("@")
            job = scope.launch {
                mutableState.value = StreamState.STREAMING
                while (isActive) {
                    val timestampUs = framesSent * 1_000_000L / fps
                    framesSent++
                    frames.tryEmit(VideoFrame(ByteBuffer.wrap(image.i420).asReadOnlyBuffer(), image.width, image.height, timestampUs, false, false))
                    if (thermal?.getOrNull(1)?.toIntOrNull() == framesSent) raiseThermal(ThermalLevel.valueOf(thermal[0]))
                    if (streamError?.getOrNull(1)?.toIntOrNull() == framesSent) errors.tryEmit(StreamError.valueOf(streamError[0]))
                    delay(1000L / fps)
                }
            }
            return DatResult.success(Unit)
        }

        override fun stop() {
            job?.cancel()
            job = null
            if (mutableState.value != StreamState.CLOSED) mutableState.value = StreamState.STOPPED
        }

        override fun close() {
            stop()
            mutableState.value = StreamState.CLOSED
        }

        override suspend fun capturePhoto(): DatResult<PhotoData, CaptureError> = throw UnsupportedOperationException("The stand-in glasses take no photos")
    }
}
