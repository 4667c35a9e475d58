package com.obrotix.thrallvision.app.operator

import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import org.robolectric.shadows.ShadowLog

/** Signs [partyId] in as the account area's sign-in would. */
internal fun MainActivity.signIn(partyId: Long = 4101) {
    val token = Backend.issueAccessToken(partyId)
    secureSessionStore.saveTokenPair(token.value, Backend.issueRefreshToken(partyId), token.expiresAtMs)
    getSharedPreferences("ThrallPrefs", 0).edit().putLong("party_id", partyId).commit()
}

/** Runs the main looper while the app's network and audio threads work, until [done] (within [timeoutMs] of wall time). */
internal fun MainActivity.waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        AndroidHost.idle(this, 50)
        Thread.sleep(20)
    }
}

/** The switch in the row labelled [label], as the user sees it. */
internal fun MainActivity.switchBeside(label: String): Switch {
    fun find(view: android.view.View): TextView? = when {
        view is TextView && view.text == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    val row = find(window.decorView)!!.parent as ViewGroup
    return (0 until row.childCount).map(row::getChildAt).filterIsInstance<Switch>().single()
}

internal fun logLines(): List<String> = ShadowLog.getLogs().map { it.msg }
