/*
 * Drives MainActivity under Robolectric through AndroidHost, while Backend issues tokens and
 * records hub connections and revocations. launchToRoleChooser grants the Bluetooth permissions
 * and can seed a saved session before BEGIN, so that each test starts at the role chooser. The
 * tests follow the full sign-in path: a refused password, success, a silent refresh when the app
 * starts again, and a sign-out that revokes the token. Further tests check the dashboard grant
 * opening as a view intent or being reported as not enabled. They also check the share text
 * produced by COPY, by the operator's share command and by the fallback used when another party is
 * refused.
 */
package com.obrotix.thrallvision.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.obrotix.thrallvision.app.glasses.GlassesDriver
import com.obrotix.thrallvision.app.operator.OperatorForegroundService
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.GlassesBackend
import com.obrotix.thrallvision.stubs.GlassesStandIn
import com.obrotix.thrallvision.stubs.webDashboardEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in, session restore and sign-out, My ThrallVISION and share, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Collects the texts currently shown by the activity.
     */
    private fun texts(activity: MainActivity) = AndroidHost.visibleTexts(activity)

    /** First start up to the role chooser; the user allowed Nearby devices before, so "Share my view" opens the device chooser. */
    private fun launchToRoleChooser(signedIn: Boolean): MainActivity {
        val activity = AndroidHost.launch()
        // Granted before the first idle, so the first start already sees Nearby devices as
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (signedIn) {
            val token = Backend.issueAccessToken(4101)
            // The session is saved through the activity's own store, and the party id goes to
            // ThrallPrefs with commit, so both are written before the app comes up.
            activity.secureSessionStore.saveTokenPair(token.value, Backend.issueRefreshToken(4101), token.expiresAtMs)
            activity.getSharedPreferences("ThrallPrefs", 0).edit().putLong("party_id", 4101).commit()
        }
        // Gives the welcome screen time to appear before BEGIN is tapped.
        AndroidHost.idle(activity, 3_000)
        assertTrue(AndroidHost.tap(activity, "BEGIN"))
        AndroidHost.idle(activity, 2_000)
        return activity
    }

    private fun chooseSeeer(activity: MainActivity) {
        // "Share my view" opens the device chooser, and "Use selected device" continues with the
        // device already selected.
        assertTrue(AndroidHost.tap(activity, "Share my view"))
        AndroidHost.idle(activity, 500)
        assertTrue(AndroidHost.tap(activity, "Use selected device"))
        AndroidHost.idle(activity, 1_000)
    }

    @Test
    fun shareMyViewSignsInThenRestoresAndSignsOut() {
        // Not signed in, so choosing to share leads to the sign-in form.
        var activity = launchToRoleChooser(signedIn = false)
        chooseSeeer(activity)
        assertTrue(texts(activity).toString(), texts(activity).contains("Sign in to ThrallVISION"))

        AndroidHost.type(activity, "Username or e-mail", "seeer@example.com")
        AndroidHost.type(activity, "Password", "not-my-password")
        AndroidHost.tap(activity, "Sign in")
        // A wrong password shows the app's failure text for HTTP 401.
        assertTrue(AndroidHost.idleUntil(activity) { texts(activity).contains(NativeAuthContract.failureMessage(401)) })

        AndroidHost.type(activity, "Password", "see-the-world")
        AndroidHost.tap(activity, "Sign in")
        // COPY appears only on the share screen, which is reached once sign-in succeeds.
        assertTrue(AndroidHost.idleUntil(activity) { texts(activity).contains("COPY") })
        assertFalse(texts(activity).contains("Sign in to ThrallVISION"))
        // After sign-in the app opens a telemetryhub connection in the Seeer role and a
        // livelinkhub connection for party 4101.
        assertTrue(AndroidHost.idleUntil(activity) {
            Backend.connections("telemetryhub", 4101).any { it.role == "Seeer" } && Backend.connections("livelinkhub", 4101).isNotEmpty()
        })

        // Second start with the saved session, its access token expired meanwhile: refreshed silently.
        val usedRefreshToken = activity.secureSessionStore.getRefreshToken()
        // Moves the stored expiry 1 ms into the past. A relaunch with fresh = false keeps storage,
        // so the restore has to refresh the token.
        activity.getSharedPreferences("ThrallPrefs", 0).edit().putLong("access_token_expires_at", System.currentTimeMillis() - 1).commit()
        activity = AndroidHost.launch(fresh = false)
        assertTrue(AndroidHost.idleUntil(activity) { texts(activity).contains("What would you like to do today?") })
        assertFalse(texts(activity).contains("Sign in to ThrallVISION"))
        // A successful refresh replaces the refresh token.
        assertNotEquals(usedRefreshToken, activity.secureSessionStore.getRefreshToken())

        // Kept so that, after sign-out, the test can check that Backend no longer maps this token
        // to a party.
        val token = activity.authenticatedTokenOrNull()!!
        assertTrue(AndroidHost.tap(activity, "☰"))
        AndroidHost.idle(activity, 1_000)
        assertTrue(AndroidHost.tap(activity, "Sign out"))
        assertTrue(AndroidHost.idleUntil(activity) { texts(activity).contains("Sign in to ThrallVISION") })
        // A null party means the sign-out revoked the token at the backend, not only on the
        // device.
        assertNull(Backend.partyOf(token))
        assertNull(activity.authenticatedPartyIdOrNull())
    }

    @Test
    fun myThrallVisionOpensTheGrantInACustomTabOrSaysNotEnabled() {
        val activity = launchToRoleChooser(signedIn = true)
        assertTrue(AndroidHost.tap(activity, "My ThrallVISION"))
        var tab: Intent? = null
        assertTrue(AndroidHost.idleUntil(activity) {
            // Drains started activities until an ACTION_VIEW intent is found; generateSequence
            // stops at the first null.
            tab = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            tab != null
        })
        val url = tab!!.data.toString()
        // The code is 64 uppercase hex characters, and the party id also travels in the URL
        // fragment.
        assertTrue(url, url.matches(Regex("https://portal\\.example/api/auth/web-dashboard#code=[0-9A-F]{64}&partyId=4101")))

        // With the dashboard turned off, the second tap must end in the toast instead of a new
        // tab.
        webDashboardEnabled = false
        assertTrue(AndroidHost.tap(activity, "My ThrallVISION"))
        assertTrue(AndroidHost.idleUntil(activity) { ShadowToast.getTextOfLatestToast() == "My ThrallVISION is not enabled on this server yet." })
    }

    /** Share needs a running ThrallCast; COPY then puts the stand-in's share text for its session on the clipboard. */
    @Test
    fun shareCopyPutsTheBackendShareTextOnTheClipboard() {
        val activity = launchToRoleChooser(signedIn = true)
        // Picks the glasses entry labelled as connected in the device chooser.
        GlassesDriver.shareMyViewWith(activity, "${GlassesStandIn.NAME} (Connected)")
        AndroidHost.type(activity, "Note for your friends (optional)", "On the pier")
        assertTrue(AndroidHost.tap(activity, "COPY"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Without a running cast, COPY only shows this toast and leaves the clipboard empty.
        assertEquals("Start Live ThrallCast to share your view.", ShadowToast.getTextOfLatestToast())
        assertNull(clipboard.primaryClip)

        GlassesDriver.tap(activity, "Start Live ThrallCast")
        // A non-blank activeSessionId means the cast has its backend session, which COPY needs.
        GlassesDriver.waitUntil(activity, "the cast's backend session") { activity.activeSessionId.isNotBlank() }
        assertTrue(AndroidHost.tap(activity, "COPY"))
        // The copy finishes asynchronously, so the test polls the clipboard.
        assertTrue(AndroidHost.idleUntil(activity) { clipboard.primaryClip != null })
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The first line is the sharing line, and the second line is the note in quotes.
        assertTrue(text, text.startsWith("Sam See'er is sharing a live ThrallVISION view.\n\"On the pier\""))
        val session = GlassesBackend.sessions.getValue(activity.activeSessionId)
        // One link for each of live, replay and map, each built from the session's share token.
        listOf("live", "replay", "map").forEach { assertTrue(text, text.contains("https://app.example/s/${session.shareToken}/$it")) }

        // The operator's share_stream opens the system chooser with the same invite.
        activity.sendBroadcast(Intent(OperatorForegroundService.ACTION_OPERATOR_APP_COMMAND).setPackage(activity.packageName)
            .putExtra(OperatorForegroundService.EXTRA_OPERATOR_APP_COMMAND, "share_stream"))
        // Peeks rather than takes, so the next line can still read the chooser intent.
        assertTrue(AndroidHost.idleUntil(activity) { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
        // The chooser wraps an intent whose EXTRA_TEXT is the same text that COPY put on the
        // clipboard.
        assertEquals(text, shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Another party is refused this session's links, so the app builds its own text.
        activity.lifecycleScope.launch(Dispatchers.IO) { activity.executeDirectShare(Backend.issueAccessToken(4103).value, session.id, "", "COPY") }
        // The earlier clip is still present, so this wait ends only when the clipboard text
        // changes to the fallback.
        assertTrue(AndroidHost.idleUntil(activity) { clipboard.primaryClip!!.getItemAt(0).text.startsWith("Your friend is LIVE ThrallCASTING right now!") })
    }
}
