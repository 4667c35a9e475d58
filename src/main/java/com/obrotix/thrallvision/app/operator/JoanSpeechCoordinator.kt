/*
 * Plays Operator Joan's spoken prompts one at a time, either from a bundled audio resource or from
 * MP3 bytes fetched from a synthesis backend over HTTP. speak() puts requests into an unlimited
 * channel, and a single IO coroutine takes them off in order. For each request,
 * processSpeechRequest blocks on a CountDownLatch until a MediaPlayer completion or error
 * listener, a failure path, or stop() counts it down. The current latch and player are fields
 * shared by the worker, the player callbacks and stop()/release(). Audio focus is requested before
 * each playback and abandoned when playback ends, and a failed synthesis skips the prompt without
 * speaking.
 */
package com.obrotix.thrallvision.app.operator

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import com.obrotix.thrallvision.app.GeminiA2aClient
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Speech coordinator for Operator Joan.
 * Android TTS is not used for Joan; she only utilizes pre-generated audio files or backend-synthesized audio.
 */
class JoanSpeechCoordinator(
    private val context: Context,
    private val getActiveA2aClient: () -> GeminiA2aClient?,
    private val onLog: (String) -> Unit
) {
    /**
     * A single client serves every synthesis call; its execute() blocks, which is why the worker
     * coroutine runs on Dispatchers.IO.
     */
    private val client = OkHttpClient()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    
    /**
     * Set by the playback methods on the worker thread, and stopped and released by
     * stopCurrentSpeech, which runs on whichever thread calls stop() or release().
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Each request gets a fresh one-count latch. Counting down a latch that is already at zero has
     * no effect, so a listener and stop() can both release it.
     */
    private var activeLatch: CountDownLatch? = null
    private val speechQueue = Channel<SpeechRequest>(Channel.UNLIMITED)
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // Backend synthesis endpoint
    private val backendSynthesizeUrl = "https://voice-backend.example/api/voices/synthesize"

    init {
        onLog("[JOAN-SPEECH] JoanSpeechCoordinator initialized (Android TTS completely removed; Operator only).")
        startQueueProcessor()
    }

    /**
     * With only one consumer, prompts never overlap. The loop ends once the channel is closed and
     * its buffered requests have been taken.
     */
    private fun startQueueProcessor() {
        scope.launch {
            for (request in speechQueue) {
                processSpeechRequest(request)
            }
        }
    }

    /**
     * Enqueues a speech request for Operator Joan.
     */
    fun speak(
        text: String,
        pregeneratedResId: Int? = null,
        durability: PromptDurability = PromptDurability.TRANSIENT,
        onSpeechComplete: (() -> Unit)? = null
    ) {
        // The queue is unlimited, so trySend never blocks callers, even on the UI thread, and keeps
        // their order.
        speechQueue.trySend(SpeechRequest(text, pregeneratedResId, durability, onSpeechComplete = onSpeechComplete))
    }

    private suspend fun processSpeechRequest(request: SpeechRequest) {
        // Wait while the active client holds conversational audio priority; transient prompts are dropped
        while (getActiveA2aClient()?.hasConversationalAudioPriority == true) {
            // A TRANSIENT prompt is discarded as soon as priority is found, but its callback still
            // runs so callers waiting on it are not left hanging. Other prompts poll every 500 ms
            // until priority clears, then play.
            if (request.durability == PromptDurability.TRANSIENT) {
                onLog("[JOAN-SPEECH] Dropping TRANSIENT prompt due to active Gemini Live conversation: ${request.text}")
                request.onSpeechComplete?.invoke()
                return
            }
            delay(500)
        }

        // The latch is created before playback starts, so the listeners and stop() always have
        // this request's latch to count down.
        activeLatch = CountDownLatch(1)

        if (request.pregeneratedResId != null) {
            onLog("[JOAN-SPEECH] Playing authentic Joan audio for prompt: ${request.text}")
            playLocalAudio(request.pregeneratedResId)
            // This is a blocking wait on the IO thread, not a suspension, and it lasts until
            // completion, error, a failure path or stop().
            activeLatch?.await()
            request.onSpeechComplete?.invoke()
            return
        }

        // No pre-generated resource. Synthesize via the backend only (no Android TTS fallback).
        try {
            val payload = JSONObject().apply {
                put("text", request.text)
            }
            
            val requestBody = payload.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val okRequest = Request.Builder()
                .url(backendSynthesizeUrl)
                .post(requestBody)
                .build()

            // A network failure throws here and lands in the catch below, which skips the prompt.
            val response = client.newCall(okRequest).execute()
            if (response.isSuccessful) {
                // The playback listeners or the catch in playTempAudioFile delete this file once
                // it is played or fails, and this worker once a stop() cuts it off.
                val tempFile = File.createTempFile("joan_speech", ".mp3", context.cacheDir)
                // A missing body writes an empty file, which then goes through the same playback
                // and failure handling as any other file.
                tempFile.outputStream().use { output ->
                    output.write(response.body?.bytes() ?: byteArrayOf())
                }
                // A stop() during the download has already released the latch: the prompt is not played.
                if (activeLatch?.count != 0L) playTempAudioFile(tempFile)
                // If playTempAudioFile failed during setup, its catch has already counted the
                // latch down, so this returns at once.
                activeLatch?.await()
                // Deleting again covers a stop() that cut playback off before a listener could
                // delete the file. A second delete of a removed file only returns false.
                tempFile.delete()
                request.onSpeechComplete?.invoke()
                return
            } else {
                onLog("[JOAN-SPEECH] Backend synthesis returned ${response.code}: ${response.message}")
                // Only this branch closes the response explicitly; on success the body is read in
                // full with bytes().
                response.close()
            }
        } catch (e: Exception) {
            onLog("[JOAN-SPEECH] Backend synthesis failed: ${e.message}")
        }

        // No Android TTS fallback. No synthetic audio is spoken.
        onLog("[JOAN-SPEECH] Spoken TTS disabled. Skipped synthetic voice for: ${request.text}")
        // Reached after a non-success response or any exception, including one thrown while
        // writing the temp file.
        activeLatch?.countDown()
        request.onSpeechComplete?.invoke()
    }

    private fun playLocalAudio(resId: Int) {
        try {
            requestTransientAudioFocus()
            val mediaAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            mediaPlayer = MediaPlayer.create(context, resId, mediaAttributes, 0)?.apply {
                setOnCompletionListener {
                    it.release()
                    abandonAudioFocus()
                    activeLatch?.countDown()
                }
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    abandonAudioFocus()
                    activeLatch?.countDown()
                    true
                }
                start()
            }
            // create() returns null when the resource cannot be prepared. Focus and the latch are
            // released so the worker does not wait forever.
            if (mediaPlayer == null) {
                abandonAudioFocus()
                activeLatch?.countDown()
            }
        } catch (e: Exception) {
            abandonAudioFocus()
            activeLatch?.countDown()
        }
    }

    private fun playTempAudioFile(file: File) {
        // The player is created outside the try so the catch can release it.
        val player = MediaPlayer()
        try {
            requestTransientAudioFocus()
            mediaPlayer = player.apply {
                setDataSource(file.absolutePath)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setOnCompletionListener {
                    it.release()
                    file.delete()
                    abandonAudioFocus()
                    activeLatch?.countDown()
                }
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    file.delete()
                    abandonAudioFocus()
                    activeLatch?.countDown()
                    true
                }
                // A synchronous prepare. If it throws, the catch releases the player, deletes the
                // file and releases the latch.
                prepare()
                start()
            }
        } catch (e: Exception) {
            player.release()
            file.delete()
            abandonAudioFocus()
            activeLatch?.countDown()
        }
    }

    /**
     * Counts the latch down after releasing the player so the worker blocked in
     * processSpeechRequest moves on to the next request.
     */
    private fun stopCurrentSpeech() {
        try {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
            mediaPlayer = null
            activeLatch?.countDown()
        } catch (e: Exception) {
            onLog("[JOAN-SPEECH] Error stopping speech: ${e.message}")
        }
    }

    private fun requestTransientAudioFocus() {
        val playbackAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // With AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, other audio may keep playing at lower volume
        // instead of stopping.
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(playbackAttributes)
            .build()
        
        audioManager.requestAudioFocus(focusRequest)
    }

    private fun abandonAudioFocus() {
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).build()
        audioManager.abandonAudioFocusRequest(focusRequest)
    }

    /**
     * Only the prompt that is playing is cut off; requests still in the queue play afterwards.
     */
    fun stop() {
        stopCurrentSpeech()
    }

    /**
     * After close, speak()'s trySend returns a failed result, which speak() does not check.
     */
    fun release() {
        stopCurrentSpeech()
        abandonAudioFocus()
        speechQueue.close()
    }

    /**
     * onSpeechComplete is invoked from the worker's IO thread, not from the thread that called
     * speak().
     */
    private data class SpeechRequest(
        val text: String,
        val pregeneratedResId: Int?,
        val durability: PromptDurability,
        val enqueuedAt: Long = System.currentTimeMillis(),
        val onSpeechComplete: (() -> Unit)? = null
    )
}
