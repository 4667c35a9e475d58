/*
 * Checks how baton key events become input events, first through the whole app and then on a bare
 * ThrallInputController. The app test stores one profile before launch, presses that key to start
 * an operator call, then types 4, numpad 2 and centre and expects macro 42 in the log. The
 * controller test installs three profiles and a listener that records each event with its payload.
 * It then separates semantic events from the labels carried by raw key events, checking profile
 * priority, key-up and unknown-event handling, how centre ends input, and the macro timeout.
 */
package com.obrotix.thrallvision.app.operator

import android.os.Looper
import android.view.KeyEvent
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.input.ThrallBatonProfile
import com.obrotix.thrallvision.app.input.ThrallInputController
import com.obrotix.thrallvision.app.input.ThrallInputEvent
import com.obrotix.thrallvision.app.input.ThrallInputListener
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.OperatorApi
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Baton keys reach the app as semantic events and digit macros. */
@RunWith(RobolectricTestRunner::class)
class BatonInputTest {
    /**
     * Closes the app after each test, so the next launch starts afresh.
     */
    @After
    fun closeApp() = AndroidHost.close()

    /**
     * KeyEvent's arguments here are down and event time 0, the action, the key code, repeat 0,
     * meta state 0, device id 7 and the given scan code.
     */
    private fun key(code: Int, scanCode: Int = 0, action: Int = KeyEvent.ACTION_DOWN) = KeyEvent(0, 0, action, code, 0, 0, 7, scanCode)

    @Test
    fun batonKeyMappedByProfileReachesTheAppAndDigitsThenSelectArriveAsMacro() {
        // Stores a single profile, mapping BUTTON_1 with scan code 288 to OPERATOR_TRIGGER, before
        // the app is launched.
        RuntimeEnvironment.getApplication().getSharedPreferences("ThrallPrefs", 0).edit()
            .putString("baton_profiles", """[{"keyCode":${KeyEvent.KEYCODE_BUTTON_1},"scanCode":288,"semanticEvent":"OPERATOR_TRIGGER"}]""").commit()
        val activity = AndroidHost.launch()
        activity.signIn()
        AndroidHost.idle(activity, 1_000)

        // The profiled key starts an operator call in on-demand mode.
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_1, 288))
        activity.waitFor("the Operator call") { OperatorApi.sessions.isNotEmpty() }
        assertEquals(MainActivity.OperatorConversationMode.ON_DEMAND, activity.activeOperatorConversationMode)

        // A top-row 4 and a numpad 2 both count as digits, and centre ends the sequence.
        listOf(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_DPAD_CENTER).forEach { activity.dispatchKeyEvent(key(it)) }
        assertTrue(logLines().contains("[INPUT] MACRO_SEQUENCE_COMPLETE 42"))
    }

    @Test
    fun keyMappingPrefersExactProfilesAndLabelsOnlyWhatWasSent() {
        val events = mutableListOf<Pair<ThrallInputEvent, String?>>()
        val controller = ThrallInputController().apply {
            addListener(object : ThrallInputListener {
                override fun onInputEvent(event: ThrallInputEvent, payload: String?) { events += event to payload }
            })
            // BUTTON_1 has two profiles, one for any scan code and one for exactly 288; BUTTON_2
            // names an event that does not exist.
            setDynamicProfiles(listOf(
                ThrallBatonProfile(KeyEvent.KEYCODE_BUTTON_1, null, "SNAP_IMAGE"),
                ThrallBatonProfile(KeyEvent.KEYCODE_BUTTON_1, 288, "START_THRALLCAST"),
                ThrallBatonProfile(KeyEvent.KEYCODE_BUTTON_2, null, "NO_SUCH_EVENT")
            ))
        }
        fun semantic() = events.filter { it.first != ThrallInputEvent.RAW_KEY_EVENT }.map { it.first }
        fun lastRawLabel() = JSONObject(events.last { it.first == ThrallInputEvent.RAW_KEY_EVENT }.second!!).optString("semanticEvent")

        // Scan 288 matches the exact profile and scan 300 only the scan-less one. The key-up and
        // the unknown event name produce no semantic event.
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_BUTTON_1, 288))
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_BUTTON_1, 300))
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_BUTTON_1, 288, KeyEvent.ACTION_UP))
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_BUTTON_2))
        // A bare built-in number matches the scan code too: scan 126 captures evidence.
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_F1, 126))
        assertEquals(listOf(ThrallInputEvent.START_THRALLCAST, ThrallInputEvent.SNAP_IMAGE, ThrallInputEvent.CAPTURE_EVIDENCE), semantic())

        events.clear()
        // Centre with no digits pending is ACKNOWLEDGE, and its raw event is labelled with it.
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("ACKNOWLEDGE", lastRawLabel())
        // The key-up raw event carries an empty label.
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER, action = KeyEvent.ACTION_UP))
        assertEquals("", lastRawLabel())
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_7))
        // After a digit, centre completes the macro instead of acknowledging, and its raw event
        // carries an empty label.
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("", lastRawLabel())
        assertEquals(listOf(ThrallInputEvent.ACKNOWLEDGE, ThrallInputEvent.MACRO_SEQUENCE_COMPLETE), semantic())

        // Digits left alone are sent after 750 ms.
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_9))
        controller.handleKeyEvent(key(KeyEvent.KEYCODE_1))
        // Idling the main looper for 800 ms passes the 750 ms timeout; the payload holds the
        // digits in the order typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(ThrallInputEvent.MACRO_SEQUENCE_COMPLETE to "91", events.last())
    }
}
