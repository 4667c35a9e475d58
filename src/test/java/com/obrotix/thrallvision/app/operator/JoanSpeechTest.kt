/*
 * Checks Joan's spoken prompts. The welcome plays from local audio, while the sign-in prompt is
 * fetched from the synthesis endpoint, written to the cache and played through a MediaPlayer.
 * openSignIn stores an operator-key profile, records every MediaPlayer shadow created, launches
 * the app and walks to sign-in. One test finds the player of the synthesized file and shows that
 * starting a call with the operator key ends it. The other delays synthesis and shows that a
 * prompt stopped mid-download is never played and leaves no cached file.
 */
package com.obrotix.thrallvision.app.operator

import android.media.MediaPlayer
import android.view.KeyEvent
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.OperatorApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Joan's prompts, local or synthesized, and her yielding to a live call. */
@RunWith(RobolectricTestRunner::class)
class JoanSpeechTest {
    @After
    fun closeApp() = AndroidHost.close()

    /**
     * Filled in creation order by the create listener registered in openSignIn.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    /** Launches with the Baton's operator key set, hears the welcome, and opens sign-in, whose prompt is synthesized. */
    private fun openSignIn(synthesisDelayMs: Long = 0): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("ThrallPrefs", 0).edit()
            .putString("baton_profiles", """[{"keyCode":${KeyEvent.KEYCODE_BUTTON_1},"semanticEvent":"OPERATOR_TRIGGER"}]""").commit()
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        val activity = AndroidHost.launch()
        OperatorApi.synthesisDelayMs = synthesisDelayMs
        AndroidHost.idle(activity, 3_000)
        // The welcome must come from local audio, not from synthesis.
        assertTrue(logLines().any { it.startsWith("[JOAN-SPEECH] Playing authentic Joan audio for prompt: Welcome to ThrallVISION") })

        assertTrue(AndroidHost.tap(activity, "BEGIN"))
        AndroidHost.idle(activity, 2_000)
        assertTrue(AndroidHost.tap(activity, "Explore"))
        return activity
    }

    @Test
    fun welcomePlaysItsRawPromptOthersAreSynthesizedAndALiveCallSilencesJoan() {
        val activity = openSignIn()
        // No session: the login screen's prompt has no raw id, so the stand-in synthesizes it.
        fun synthesizedPrompt() = activity.cacheDir.listFiles()?.firstOrNull { it.name.startsWith("joan_speech") }
            ?.let { file -> players.lastOrNull { it.dataSource == DataSource.toDataSource(file.absolutePath) } }
        // Waits until the player whose data source is the cached speech file has started.
        activity.waitFor("the synthesized prompt") { synthesizedPrompt()?.state == ShadowMediaPlayer.State.STARTED }
        // clone() reads each recorded body without consuming it; exactly one synthesis request was
        // made, carrying the sign-in prompt as JSON.
        val synthesized = Backend.served.filter { it.requestUrl?.encodedPath == "/api/voices/synthesize" }.map { it.body.clone().readUtf8() }
        assertEquals(listOf("""{"text":"Sign in to continue to ThrallVISION."}"""), synthesized)

        val prompt = synthesizedPrompt()!!
        activity.signIn()
        // The Baton's operator key starts a call while the prompt still plays: Joan stops at once.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1))
        // END is the shadow's state after release, so the prompt was ended rather than paused.
        assertEquals(ShadowMediaPlayer.State.END, prompt.state)
        activity.waitFor("the call") { OperatorApi.sessions.isNotEmpty() }
    }

    @Test
    fun aPromptStoppedWhileItsSpeechDownloadsIsNotPlayedAfterwards() {
        val activity = openSignIn(synthesisDelayMs = 1_000)
        activity.waitFor("the synthesis request") { Backend.served.any { it.requestUrl?.encodedPath == "/api/voices/synthesize" } }
        // Counts the players before the call starts, so any player created for the late download
        // would show up.
        val before = players.size
        activity.signIn()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1))
        // Three seconds of wall time outlast the 1 s synthesis delay, so the download has finished
        // by the check.
        val downloaded = System.currentTimeMillis() + 3_000
        activity.waitFor("the download's end") { System.currentTimeMillis() > downloaded }
        assertEquals(before, players.size)
        // The downloaded speech file is not left in the cache.
        assertTrue(activity.cacheDir.listFiles().orEmpty().none { it.name.startsWith("joan_speech") })
    }
}
