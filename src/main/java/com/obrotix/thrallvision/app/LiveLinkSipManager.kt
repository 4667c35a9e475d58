package com.obrotix.thrallvision.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory

/**
 * Process-wide singleton holding one Linphone Core and at most one tracked call. The callback is
 * invoked on every state change after end-of-call cleanup has run.
 */
object LiveLinkSipManager {
    private const val TAG = "LiveLinkSipManager"
    private var core: Core? = null
    internal var currentCall: Call? = null
    var callStateCallback: ((Call.State, String) -> Unit)? = null

    private var appContext: Context? = null

    private fun init(context: Context) {
        // Set before the early return, so restoreAudioMode always uses the application context
        // even when the core already exists.
        appContext = context.applicationContext
        // Idempotent. core is assigned only after start() succeeds, so a failed attempt is retried
        // on the next call.
        if (core != null) return

        try {
            val factory = Factory.instance()
            factory.setDebugMode(true, TAG)

            // Create local Core
            val sipCore = factory.createCore(null, null, context.applicationContext)

            // Configure echo cancellation, echo limiter and adaptive rate control
            sipCore.isEchoCancellationEnabled = true
            sipCore.isEchoLimiterEnabled = true
            sipCore.isAdaptiveRateControlEnabled = true

            // Add core listener for call state transitions
            sipCore.addListener(object : CoreListenerStub() {
                override fun onCallStateChanged(
                    lc: Core,
                    call: Call,
                    state: Call.State,
                    message: String
                ) {
                    Log.d(TAG, "Linphone Call State: $state ($message)")

                    // These are the same three states isCallActive treats as finished. Clearing
                    // here runs before the callback, so the callback sees currentCall as null. Only
                    // the tracked call clears: a replaced call's late end leaves the new one alone.
                    if ((state == Call.State.End || state == Call.State.Released || state == Call.State.Error) && call == currentCall) {
                        currentCall = null
                        restoreAudioMode()
                    }

                    // Notify the registered callback
                    callStateCallback?.invoke(state, message)
                }
            })

            sipCore.start()
            // Published only after start(). If anything above throws, core stays null and
            // dialNumber logs and returns.
            core = sipCore
            Log.d(TAG, "Linphone Core initialized successfully with Echo Cancellation enabled.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Linphone Core: ${e.message}")
        }
    }

    /**
     * Configures and dials the LiveLink SIP Conference Room.
     * Falls back to the 9001 SIP host extension for blank rooms,
     * and maps GUID-based e-lanes to native SIP talk rooms (16 char limit).
     */
    fun startLiveLink(context: Context, conferenceRoom: String = "9001", preferBluetooth: Boolean = true) {
        // Initialised before routing so the Linphone device selection in the route methods has a
        // core to work on.
        init(context)

        // Route audio to hardware configured mode
        if (preferBluetooth) {
            routeAudioToBluetooth(context)
        } else {
            routeAudioToSpeaker(context)
        }

        // Format dynamic session target
        // Watch'er SIP extensions (e.g., "9001", "3500") are left intact.
        // Team Collaborative e-lanes (GUID-based) are transformed to SIP room address:
        // talk_ + first 11 characters of the cleaned hex identifier (must NOT contain dashes).
        val dialTarget = if (conferenceRoom.isBlank()) {
            "9001" // Default fallback room
        } else {
            // Extensions kept as-is are exactly 3000–3999 and 9001, plus anything already prefixed
            // "talk_". Any other value, such as "9002", is transformed.
            val trimmed = conferenceRoom.trim()
            // Example: "AB12-CD34-EF56-7890" becomes "ab12cd34ef567890", then "talk_ab12cd34ef5"
            // (5 prefix + 11 characters = 16). Input is not checked to be hex.
            if (trimmed.startsWith("talk_") || trimmed.matches(Regex("^(3\\d{3}|9001)$"))) {
                // Keep native extension intact
                trimmed
            } else {
                // Transform GUID to talk room format (16 char limit)
                val cleanGuid = trimmed.replace("-", "").lowercase()
                ("talk_" + cleanGuid).take(16)
            }
        }

        dialNumber(context, dialTarget)
    }

