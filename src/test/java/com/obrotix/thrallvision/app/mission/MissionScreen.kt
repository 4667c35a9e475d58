package com.obrotix.thrallvision.app.mission

import android.Manifest
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the mission run screen as a user would, for the mission tests. */
object MissionScreen {
    const val STOREFRONT = "6f1d2c3a-8b4e-4f7a-9c21-3e5b7a9d0c11"
    const val SHELTER = "a3c5e7f9-1b2d-4e6f-8a0c-2d4f6b8a0c13"
    const val MARKET = "c7e9a1b3-5d7f-4a2c-9e4b-6f8a0c2e4a15"
    const val FOUNTAIN = "e1a3c5e7-9f1b-4d3e-8c6a-0b2d4f6a8c17"

    /**
     * Launches the app signed in as [party] (Nearby devices already granted) and opens Run Missions
     * with the phone's rear camera, or with the capture [device] used last time.
     */
    fun launchToMissions(party: Long = 4101, device: String? = null): MainActivity {
        val activity = AndroidHost.launch()
        device?.let { activity.getSharedPreferences("ThrallPrefs", 0).edit().putString("selected_device_name", it).commit() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val token = Backend.issueAccessToken(party)
        activity.secureSessionStore.saveTokenPair(token.value, Backend.issueRefreshToken(party), token.expiresAtMs)
        activity.getSharedPreferences("ThrallPrefs", 0).edit().putLong("party_id", party).commit()
        AndroidHost.idle(activity, 3_000)
        tap(activity, "BEGIN")
        AndroidHost.idle(activity, 2_000)
        tap(activity, "Run Missions")
        // The chooser preselects the connected glasses, listed first.
        if (device == null) tap(activity, "Phone rear camera")
        tap(activity, if (device == null) "Use selected device" else "Use this device")
        waitFor(activity, "mission list") { "Your missions" in texts(activity).joinToString() }
        return activity
    }

    /** Opens [title] from the list and waits for its payout panel (PHOTO) or its requirements (VIDEO). */
    fun open(activity: MainActivity, title: String) {
        tap(activity, title)
        waitFor(activity, "mission $title") {
            val shown = texts(activity)
            shown.any { it.startsWith("Preference recorded") || it.startsWith("Preference or receipt") || it.startsWith("🎥 VIDEO") }
        }
    }

    fun texts(activity: MainActivity) = AndroidHost.visibleTexts(activity)

    fun tap(activity: MainActivity, text: String) {
        assertTrue("no visible \"$text\" in ${texts(activity)}", texts(activity).any { text.trim() in it })
        // A checkbox's click reports false (it has no click listener) though it toggles.
        AndroidHost.tap(activity, text)
        AndroidHost.idle(activity, 300)
    }

    /** Lets the main looper and the app's background work run until [condition] holds. */
    fun waitFor(activity: MainActivity, what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            AndroidHost.idle(activity, 100)
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what; on screen: ${texts(activity)}")
    }
}
