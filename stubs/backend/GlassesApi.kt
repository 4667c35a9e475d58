/*
 * Stand-in for the app API's See'er session part (stubs/backend, installed by Backend.start()):
 * registering a ThrallCast session with its share links, ending it, receiving its JPEG frames
 * (POST /api/VideoFrame/{sessionId}: count, bytes and the last JPEG kept), and the telemetry hub's
 * GetActiveSessions, which lists the sessions still live.
 */
package com.obrotix.thrallvision.stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object GlassesBackend {
    /** One registered See'er session and what it uploaded. */
    class Session(val id: String, val partyId: Long, val shareToken: String, val startTime: String) {
        @Volatile var endTime: String? = null
        @Volatile var frames = 0
        @Volatile var bytes = 0L
        @Volatile var lastJpeg: ByteArray? = null
    }

    val sessions = ConcurrentHashMap<String, Session>()
}

internal fun Backend.installGlasses() {
    val sessions = GlassesBackend.sessions
    onReset { sessions.clear() }

    route("POST", "/api/sessions", "app.example") { call ->
        val party = call.partyId ?: return@route status(401, "Sign in to start a session")
        val session = GlassesBackend.Session(UUID.randomUUID().toString(), party, UUID.randomUUID().toString().take(8), Instant.now().toString())
        sessions[session.id] = session
        val links = "https://app.example/s/${session.shareToken}"
        json(200, JSONObject().put("sessionId", session.id).put("shareToken", session.shareToken)
            .put("liveUrl", "$links/live").put("replayUrl", "$links/replay").put("mapUrl", "$links/map"))
    }

    route("POST", "/api/sessions/([^/]+)/end", "app.example") { call ->
        val session = sessions[call.groups[0]] ?: return@route status(404, "No such session")
        if (call.partyId != session.partyId) return@route status(403, "Not your session")
        if (session.endTime == null) session.endTime = Instant.now().toString()
        json(200, JSONObject().put("sessionId", session.id).put("endTime", session.endTime))
    }

    route("POST", "/api/VideoFrame/([^/]+)", "app.example") { call ->
        val session = sessions[call.groups[0]] ?: return@route status(404, "No such session")
        if (call.partyId != session.partyId) return@route status(403, "Not your session")
        if (session.endTime != null) return@route status(409, "Session has ended")
        val jpeg = call.request.body.clone().readByteArray()
        synchronized(session) {
            session.frames++
            session.bytes += jpeg.size
            session.lastJpeg = jpeg
        }
        json(200, JSONObject().put("frames", session.frames))
    }

    onHub("telemetryhub", "GetActiveSessions") { _, _ ->
        JSONArray(sessions.values.filter { it.endTime == null }.sortedBy { it.startTime }.map { session ->
            JSONObject().put("sessionId", session.id).put("operatorName", account(session.partyId)?.displayName ?: "See'er")
                .put("startTime", session.startTime).put("endTime", JSONObject.NULL).put("isActive", true)
                .put("seeerPartyId", session.partyId).put("city", "").put("state", "").put("country", "")
        })
    }
}
