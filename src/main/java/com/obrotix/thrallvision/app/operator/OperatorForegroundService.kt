/*
 * Runs a voice operator as both a bound and a started Android service, with its states kept by
 * OperatorSessionCoordinator. Start intents arm or disarm it. While it is ARMED, a wake phrase
 * from WakeWordManager or an explicit trigger intent opens a GeminiA2aClient session. Each state
 * change is sent to the app as a broadcast limited to this package. Model tool calls are answered
 * locally, passed to the visible app as command broadcasts, or used to end or hand off the call.
 * Teardown of a call leads back to ARMED through handleA2aCallEnded, unless a handoff reconnect is
 * pending or the operator is being disarmed.
 */
package com.obrotix.thrallvision.app.operator

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.obrotix.thrallvision.app.GeminiA2aClient
import com.obrotix.thrallvision.app.SecureSessionStore
import com.obrotix.thrallvision.app.WakeWordManager
import com.obrotix.thrallvision.app.speaker.ThrallSpeaker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bound Operator foreground service.
 *
 * Responsibilities:
 * - Holds an instance of OperatorSessionCoordinator for UI queries and transitions.
 * - Enforces ARM contract (AUTH prerequisite, MIC permission prerequisite).
 * - Promotes to Foreground Service via OperatorNotificationFactory.
 * - Starts the passive keyword detector (WakeWordManager) on ARMED.
 * - Manages wake activation, A2A connections, and tool call routing on wake detection.
 * - Handles return to ARMED or full DISARM.
 */
class OperatorForegroundService : Service() {

    /**
     * The ACTION_ values name the start-intent actions this service handles and the broadcasts it
     * sends. The EXTRA_ keys carry the state name or the command string on those broadcasts.
     */
    companion object {
        private const val TAG = "OPERATOR-SERVICE"
        const val ACTION_ARM = "com.obrotix.thrallvision.app.operator.ACTION_ARM"
        const val ACTION_DISARM = "com.obrotix.thrallvision.app.operator.ACTION_DISARM"
        const val ACTION_TRIGGER_WAKE = "com.obrotix.thrallvision.app.operator.ACTION_TRIGGER_WAKE"
        const val ACTION_OPERATOR_STATE_CHANGED = "com.obrotix.thrallvision.app.operator.ACTION_OPERATOR_STATE_CHANGED"
        const val EXTRA_OPERATOR_STATE = "com.obrotix.thrallvision.app.operator.EXTRA_OPERATOR_STATE"
        const val ACTION_OPERATOR_APP_COMMAND = "com.obrotix.thrallvision.app.operator.ACTION_OPERATOR_APP_COMMAND"
        const val EXTRA_OPERATOR_APP_COMMAND = "com.obrotix.thrallvision.app.operator.EXTRA_OPERATOR_APP_COMMAND"
    }

    /**
     * Gives in-process clients the service instance so they can query coordinator directly. onBind
     * only returns it while an authenticated session is stored.
     */
    inner class LocalBinder : Binder() {
        fun getService(): OperatorForegroundService = this@OperatorForegroundService
    }

    private val binder = LocalBinder()
    /**
     * Holds the operator state that every handler reads before acting. Each broadcast of a state
     * follows the coordinator call that moves to that state.
     */
    val coordinator = OperatorSessionCoordinator()

    /**
     * Assigned in onCreate, which runs before any onStartCommand or onBind call, so the handlers
     * can use it without an initialization check.
     */
    private lateinit var wakeDetector: WakeWordManager
    private var a2aClient: GeminiA2aClient? = null
    private lateinit var speaker: ThrallSpeaker
    /**
     * Reset to false at each wake activation and claimed with compareAndSet in handleA2aCallEnded,
     * so the return to ARMED runs at most once per call.
     */
    private val isHandlingCallEnded = AtomicBoolean(false)
    /** Agent reference of a server handoff whose reconnect waits for the current teardown. */
    @Volatile private var handoffAgentReference: String? = null

