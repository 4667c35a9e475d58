/*
 * Translates Android key events into ThrallInputEvents and sends them to every registered
 * listener. Each key is matched first against the dynamic profiles, then against a fixed table of
 * key and scan codes, and otherwise fed to digit buffering. Every event, whether down or up, ends
 * with a RAW_KEY_EVENT that carries a JSON description. Digits collect in macroBuffer and are
 * flushed as MACRO_SEQUENCE_COMPLETE either by a delayed main-looper callback or at once by the
 * select key. So the buffer is read and cleared from both paths.
 */
package com.obrotix.thrallvision.app.input

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import org.json.JSONObject

class ThrallInputController {

    /**
     * Listeners are notified in insertion order. add does not check for duplicates, so a listener
     * added twice receives each event twice.
     */
    private val listeners = mutableListOf<ThrallInputListener>()
    private val macroBuffer = StringBuilder()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance lets removeCallbacks cancel the pending flush before a new one
     * is posted.
     */
    private val dispatchRunnable = Runnable { dispatchMacroBuffer() }
    /**
     * Checked before the built-in table. Any matching profile bypasses that table entirely.
     */
    private var dynamicProfiles: List<ThrallBatonProfile> = emptyList()

    companion object {
        private const val TAG = "ThrallInputController"
        // Inactivity window after the last digit before the buffer is flushed.
        private const val MACRO_TIMEOUT_MS = 750L
    }

    /**
     * Replaces the whole list rather than merging. An empty list leaves only the built-in mapping.
     */
    fun setDynamicProfiles(profiles: List<ThrallBatonProfile>) {
        dynamicProfiles = profiles
        Log.i(TAG, "Loaded ${profiles.size} dynamic Baton profiles")
    }

    fun addListener(listener: ThrallInputListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ThrallInputListener) {
        listeners.remove(listener)
    }

    /**
     * The mapping is computed for both down and up actions, but semantic events are dispatched
     * only on down. Android repeats ACTION_DOWN while a key is held, so a held key dispatches
     * repeatedly.
     */
    fun handleKeyEvent(event: KeyEvent) {
        val isDown = event.action == KeyEvent.ACTION_DOWN
        val keyCode = event.keyCode
        val scanCode = event.scanCode

        Log.d(TAG, "Handling key event: keyCode=$keyCode scanCode=${event.scanCode} action=${event.action}")

        var mappedEvent: ThrallInputEvent? = null
        // Records that the select key produced ACKNOWLEDGE, so the raw payload can label it even
        // though mappedEvent stays null.
        var acknowledged = false

        // Check if any dynamic Baton profile matches this raw key input: an exact key and scan code match
        // wins over a profile that only specifies the key code
        val matchingProfile = dynamicProfiles.find { profile ->
            profile.keyCode == keyCode && profile.scanCode == event.scanCode
        } ?: dynamicProfiles.find { profile ->
            profile.keyCode == keyCode && profile.scanCode == null
        }

        // valueOf throws for a name that is not an enum constant. That is caught, so mappedEvent
        // stays null, and neither the table nor macro handling runs for this key.
        if (matchingProfile != null) {
            try {
                mappedEvent = ThrallInputEvent.valueOf(matchingProfile.semanticEvent)
            } catch (e: Exception) {
                Log.e(TAG, "Unknown semantic event in profile: ${matchingProfile.semanticEvent}")
            }
        } else {
            // The first matching branch wins. For example, a key with keyCode KEYCODE_DPAD_UP but
            // scanCode 33 maps to MACRO_PREFIX, because that branch comes first.
            when {
                keyCode == 126 || scanCode == 126 -> mappedEvent = ThrallInputEvent.CAPTURE_EVIDENCE
                keyCode == 130 || scanCode == 130 -> mappedEvent = ThrallInputEvent.START_VIDEO
                keyCode == 86 || scanCode == 86 -> mappedEvent = ThrallInputEvent.STOP_VIDEO
                keyCode == 33 || scanCode == 33 -> mappedEvent = ThrallInputEvent.MACRO_PREFIX
                keyCode == 66 || scanCode == 66 -> mappedEvent = ThrallInputEvent.MACRO_SUBMIT
                
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> mappedEvent = ThrallInputEvent.SNAP_IMAGE
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT -> mappedEvent = ThrallInputEvent.MARK_EVENT
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS -> mappedEvent = ThrallInputEvent.CAPTURE_EVIDENCE
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || scanCode == 89 -> mappedEvent = ThrallInputEvent.MEDIA_REWIND_MOCK
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || scanCode == 90 -> mappedEvent = ThrallInputEvent.MEDIA_FAST_FORWARD_MOCK

                keyCode == KeyEvent.KEYCODE_VOLUME_UP -> mappedEvent = ThrallInputEvent.VOLUME_UP_MOCK
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN -> mappedEvent = ThrallInputEvent.VOLUME_DOWN_MOCK
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE -> mappedEvent = ThrallInputEvent.VOLUME_MUTE_MOCK
                keyCode == KeyEvent.KEYCODE_BACK -> mappedEvent = ThrallInputEvent.BACK_BUTTON_MOCK

                keyCode == KeyEvent.KEYCODE_DPAD_UP -> mappedEvent = ThrallInputEvent.MISSION_PREVIOUS
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> mappedEvent = ThrallInputEvent.MISSION_NEXT
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> mappedEvent = ThrallInputEvent.DPAD_LEFT_MOCK
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> mappedEvent = ThrallInputEvent.DPAD_RIGHT_MOCK
                // With digits pending, select flushes the macro instead of acknowledging.
                // acknowledged is therefore true only when the buffer was empty. Up actions do
                // nothing here.
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> {
                    if (isDown) {
                        acknowledged = macroBuffer.isEmpty()
                        handleSelectKey()
                    }
                }
                else -> {
                    // Unmapped keys only feed the macro buffer. Non-digit keys are silently
                    // ignored.
                    if (isDown) {
                        handlePotentialMacroKey(keyCode)
                    }
                }
            }
        }

        if (isDown && mappedEvent != null) {
            dispatchEvent(mappedEvent)
        }

        // On up actions mappedEvent is still set, so the raw payload carries semanticEvent even
        // though no semantic event was dispatched.
        val rawPayload = JSONObject().apply {
            put("keyCode", event.keyCode)
            put("scanCode", event.scanCode)
            put("deviceId", event.deviceId)
            put("source", event.source)
            put("action", if (isDown) "down" else "up")
            put("repeatCount", event.repeatCount)
            if (mappedEvent != null) {
                put("semanticEvent", mappedEvent.name)
            } else if (acknowledged) {
                put("semanticEvent", "ACKNOWLEDGE")
            }
        }

        // Always sent, and after any semantic event for the same key.
        dispatchEvent(ThrallInputEvent.RAW_KEY_EVENT, rawPayload.toString())
    }

