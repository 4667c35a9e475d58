/*
 * Drives the Operator voice call end to end under Robolectric. Each test launches MainActivity
 * through AndroidHost, signs in party 4101 and reaches the role chooser. It then starts a call in
 * one of two ways: by turning the Hands-Free Operator switch off and on, or from the Operator Chat
 * screen. The app side is read from activeOperatorConversationMode and a2aClient. The server side
 * is read from the single OperatorApi session, which records the party, prompts, mic bytes,
 * finished turns and tool responses. Waits use waitFor, which pumps the main looper against wall
 * time so the app's network and audio threads can make progress.
 */
package com.obrotix.thrallvision.app.operator

import android.view.View
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.OperatorApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/** The app's own Operator call, its turn-taking and the model's tool calls. */
@RunWith(RobolectricTestRunner::class)
class OperatorCallTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    fun closeApp() = AndroidHost.close()

    /** A signed-in user's first start, past the welcome to the role chooser. */
    private fun signedInOnRoleChooser(): MainActivity {
        val activity = AndroidHost.launch()
        activity.signIn()
        AndroidHost.idle(activity, 3_000)
        // tap returns whether a listener ran, so asserting on it fails fast if the welcome never
        // reached its BEGIN button.
        assertTrue(AndroidHost.tap(activity, "BEGIN"))
        AndroidHost.idle(activity, 2_000)
        return activity
    }

    /** A signed-in user on the role chooser switches the Hands-Free Operator off and on again. */
    private fun launchGuideCall(): Pair<MainActivity, OperatorApi.Session> {
        val activity = signedInOnRoleChooser()
        val operatorSwitch = activity.switchBeside("Hands-Free Operator")
        // The switch starts on, so the first click turns it off and the second turns it back on,
        // which starts the call.
        operatorSwitch.performClick()
        operatorSwitch.performClick()
        activity.waitFor("the call") { OperatorApi.sessions.isNotEmpty() }
        // single() fails if the off/on toggle opened more than one session.
        val session = OperatorApi.sessions.single()
        // micBytes above zero means the app is streaming microphone audio to the session.
        activity.waitFor("the greeting and the open mic") { session.micBytes > 0 }
        return activity to session
    }

    @Test
    fun handsFreeSwitchStartsLaunchGuideCallAndSwitchingOffHangsUp() {
        var played = 0L
        // Adds up the bytes written to any AudioTrack during the test, so a nonzero total shows
        // that audio was played out.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        val (activity, session) = launchGuideCall()
        // 4101 is signIn's default party, so the call was opened for the signed-in user.
        assertEquals(4101L, session.partyId)
        assertEquals(MainActivity.OperatorConversationMode.LAUNCH_GUIDE, activity.activeOperatorConversationMode)
        assertTrue(logLines().any { it.contains("setupComplete received") })
        assertTrue("the greeting plays", played > 0)

        // Choosing a role on screen must reach the model as a SYSTEM_UI_UPDATE prompt; only the
        // prefix is matched.
        assertTrue(AndroidHost.tap(activity, "Share my view"))
        activity.waitFor("the role prompt") { session.prompts.any { it.startsWith("SYSTEM_UI_UPDATE: User selected role 'Seeer'") } }
        AndroidHost.tap(activity, "Back")
        // This single click turns the switch off again. The hang-up counts as done only when the
        // session is closed and the client and the mode are both cleared.
        activity.switchBeside("Hands-Free Operator").performClick()
        activity.waitFor("the hang-up") { session.closed && activity.a2aClient == null && activity.activeOperatorConversationMode == null }
    }

    @Test
    fun operatorScreenShowsTheLiveStateAndCallsOnDemandThenHangsUp() {
        val activity = signedInOnRoleChooser()
        assertTrue(AndroidHost.tap(activity, "☰"))
        AndroidHost.idle(activity, 1_000)
        assertTrue(AndroidHost.tap(activity, "Operator Chat"))
        AndroidHost.idle(activity, 1_000)
        // The status line must carry both the glasses and the operator link parts in one text.
        assertTrue(AndroidHost.visibleTexts(activity).any { it.startsWith("Glasses: ") && "Operator link: " in it })

        assertTrue(AndroidHost.tap(activity, "Call the operator"))
        activity.waitFor("the call") { OperatorApi.sessions.isNotEmpty() }
        // A call placed from this screen runs in ON_DEMAND mode, where the switch gives
        // LAUNCH_GUIDE.
        assertEquals(MainActivity.OperatorConversationMode.ON_DEMAND, activity.activeOperatorConversationMode)
        assertTrue(AndroidHost.tap(activity, "Hang up"))
        // single() also asserts that exactly one call was opened.
        activity.waitFor("the hang-up") { OperatorApi.sessions.single().closed && activity.a2aClient == null }
    }

    @Test
    fun callerTurnEndsAfterQuietOrAtSixSecondsAndEachTurnGetsAnAnswer() {
        val (activity, session) = launchGuideCall()
        // 1.5 s of wall time with no speech: quiet alone must not end a turn.
        Thread.sleep(1_500)
        assertEquals("silence is no turn", 0, session.turns.size)

        // 500 ms of speech followed by quiet ends the first turn.
        AndroidHost.speakIntoMic(500)
        activity.waitFor("the end of the first turn") { session.turns.size == 1 }
        // The answer's turnComplete reopens the mic, and the next turn ends the same way.
        activity.waitFor("the mic reopened") { session.turnBytes > 0 }
        AndroidHost.speakIntoMic(500)
        activity.waitFor("the end of the second turn") { session.turns.size == 2 }

        // turnBytes above zero means the mic is streaming again after the second answer.
        activity.waitFor("the mic reopened") { session.turnBytes > 0 }
        val speakingFrom = System.currentTimeMillis()
        // 9 s of unbroken speech cannot end on quiet, so only the cap can end this turn. The 12 s
        // timeout leaves room beyond the speech.
        AndroidHost.speakIntoMic(9_000)
        activity.waitFor("the six-second cap", 12_000) { session.turns.size == 3 }
        val turnMs = System.currentTimeMillis() - speakingFrom
        // The window allows for scheduling delay around six seconds. For example, a turn that ends
        // 6.3 s after speaking began passes, while one that ends only when speech stops, after 9
        // s, fails.
        assertTrue("the turn ended at the cap while the caller spoke ($turnMs ms)", turnMs in 5_500..9_000)
    }

    @Test
    fun toolCallsFromTheModelRunInTheAppAndAreAnswered() {
        val (activity, session) = launchGuideCall()
        // The text reaches the model as if the caller said it. The model's share_stream tool call
        // must be run by the app and answered once.
        activity.a2aClient!!.sendTextPrompt("Please share stream with my friends")
        activity.waitFor("the share_stream reply") { session.toolResponses.size == 1 }
        // share_stream taps the See'er screen's More share; with no cast running it says so, as the button does.
        assertEquals("Action initiated.", session.toolResponses[0].getJSONObject("response").getJSONObject("output").getString("status"))
        // This is the same toast the See'er screen's share button shows when no cast is running.
        assertEquals("Start Live ThrallCast to share your view.", ShadowToast.getTextOfLatestToast())

        activity.a2aClient!!.sendTextPrompt("Navigate to role Watcher")
        activity.waitFor("the navigate_to_role reply") { session.toolResponses.size == 2 }
        // Success is reported before the screen changes, so the Watch'er container is awaited
        // separately.
        assertTrue(session.toolResponses[1].getJSONObject("response").getJSONObject("output").getBoolean("success"))
        activity.waitFor("the Watch'er screen") { activity.watcherHomeContainer.visibility == View.VISIBLE }

        activity.a2aClient!!.sendTextPrompt("Thanks, end call")
        activity.waitFor("the farewell and the hang-up") { session.closed && activity.a2aClient == null }
        // The third tool response is read only after the hang-up, so it must have been sent before
        // the session closed.
        assertEquals("Call ending.", session.toolResponses[2].getJSONObject("response").getJSONObject("output").getString("status"))
    }
}