    /**
     * Forces audio output and input to use the connected Bluetooth SCO Headset/Glasses.
     */
    fun routeAudioToBluetooth(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d(TAG, "Routing audio to Bluetooth SCO (Glasses/Headset)...")

        // Force audio mode and explicitly start Bluetooth SCO connection
        try {
            // Communication mode is set first. A failure in this block is logged and does not stop
            // the device selection below.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false

            @Suppress("DEPRECATION")
            audioManager.startBluetoothSco()
            @Suppress("DEPRECATION")
            audioManager.isBluetoothScoOn = true

            Log.d(TAG, "Bluetooth SCO explicitly forced.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to force Bluetooth SCO: ${e.message}")
        }

        // Picks the first SCO, A2DP or BLE headset device. If none is available, the communication
        // device is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val bluetoothDevice = devices.firstOrNull { device ->
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
            if (bluetoothDevice != null) {
                audioManager.setCommunicationDevice(bluetoothDevice)
                Log.d(TAG, "Set API 31+ communication device to: ${bluetoothDevice.productName}")
            }
        }

        // The first Bluetooth or Headset device is used for both input and output. If there is
        // none, Linphone's devices are untouched.
        core?.let { c ->
            val bluetoothDevice = c.audioDevices.find { device ->
                device.type == AudioDevice.Type.Bluetooth || device.type == AudioDevice.Type.Headset
            }
            if (bluetoothDevice != null) {
                Log.d(TAG, "Forcing Linphone Core audio device to: ${bluetoothDevice.deviceName}")
                c.outputAudioDevice = bluetoothDevice
                c.inputAudioDevice = bluetoothDevice
            }
        }
    }

    /**
     * Forces audio to route to the hardware loudspeaker and the built-in microphone.
     */
    fun routeAudioToSpeaker(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d(TAG, "Routing audio to Speakerphone for Watch'er...")

        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            
            // Explicitly stop Bluetooth SCO if it was running
            @Suppress("DEPRECATION")
            if (audioManager.isBluetoothScoOn) {
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = false
            }

            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
            Log.d(TAG, "Speakerphone explicitly enabled.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to route to speakerphone: ${e.message}")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val speakerDevice = devices.firstOrNull { device ->
                device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            if (speakerDevice != null) {
                audioManager.setCommunicationDevice(speakerDevice)
                Log.d(TAG, "Set API 31+ communication device to Speaker: ${speakerDevice.productName}")
            }
        }

        // Output and input are chosen independently. Either is left unchanged when no matching
        // device exists.
        core?.let { c ->
            val speakerDevice = c.audioDevices.find { device ->
                device.type == AudioDevice.Type.Speaker
            }
            if (speakerDevice != null) {
                Log.d(TAG, "Forcing Linphone Core audio device to Speaker: ${speakerDevice.deviceName}")
                c.outputAudioDevice = speakerDevice
            }

            val micDevice = c.audioDevices.find { device ->
                device.type == AudioDevice.Type.Microphone
            }
            if (micDevice != null) {
                Log.d(TAG, "Forcing Linphone Core input audio device to Microphone: ${micDevice.deviceName}")
                c.inputAudioDevice = micDevice
            }
        }
    }

    /**
     * Places an audio-only SIP call to the given extension or room.
     * Skips the invite if a call to the same target is already active.
     */
    fun dialNumber(context: Context, number: String) {
        init(context)
        val sipCore = core ?: run {
            Log.e(TAG, "Cannot start LiveLink: Core is null.")
            return
        }

        // The duplicate check is a case-insensitive match of the target against the user part of
        // the remote URI.
        if (isCallActive()) {
            val activeCallUri = currentCall?.remoteAddress?.asStringUriOnly() ?: ""
            if (activeCallUri.substringAfter(':').substringBefore('@').equals(number, ignoreCase = true)) {
                Log.d(TAG, "LiveLink SIP call to $number is already active/in-progress; skipping duplicate invite.")
                return
            } else {
                Log.w(TAG, "Dropping existing LiveLink call before dialing new room: $number")
                // The audio route chosen for the new call is kept.
                dropLiveLink(restoreAudio = false)
            }
        }

        try {
            // The extension or room name becomes the user part of the SIP URI.
            val sipUri = "sip:$number@voice.example:5055"
            val remoteAddress = sipCore.createAddress(sipUri)
            if (remoteAddress != null) {
                val params = sipCore.createCallParams(null)
                if (params != null) {
                    // Calls are always audio-only.
                    params.isAudioEnabled = true
                    params.isVideoEnabled = false
                    
                    // The returned call replaces any previous reference. The listener clears it
                    // once the call ends.
                    currentCall = sipCore.inviteAddressWithParams(remoteAddress, params)
                    Log.d(TAG, "LiveLink SIP Call initiated to $sipUri.")
                } else {
                    Log.e(TAG, "Failed to create SIP call params.")
                }
            } else {
                Log.e(TAG, "Failed to create SIP address for $sipUri.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initiate LiveLink SIP call: ${e.message}")
        }
    }

    /**
     * Returns whether there is an active ongoing or dialing SIP call.
     */
    fun isCallActive(): Boolean {
        // Reads the live call state, so a reference that has reached End, Released or Error counts
        // as inactive even before the listener clears it.
        val call = currentCall ?: return false
        val state = call.state
        return state != Call.State.End && state != Call.State.Released && state != Call.State.Error
    }

    /**
     * Returns whether the microphone is currently muted.
     */
    fun isMuted(): Boolean {
        return currentCall?.microphoneMuted ?: false
    }

    /**
     * The Core mic flag is changed even when there is no call.
     */
    fun setMuted(muted: Boolean) {
        currentCall?.let { call ->
            call.microphoneMuted = muted
            Log.d(TAG, "LiveLink mic muted set to: $muted")
        }
        // Also mute the global Core microphone
        core?.isMicEnabled = !muted
    }

    /**
     * Toggles the microphone mute status of the active LiveLink call.
     * @return true if microphone is now muted, false if unmuted.
     */
    fun toggleMute(): Boolean {
        // Returns false when there is no call, so false does not always mean unmuted.
        val call = currentCall ?: run {
            Log.w(TAG, "Cannot toggle mute: No active LiveLink call.")
            return false
        }
        // The new state comes from the call's flag, not the Core mic flag.
        val newMuteState = !call.microphoneMuted
        call.microphoneMuted = newMuteState
        // Also mute the global Core microphone
        core?.isMicEnabled = !newMuteState
        Log.d(TAG, "LiveLink mic muted changed to: $newMuteState")
        return newMuteState
    }

    /**
     * Explicitly forces the microphone to be muted.
     */
    fun forceMute() {
        // With no call, only the Core microphone is disabled.
        currentCall?.microphoneMuted = true
        core?.isMicEnabled = false
        Log.d(TAG, "LiveLink mic force muted.")
    }

    /**
     * Restores the standard phone audio hardware configuration.
     */
    fun restoreAudioMode() {
        // Does nothing until init has run at least once.
        val ctx = appContext ?: return
        try {
            val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            @Suppress("DEPRECATION")
            if (audioManager.isBluetoothScoOn) {
                @Suppress("DEPRECATION")
                audioManager.stopBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = false
            }

            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false

            // Normal mode is set only after SCO and speakerphone are turned off.
            audioManager.mode = AudioManager.MODE_NORMAL

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }

            Log.d(TAG, "Audio routing restored to normal mode.")
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring audio mode: ${e.message}")
        }
    }

    /**
     * Drops the active call, hanging up gracefully.
     */
    fun dropLiveLink(restoreAudio: Boolean = true) {
        try {
            // The reference is cleared before terminate, so the listener's end states no longer
            // match it and the audio mode is left to the line below.
            currentCall?.also { currentCall = null }?.terminate()
            Log.d(TAG, "LiveLink SIP call terminated.")
        } catch (e: Exception) {
            Log.e(TAG, "Error terminating call: ${e.message}")
        } finally {
            currentCall = null
        }
        // Restore hardware audio devices
        if (restoreAudio) restoreAudioMode()
    }

    /**
     * Sends a DTMF tone on the active call.
     */
    fun sendDtmf(dtmf: Char) {
        try {
            // Does nothing when there is no call.
            currentCall?.sendDtmf(dtmf)
            Log.d(TAG, "Sent DTMF: $dtmf")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending DTMF: ${e.message}")
        }
    }
}