    /**
     * Each digit restarts the timer. For example, '1' at t=0 and '2' at t=500 ms flush "12" at
     * t=1250 ms.
     */
    private fun handlePotentialMacroKey(keyCode: Int) {
        val digit = keyCodeToDigit(keyCode)
        if (digit != null) {
            macroBuffer.append(digit)
            Log.d(TAG, "Macro buffer updated: $macroBuffer")
            handler.removeCallbacks(dispatchRunnable)
            handler.postDelayed(dispatchRunnable, MACRO_TIMEOUT_MS)
        }
    }

    private fun handleSelectKey() {
        if (macroBuffer.isNotEmpty()) {
            // Cancels the pending timer so it does not fire later against a buffer that new digits
            // may have refilled.
            handler.removeCallbacks(dispatchRunnable)
            dispatchMacroBuffer()
        } else {
            dispatchEvent(ThrallInputEvent.ACKNOWLEDGE)
        }
    }

    private fun dispatchMacroBuffer() {
        // An empty buffer produces no event. The contents are copied and cleared before dispatch,
        // so a listener never sees stale digits.
        if (macroBuffer.isNotEmpty()) {
            val payload = macroBuffer.toString()
            macroBuffer.clear()
            dispatchEvent(ThrallInputEvent.MACRO_SEQUENCE_COMPLETE, payload)
        }
    }

    private fun dispatchEvent(event: ThrallInputEvent, payload: String? = null) {
        Log.i(TAG, "Dispatching ThrallInputEvent: $event (payload: $payload)")
        listeners.forEach {
            it.onInputEvent(event, payload)
        }
    }

    /**
     * Top-row and numpad digits both map to the same character. Every other key returns null.
     */
    private fun keyCodeToDigit(keyCode: Int): Char? {
        return when (keyCode) {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> '0'
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> '1'
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> '2'
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> '3'
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> '4'
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> '5'
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> '6'
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> '7'
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> '8'
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> '9'
            else -> null
        }
    }
}
