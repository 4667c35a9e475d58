package com.obrotix.thrallvision.app.watcher

import android.view.View
import android.view.ViewGroup
import com.microsoft.signalr.Action1
import com.microsoft.signalr.Action2
import com.microsoft.signalr.Action3
import com.microsoft.signalr.Action4
import com.microsoft.signalr.Action5
import com.microsoft.signalr.Action6
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.obrotix.thrallvision.app.ApiOrigin
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.maps.StandInMap
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** Lets the main looper run while the hubs' threads work, until [done] holds. */
fun waitFor(activity: MainActivity, what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting for $what; log: ${AndroidHost.newLogLines().takeLast(15)}", System.currentTimeMillis() < end)
        Thread.sleep(40)
        AndroidHost.idle(activity, 40)
    }
}

/** Signs [partyId] in on the app's sign-in screen (opened when not up) with its accounts.json credentials; the app connects both hubs. */
fun signIn(activity: MainActivity, partyId: Long) {
    if ("Sign in to ThrallVISION" !in AndroidHost.visibleTexts(activity)) activity.onAuthenticationRequired()
    AndroidHost.idle(activity, 1_000)
    val account = Backend.account(partyId)!!
    assertTrue(AndroidHost.type(activity, "Username or e-mail", account.username) && AndroidHost.type(activity, "Password", account.password))
    tap(activity, "Sign in")
    waitFor(activity, "hubs connected") { activity.signalRManager.isConnected() && Backend.connections("livelinkhub", partyId).isNotEmpty() }
}

/** Seeds a signed-in [partyId]; the app connects no hubs for it until a sign-in or a restore. */
fun seedSession(activity: MainActivity, partyId: Long) {
    val token = Backend.issueAccessToken(partyId)
    activity.secureSessionStore.saveTokenPair(token.value, Backend.issueRefreshToken(partyId), token.expiresAtMs)
    activity.getSharedPreferences("ThrallPrefs", 0).edit().putLong("party_id", partyId).commit()
}

/** From the first-run splash to the watcher map, as a user taps: BEGIN, the Explore card and, unless signed in, sign-in as Wendy (4102). */
fun openWatcherMap(activity: MainActivity) {
    StandInMap.current = null
    AndroidHost.idle(activity, 3_000)
    assertTrue(AndroidHost.tap(activity, "BEGIN"))
    AndroidHost.idle(activity, 2_000)
    assertTrue(AndroidHost.tap(activity, "Explore"))
    AndroidHost.idle(activity, 1_000)
    if ("Sign in to ThrallVISION" in AndroidHost.visibleTexts(activity)) signIn(activity, 4102)
    waitFor(activity, "map ready") { activity.activeWatcherMapFragment != null && StandInMap.current != null }
}

/** Refreshes the map's stream list and picks the stream at [position] (0 is "Select a stream..."). */
fun selectStream(activity: MainActivity, position: Int) {
    tap(activity, "Refresh")
    val spinner = activity.requireViewById<android.widget.Spinner>(com.obrotix.thrallvision.app.R.id.streamSelectorSpinner)
    waitFor(activity, "streams listed") { (spinner.adapter?.count ?: 0) > position }
    spinner.setSelection(position)
    AndroidHost.idle(activity, 200)
}

fun tap(activity: MainActivity, text: String) {
    assertTrue("no visible \"$text\" in ${AndroidHost.visibleTexts(activity)}", AndroidHost.tap(activity, text))
    AndroidHost.idle(activity, 100)
}

fun <T : View> views(root: View, type: Class<T>): List<T> =
    (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
        ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

/** The other party: a plain SignalR client on both hubs, recording the events it is told to listen for. */
class Peer(val partyId: Long) {
    val token = Backend.issueAccessToken(partyId).value
    val telemetry: HubConnection = hub("telemetryhub")
    val liveLink: HubConnection = hub("livelinkhub")
    val events = CopyOnWriteArrayList<List<String?>>()

    init {
        telemetry.start().blockingAwait()
        liveLink.start().blockingAwait()
    }

    private fun hub(name: String) = HubConnectionBuilder.create("${ApiOrigin.configured}/$name").withAccessTokenProvider(Single.just(token)).build()

    /** Records [target] events of [arity] arguments, each read as text. */
    fun listen(connection: HubConnection, target: String, arity: Int) {
        val s = String::class.java
        fun add(vararg args: String?) { events += listOf(target, *args) }
        when (arity) {
            1 -> connection.on(target, Action1<String> { a -> add(a) }, s)
            2 -> connection.on(target, Action2<String, String> { a, b -> add(a, b) }, s, s)
            3 -> connection.on(target, Action3<String, String, String> { a, b, c -> add(a, b, c) }, s, s, s)
            4 -> connection.on(target, Action4<String, String, String, String> { a, b, c, d -> add(a, b, c, d) }, s, s, s, s)
            5 -> connection.on(target, Action5<String, String, String, String, String> { a, b, c, d, e -> add(a, b, c, d, e) }, s, s, s, s, s)
            else -> connection.on(target, Action6<String, String, String, String, String, String> { a, b, c, d, e, f -> add(a, b, c, d, e, f) }, s, s, s, s, s, s)
        }
    }

    /** Waits for the next [target] event and takes it. */
    fun next(activity: MainActivity, target: String): List<String?> {
        waitFor(activity, "$target at party $partyId") { events.any { it[0] == target } }
        return events.first { it[0] == target }.also { events.remove(it) }
    }

    fun invoke(connection: HubConnection, method: String, vararg args: Any?) = connection.invoke(method, *args).blockingAwait()

    /**
     * A See'er streaming at a GPS position: its session registered on the backend as ThrallCast does
     * (unless [sessionId] names one only the hub knows), joined and hosting its LiveLink group; returns the session id.
     */
    fun streamLive(latitude: Double, longitude: Double, sessionId: String = call("/api/sessions", JSONObject()).use { JSONObject(it.body!!.string()).getString("sessionId") }): String {
        invoke(telemetry, "SendGpsLocation", latitude, longitude, 5.0, System.currentTimeMillis(), "gps")
        invoke(telemetry, "JoinSession", sessionId, "Seeer")
        invoke(liveLink, "JoinStreamHostGroup", sessionId)
        return sessionId
    }

    /** A JSON POST to the app API with this party's token; returns the status. */
    fun post(path: String, body: JSONObject): Int = call(path, body).use { it.code }

    private fun call(path: String, body: JSONObject) = OkHttpClient().newCall(Request.Builder().url("${ApiOrigin.configured}$path")
        .header("Authorization", "Bearer $token").post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute()

    fun close() {
        telemetry.stop().blockingAwait()
        liveLink.stop().blockingAwait()
    }
}
