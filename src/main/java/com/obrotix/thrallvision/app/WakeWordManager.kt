/*
 * Runs continuous speech recognition and reports the first active command heard in any transcript
 * through onDetected. Each session is restarted after final results or an error, so listening
 * continues until stopped. The flags isListening and isPausedForCall are shared between the public
 * calls and the recognizer callbacks, and they gate restarts and detections. All recognizer work
 * is posted to the main-looper handler. The init block queues recognizer creation first on that
 * handler, so starts posted later find the recognizer already built; if recognition is
 * unavailable, the start calls do nothing.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Coordinates hands-free wake-word listening and command matching
 * using Android's native SpeechRecognizer.
 */
class WakeWordManager(
    private val context: Context,
    private val onLog: (String) -> Unit,
    private val onDetected: (String) -> Unit
) {
    private var speechRecognizer: SpeechRecognizer? = null
    private var recognizerIntent: Intent? = null
    private var isListening = false
    /**
     * Suspends recognition without clearing isListening, so resumeAfterLiveCall can pick up again.
     */
    private var isPausedForCall = false
    /**
     * Commands are matched as case-insensitive substrings, and the first command in list order
     * that appears wins.
     */
    private var activeCommands = listOf("operator")
    /**
     * Starts at zero, so the first detection always passes the cooldown check.
     */
    private var lastDetectedTime = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Partial and final results for one utterance usually contain the same word, so this gap
        // keeps one spoken command from firing twice.
        private const val DETECT_COOLDOWN_MS = 2500L
    }

    private val recognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        // An error ends the session, so the listener restarts 500 ms later. Without that restart,
        // a no-match or timeout error would stop listening for good.
        override fun onError(error: Int) {
            val errorMsg = getErrorMessage(error)
            onLog("[WAKE-WORD] SpeechRecognizer error: $error ($errorMsg)")
            
            // Restart after a short delay if we are still actively monitoring
            if (isListening && !isPausedForCall) {
                mainHandler.postDelayed({
                    startListeningInternal()
                }, 500)
            }
        }

        // Final results end the session, so a restart is posted after matching.
        override fun onResults(results: Bundle?) {
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (!matches.isNullOrEmpty()) {
                onLog("[WAKE-WORD] Final results: ${matches.joinToString(", ")}")
                processMatches(matches)
            }
            // Restart to keep listening continuously
            if (isListening && !isPausedForCall) {
                mainHandler.post {
                    startListeningInternal()
                }
            }
        }

        // Partial results arrive while the session is still running, so no restart is needed here.
        override fun onPartialResults(partialResults: Bundle?) {
            val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (!matches.isNullOrEmpty()) {
                onLog("[WAKE-WORD] Partial results: ${matches.joinToString(", ")}")
                processMatches(matches)
            }
        }
    }

    init {
        mainHandler.post {
            try {
                if (SpeechRecognizer.isRecognitionAvailable(context)) {
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
                    speechRecognizer?.setRecognitionListener(recognitionListener)
                    recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
                        // With partial results on, a command can fire before the speaker finishes.
                        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    }
                    onLog("[WAKE-WORD] SpeechRecognizer initialized successfully.")
                } else {
                    onLog("[WAKE-WORD] SpeechRecognition is NOT available on this device.")
                }
            } catch (e: Exception) {
                onLog("[WAKE-WORD] SpeechRecognizer Init Exception: ${e.message}")
            }
        }
    }

    /**
     * Start hands-free listening for the active commands.
     */
    fun startListening() {
        isListening = true
        // Clears any call pause, so an explicit start always overrides it.
        isPausedForCall = false
        onLog("[WAKE-WORD] Wake-word listener started (watching for \"${activeCommands.joinToString(", ")}\").")
        mainHandler.post {
            startListeningInternal()
        }
    }

    /**
     * Pause Wake-word listener during an active live call.
     */
    fun pauseForLiveCall() {
        // isListening stays true, so the error and result callbacks stop restarting while
        // resumeAfterLiveCall can still restart later.
        isPausedForCall = true
        onLog("[WAKE-WORD] Paused wake-word listener for active call.")
        mainHandler.post {
            try {
                speechRecognizer?.stopListening()
                speechRecognizer?.cancel()
            } catch (e: Exception) {
                onLog("[WAKE-WORD] Exception pausing listener: ${e.message}")
            }
        }
    }

    /**
     * Resume Wake-word listener after the live call ends.
     */
    fun resumeAfterLiveCall() {
        // After stopListening has run, a resume does nothing.
        if (isListening) {
            isPausedForCall = false
            onLog("[WAKE-WORD] Resumed wake-word listener after live call.")
            mainHandler.post {
                startListeningInternal()
            }
        }
    }

    /**
     * Stop listening and cancel the recognizer.
     */
    fun stopListening() {
        isListening = false
        isPausedForCall = false
        onLog("[WAKE-WORD] Wake-word listener stopped.")
        mainHandler.post {
            try {
                speechRecognizer?.stopListening()
                speechRecognizer?.cancel()
            } catch (e: Exception) {
                onLog("[WAKE-WORD] Exception stopping listener: ${e.message}")
            }
        }
    }

    /**
     * Replace the commands matched in transcripts.
     */
    fun listenForCommands(commands: List<String>) {
        // The new list applies to the next transcript without restarting recognition, and an empty
        // list matches nothing.
        activeCommands = commands
        onLog("[WAKE-WORD] Active commands updated to: ${commands.joinToString(", ")}")
    }

    /**
     * Reset back to simple Wake-word monitoring.
     */
    fun resetToWakeWord() {
        activeCommands = listOf("operator")
        onLog("[WAKE-WORD] Reset to Wake-word ('operator').")
    }

    /**
     * stopListening's posted cancel is queued before the destroy, so it runs first. After the
     * recognizer is nulled, startListeningInternal returns early.
     */
    fun release() {
        stopListening()
        mainHandler.post {
            try {
                speechRecognizer?.destroy()
                speechRecognizer = null
            } catch (e: Exception) {
                onLog("[WAKE-WORD] Exception destroying recognizer: ${e.message}")
            }
        }
    }

    private fun startListeningInternal() {
        // This check is repeated because posted or delayed restarts can run after a stop or pause.
        if (!isListening || isPausedForCall) return
        try {
            val intent = recognizerIntent ?: return
            val recognizer = speechRecognizer ?: return
            // Ends any session still running so that each start begins from a fresh session.
            recognizer.cancel()
            recognizer.startListening(intent)
        } catch (e: Exception) {
            onLog("[WAKE-WORD] Exception in startListeningInternal: ${e.message}")
        }
    }

    private fun processMatches(matches: List<String>) {
        // Returns the matched command, not the transcript. For example, with matches ["hey
        // Operator"] and commands ["stop","operator"], "stop" is not found and "operator" is, so
        // the result is "operator".
        val bestMatch = matches.firstNotNullOfOrNull { text ->
            activeCommands.find { text.contains(it, ignoreCase = true) }
        }
        
        if (bestMatch != null) {
            val now = System.currentTimeMillis()
            // Cooldown check to avoid triggering repeatedly on duplicate results
            if (now - lastDetectedTime > DETECT_COOLDOWN_MS && isListening && !isPausedForCall) {
                lastDetectedTime = now
                onLog("[WAKE-WORD] Confirmed match in transcript: \"$bestMatch\". Triggering action...")
                mainHandler.post {
                    // The flags are checked again because a stop or pause may land between this
                    // post and its run.
                    if (isListening && !isPausedForCall) {
                        onDetected(bestMatch)
                    }
                }
            }
        }
    }

    /**
     * These texts are used only in log lines, and unlisted codes keep their numeric value.
     */
    private fun getErrorMessage(errorCode: Int): String = when (errorCode) {
        SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
        SpeechRecognizer.ERROR_CLIENT -> "Client side error"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
        SpeechRecognizer.ERROR_NETWORK -> "Network error"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "No match found"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
        SpeechRecognizer.ERROR_SERVER -> "Server error"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input timeout"
        else -> "Unknown error ($errorCode)"
    }
}
