/*
 * A bound and started Android service drives a Meta wearable glasses session step by step, with
 * each step triggered by an intent action. initSdk must succeed first: it sets the flag that
 * registration, device listing and session creation check, and it starts collectors that cache the
 * registration state and device set. createSession stores the session that startVideoFrames then
 * needs to attach a camera stream. All coroutines run on one main-thread scope, so the shared
 * fields are read and written from the same thread. Every step reports through log, which writes
 * to logcat and broadcasts each line to this app's own receivers.
 */
package com.obrotix.thrallvision.app

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Base64
import android.util.Log

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.BuildInfo
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.RegistrationState

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeMetaProofService : Service() {

    /**
     * The action strings select the branch in onStartCommand; LOG_BROADCAST and EXTRA_LOG_MESSAGE
     * carry each line sent by log.
     */
    companion object {
        private const val TAG = "THRALLVISION"
        const val ACTION_INIT_SDK = "com.obrotix.thrallvision.app.ACTION_INIT_SDK"
        const val ACTION_CHECK_REGISTRATION = "com.obrotix.thrallvision.app.ACTION_CHECK_REGISTRATION"
        const val ACTION_LIST_DEVICES = "com.obrotix.thrallvision.app.ACTION_LIST_DEVICES"
        const val ACTION_CREATE_SESSION = "com.obrotix.thrallvision.app.ACTION_CREATE_SESSION"
        const val ACTION_START_VIDEO = "com.obrotix.thrallvision.app.ACTION_START_VIDEO"
        const val ACTION_CLEANUP = "com.obrotix.thrallvision.app.ACTION_CLEANUP"
        const val LOG_BROADCAST = "com.obrotix.thrallvision.app.LOG_BROADCAST"
        const val EXTRA_LOG_MESSAGE = "log_message"
    }

    /**
     * Using Dispatchers.Main keeps every collector and step on the main thread. The Job lets
     * onDestroy cancel all of them together.
     */
    val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    private val binder = LocalBinder()

    /**
     * Set only when addCamera succeeds, and cleared by cleanup after the stream is stopped.
     */
    var activeStream: Stream? = null
    /**
     * Reset to zero by each startVideoFrames call and incremented once per collected frame, so the
     * logged count restarts with each new stream.
     */
    var frameCount = 0

    private var activeSession: DeviceSession? = null
    private var sessionJob: Job? = null
    private var streamJob: Job? = null

    /**
     * Stays false until Wearables.initialize reports success, and is reset on any throwable, so
     * checkRegistrationState, listDevices and createSession abort early.
     */
    private var sdkInitialized = false
    /**
     * Holds UNAVAILABLE until the registration collector in initSdk receives its first value.
     */
    private var latestRegistrationState: RegistrationState = RegistrationState.UNAVAILABLE
    private var discoveredDevices: Set<DeviceIdentifier> = emptySet()

    /**
     * Lets clients in the same process call the service's methods directly instead of sending
     * intents.
     */
    inner class LocalBinder : Binder() {
        fun getService(): NativeMetaProofService = this@NativeMetaProofService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The diagnostic block runs only while startupDiagLogged is false, and the flag is set
        // before any logging, so the block runs at most once for as long as that flag stays true.
        if (!startupDiagLogged) {
            startupDiagLogged = true
            val processName = getProcessName(this)
            val certHash = getCertificateSha256Base64Url(this)

            log("[THRALLVISION] app started")
            log("[THRALLVISION] versionName=${BuildConfig.VERSION_NAME}")
            log("[THRALLVISION] versionCode=${BuildConfig.VERSION_CODE}")
            log("[THRALLVISION] package=${BuildConfig.APPLICATION_ID}")
            log("[THRALLVISION] process=$processName")
            log("[THRALLVISION] certSha256Base64Url=$certHash")
            log("[THRALLVISION] sdkAars=core-${BuildInfo.VERSION},camera-${BuildInfo.VERSION}")
            log("[THRALLVISION] minify=false")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action is read before launching, so the coroutine captures only the string. A null
        // or unrecognised action matches no branch and does nothing.
        val action = intent?.action
        serviceScope.launch {
            when (action) {
                ACTION_INIT_SDK -> initSdk()
                ACTION_CHECK_REGISTRATION -> checkRegistrationState()
                ACTION_LIST_DEVICES -> listDevices()
                ACTION_CREATE_SESSION -> createSession()
                ACTION_START_VIDEO -> startVideoFrames()
                ACTION_CLEANUP -> cleanup()
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY
    }

    fun log(msg: String) {
        Log.i(TAG, msg)
        val intent = Intent(LOG_BROADCAST).apply {
            putExtra(EXTRA_LOG_MESSAGE, msg)
            // setPackage limits delivery to receivers inside this app.
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    private fun getProcessName(context: Context): String {
        return Application.getProcessName()
    }

    /**
     * Hashes only the first signer. SHA-256 gives 32 bytes, which URL-safe Base64 without padding
     * or wrapping turns into 43 characters. Any missing signer or exception yields "unknown".
     */
    private fun getCertificateSha256Base64Url(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
            val signatures = packageInfo.signingInfo?.apkContentsSigners
            if (!signatures.isNullOrEmpty()) {
                val md = MessageDigest.getInstance("SHA-256")
                val digest = md.digest(signatures[0].toByteArray())
                Base64.encodeToString(
                    digest,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                )
            } else {
                "unknown"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cert hash", e)
            "unknown"
        }
    }

    fun initSdk() {
        log("[THRALLVISION] sdkInit start")
        try {
            // Failure can come back as an unsuccessful result or as a thrown exception; the catch
            // below handles the second case.
            val initResult = Wearables.initialize(applicationContext)
            sdkInitialized = initResult.isSuccess
            if (!sdkInitialized) {
                log("[THRALLVISION] sdkInit fail error=${initResult.errorOrNull()?.description}")
                return
            }
            log("[THRALLVISION] sdkInit pass")

            // Both collectors run until serviceScope is cancelled. They only update cached fields
            // that the later steps read.
            serviceScope.launch {
                Wearables.registrationState.collect { state ->
                    latestRegistrationState = state
                    log("[THRALLVISION] registrationState=$state")
                }
            }

            serviceScope.launch {
                Wearables.devices.collect { devices ->
                    discoveredDevices = devices
                }
            }
        } catch (t: Throwable) {
            sdkInitialized = false
            log("[THRALLVISION] sdkInit fail throwable=${t.javaClass.name} message=${t.message}")
        }
    }

    fun checkRegistrationState() {
        log("[THRALLVISION] registrationState start")
        if (!sdkInitialized) {
            log("[THRALLVISION] registrationState check aborted: SDK not initialized")
            return
        }
        // Reads the cached value from the collector rather than querying the SDK, so it reflects
        // the last emission seen.
        val state = latestRegistrationState
        log("[THRALLVISION] registrationState=$state")
        val isRegistered = state == RegistrationState.REGISTERED
        log("[THRALLVISION] isRegistered=$isRegistered")
    }

    fun listDevices() {
        log("[THRALLVISION] listDevices start")
        if (!sdkInitialized) {
            log("[THRALLVISION] listDevices check aborted: SDK not initialized")
            return
        }
        // Takes a snapshot of the cached set. Devices arrive only through the collector started in
        // initSdk.
        val devices = discoveredDevices
        val count = devices.size
        log("[THRALLVISION] deviceCount=$count")
        devices.forEachIndexed { index, deviceId ->
            val meta = Wearables.devicesMetadata[deviceId]?.value
            val name = meta?.name ?: "unknown"
            val type = meta?.deviceType?.name ?: "unknown"
            val ble = "n/a"
            val stableId = deviceId.toString()
            log("[THRALLVISION] device index=$index name=$name type=$type uuid=$deviceId ble=$ble stableId=$stableId")
        }
    }

    fun createSession() {
        if (!sdkInitialized) {
            log("[THRALLVISION] createSession aborted: SDK not initialized")
            return
        }
        log("[THRALLVISION] createSession start selectedDevice=AutoSelect")

        // AutoDeviceSelector leaves the choice of glasses to the SDK, which is why the log shows
        // AutoSelect.
        val selector = AutoDeviceSelector()
        val result = Wearables.createSession(selector)

        result.onSuccess { newSession ->
            activeSession = newSession
            log("[THRALLVISION] createSession returned=pending")

            // Cancelling the previous state collector keeps only one collector logging, for the
            // newest session.
            sessionJob?.cancel()
            // A local shared by the state collector and the delayed check below. The check sees
            // whatever state was collected last.
            var latestSessionState: DeviceSessionState? = null
            sessionJob = serviceScope.launch {
                newSession.state.collect { state ->
                    latestSessionState = state
                    log("Service Session state: $state")
                }
            }
            // The state collector is launched before start so that it observes the states the
            // session moves through.
            newSession.start()

            log("[THRALLVISION] createSession stabilityCheck start stabilityMs=5000")
            val startTime = System.currentTimeMillis()
            // After 5 s, report whether the session reached STARTED
            serviceScope.launch {
                delay(5000)
                val elapsed = System.currentTimeMillis() - startTime
                if (latestSessionState == DeviceSessionState.STARTED) {
                    log("[THRALLVISION] createSession stableSuccess=true stabilityMs=$elapsed")
                } else {
                    val reason = latestSessionState?.toString() ?: "SESSION_INACTIVE"
                    log("[THRALLVISION] createSession stableSuccess=false reason=$reason stabilityMs=$elapsed")
                }
            }
        }
        result.onFailure { error, exception ->
            val errorDesc = error?.description ?: exception?.message ?: "unknown"
            val exName = exception?.javaClass?.name ?: "SDKError"
            log("[THRALLVISION] createSession returned=failure exception=$exName message=$errorDesc")
            log("[THRALLVISION] createSession stableSuccess=false reason=CREATE_FAILURE stabilityMs=0")
        }
    }

    fun startVideoFrames() {
        // Copied into a local so the coroutine keeps using this session even if cleanup clears the
        // field.
        val activeSess = activeSession
        if (activeSess == null) {
            log("No active session. Please Create Session first.")
            return
        }

        log("[THRALLVISION] videoStart start")
        frameCount = 0

        serviceScope.launch {
            // Low quality at 15 fps with compressVideo off. The frame log labels frames I420.
            val config = StreamConfiguration(videoQuality = VideoQuality.LOW, frameRate = 15, compressVideo = false)
            val addCameraResult = activeSess.addCamera(config)

            addCameraResult.onSuccess { cameraCapability ->
                val stream = cameraCapability.stream
                activeStream = stream
                log("[THRALLVISION] videoStart pass")

                // Stops any previous frame collector so that frames from an old stream do not
                // update frameCount.
                streamJob?.cancel()
                streamJob = serviceScope.launch {
                    stream.videoStream.collect { frame ->
                        frameCount++
                        log("[THRALLVISION] frameReceived count=$frameCount format=I420 width=${frame.width} height=${frame.height} timestamp=${frame.presentationTimeUs}")
                    }
                }
                // Started only after the collector job is assigned, so frames are counted from the
                // start.
                stream.start()
            }
            addCameraResult.onFailure { error, exception ->
                val errorDesc = error?.description ?: exception?.message ?: "unknown"
                val exName = exception?.javaClass?.name ?: "SDKError"
                log("[THRALLVISION] videoStart fail exception=$exName message=$errorDesc")
            }
        }
    }

    /**
     * Frame and state collectors are cancelled before the stream and session are stopped. The
     * stream is stopped before the session it belongs to. Each field is nulled, so a second call
     * only logs.
     */
    fun cleanup() {
        log("Cleaning up active stream/session...")
        streamJob?.cancel()
        streamJob = null
        activeStream?.stop()
        activeStream = null
        sessionJob?.cancel()
        sessionJob = null
        activeSession?.stop()
        activeSession = null
        log("Cleanup finished.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup runs before the scope is cancelled. Cancelling the scope then ends the
        // registration and device collectors and any pending five-second check.
        cleanup()
        serviceScope.cancel()
    }
}
