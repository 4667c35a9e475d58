/*
 * Stand-in for the account side of the app's servers (stubs/backend): the auth API at
 * https://backend.example/api/auth (login, refresh, logout, me, web-dashboard), the share link at
 * https://app.example/api/sessions/share-link, and the telemetry hub's RegisterParty and SetRole,
 * which keep each connection's role. Accounts and tokens are the core's (Backend.kt).
 */
package com.obrotix.thrallvision.stubs

import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** While false, web-dashboard answers 404, as a server without My ThrallVISION does; reset() sets it back. */
internal var webDashboardEnabled = true

internal fun Backend.installAuth() {
    onReset { webDashboardEnabled = true }
    val random = SecureRandom()
    fun tokenPair(partyId: Long): JSONObject {
        val access = issueAccessToken(partyId)
        return JSONObject().put("accessToken", access.value).put("refreshToken", issueRefreshToken(partyId))
            .put("accessTokenExpiresAtEpochMilliseconds", access.expiresAtMs).put("partyId", partyId)
    }

    // Body: {"username": <name or e-mail>, "password": <password>}.
    route("POST", "/api/auth/login", "backend.example") { call ->
        val body = call.json()
        val account = accounts.firstOrNull {
            it.username.equals(body.optString("username").trim(), ignoreCase = true) && it.password == body.optString("password")
        } ?: return@route status(401, "Invalid credentials")
        json(200, tokenPair(account.partyId).put("displayName", account.displayName))
    }
    // Body: {"refreshToken": ...}; the refresh token is used up and a new pair issued.
    route("POST", "/api/auth/refresh", "backend.example") { call ->
        val partyId = refreshTokens.remove(call.json().optString("refreshToken")) ?: return@route status(401, "Refresh token not valid")
        json(200, tokenPair(partyId))
    }
    // Revokes the bearer access token and the body's refresh token.
    route("POST", "/api/auth/logout", "backend.example") { call ->
        val access = call.bearer()?.let { tokens.remove(it) }
        val refresh = refreshTokens.remove(call.json().optString("refreshToken"))
        if (access == null && refresh == null) status(401, "Not signed in") else json(200, JSONObject())
    }
    route("GET", "/api/auth/me", "backend.example") { call ->
        val account = call.partyId?.let(::account) ?: return@route status(401, "Not signed in")
        json(200, JSONObject().put("authenticated", true).put("partyId", account.partyId)
            .put("username", account.username).put("displayName", account.displayName))
    }
    // Body: {"partyId", "clientInstanceId"}; the grant's code is good for 60 s.
    route("POST", "/api/auth/web-dashboard", "backend.example") { call ->
        val partyId = call.partyId ?: return@route status(401, "Not signed in")
        if (!webDashboardEnabled) return@route status(404, "Not found")
        if (call.json().optLong("partyId") != partyId) return@route status(403, "Party mismatch")
        val code = ByteArray(32).also(random::nextBytes).joinToString("") { "%02X".format(it) }
        json(200, JSONObject().put("partyId", partyId).put("destination", "/participant").put("code", code)
            .put("expiresUtc", Instant.now().plusSeconds(60).toString()))
    }
    // Body: {"sessionId", "note"}; the text names the sharing account and carries the links of the
    // session it registered (GlassesBackend.sessions); another party's or an unknown session is refused.
    route("POST", "/api/sessions/share-link", "app.example") { call ->
        val account = call.partyId?.let(::account) ?: return@route status(401, "Not signed in")
        val body = call.json()
        val sessionId = body.optString("sessionId").takeIf { it.isNotBlank() } ?: return@route status(400, "sessionId required")
        val session = GlassesBackend.sessions[sessionId] ?: return@route status(404, "No such session")
        if (session.partyId != account.partyId) return@route status(403, "Not your session")
        val token = session.shareToken
        val links = listOf("live", "replay", "map").associateWith { "https://app.example/s/$token/$it" }
        val note = body.optString("note").trim().let { if (it.isEmpty()) "" else "\"$it\"\n" }
        val text = "${account.displayName} is sharing a live ThrallVISION view.\n$note" +
            "Watch live: ${links["live"]}\nReplay: ${links["replay"]}\nMap: ${links["map"]}"
        json(200, JSONObject().put("shareText", text).put("shareToken", token).put("liveUrl", links["live"])
            .put("replayUrl", links["replay"]).put("mapUrl", links["map"]))
    }

    for (method in listOf("RegisterParty", "SetRole")) {
        onHub("telemetryhub", method) { conn, args: JSONArray ->
            requireNotNull(conn.partyId) { "Not signed in" }
            conn.role = args.getString(0)
            println("[BACKEND] telemetryhub $method: party ${conn.partyId} as ${conn.role}")
            null
        }
    }
}
