package com.obrotix.thrallvision.app.speaker

import android.content.Context
import android.util.Log

/**
 * ThrallSpeaker with TextToSpeech and spoken narration completely removed.
 */
class ThrallSpeaker(context: Context) {
    companion object {
        private const val TAG = "ThrallSpeaker"
    }

    init {
        Log.i(TAG, "ThrallSpeaker initialized (TextToSpeech completely removed; Operator only)")
    }

    /**
     * Spoken TTS is disabled; the text is only logged.
     */
    fun speak(text: String) {
        // The full text goes to the info log, so avoid passing sensitive content.
        Log.i(TAG, "[THRALL-SPEAKER] Spoken TTS disabled: $text")
    }

    /**
     * Only logs; there is nothing to release, so repeated calls are harmless.
     */
    fun shutdown() {
        Log.i(TAG, "ThrallSpeaker shutdown")
    }
}
