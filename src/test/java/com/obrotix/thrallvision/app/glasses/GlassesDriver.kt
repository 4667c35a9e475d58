package com.obrotix.thrallvision.app.glasses

import android.content.Context
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLog

/** Drives the app as a signed-in See'er would, for the glasses tests. */
internal object GlassesDriver {
    /** Launches, signs in the stand-in See'er (party 4101) and passes the welcome splash to the role chooser. */
    fun launchSignedIn(): MainActivity {
        val activity = AndroidHost.launch()
        val token = Backend.issueAccessToken(4101)
        activity.secureSessionStore.saveTokenPair(token.value, Backend.issueRefreshToken(4101), token.expiresAtMs)
        activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).edit().putLong("party_id", 4101).commit()
        AndroidHost.idle(activity, 3_000)
        tap(activity, "BEGIN", 2_000)
        return activity
    }

    /** Share my view, through the Nearby devices round trip, choosing [device] in the capture-device dialog. */
    fun shareMyViewWith(activity: MainActivity, device: String) {
        tap(activity, "Share my view", 1_500)
        tap(activity, device, 200)
        tap(activity, "Use selected device", 1_000)
    }

    fun tap(activity: MainActivity, text: String, idleMs: Long = 500) {
        assertTrue("no \"$text\" on screen: ${AndroidHost.visibleTexts(activity)}", AndroidHost.tap(activity, text))
        AndroidHost.idle(activity, idleMs)
    }

    /** Lets the clock run (and real time pass, for the network) until [condition] holds. */
    fun waitUntil(activity: MainActivity, what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; log:\n" + appLog().takeLast(40).joinToString("\n"))
            AndroidHost.idle(activity, 100)
            Thread.sleep(10)
        }
    }

    fun appLog(): List<String> = ShadowLog.getLogsForTag("ThrallVISION").map { it.msg }
}