    override fun onCreate() {
        super.onCreate()
        // The speaker is only shut down in onDestroy.
        speaker = ThrallSpeaker(this)
        // The detection callback goes through onWakePhraseDetected, which ignores detections in
        // any state other than ARMED.
        wakeDetector = WakeWordManager(
            context = this,
            onLog = { msg -> Log.i(TAG, msg) },
            onDetected = {
                onWakePhraseDetected()
            }
        )
    }

    /**
     * The state is sent as its enum name string, and setPackage keeps the broadcast to receivers
     * inside this app.
     */
    private fun broadcastOperatorState(state: OperatorState) {
        val intent = Intent(ACTION_OPERATOR_STATE_CHANGED).apply {
            setPackage(packageName)
            putExtra(EXTRA_OPERATOR_STATE, state.name)
        }
        sendBroadcast(intent)
        Log.i(TAG, "[OPERATOR-SERVICE] Broadcast operator state=${state.name}")
    }

    /**
     * The command is either a bare tool name or a "navigate_to_role:<role>" string built by the
     * tool handler.
     */
    private fun dispatchAppCommand(command: String) {
        val intent = Intent(ACTION_OPERATOR_APP_COMMAND).apply {
            setPackage(packageName)
            putExtra(EXTRA_OPERATOR_APP_COMMAND, command)
        }
        sendBroadcast(intent)
        Log.i(TAG, "[OPERATOR-SERVICE] Dispatched visible-app command: $command")
    }

    /**
     * Refuses the bind by returning null and calling stopSelf when no authenticated session is
     * stored, so unauthenticated clients never get the binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        val preferences = SecureSessionStore(this)
        if (!preferences.hasAuthenticatedSession()) {
            Log.w(TAG, "[OPERATOR-SERVICE] Bind rejected: authenticated session required.")
            stopSelf()
            return null
        }
        Log.i(TAG, "[OPERATOR-SERVICE] Service bound.")
        return binder
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it. Null or unknown actions stop only their own start request, through
     * stopSelfResult.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.i(TAG, "[OPERATOR-SERVICE] onStartCommand action=$action startId=$startId")

        when (action) {
            ACTION_ARM -> handleArm(startId)
            ACTION_DISARM -> handleDisarm(startId)
            ACTION_TRIGGER_WAKE -> {
                Log.i(TAG, "[OPERATOR-SERVICE] External trigger requested.")
                // An external trigger goes through the same ARMED-state and token checks as a
                // detected phrase.
                onWakePhraseDetected()
            }
            else -> {
                Log.i(TAG, "[OPERATOR-SERVICE] Null or unknown intent action ($action). Stopping service request $startId.")
                stopSelfResult(startId)
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Checks run in this order: authentication, duplicate request, OFF state, microphone
     * permission, and only then the coordinator transition and foreground promotion. Each
     * rejection before the transition leaves the coordinator state unchanged, apart from
     * reportError.
     */
    private fun handleArm(startId: Int) {
        val preferences = SecureSessionStore(this)
        if (!preferences.hasAuthenticatedSession()) {
            Log.w(TAG, "[OPERATOR-SERVICE] ARM rejected: authenticated session required.")
            coordinator.reportError("Authenticated ThrallVISION session required to arm Operator.")
            broadcastOperatorState(OperatorState.ERROR)
            stopSelfResult(startId)
            return
        }

        val currentState = coordinator.getCurrentState()
        if (currentState == OperatorState.ARMED || currentState == OperatorState.ARMING) {
            Log.i(TAG, "[OPERATOR-SERVICE] Already armed or arming ($currentState). Duplicate ARM ignored.")
            // Returns without stopSelfResult, so the start request that is already arming or armed
            // keeps the service running.
            return
        }

        // Requires OFF state to start arming
        if (currentState != OperatorState.OFF) {
            Log.w(TAG, "[OPERATOR-SERVICE] Cannot arm from state $currentState.")
            stopSelfResult(startId)
            return
        }

        // The permission is checked here because a microphone-type foreground service needs it
        // before startForeground.
        val micPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (!micPermission) {
            Log.e(TAG, "[OPERATOR-SERVICE] RECORD_AUDIO permission missing. Arming blocked.")
            coordinator.reportError("Microphone permission (RECORD_AUDIO) is required to arm Operator.")
            broadcastOperatorState(OperatorState.ERROR)
            stopSelfResult(startId)
            return
        }

        // Transition to ARMING
        val transitionResult = coordinator.requestArm()
        if (transitionResult !is OperatorTransitionResult.Success) {
            Log.w(TAG, "[OPERATOR-SERVICE] requestArm rejected: $transitionResult")
            stopSelfResult(startId)
            return
        }

        Log.i(TAG, "[OPERATOR-SERVICE] State transition OFF -> ARMING. Promoting to foreground service...")
        broadcastOperatorState(OperatorState.ARMING)

        // Build notification and promote to FGS
        val notification = OperatorNotificationFactory.buildArmedNotification(this)
        // On API 30 (R) and above the service declares the microphone foreground type. Below that,
        // 0 passes no type.
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }

        try {
            // confirmArmed and startListening only run after startForeground succeeds, so ARMED is
            // never reached without the notification. armedResult is logged but not checked.
            ServiceCompat.startForeground(
                this,
                1001,
                notification,
                foregroundServiceType
            )

            // Transition ARMING -> ARMED
            val armedResult = coordinator.confirmArmed()
            Log.i(TAG, "[OPERATOR-SERVICE] State transition ARMING -> ARMED (result=$armedResult). Starting background keyword detector.")
            broadcastOperatorState(OperatorState.ARMED)
            wakeDetector.startListening()
        } catch (e: Exception) {
            Log.e(TAG, "[OPERATOR-SERVICE] Exception during startForeground: ${e.message}", e)
            coordinator.reportError("Failed to start foreground notification: ${e.message}")
            broadcastOperatorState(OperatorState.ERROR)
            try {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            } catch (stopEx: Exception) {
                // ignore
            }
            stopSelfResult(startId)
        }
    }

    private fun onWakePhraseDetected() {
        Log.i(TAG, "[OPERATOR-SERVICE] Wake phrase detected! Current state: ${coordinator.getCurrentState()}")
        if (coordinator.getCurrentState() != OperatorState.ARMED) {
            Log.w(TAG, "[OPERATOR-SERVICE] Wake phrase ignored: Not in ARMED state (${coordinator.getCurrentState()}).")
            return
        }

        val preferences = SecureSessionStore(this)
        val authToken = preferences.getAuthToken()

        // Both a token and a party id are needed. This return changes no state, so the detector
        // keeps listening while ARMED.
        if (authToken.isNullOrBlank() || preferences.getAuthenticatedPartyId() == null) {
            Log.w(TAG, "[OPERATOR-SERVICE] Wake activation rejected: no authenticated ThrallVISION token. Remaining ARMED.")
            return
        }

        isHandlingCallEnded.set(false)
        // The session id comes from the current time in milliseconds, so two activations in the
        // same millisecond would share an id.
        val sessionId = "OPERATOR-A2A-${System.currentTimeMillis()}"
        val activationResult = coordinator.beginActivation(sessionId)
        if (activationResult !is OperatorTransitionResult.Success) {
            Log.w(TAG, "[OPERATOR-SERVICE] beginActivation rejected: $activationResult")
            return
        }

        broadcastOperatorState(OperatorState.ACTIVATING)
        // The detector pauses for the live call and is resumed in handleA2aCallEnded.
        wakeDetector.pauseForLiveCall()

        val wsEndpoint = "wss://voice-backend.example/api/ws-operator"
        Log.i(TAG, "[OPERATOR-SERVICE] Connecting A2A session: $wsEndpoint")

        // Any earlier client is disconnected before it is replaced, so only one session is open at
        // a time.
        a2aClient?.disconnect()
        a2aClient = GeminiA2aClient(
            context = this,
            onLog = { msg -> Log.i(TAG, msg) },
            onStateChanged = { state ->
                Log.i(TAG, "[OPERATOR-SERVICE] A2A State: $state")
                when (state) {
                    "CONNECTED", "IN_CALL" -> {
                        // ACTIVE is confirmed only from ACTIVATING. Whichever of CONNECTED or
                        // IN_CALL arrives second, or arrives after a handoff reconnect, does not
                        // broadcast again.
                        val operatorState = coordinator.getCurrentState()
                        if (operatorState == OperatorState.ACTIVATING) {
                            Log.i(TAG, "[OPERATOR-SERVICE] Operator connected.")
                            coordinator.confirmActive()
                            broadcastOperatorState(OperatorState.ACTIVE)
                        }
                    }
                    "TEARDOWN_COMPLETE" -> {
                        // TEARDOWN_COMPLETE and onTeardownComplete both lead here; the
                        // isHandlingCallEnded flag keeps the return to ARMED to one run.
                        handleA2aCallEnded()
                    }
                }
            },
            onToolCall = { toolName ->
                Log.i(TAG, "[OPERATOR-SERVICE] Tool call received in background service: $toolName")
                when (toolName) {
                    "share_stream", "start_pov_stream", "stop_pov_stream", "accept_pending_mission", "decline_pending_mission" -> {
                        // These commands get no result on this callback; the visible app acts on
                        // the broadcast.
                        dispatchAppCommand(toolName)
                    }
                    "end_call" -> {
                        Log.i(TAG, "[OPERATOR-SERVICE] end_call tool requested by model. Draining farewell playback...")
                        // Draining playback lets the spoken farewell finish before teardown ends
                        // the call.
                        a2aClient?.disconnectAfterPlaybackDrain()
                    }
                }
            },
            onTeardownComplete = {
                // A pending server handoff reconnects this client to the named specialist instead.
                val reference = handoffAgentReference
                handoffAgentReference = null
                if (reference == null) handleA2aCallEnded()
                else a2aClient?.connect(wsEndpoint, authToken, getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).getString("pending_mission_offer_id", null), reference)
            },
            onToolCallWithResponse = { toolName, callId, args, respond ->
                Log.i(TAG, "[OPERATOR-SERVICE] Tool call with response received in background service: $toolName (id=$callId)")
                when (toolName) {
                    "navigate_to_role" -> {
                        // The safe call yields null when args is null, and isNullOrBlank then
                        // rejects it, as it does an empty role_name.
                        val roleName = args?.optString("role_name")
                        if (roleName.isNullOrBlank()) {
                            respond(false, "Missing role_name parameter.")
                        } else {
                            // For example, role_name "admin" dispatches "navigate_to_role:admin".
                            dispatchAppCommand("navigate_to_role:$roleName")
                            respond(true, "Navigating user to $roleName dashboard.")
                        }
                    }
                    "share_stream", "start_pov_stream", "stop_pov_stream", "accept_pending_mission", "decline_pending_mission" -> {
                        dispatchAppCommand(toolName)
                        respond(true, "Action initiated.")
                    }
                    "end_call" -> {
                        respond(true, "Call ending.")
                        a2aClient?.disconnectAfterPlaybackDrain()
                    }
                    else -> if (toolName.startsWith("handoff_agent:")) {
                        // A server handoff ends this connection; onTeardownComplete reconnects.
                        handoffAgentReference = toolName.substringAfter(':')
                        // For "handoff_agent:triage" the reference becomes "triage".
                        // substringAfter splits at the first colon, so "handoff_agent:a:b" gives
                        // "a:b". respond is not called on this branch.
                        a2aClient?.disconnect()
                    } else {
                        respond(false, "Unknown local function: $toolName")
                    }
                }
            }
        )
        
        // The pending mission offer id is read at each connect, including the reconnect after a
        // handoff.
        val prefs = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        val pendingMissionOfferId = prefs.getString("pending_mission_offer_id", null)

        a2aClient?.connect(wsEndpoint, authToken, pendingMissionOfferId)
    }

    private fun handleA2aCallEnded() {
        val currentState = coordinator.getCurrentState()
        Log.i(TAG, "[OPERATOR-SERVICE] handleA2aCallEnded invoked. currentState=${currentState}")
        // A set reference means this teardown is followed by a reconnect, so the operator state is
        // left as it is.
        if (handoffAgentReference != null) return
        
        // During a disarm only the client reference is dropped, because handleDisarm drives the
        // move to OFF.
        if (currentState == OperatorState.DISARMING || currentState == OperatorState.OFF) {
            Log.i(TAG, "[OPERATOR-SERVICE] Service is in state $currentState. Staying OFF, not returning to ARMED.")
            a2aClient = null
            return
        }

        if (!isHandlingCallEnded.compareAndSet(false, true)) {
            Log.i(TAG, "[OPERATOR-SERVICE] handleA2aCallEnded already processing or completed. Ignoring duplicate.")
            return
        }

        // The reference is cleared before the state moves, so the next wake builds a new client.
        a2aClient = null
        
        when (currentState) {
            // ACTIVATING is included so a call that tears down before it connects still returns to
            // ARMED. RETURNING_TO_ARMED and ARMED are broadcast back to back.
            OperatorState.ACTIVE, OperatorState.ACTIVATING -> {
                coordinator.beginReturnToArmed()
                broadcastOperatorState(OperatorState.RETURNING_TO_ARMED)
                wakeDetector.resumeAfterLiveCall()
                coordinator.confirmReturnedToArmed()
                broadcastOperatorState(OperatorState.ARMED)
                Log.i(TAG, "[OPERATOR-SERVICE] Successfully returned to ARMED after hardware teardown. Wake detector listening.")
            }
            // An error during the call goes back straight to ARMED and resumes the paused
            // detector.
            OperatorState.ERROR -> {
                coordinator.recoverToArmed()
                broadcastOperatorState(OperatorState.ARMED)
                wakeDetector.resumeAfterLiveCall()
            }
            else -> {
                // no-op
            }
        }
    }

    /**
     * Stops the detector first on every path, then ends in OFF and stops this start request.
     */
    private fun handleDisarm(startId: Int) {
        val currentState = coordinator.getCurrentState()
        Log.i(TAG, "[OPERATOR-SERVICE] Disarming operator from state $currentState (startId=$startId)...")

        wakeDetector.stopListening()

        if (currentState == OperatorState.OFF) {
            Log.i(TAG, "[OPERATOR-SERVICE] Already OFF. Defensive foreground removal & stopping.")
            broadcastOperatorState(OperatorState.OFF)
            try {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {
                // ignore
            }
            stopSelfResult(startId)
            return
        }

        // A disarm already in progress only needs confirmOff.
        if (currentState == OperatorState.DISARMING) {
            coordinator.confirmOff()
            broadcastOperatorState(OperatorState.OFF)
            try {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {
                // ignore
            }
            stopSelfResult(startId)
            return
        }

        // ERROR is left through recoverToOff. Other states use requestDisarm then confirmOff, and
        // OFF is broadcast even when requestDisarm is rejected.
        if (currentState == OperatorState.ERROR) {
            coordinator.recoverToOff()
        } else {
            val transitionResult = coordinator.requestDisarm()
            if (transitionResult is OperatorTransitionResult.Success) {
                broadcastOperatorState(OperatorState.DISARMING)
                coordinator.confirmOff()
            }
        }

        broadcastOperatorState(OperatorState.OFF)
        // The client is disconnected after OFF is reached, so its teardown callback finds OFF and
        // handleA2aCallEnded only drops the reference.
        a2aClient?.disconnect()
        a2aClient = null

        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.e(TAG, "[OPERATOR-SERVICE] Error stopping foreground: ${e.message}")
        }

        Log.i(TAG, "[OPERATOR-SERVICE] Operator disarmed and returned to OFF state. Stopping self.")
        stopSelfResult(startId)
    }

    /**
     * Releases the detector, client and speaker, then drives the coordinator to OFF the same way
     * handleDisarm does. It broadcasts OFF in every case, so UI receivers settle even when the
     * system destroys the service.
     */
    override fun onDestroy() {
        Log.i(TAG, "[OPERATOR-SERVICE] onDestroy()")
        wakeDetector.release()
        a2aClient?.disconnect()
        speaker.shutdown()

        val currentState = coordinator.getCurrentState()
        if (currentState == OperatorState.ERROR) {
            coordinator.recoverToOff()
        } else if (currentState != OperatorState.OFF) {
            coordinator.requestDisarm()
            coordinator.confirmOff()
        }
        broadcastOperatorState(OperatorState.OFF)
    }
}
