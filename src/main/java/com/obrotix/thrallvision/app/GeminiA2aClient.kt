/*
 * Runs a two-way voice session with Gemini Live over an OkHttp WebSocket: microphone PCM goes up
 * as base64 JSON frames, and model audio coming back is queued and played through an AudioTrack.
 * connect() routes audio and opens the socket. onOpen builds the recorder and playback track,
 * setupComplete starts the recording loop, and each model turnComplete (or a two-second lull after
 * model audio) opens the mic gate until a simple RMS voice detector ends the caller's turn. Tool
 * calls and handoff controls are passed to callbacks, with replies sent back as toolResponse
 * frames. State lives in mutable fields shared by the socket listener and coroutines on
 * clientScope, and an atomic flag lets teardownAudioPipeline run only once per connection.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * The callbacks report log lines, state strings (CONNECTING, CONNECTED, IN_CALL, DISCONNECTING,
 * ERROR: …) and tool requests. When onToolCallWithResponse is set it receives every tool call, and
 * a toolResponse goes out only when it calls respond. Otherwise onToolCall gets a "name:argument"
 * string and the call is answered as successful at once. A null idleStandbyTimeoutMs turns the
 * idle-standby timer off.
 */
class GeminiA2aClient(
    private val context: Context,
    internal val onLog: (String) -> Unit,
    internal val onStateChanged: (String) -> Unit,
    private val onToolCall: (String) -> Unit = {},
    internal val onTeardownComplete: (() -> Unit)? = null,
    private val onUsageMetadata: (String) -> Unit = {},
    private val idleStandbyTimeoutMs: Long? = 30_000L,
    private val onToolCallWithResponse: ((functionName: String, functionId: String, args: JSONObject?, respond: (success: Boolean, statusMessage: String) -> Unit) -> Unit)? = null
) {
    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    private var isConnected = false
    private var isRecording = false
    // Per-turn uplink diagnostics: chunks the recorder produced, chunks held back while the gate
    // was closed, and chunks attempted, accepted or rejected by the socket, with their byte
    // totals. They are reset whenever the mic opens and printed once, in the turn summary, when
    // the caller's turn ends.
    private var turnChunksProduced = 0
    private var turnChunksGated = 0
    private var turnChunksAttempted = 0
    private var turnChunksAccepted = 0
    private var turnChunksRejected = 0
    private var turnBytesAttempted = 0
    private var turnBytesAccepted = 0
    private var turnWebSocketNull = 0
    // Whether the socket queued the audioStreamEnd frame. turnGatedReason holds why the most
    // recent held-back chunk was not sent.
    private var turnEndAccepted = false
    private var turnGatedReason = ""
    // Limits the send-exception log to one line per turn. It is reset with the turn counters.
    private var hasLoggedSendException = false
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    // Guards creation, every write, the interruption flush and the teardown hand-off of
    // audioTrack, so the feeder coroutine never writes to a track that another path is changing.
    internal val audioTrackLock = Any()
    private var isPlaying = false
    // While true, playAudioChunk drops incoming model audio instead of queueing it. An interrupted
    // flag from the server clears it.
    var isMutedForLaunchGuide = false
    private var recordJob: Job? = null
    private var playerJob: Job? = null
    private var turnSilenceJob: Job? = null
    // Set by setupComplete. Until then sendTextPrompt only stores its text in pendingTextPrompt,
    // and a later call overwrites an earlier one, so only the newest prompt is sent.
    private var hasReceivedSetupComplete = false
    private var pendingTextPrompt: String? = null
    // The uplink gate: chunks are sent only while it is true. It opens on turnComplete or after
    // model audio has drained. It closes when the caller's turn ends, on setupComplete, on a
    // graceful disconnect and on teardown.
    internal var canSendMicAudio = false
    private var audioFocusRequest: AudioFocusRequest? = null
    // Set by preRouteAudio only on Android S and later, and only when a headset-type communication
    // device was chosen. startAudioPipeline applies it as the recorder's preferred input.
    private var preferredVoiceDevice: AudioDeviceInfo? = null
    /** The recorder session's hardware effects, released with the recorder. */
    internal val audioEffects = CopyOnWriteArrayList<AudioEffect>()

    // Count of audio frames sent over the whole session, never reset per turn. It drives the
    // sampled wire-send logging.
    private var sendCount = 0
    // Caller-speech detector state. A chunk is a hit when its RMS is at least 100, and three hits
    // in a window that started no more than 250 ms earlier confirm speech. The speech start time
    // then becomes the window start, and lastCallerSpeechAtMs follows the latest loud chunk.
    internal var callerSpeechObserved = false
    // Ensures audioStreamEnd is sent only once per caller turn.
    private var inputStreamEndSent = false
    private var callerSpeechStartedAtMs = 0L
    private var lastCallerSpeechAtMs = 0L
    private var callerSpeechCandidateWindowStartedAtMs = 0L
    private var callerSpeechCandidateHits = 0
    private val callerSpeechRmsThreshold = 100.0
    private val callerSpeechConfirmHits = 3
    private val callerSpeechConfirmWindowMs = 250L
    private var idleStandbyJob: Job? = null

    // Teardown guard and completion state
    private val isTeardownStarted = AtomicBoolean(false)
    // connect() clears both flags, so the once-only teardown guard applies per connection rather
    // than per object.
    internal val isTeardownCompleted = AtomicBoolean(false)
    // All background work runs here: recording, playback feeding, the silence and drain timers,
    // and release. Teardown cancels these jobs one by one rather than cancelling the scope.
    private val clientScope = CoroutineScope(Dispatchers.Default + Job())

    /** True while playback, recording or a caller turn is in progress. */
    val hasConversationalAudioPriority: Boolean
        get() = isPlaying ||
            pendingPlaybackBytes.get() > 0L ||
            isRecording ||
            canSendMicAudio ||
            callerSpeechObserved

    // Unlimited capacity means trySend from the socket listener does not fail for being full. The
    // feeder launched in startAudioPipeline consumes the chunks, and interruption and teardown
    // empty the channel with tryReceive.
    private val audioChannel = Channel<ByteArray>(Channel.UNLIMITED) // Unbounded playback queue
    
    // Bytes queued for playback but not yet written. playAudioChunk adds to it, the feeder
    // subtracts each chunk after writing or skipping it, and an interruption zeroes it. An
    // interruption can zero it while the feeder still holds a chunk, so every subtraction clamps a
    // negative result back to 0.
    private val pendingPlaybackBytes = AtomicLong(0L)
    // Frames written to the track, counted as bytes/2 for 16-bit mono. The graceful drain compares
    // it with the track's head position. Example: writing 4,800 bytes adds 2,400 frames, which is
    // 100 ms at 24 kHz.
    private val totalPlaybackFramesWritten = AtomicLong(0L)
    private var lastPlaybackWriteTime = 0L
    // Time the last model chunk was queued. The graceful drain requires 800 ms past this time
    // before tearing down.
    private val lastAudioChunkQueuedTime = AtomicLong(0L)
    // Lets disconnectAfterPlaybackDrain proceed only once per connection; connect() clears it.
    private val gracefulDisconnectStarted = AtomicBoolean(false)

    fun isConnected(): Boolean = isConnected

    // Resets the per-connection flags and counters first, so a reused client starts clean. It then
    // routes audio, builds an OkHttp client and opens the socket, and webSocketListener drives
    // everything after that. The bearer token, mission and agent values become headers only when
    // not blank, and each is trimmed.
    fun connect(
        url: String,
        bearerToken: String? = null,
        missionId: String? = null,
        agentReference: String? = null,
    ) {
        isTeardownStarted.set(false)
        isTeardownCompleted.set(false)
        gracefulDisconnectStarted.set(false)
        pendingPlaybackBytes.set(0L)
        totalPlaybackFramesWritten.set(0L)
        lastAudioChunkQueuedTime.set(0L)
        preferredVoiceDevice = null
        hasReceivedSetupComplete = false
        inputStreamEndSent = false
        callerSpeechObserved = false
        try {
            onLog("[A2A-CLIENT] Connecting directly to Gemini Live at: $url")
            onStateChanged("CONNECTING")
            
            try {
                // A routing failure is logged and ignored, so the connection is still attempted
                // without voice routing or focus.
                preRouteAudio()
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Failed to pre-route audio: ${e.message}")
            }
            
            val defaultSocketFactory = SocketFactory.getDefault()
            // Wraps the default factory so that every socket, whichever overload OkHttp calls,
            // gets TCP_NODELAY. This turns off Nagle's algorithm, so each small 25 ms audio frame
            // leaves at once instead of waiting to be batched.
            val tcpNoDelaySocketFactory = object : SocketFactory() {
                private fun configured(socket: Socket): Socket {
                    socket.tcpNoDelay = true
                    onLog("[A2A-DIAG] TCP_NODELAY=${socket.tcpNoDelay} socket=${socket.javaClass.name}")
                    return socket
                }

                override fun createSocket() = configured(defaultSocketFactory.createSocket())

                override fun createSocket(host: String, port: Int) =
                    configured(defaultSocketFactory.createSocket(host, port))

                override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int) =
                    configured(defaultSocketFactory.createSocket(host, port, localHost, localPort))

                override fun createSocket(host: java.net.InetAddress, port: Int) =
                    configured(defaultSocketFactory.createSocket(host, port))

                override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress, localPort: Int) =
                    configured(defaultSocketFactory.createSocket(address, port, localAddress, localPort))
            }

            // A read timeout of 0 means OkHttp never times out while waiting for incoming frames,
            // which long quiet stretches of a voice session need. Writes and the connect attempt
            // still fail after 10 seconds.
            client = OkHttpClient.Builder()
                .socketFactory(tcpNoDelaySocketFactory)
                .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            val requestBuilder = Request.Builder().url(url)
            if (!bearerToken.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer ${bearerToken.trim()}")
            }
            if (!missionId.isNullOrBlank()) {
                requestBuilder.header("X-ThrallVISION-Mission-Id", missionId.trim())
                onLog("[A2A-CLIENT] Opening Operator with authenticated pending-mission context.")
            }
            if (!agentReference.isNullOrBlank()) {
                requestBuilder.header("X-ThrallVISION-Agent-Reference", agentReference.trim())
                onLog("[A2A-CLIENT] Requesting authenticated specialist reconnect.")
            }
            val request = requestBuilder.build()
            
            onLog("[A2A-START] webSocket initialization. url=${request.url} headers=${request.headers.names()}")
            // newWebSocket returns at once. The connection completes asynchronously and reports to
            // webSocketListener, and only onOpen sets isConnected.
            webSocket = client?.newWebSocket(request, webSocketListener)
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Connection Exception: ${e.message}")
            onStateChanged("ERROR: ${e.message}")
            // Undoes the pre-routing above (mode, routing, focus), as a failed connection does.
            teardownAudioPipeline("Connection exception: ${e.message}")
        }
    }

    // Requests transient voice focus and switches to communication mode, then picks an output. On
    // Android S and later, the first available communication device whose type is in the headset
    // list wins; the order of the device list decides, not the order of the type list. It falls
    // back to the built-in speaker, and to speakerphone when no device can be set. Before S it
    // starts Bluetooth SCO when an SCO output exists, and uses speakerphone otherwise.
    private fun preRouteAudio() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val voiceAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(voiceAttributes)
            .setOnAudioFocusChangeListener { focusChange ->
                onLog("[A2A-CLIENT] Voice audio focus changed: $focusChange")
            }
            .build()
        val focusResult = audioManager.requestAudioFocus(focusRequest)
        // The request is kept only when granted, so teardown abandons focus only when it was
        // actually held.
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusRequest = focusRequest
            onLog("[A2A-CLIENT] Transient voice audio focus granted.")
        } else {
            onLog("[A2A-CLIENT] Voice audio focus request was not granted ($focusResult).")
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val available = audioManager.availableCommunicationDevices
            val preferredType = listOf(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET)
            val connectedVoiceDevice = available.firstOrNull { it.type in preferredType }
            val communicationDevice = connectedVoiceDevice ?: available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

            if (communicationDevice != null && audioManager.setCommunicationDevice(communicationDevice)) {
                // Only a headset-type device is remembered, as its microphone (the input of the
                // same type). It later becomes the recorder's preferred input, and it stays null
                // when the speaker was chosen.
                preferredVoiceDevice = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type == connectedVoiceDevice?.type }
                onLog("[A2A-CLIENT] Audio routed to: ${communicationDevice.productName} (type=${communicationDevice.type}).")
            } else {
                audioManager.isSpeakerphoneOn = true
                onLog("[A2A-CLIENT] No connected voice headset found. Using phone speaker.")
            }
        } else {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val hasBluetoothSco = devices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            if (hasBluetoothSco) {
                onLog("[A2A-CLIENT] Connected Bluetooth SCO device found. Starting SCO routing.")
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            } else {
                audioManager.isSpeakerphoneOn = true
                onLog("[A2A-CLIENT] No connected Bluetooth voice device. Using phone speaker.")
            }
        }
    }

    // Builds a 16 kHz mono recorder, attaching hardware echo cancelling, noise suppression and
    // gain control where available, and a 24 kHz mono streaming track. It then starts the feeder
    // coroutine that drains audioChannel into the track. Recording does not start here;
    // setupComplete triggers startRecordingPipeline. An exception is logged and reported as an
    // ERROR state, and nothing is torn down here.
    private fun startAudioPipeline() {
        try {
            onLog("[A2A-CLIENT] Initializing audio record & track channels...")
            
            // --- Microphone ---
            val sampleRateIn = 16000
            val channelConfigIn = AudioFormat.CHANNEL_IN_MONO
            val audioFormatInVal = AudioFormat.ENCODING_PCM_16BIT
            val minBufSizeIn = AudioRecord.getMinBufferSize(sampleRateIn, channelConfigIn, audioFormatInVal)
            
            val audioFormatIn = AudioFormat.Builder()
                .setSampleRate(sampleRateIn)
                .setChannelMask(channelConfigIn)
                .setEncoding(audioFormatInVal)
                .build()

            audioRecord = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(audioFormatIn)
                .setBufferSizeInBytes(minBufSizeIn * 2)
                .build()

            val preferredDevice = preferredVoiceDevice
            if (preferredDevice != null) {
                val applied = audioRecord?.setPreferredDevice(preferredDevice) ?: false
                val routedDevice = audioRecord?.routedDevice
                onLog("[A2A-CLIENT] Glasses microphone preference applied=$applied preferred=${preferredDevice.productName} (type=${preferredDevice.type}) routed=${routedDevice?.productName ?: "pending"} (type=${routedDevice?.type ?: -1}).")
            } else {
                onLog("[A2A-CLIENT] No glasses microphone device available; recorder route is system-selected.")
            }
            
            // Without a recorder, the session id falls back to AUDIO_SESSION_ID_GENERATE and no
            // effects are attached. Each effect is bound to the recorder's session, so it acts
            // only on this capture stream. An effect is added to audioEffects only when create
            // returned one.
            val audioSessionId = audioRecord?.audioSessionId ?: AudioManager.AUDIO_SESSION_ID_GENERATE
            if (audioSessionId != AudioManager.AUDIO_SESSION_ID_GENERATE) {
                if (AcousticEchoCanceler.isAvailable()) {
                    try {
                        val aec = AcousticEchoCanceler.create(audioSessionId)
                        aec?.setEnabled(true)
                        aec?.let(audioEffects::add)
                        onLog("[A2A-CLIENT] Hardware AcousticEchoCanceler enabled successfully.")
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] Failed to enable AcousticEchoCanceler: ${e.message}")
                    }
                }
                
                if (NoiseSuppressor.isAvailable()) {
                    try {
                        val ns = NoiseSuppressor.create(audioSessionId)
                        ns?.setEnabled(true)
                        ns?.let(audioEffects::add)
                        onLog("[A2A-CLIENT] Hardware NoiseSuppressor enabled successfully.")
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] Failed to enable NoiseSuppressor: ${e.message}")
                    }
                }
                
                if (AutomaticGainControl.isAvailable()) {
                    try {
                        val agc = AutomaticGainControl.create(audioSessionId)
                        agc?.setEnabled(true)
                        agc?.let(audioEffects::add)
                        onLog("[A2A-CLIENT] Hardware AutomaticGainControl enabled successfully.")
                    } catch (e: Exception) {
                        onLog("[A2A-CLIENT] Failed to enable AutomaticGainControl: ${e.message}")
                    }
                }
            }

            // --- Loudspeaker ---
            val sampleRateOut = 24000
            val channelConfigOut = AudioFormat.CHANNEL_OUT_MONO
            val audioFormatOutVal = AudioFormat.ENCODING_PCM_16BIT
            // The track buffer is four times the platform minimum for 24 kHz 16-bit mono, the rate
            // at which model PCM is played.
            val minBufSizeOut = AudioTrack.getMinBufferSize(sampleRateOut, channelConfigOut, audioFormatOutVal)
            
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val audioFormatOut = AudioFormat.Builder()
                .setSampleRate(sampleRateOut)
                .setChannelMask(channelConfigOut)
                .setEncoding(audioFormatOutVal)
                .build()

                // The track is built and started under the lock, so the feeder never sees a
                // half-built track.
                synchronized(audioTrackLock) {
                    audioTrack = AudioTrack.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setAudioFormat(audioFormatOut)
                        .setBufferSizeInBytes(minBufSizeOut * 4)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                    audioTrack?.play()
                }
                
                // Playback feeder coroutine
                playerJob = clientScope.launch(Dispatchers.Default) {
                    // Runs until its job is cancelled. Each chunk is written in pieces because a
                    // streaming write may accept fewer bytes than offered. The lock is taken per
                    // write and the teardown flag is checked inside it, so a write returning 0
                    // ends that chunk. A chunk dequeued while isPlaying is false is skipped, but
                    // finally still subtracts it from pendingPlaybackBytes.
                    for (pcmChunk in audioChannel) {
                        try {
                            if (isPlaying) {
                                var offset = 0
                                while (offset < pcmChunk.size && isPlaying) {
                                    lastPlaybackWriteTime = System.currentTimeMillis()
                                    val written = synchronized(audioTrackLock) {
                                        if (isPlaying && !isTeardownStarted.get()) {
                                            audioTrack?.write(pcmChunk, offset, pcmChunk.size - offset) ?: 0
                                        } else 0
                                    }
                                    if (written <= 0) break
                                    offset += written
                                    // Example: a write that accepts 1,000 bytes adds 500 frames.
                                    totalPlaybackFramesWritten.addAndGet(written / 2L)
                                }
                            }
                        } catch (e: Exception) {
                            onLog("[A2A-CLIENT] AudioTrack write Exception: ${e.message}")
                        } finally {
                            val remaining = pendingPlaybackBytes.addAndGet(-pcmChunk.size.toLong())
                            if (remaining < 0) pendingPlaybackBytes.set(0L)
                        }
                    }
                }
                
                isPlaying = true
                onLog("[A2A-CLIENT] Audio playback channel online. Waiting for setupComplete to start recording...")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Audio Init Exception: ${e.message}")
            onStateChanged("ERROR: ${e.message}")
        }
    }

    // Called on setupComplete, and isRecording makes repeat calls do nothing. The coroutine waits
    // 300 ms, starts the recorder and reports IN_CALL. It then reads the mic in 800-byte pieces
    // and hands each whole chunk to sendAudioToGemini, which decides whether the chunk is sent.
    // Each chunk is also written to a local PCM dump when the file could be opened.
    private fun startRecordingPipeline() {
        if (isRecording) return
        isRecording = true
        
        try {
            onLog("[A2A-CLIENT] Initializing microphone capture stream...")

            recordJob = clientScope.launch {
            delay(300)
            var localMicStream: FileOutputStream? = null
            try {
                try {
                    // The dump lives in the app's external files directory. The stream is opened
                    // without append, so each recording session truncates it.
                    val file = File(context.getExternalFilesDir(null), "a2a_mic_capture.pcm")
                    localMicStream = FileOutputStream(file)
                    onLog("[A2A-CLIENT] Local mic capture diagnostic dump started: ${file.absolutePath}")
                } catch (e: Exception) {
                    onLog("[A2A-CLIENT] Failed to start local mic dump: ${e.message}")
                }

                audioRecord?.startRecording()
                onStateChanged("IN_CALL")
                onLog("[A2A-CLIENT] Microphone is now active and recording.")

                val accumBuffer = java.io.ByteArrayOutputStream()
                // 16,000 samples/s × 2 bytes × 0.025 s = 800 bytes, that is, 400 samples per
                // chunk.
                val pcmChunkBytes = 800 // 25ms of 16 kHz 16-bit mono audio
                val buffer = ByteArray(pcmChunkBytes)

                // The loop stops when isRecording is cleared or when teardown nulls webSocket.
                // Cancelling the job also ends it at the next delay.
                while (isRecording && active()) {
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: -1
                    if (read > 0) {
                        accumBuffer.write(buffer, 0, read)
                        // Emits only whole 800-byte chunks and keeps the remainder. Example: reads
                        // of 500 and then 500 bytes leave 1,000 buffered, so one 800-byte chunk
                        // goes out and 200 bytes wait for the next read. Each read asks for at
                        // most 800 bytes.
                        while (accumBuffer.size() >= pcmChunkBytes) {
                            val allBytes = accumBuffer.toByteArray()
                            val chunkOut = allBytes.copyOfRange(0, pcmChunkBytes)
                            accumBuffer.reset()
                            if (allBytes.size > pcmChunkBytes) {
                                accumBuffer.write(allBytes, pcmChunkBytes, allBytes.size - pcmChunkBytes)
                            }
                            
                            turnChunksProduced++
                            try { localMicStream?.write(chunkOut) } catch(e: Exception) {}
                            sendAudioToGemini(chunkOut)
                        }
                    } else {
                        // A read of zero or less (no data, an error code, or no recorder) waits 30
                        // ms before retrying instead of spinning.
                        delay(30)
                    }
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Recording loop exception: ${e.message}")
            } finally {
                try {
                    localMicStream?.close()
                    onLog("[A2A-CLIENT] Local mic capture diagnostic dump stopped.")
                } catch (e: Exception) { }
            }
        }
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Microphone Start Exception: ${e.message}")
        }
    }

    // Runs for every 25 ms chunk. With the gate closed or no connection, it only counts the chunk.
    // Otherwise it updates the caller-speech detector and ends the turn with audioStreamEnd once
    // speech is confirmed and either 900 ms have passed since the last loud chunk or 6 s since
    // speech started. In all other cases it sends the chunk as base64 inside a realtimeInput
    // frame. Ending the turn closes the gate, so later chunks are only counted until the mic opens
    // again.
    private fun sendAudioToGemini(pcmBytes: ByteArray) {
        if (!isConnected || !canSendMicAudio) {
            turnChunksGated++
            turnGatedReason = if (!isConnected) "!isConnected" else "!canSendMicAudio"
            return
        }
        try {
            val now = System.currentTimeMillis()
            val chunkRms = calculatePcmRms(pcmBytes)
            // Example with 25 ms chunks: loud chunks at t=0, 25 and 50 ms give hits 1, 2 and 3
            // inside the 250 ms window, so speech is confirmed at 50 ms with its start set to 0.
            // Quiet chunks between hits neither add nor reset hits. A loud chunk more than 250 ms
            // after the window start opens a new window at hit 1.
            if (chunkRms >= callerSpeechRmsThreshold) {
                if (callerSpeechObserved) {
                    lastCallerSpeechAtMs = now
                } else {
                    if (
                        callerSpeechCandidateWindowStartedAtMs == 0L ||
                        now - callerSpeechCandidateWindowStartedAtMs > callerSpeechConfirmWindowMs
                    ) {
                        callerSpeechCandidateWindowStartedAtMs = now
                        callerSpeechCandidateHits = 1
                    } else {
                        callerSpeechCandidateHits++
                    }
                    if (callerSpeechCandidateHits >= callerSpeechConfirmHits) {
                        // Confirmed speech cancels the idle-standby timer that was started when
                        // the mic opened.
                        idleStandbyJob?.cancel()
                        idleStandbyJob = null
                        callerSpeechStartedAtMs = callerSpeechCandidateWindowStartedAtMs
                        callerSpeechObserved = true
                        lastCallerSpeechAtMs = now
                        onLog("[A2A-VAD] Caller speech confirmed threshold=$callerSpeechRmsThreshold hits=$callerSpeechCandidateHits windowMs=${now - callerSpeechCandidateWindowStartedAtMs} rms=$chunkRms")
                    }
                }
            }
            // Measured from the confirmed window start, so it stays 0 until speech is confirmed.
            val elapsedCallerTurnMs = if (callerSpeechStartedAtMs > 0L) now - callerSpeechStartedAtMs else 0L
            val callerTurnTimedOut = elapsedCallerTurnMs >= 6_000L
            // Example: speech confirmed at t=0 with its last loud chunk at t=2,000 ms ends the
            // turn at the first chunk at or after t=2,900 ms. Steady loud speech instead ends it
            // at t=6,000 ms. The check runs only when a chunk arrives.
            if (
                callerSpeechObserved &&
                !inputStreamEndSent &&
                (
                    now - lastCallerSpeechAtMs >= 900L ||
                        callerTurnTimedOut
                    )
            ) {
                val endCommand = "{\"realtimeInput\":{\"audioStreamEnd\":true}}"
                // The chunk that triggers the end is not sent; only the end marker is.
                turnEndAccepted = webSocket?.send(endCommand) == true
                inputStreamEndSent = true
                canSendMicAudio = false
                val reason = if (callerTurnTimedOut) "six-second turn limit" else "quiet interval"
                onLog("[A2A-CLIENT] Caller speech ended ($reason); sent audioStreamEnd and awaiting Operator response.")
                onLog(
                    "[A2A-UPLINK] turn summary: " +
                        "produced=$turnChunksProduced " +
                        "gated=$turnChunksGated " +
                        "attempted=$turnChunksAttempted " +
                        "accepted=$turnChunksAccepted " +
                        "rejected=$turnChunksRejected " +
                        "bytesAttempted=$turnBytesAttempted " +
                        "bytesAccepted=$turnBytesAccepted " +
                        "wsNull=$turnWebSocketNull " +
                        "endAccepted=$turnEndAccepted " +
                        "isConnected=$isConnected " +
                        "canSendMicAudio=$canSendMicAudio " +
                        "gatedReason=$turnGatedReason"
                )
                return
            }
            val base64 = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)
            val inputJson = """
            {
                "realtimeInput": {
                    "audio": {
                        "data": "$base64",
                        "mimeType": "audio/pcm;rate=16000"
                    }
                }
            }
            """.trimIndent()
            
            // A null socket here means teardown has detached it. The chunk is counted and dropped.
            val ws = webSocket
            if (ws == null) {
                turnWebSocketNull++
                return
            }

            turnChunksAttempted++
            turnBytesAttempted += pcmBytes.size
            // The queue sizes before and after show how many bytes OkHttp still holds unsent. They
            // appear only in the diagnostic log.
            val queueBefore = ws.queueSize()
            // OkHttp's send returns false instead of throwing when the socket is closing or its
            // outgoing queue is full. Both a false result and an exception count as rejected.
            val ok = try {
                ws.send(inputJson)
            } catch (throwable: Exception) {
                if (!hasLoggedSendException) {
                    onLog("[A2A-CLIENT] WebSocket send exception: ${throwable.javaClass.simpleName} - ${throwable.message}")
                    hasLoggedSendException = true
                }
                false
            }
            val queueAfter = ws.queueSize()
            // Logs the first five sends, every hundredth send and every rejected send, which keeps
            // logging bounded at 40 frames a second.
            sendCount++
            if (sendCount <= 5 || sendCount % 100 == 0 || !ok) {
                onLog(
                    "[A2A-WIRE-SEND] seq=$sendCount pcmBytes=${pcmBytes.size} base64Chars=${base64.length} " +
                        "jsonChars=${inputJson.length} sendResult=$ok queueSizeBefore=$queueBefore " +
                        "queueSizeAfter=$queueAfter webSocketIdentity=${System.identityHashCode(ws)} " +
                        "isConnected=$isConnected canSendMicAudio=$canSendMicAudio"
                )
            }
            if (ok) {
                turnChunksAccepted++
                turnBytesAccepted += pcmBytes.size
                if (sendCount % 100 == 0) {
                    onLog("[A2A-CLIENT] Sent $sendCount audio frames to Gemini.")
                }
            } else {
                turnChunksRejected++
            }
        } catch (e: Exception) {
            // Suppress send exceptions
        }
    }

    // Reads the bytes as little-endian signed 16-bit samples and returns their root mean square. A
    // trailing odd byte is ignored, and fewer than 2 bytes gives 0. Example: bytes
    // 0x64,0x00,0x9C,0xFF are samples 100 and -100, so the RMS is 100, exactly the speech
    // threshold.
    private fun calculatePcmRms(pcmBytes: ByteArray): Double {
        if (pcmBytes.size < 2) return 0.0
        var sumOfSquares = 0.0
        var sampleCount = 0
        var index = 0
        while (index + 1 < pcmBytes.size) {
            // The high byte keeps its sign through shl 8 and toShort. The low byte is masked with
            // 0xff so its sign bits do not leak into the high half.
            val sample = ((pcmBytes[index + 1].toInt() shl 8) or (pcmBytes[index].toInt() and 0xff)).toShort().toInt()
            sumOfSquares += sample.toDouble() * sample.toDouble()
            sampleCount++
            index += 2
        }
        return sqrt(sumOfSquares / sampleCount.coerceAtLeast(1))
    }

    // Queues one decoded model chunk for the feeder. Chunks are dropped silently once teardown has
    // started or while muted. The byte count and queue time are updated before trySend, so the
    // drain check never sees a queued chunk with zero pending bytes. A failed trySend undoes the
    // count.
    private fun playAudioChunk(pcmBytes: ByteArray) {
        // Guard: do not append new audio after teardown
        if (isTeardownStarted.get()) return

        if (isMutedForLaunchGuide) return
        
        pendingPlaybackBytes.addAndGet(pcmBytes.size.toLong())
        lastAudioChunkQueuedTime.set(System.currentTimeMillis())
        val result = audioChannel.trySend(pcmBytes)
        if (!result.isSuccess) {
            val remaining = pendingPlaybackBytes.addAndGet(-pcmBytes.size.toLong())
            if (remaining < 0) pendingPlaybackBytes.set(0L)
            onLog("[A2A-CLIENT] Unable to queue model audio for playback.")
        }
    }

    // Each model audio part restarts a 2-second timer. When it expires with the gate still closed,
    // nothing left in the playback queue and the connection up, it opens the mic and resets the
    // same turn state as turnComplete does. The caller can therefore speak before turnComplete
    // arrives. If audio is still pending at that moment, it returns and the mic waits for
    // turnComplete or the next model audio.
    private fun markModelSpeechReceived() {
        turnSilenceJob?.cancel()
        turnSilenceJob = clientScope.launch {
            delay(2000L) // wait for local playback queue to drain
            if (canSendMicAudio || pendingPlaybackBytes.get() > 0L || !isConnected()) return@launch
            onLog("[A2A-CLIENT] Greeting playback drained; opening microphone for the caller.")
            canSendMicAudio = true
            turnChunksProduced = 0
            turnChunksGated = 0
            turnChunksAttempted = 0
            turnChunksAccepted = 0
            turnChunksRejected = 0
            turnBytesAttempted = 0
            turnBytesAccepted = 0
            turnWebSocketNull = 0
            turnEndAccepted = false
            turnGatedReason = ""
            hasLoggedSendException = false
            callerSpeechObserved = false
            inputStreamEndSent = false
            callerSpeechStartedAtMs = 0L
            lastCallerSpeechAtMs = 0L
            callerSpeechCandidateWindowStartedAtMs = 0L
            callerSpeechCandidateHits = 0
            scheduleIdleStandby()
        }
    }

    // Replaces any pending standby timer with a new coroutine that runs the timeout overload with
    // the configured value. A null timeout only logs. Confirmed caller speech and teardown cancel
    // this job.
    private fun scheduleIdleStandby() {
        val timeoutMs = idleStandbyTimeoutMs
        if (timeoutMs == null) {
            onLog("[A2A-CLIENT] Continuous Operator session selected; idle standby timer is disabled.")
            return
        }
        idleStandbyJob?.cancel()
        idleStandbyJob = clientScope.launch {
            scheduleIdleStandby(timeoutMs)
        }
    }

    // Runs on the server's interrupted flag. It drops all queued model audio and zeroes the
    // pending count at once, then pauses, flushes and restarts the track on clientScope, so audio
    // already buffered in the track stops. The frame counter is reset under the same lock because
    // flush discards frames that were written but not yet played.
    private fun handleInterruption() {
        onLog("[A2A-CLIENT] Barge-in/Interruption detected. Flushing AudioTrack...")
        isMutedForLaunchGuide = false
        // Drain queue
        while (audioChannel.tryReceive().isSuccess) {}
        pendingPlaybackBytes.set(0L)
        
        clientScope.launch(Dispatchers.Default) {
            try {
                synchronized(audioTrackLock) {
                    audioTrack?.pause()
                    audioTrack?.flush()
                    totalPlaybackFramesWritten.set(0L)
                    audioTrack?.play()
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Interruption flush exception: ${e.message}")
            }
        }
    }

    // Runs once per connection; later calls only log. It first clears the flags that stop the
    // record loop, the feeder and the mic gate, then cancels every job and empties the queue. Next
    // it detaches the recorder, track, socket and client so no other path can reach them, closes
    // the socket with normal code 1000, and restores routing and focus. Finally it hands the
    // detached objects and completionState to releaseAudioPipeline.
    fun teardownAudioPipeline(reason: String, completionState: String? = null) {
        if (!isTeardownStarted.compareAndSet(false, true)) {
            onLog("[A2A-CLIENT] Teardown already in progress or completed ($reason). Skipping duplicate.")
            return
        }
        onLog("[A2A-CLIENT] Initiating completion-aware teardown ($reason)...")

        isRecording = false
        isPlaying = false
        canSendMicAudio = false
        isConnected = false

        // Cancel coroutines and drain channel
        recordJob?.cancel()
        recordJob = null
        playerJob?.cancel()
        playerJob = null
        turnSilenceJob?.cancel()
        turnSilenceJob = null
        idleStandbyJob?.cancel()
        idleStandbyJob = null
        while (audioChannel.tryReceive().isSuccess) {}

        // Capture references locally
        val recToRelease = audioRecord
        audioRecord = null
        // The track is taken and nulled under the lock, so the feeder's next write finds no track
        // and returns 0.
        val trackToRelease = synchronized(audioTrackLock) {
            val t = audioTrack
            audioTrack = null
            t
        }

        // Detach WebSocket & client; close the socket
        val ws = webSocket
        // Nulling the field also ends the record loop through active(). When onClosed later fires
        // for this socket, isStale sees no newer socket and calls teardown again, which the guard
        // stops.
        webSocket = null
        val clientToClose = client
        client = null
        if (ws != null) {
            try {
                ws.close(1000, reason)
            } catch (e: Exception) {
            }
        }

        // Restore audio routing
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // On S and later, clears the chosen communication device. Before S, it stops SCO and
            // speakerphone. Then it returns to normal mode and releases focus if focus was held.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                if (audioManager.isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                }
                audioManager.isSpeakerphoneOn = false
            }
            audioManager.mode = AudioManager.MODE_NORMAL
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
            audioFocusRequest = null
            onLog("[A2A-CLIENT] Audio routing restored to MODE_NORMAL.")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Failed to restore audio routing: ${e.message}")
        }

        // Release audio and network resources off the caller's thread
        clientScope.launch(Dispatchers.Default) {
            // Release runs off the calling thread, which may be the socket listener.
            releaseAudioPipeline(recToRelease, clientToClose, completionState, trackToRelease)
        }
    }

    /**
     * Stops the microphone while keeping queued playback, then tears down once output has drained
     * or [maxWaitMs] has elapsed.
     */
    fun disconnectAfterPlaybackDrain(maxWaitMs: Long = 8_000L) {
        // Only the first request per connection proceeds, and none proceeds once teardown has
        // started.
        if (!gracefulDisconnectStarted.compareAndSet(false, true)) {
            onLog("[A2A-CLIENT] Graceful playback drain already requested.")
            return
        }
        if (isTeardownStarted.get()) {
            onLog("[A2A-CLIENT] Graceful playback drain skipped because teardown already started.")
            return
        }

        onLog("[A2A-CLIENT] end_call received. Stopping microphone and waiting for farewell playback to drain.")
        // The mic stops at once so the caller is no longer sent. isPlaying stays true, so the
        // feeder keeps writing the farewell.
        canSendMicAudio = false
        isRecording = false
        recordJob?.cancel()
        recordJob = null
        try {
            audioRecord?.takeIf { it.recordingState == AudioRecord.RECORDSTATE_RECORDING }?.stop()
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Error stopping microphone for graceful disconnect: ${e.message}")
        }

        clientScope.launch(Dispatchers.Default) {
            val startedAt = System.currentTimeMillis()
            var timedOut = false
            // Polls every 50 ms. Playback counts as finished when no bytes remain queued, the head
            // position has reached the frames written, and 800 ms have passed since the last chunk
            // was queued, so a farewell still streaming in is not cut between chunks. Otherwise
            // the loop gives up after maxWaitMs, 8 s by default.
            while (!isTeardownStarted.get()) {
                val now = System.currentTimeMillis()
                val pendingBytes = pendingPlaybackBytes.get().coerceAtLeast(0L)
                val targetFrames = totalPlaybackFramesWritten.get()
                val playedFrames = try {
                    // The head position is an int that can wrap, and masking with 0xFFFF_FFFF
                    // reads it as unsigned. With no track, the frames-written count is used, which
                    // counts as drained.
                    audioTrack?.playbackHeadPosition?.toLong()?.and(0xFFFF_FFFFL) ?: targetFrames
                } catch (_: Exception) {
                    targetFrames
                }
                val quietForMs = now - lastAudioChunkQueuedTime.get()
                val queueDrained = pendingBytes == 0L
                val audioTrackDrained = playedFrames >= targetFrames
                val quietPeriodComplete = quietForMs >= 800L

                if (queueDrained && audioTrackDrained && quietPeriodComplete) break
                if (now - startedAt >= maxWaitMs) {
                    timedOut = true
                    break
                }
                delay(50L)
            }

            // If another path started teardown during the wait, this one does not repeat it.
            if (isTeardownStarted.get()) return@launch
            val elapsed = System.currentTimeMillis() - startedAt
            if (timedOut) {
                onLog("[A2A-CLIENT] Farewell playback drain timed out after ${elapsed}ms; continuing teardown.")
            } else {
                onLog("[A2A-CLIENT] Farewell playback drained successfully after ${elapsed}ms.")
            }
            teardownAudioPipeline("Graceful end_call after playback drain", "DISCONNECTED")
        }
    }

    // Tears down at once without waiting for playback, passing DISCONNECTED as the completion
    // state.
    fun disconnect() {
        teardownAudioPipeline("User disconnect", "DISCONNECTED")
    }

    // Sends one functionResponse for the call id, carrying a success flag and status text.
    // statusMessage goes through JSONObject.quote, so quotes and control characters stay inside a
    // valid JSON string. It does nothing once disconnected, and send errors are only logged.
    fun sendToolResponse(
        name: String,
        id: String,
        success: Boolean = true,
        statusMessage: String = "Function $name completed successfully."
    ) {
        if (!isConnected) return
        try {
            val statusSafe = JSONObject.quote(statusMessage)
            val responseJson = """
            {
                "toolResponse": {
                    "functionResponses": [
                        {
                            "name": "$name",
                            "id": "$id",
                            "response": {
                                "output": {
                                    "success": $success,
                                    "status": $statusSafe
                                }
                            }
                        }
                    ]
                }
            }
            """.trimIndent()
            webSocket?.send(responseJson)
            onLog("[A2A-CLIENT] Sent toolResponse for $name (id=$id, success=$success).")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Error sending toolResponse: ${e.message}")
        }
    }

    // Until the socket is open and setup has completed, keeps only the latest prompt, which is
    // sent when setupComplete arrives. After that it sends at once.
    fun sendTextPrompt(text: String) {
        if (!isConnected || !hasReceivedSetupComplete) {
            pendingTextPrompt = text
            return
        }
        sendTextPromptInternal(text)
    }

    // Sends the text as a single clientContent user turn with turnComplete true, quoted the same
    // way as the tool status.
    private fun sendTextPromptInternal(text: String) {
        try {
            val textSafe = JSONObject.quote(text)
            val requestJson = """
            {
                "clientContent": {
                    "turns": [
                        {
                            "role": "user",
                            "parts": [{"text": $textSafe}]
                        }
                    ],
                    "turnComplete": true
                }
            }
            """.trimIndent()
            webSocket?.send(requestJson)
            onLog("[A2A-CLIENT] Sent clientContent with text update.")
        } catch (e: Exception) {
            onLog("[A2A-CLIENT] Error sending clientContent: ${e.message}")
        }
    }

    // False once teardown nulls webSocket, which ends the recording loop.
    private fun active(): Boolean = webSocket != null

    // A socket an earlier connection left behind once connect() opened a newer one; its close
    // must not tear down the newer connection.
    private fun isStale(socket: WebSocket): Boolean = webSocket.let { it != null && it !== socket }

    // One listener serves every socket this client opens, which is why onClosed and onFailure
    // check isStale.
    private val webSocketListener = object : WebSocketListener() {
        // Marks the connection live and builds the audio pipeline. The mic gate stays closed.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            isConnected = true
            onLog("[A2A-WS-OPEN] identity=${System.identityHashCode(webSocket)}")
            onLog("[A2A-CLIENT] WebSocket connection established.")
            onStateChanged("CONNECTED")
            // Set up the recorder and playback track; recording starts after setupComplete.
            startAudioPipeline()

        }

        // Handles one server JSON frame. usageMetadata is forwarded whenever present. Then only
        // the first present key among serverContent, the control object, toolCall and
        // setupComplete is handled, in that order, and any other frame is logged cut to 150
        // characters. Parse or processing errors are logged and the frame is dropped.
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val json = JSONObject(text)
                
                // Track token usage metrics from Gemini Live
                if (json.has("usageMetadata")) {
                    val usageJsonStr = json.getJSONObject("usageMetadata").toString()
                    onUsageMetadata(usageJsonStr)
                }

                if (json.has("serverContent")) {
                    val serverContent = json.getJSONObject("serverContent")
                    val isInterrupted = serverContent.optBoolean("interrupted", false)
                    if (isInterrupted) {
                        // The interruption is handled before the turn-complete and audio parts of
                        // the same frame, so audio in that frame is queued after the flush.
                        handleInterruption()
                    }
                    val isTurnComplete =  serverContent.optBoolean("turnComplete", false)
                    // turnComplete opens the mic gate, resets the per-turn counters and the
                    // caller-speech detector, and starts the idle-standby timer.
                    if  (isTurnComplete) {
                        onLog("[A2A-CLIENT] Model turnComplete received. Mic transmission enabled.")
                        canSendMicAudio = true
                        turnChunksProduced = 0
                        turnChunksGated = 0
                        turnChunksAttempted = 0
                        turnChunksAccepted = 0
                        turnChunksRejected = 0
                        turnBytesAttempted = 0
                        turnBytesAccepted = 0
                        turnWebSocketNull = 0
                        turnEndAccepted = false
                        turnGatedReason = ""
                        hasLoggedSendException = false
                        callerSpeechObserved = false
                        inputStreamEndSent = false
                        callerSpeechStartedAtMs = 0L
                        lastCallerSpeechAtMs = 0L
                        callerSpeechCandidateWindowStartedAtMs = 0L
                        callerSpeechCandidateHits = 0
                        scheduleIdleStandby()
                    }
                    
                    if (serverContent.has("modelTurn")) {
                        val modelTurn = serverContent.getJSONObject("modelTurn")
                        if (modelTurn.has("parts")) {
                            val parts = modelTurn.getJSONArray("parts")
                            onLog("[A2A-CLIENT] Processing modelTurn with ${parts.length()} parts")
                            for (i in 0 until parts.length()) {
                                val part = parts.getJSONObject(i)
                                if (part.has("inlineData")) {
                                    val inlineData = part.getJSONObject("inlineData")
                                    val mimeType = inlineData.optString("mimeType", "")
                                    onLog("[A2A-CLIENT] Part $i has inlineData (mimeType=$mimeType)")
                                    // Parts with a PCM mime type, or with no mime type at all, are
                                    // treated as audio. Each one queues playback and restarts the
                                    // two-second lull timer.
                                    if (mimeType.contains("audio/pcm") || mimeType.isEmpty()) {
                                        val base64Data = inlineData.getString("data")
                                        val pcmBytes = Base64.decode(base64Data, Base64.NO_WRAP)
                                        onLog("[A2A-CLIENT] Decoded ${pcmBytes.size} audio bytes. Writing to track...")
                                        playAudioChunk(pcmBytes)
                                        markModelSpeechReceived()
                                    }
                                }
                            }
                        }
                    }
                } else if (json.has("thrallVisionControl")) {
                    val control = json.getJSONObject("thrallVisionControl")
                    // A handoff with a non-blank agent reference is passed on as
                    // "handoff_agent:<reference>". With the response-aware handler, respond is a
                    // no-op, so no toolResponse is sent for a handoff.
                    if (control.optString("command") == "handoff") {
                        val reference = control.optString("agentReference", "").trim()
                        if (reference.isNotBlank()) {
                            onLog("[A2A-CLIENT] Authenticated server handoff received for: $reference")
                            if (onToolCallWithResponse != null) {
                                onToolCallWithResponse("handoff_agent:$reference", "handoff", null) { _, _ -> }
                            } else {
                                onToolCall("handoff_agent:$reference")
                            }
                        } else {
                            onLog("[A2A-CLIENT] Ignored malformed server handoff control.")
                        }
                    }
                } else if (json.has("toolCall")) {
                    val toolCall = json.getJSONObject("toolCall")
                    if (toolCall.has("functionCalls")) {
                        val functionCalls = toolCall.getJSONArray("functionCalls")
                        for (i in 0 until functionCalls.length()) {
                            val call = functionCalls.getJSONObject(i)
                            val name = call.getString("name")
                            val id = call.getString("id")
                            val args = call.optJSONObject("args")
                            onLog("[A2A-CLIENT] Tool call received: $name (id=$id)")
                            // respond sends at most one toolResponse for this call, even if a
                            // handler calls it twice. The handler may keep respond and call it
                            // later.
                            var hasResponded = false
                            val respond: (Boolean, String) -> Unit = { success, msg ->
                                if (!hasResponded) {
                                    hasResponded = true
                                    sendToolResponse(name, id, success, msg)
                                }
                            }

                            // Without the response-aware handler, known names become
                            // "name:argument" strings, with missing args giving an empty name or
                            // an amount of "0". For example, launch_app with app_name "notes"
                            // becomes "launch_app:notes". Any other name is passed bare, and every
                            // call is then answered as successful.
                            if (onToolCallWithResponse != null) {
                                onToolCallWithResponse(name, id, args, respond)
                            } else {
                                // Fallback mapping when no response-aware handler is set
                                when (name) {
                                    "summon_agent" -> {
                                        val agentName = args?.optString("agent_name", "") ?: ""
                                        onLog("[A2A-CLIENT] Tool summon_agent with agent_name: $agentName")
                                        onToolCall("summon_agent:$agentName")
                                    }
                                    "launch_app" -> {
                                        val appName = args?.optString("app_name", "") ?: ""
                                        onLog("[A2A-CLIENT] Tool launch_app with app_name: $appName")
                                        onToolCall("launch_app:$appName")
                                    }
                                    "TriggerPaymentHold" -> {
                                        val amount = args?.optString("amount", "0") ?: "0"
                                        onLog("[A2A-CLIENT] [NEGOTIATION] Agreed on amount: \$$amount")
                                        onToolCall("payment_hold:$amount")
                                    }
                                    else -> {
                                        onToolCall(name)
                                    }
                                }
                                // Respond automatically
                                respond(true, "Function $name completed successfully.")
                            }
                        }
                    }
                } else if (json.has("setupComplete")) {
                    // setupComplete keeps the gate closed, sends the stored prompt and starts the
                    // recorder. Chunks produced before the first model turn completes are counted
                    // as gated and not sent.
                    onLog("[A2A-CLIENT] setupComplete received from Gemini. Waiting for the first model turn to complete before opening the mic.")
                    canSendMicAudio = false
                    hasReceivedSetupComplete = true
                    pendingTextPrompt?.let {
                        sendTextPromptInternal(it)
                        pendingTextPrompt = null
                    }
                    startRecordingPipeline()
                } else {
                    onLog("[A2A-CLIENT] Received message: ${text.take(150)}...")
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] JSON parse/processing error: ${e.message}")
            }
        }

        // A binary frame starting with '{' is decoded as UTF-8 JSON and handed to the text
        // handler. Any other non-empty frame is played as raw PCM, without starting the two-second
        // lull timer. Empty frames are ignored.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                val rawBytes = bytes.toByteArray()
                if (rawBytes.isNotEmpty() && rawBytes[0] == '{'.code.toByte()) {
                    val text = bytes.utf8()
                    onMessage(webSocket, text)
                } else if (rawBytes.isNotEmpty()) {
                    onLog("[A2A-CLIENT] Received ${rawBytes.size} binary PCM audio bytes. Playing...")
                    playAudioChunk(rawBytes)
                }
            } catch (e: Exception) {
                onLog("[A2A-CLIENT] Binary frame handling error: ${e.message}")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onLog(
                "[A2A-WS-CLOSING] identity=${System.identityHashCode(webSocket)} " +
                    "reason=$reason code=$code"
            )
            onLog("[A2A-CLIENT] Connection closing: $reason (code=$code)")
            // Only the state changes here. Teardown waits for onClosed, which follows once this
            // side answers the peer's close.
            onStateChanged("DISCONNECTING")
            // Answers the peer's close with code 1000, so OkHttp can finish the close handshake
            // and report onClosed.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onLog(
                "[A2A-WS-CLOSED] identity=${System.identityHashCode(webSocket)} " +
                    "reason=$reason code=$code"
            )
            onLog("[A2A-CLIENT] Connection closed: $reason (code=$code)")
            // A close from an earlier connection's socket is ignored, so it cannot tear down the
            // current session.
            if (isStale(webSocket)) return
            teardownAudioPipeline("Connection closed", "DISCONNECTED")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onLog(
                "[A2A-WS-FAILURE] identity=${System.identityHashCode(webSocket)} " +
                    "message=${t.message}"
            )
            onLog("[A2A-CLIENT] Connection failure: ${t.message}")
            if (isStale(webSocket)) return
            // A failure tears down with an ERROR completion state carrying the failure message.
            teardownAudioPipeline("Connection failure: ${t.message}", "ERROR: ${t.message}")
        }
    }
}
