/*
 * Stand-in for the Linphone SDK (stubs/linphone), which isn't served: a plain replacement of only
 * the org.linphone.core members LiveLinkSipManager calls, compiled into the app. A Core places
 * calls to sip: addresses; each call moves through its outgoing states to Connected and
 * StreamsRunning on the main looper (the far end answers at once) and reports every state to the
 * core's listeners; terminate ends it and releases it on the main looper. Mute, the DTMF tones sent
 * and the chosen audio devices are kept and readable. No audio or network is involved.
 */
package org.linphone.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** Entry point: one factory per process. */
class Factory private constructor() {
    var debugMode = false
        private set

    fun setDebugMode(enable: Boolean, tag: String) {
        debugMode = enable
    }

    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context): Core = Core()

    companion object {
        private val instance = Factory()

        @JvmStatic
        fun instance(): Factory = instance
    }
}

/** A phone's audio input or output. */
class AudioDevice(val deviceName: String, val type: Type) {
    enum class Type { Microphone, Speaker, Bluetooth, Headset }
}

/** A SIP address, e.g. sip:9001@voice.example:5055. */
class Address internal constructor(private val uri: String) {
    fun asStringUriOnly(): String = uri
}

class CallParams internal constructor() {
    var isAudioEnabled = true
    var isVideoEnabled = false
}

/** Receives a core's call state changes. */
open class CoreListenerStub {
    open fun onCallStateChanged(lc: Core, call: Call, state: Call.State, message: String) {}
}

/** One call; its state follows the far end, and terminate() ends it. */
class Call internal constructor(val core: Core, val remoteAddress: Address, val params: CallParams) {
    enum class State { Idle, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, End, Released, Error }

    var state = State.Idle
        private set
    var microphoneMuted = false
    /** The DTMF tones sent on this call, in order. */
    val dtmfSent = StringBuilder()

    /** Sends one tone; only an answered call carries it (returns -1 otherwise). */
    fun sendDtmf(dtmf: Char): Int {
        if (state != State.Connected && state != State.StreamsRunning) return -1
        dtmfSent.append(dtmf)
        return 0
    }

    /** Hangs up: the call ends at once and is released as the main looper runs, as the SDK releases it later. */
    fun terminate(): Int {
        if (state == State.End || state == State.Released) return -1
        moveTo(State.End, "Call terminated")
        Handler(Looper.getMainLooper()).post { moveTo(State.Released, "Call released") }
        return 0
    }

    internal fun moveTo(next: State, message: String) {
        state = next
        core.notifyCallState(this, next, message)
    }
}

class Core internal constructor() {
    var isEchoCancellationEnabled = false
    var isEchoLimiterEnabled = false
    var isAdaptiveRateControlEnabled = false
    var isMicEnabled = true
    val audioDevices: Array<AudioDevice> =
        arrayOf(AudioDevice("Built-in microphone", AudioDevice.Type.Microphone), AudioDevice("Built-in speaker", AudioDevice.Type.Speaker))
    var inputAudioDevice: AudioDevice? = audioDevices[0]
    var outputAudioDevice: AudioDevice? = null
    /** Every call this core placed, oldest first. */
    val calls = CopyOnWriteArrayList<Call>()

    private val listeners = CopyOnWriteArrayList<CoreListenerStub>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var started = false

    fun addListener(listener: CoreListenerStub) {
        listeners += listener
    }

    fun start(): Int {
        started = true
        return 0
    }

    /** Parses a sip: URI with a user part; anything else gives null. */
    fun createAddress(address: String): Address? =
        if (Regex("^sips?:[^@\\s]+@[^\\s]+$").matches(address)) Address(address) else null

    fun createCallParams(call: Call?): CallParams? = CallParams()

    /** Places a call: OutgoingInit at once, then progress, ringing and the answer as the main looper runs. */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        if (!started) return null
        val call = Call(this, address, params)
        calls += call
        call.moveTo(Call.State.OutgoingInit, "Starting outgoing call")
        listOf(
            Call.State.OutgoingProgress to "Outgoing call in progress",
            Call.State.OutgoingRinging to "Remote ringing",
            Call.State.Connected to "Connected",
            Call.State.StreamsRunning to "Streams running"
        ).forEach { (state, message) ->
            mainHandler.post { if (call.state != Call.State.End && call.state != Call.State.Released) call.moveTo(state, message) }
        }
        return call
    }

    internal fun notifyCallState(call: Call, state: Call.State, message: String) {
        listeners.forEach { it.onCallStateChanged(this, call, state, message) }
    }
}
