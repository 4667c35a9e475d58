/*
 * Tests the wake-phrase Operator service and the coordinator beneath it. The first test follows
 * the running app from sign-in through arming, a call opened by a recognized phrase, the call's
 * end and disarming. Along the way it checks the activity's operatorServiceState, the notification
 * and the order of the logged states. The second test drives OperatorSessionCoordinator directly,
 * pairing each request or begin call with its confirm. It asserts which steps return Success and
 * which return Rejected.
 */
package com.obrotix.thrallvision.app.operator

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.OperatorApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The armed Operator service, and the state machine it runs on. */
@RunWith(RobolectricTestRunner::class)
class OperatorServiceTest {
    @After
    fun closeApp() = AndroidHost.close()

    @Test
    fun armedOperatorAnswersTheWakePhraseReturnsToArmedAndDisarmsToOff() {
        val activity = AndroidHost.launch()
        activity.signIn()
        AndroidHost.idle(activity, 3_000)
        assertTrue(AndroidHost.tap(activity, "BEGIN"))
        // The role chooser's operator switch is on, so its page arms the Operator.
        activity.waitFor("ARMED") { activity.operatorServiceState == OperatorState.ARMED }
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // single() requires exactly one notification while the service is armed.
        assertEquals("Operator armed", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hey Operator")) }
        // Hands the latest SpeechRecognizer a result as if the platform had heard the phrase. The
        // service must take it as the wake phrase and open a call.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        // The wait ends only when the state is ACTIVE and some session is receiving mic audio.
        activity.waitFor("the call") { activity.operatorServiceState == OperatorState.ACTIVE && OperatorApi.sessions.any { it.micBytes > 0 } }
        assertEquals(4101L, OperatorApi.sessions.single().partyId)
        // The bearer token went to the voice backend over TLS, not to whatever holds a local port.
        assertTrue(Backend.served.any { it.requestUrl?.encodedPath == "/api/ws-operator" && it.handshake != null })

        // A hang-up from the server side returns the service to ARMED, not to OFF.
        OperatorApi.hangUp()
        activity.waitFor("back to ARMED") { activity.operatorServiceState == OperatorState.ARMED }

        activity.switchBeside("Hands-Free Operator").performClick()
        activity.waitFor("OFF") { activity.operatorServiceState == OperatorState.OFF }
        // Disarming must also remove the armed notification.
        assertTrue(notifications.allNotifications.isEmpty())
        // Takes the last word of each state log line and keeps first occurrences in order. The
        // expected list therefore fixes which states were reached and the order each was first
        // reached: a repeat passes, but a skipped or reordered state fails.
        val seen = logLines().filter { it.startsWith("[OPERATOR] Operator service state: ") }.map { it.substringAfterLast(' ') }.distinct()
        assertEquals(listOf("ARMING", "ARMED", "ACTIVATING", "ACTIVE", "RETURNING_TO_ARMED", "DISARMING", "OFF"), seen)
    }

    @Test
    fun coordinatorMovesOnlyAlongItsTransitions() {
        val coordinator = OperatorSessionCoordinator()
        // A new coordinator accepts neither activation nor disarm before it has been armed.
        assertTrue(coordinator.beginActivation("early") is OperatorTransitionResult.Rejected)
        assertTrue(coordinator.requestDisarm() is OperatorTransitionResult.Rejected)
        // Each begin or request step is followed by its confirm: arm, armed, activation with a
        // session label, active.
        listOf(coordinator.requestArm(), coordinator.confirmArmed(), coordinator.beginActivation("OPERATOR-A2A-1"), coordinator.confirmActive())
            .forEach { assertEquals(OperatorTransitionResult.Success, it) }
        // Arming again while a call is active is rejected.
        assertTrue(coordinator.requestArm() is OperatorTransitionResult.Rejected)
        coordinator.beginReturnToArmed()
        coordinator.confirmReturnedToArmed()
        // The results of the return pair are not checked; only the state it ends in is.
        assertEquals(OperatorState.ARMED, coordinator.getCurrentState())

        // An error while armed recovers to ARMED; one from OFF only to OFF.
        coordinator.reportError("mic lost")
        assertEquals(OperatorTransitionResult.Success, coordinator.recoverToArmed())
        assertEquals(OperatorTransitionResult.Success, coordinator.requestDisarm())
        coordinator.confirmOff()
        coordinator.reportError("no session")
        // After confirmOff the error came from OFF, so recovery to ARMED is refused and only
        // recovery to OFF is allowed.
        assertTrue(coordinator.recoverToArmed() is OperatorTransitionResult.Rejected)
        assertEquals(OperatorTransitionResult.Success, coordinator.recoverToOff())
        assertEquals(OperatorState.OFF, coordinator.getCurrentState())
    }
}
