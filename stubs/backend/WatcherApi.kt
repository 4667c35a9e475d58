/*
 * Watch'er part of the backend stand-in (stubs/backend): the hub methods and events of the watcher
 * side routed between connected clients (See'er GPS and presence, watch requests, talk channels,
 * LiveLink requests to a stream's host group), the voice-bid endpoints, the mission sources the
 * watcher map reads, and the Verto JSON-RPC signalling socket (wss://voice-backend.example/verto)
 * that SipClient dials. State lives in WatcherState and is cleared on reset.
 */
package com.obrotix.thrallvision.stubs

import com.obrotix.thrallvision.stubs.Backend.HubConnection
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** What the Watch'er stand-in holds, for its routes and for tests to read. */
object WatcherState {
    /** A See'er's presence: the GPS it sent, its stream and how it shows it. */
    class SeeEr(val partyId: Long) {
        var latitude = 0.0
        var longitude = 0.0
        var lastSeen = ""
        var located = false
        var isPublic = true
        var sessionId = ""
        var casting = false
        var available = false
    }

    class Bid(val id: String, val sessionCode: String, val seeerPartyId: Long, val watcherPartyId: Long, val cents: Int) {
        var status = "pending"
    }

    class Talk(val id: String, val streamSessionId: String, val callerPartyId: Long, val room: String) {
        var ended = false
    }

    class VertoCall(val callId: String, val destination: String, val callerIdName: String) {
        var ended = false
    }

    val seeers = ConcurrentHashMap<Long, SeeEr>()
    val bids = ConcurrentHashMap<String, Bid>()
    val talks = ConcurrentHashMap<String, Talk>()
    val vertoCalls = CopyOnWriteArrayList<VertoCall>()
    /** SendTelemetry lines as (sessionId, data). */
    val telemetry = CopyOnWriteArrayList<Pair<String, String>>()
    /** The last ReportSuperWatcherReadiness of each party. */
    val readiness = ConcurrentHashMap<Long, JSONObject>()
    /** Availability broadcasts: partyId, sessionId (or null), phones, note. */
    val availability = CopyOnWriteArrayList<JSONObject>()

    fun clear() {
        seeers.clear(); bids.clear(); talks.clear(); vertoCalls.clear(); telemetry.clear(); readiness.clear(); availability.clear()
    }
}

internal fun Backend.installWatcher() {
    onReset { WatcherState.clear() }
    val tel = "telemetryhub"
    val ll = "livelinkhub"
    val state = WatcherState

    fun party(conn: HubConnection) = conn.partyId ?: throw IllegalStateException("authenticated party required")
    fun seeer(conn: HubConnection) = state.seeers.getOrPut(party(conn)) { WatcherState.SeeEr(party(conn)) }
    fun name(partyId: Long?) = partyId?.let { account(it)?.displayName } ?: "Guest"
    fun toParty(partyId: Long, target: String, vararg args: Any?) = connections(tel, partyId).forEach { it.send(target, *args) }
    /** Telemetry connections of the See'ers streaming [sessionId]. */
    fun sessionHosts(sessionId: String) =
        state.seeers.values.filter { it.casting && it.sessionId == sessionId }.flatMap { connections(tel, it.partyId) }
    fun streamHosts(streamId: String) = connections(ll).filter { "host:$streamId" in it.groups }
    /** The LiveLink connection [connectionId], when [host] hosts [streamId]. */
    fun hostTarget(host: HubConnection, connectionId: String, streamId: String): HubConnection {
        check("host:$streamId" in host.groups) { "only the stream's host may do this" }
        return connections(ll).firstOrNull { it.id == connectionId } ?: throw IllegalArgumentException("no connection $connectionId")
    }

    // ---- Telemetry hub: presence, sessions, watch requests, talk channels ----
    onHub(tel, "SendGpsLocation") { conn, a ->
        seeer(conn).apply {
            latitude = a.getDouble(0); longitude = a.getDouble(1); lastSeen = Instant.ofEpochMilli(a.getLong(3)).toString(); located = true
        }
        null
    }
    onHub(tel, "SetStreamVisibility") { conn, a -> seeer(conn).isPublic = a.getBoolean(0); null }
    onHub(tel, "ReportSuperWatcherReadiness") { conn, a -> state.readiness[party(conn)] = a.getJSONObject(0); null }
    fun available(conn: HubConnection, sessionId: String?, phones: JSONArray, note: String): Any? {
        seeer(conn).available = true
        state.availability += JSONObject().put("partyId", party(conn)).put("sessionId", sessionId ?: JSONObject.NULL).put("phones", phones).put("note", note)
        return null
    }
    onHub(tel, "BroadcastAvailability") { conn, a -> available(conn, null, a.getJSONArray(0), a.getString(1)) }
    onHub(tel, "BroadcastAvailabilityForSession") { conn, a -> available(conn, a.getString(0), a.getJSONArray(1), a.getString(2)) }
    onHub(tel, "JoinSession") { conn, a ->
        val sessionId = a.getString(0)
        conn.groups += "session:$sessionId"
        if (a.getString(1) == "Seeer") seeer(conn).apply { this.sessionId = sessionId; casting = true }
        null
    }
    onHub(tel, "LeaveSession") { conn, a ->
        val sessionId = a.getString(0)
        conn.groups -= "session:$sessionId"
        state.seeers[conn.partyId]?.takeIf { it.sessionId == sessionId }?.casting = false
        null
    }
    onHub(tel, "SendTelemetry") { conn, a ->
        state.telemetry += a.getString(0) to a.getString(1)
        connections(tel).filter { it !== conn && "session:${a.getString(0)}" in it.groups }.forEach { it.send("ReceiveTelemetry", conn.id, a.getString(1)) }
        null
    }
    onHub(tel, "GetAllActiveSeeErs") { _, _ ->
        JSONArray(state.seeers.values.filter { it.located && connections(tel, it.partyId).isNotEmpty() }.map {
            JSONObject().put("partyId", it.partyId).put("latitude", it.latitude).put("longitude", it.longitude).put("lastSeen", it.lastSeen)
                .put("isThrallCasting", it.casting).put("pseudoName", name(it.partyId)).put("isPublicStream", it.isPublic)
                .put("role", "Seeer").put("isOnline", true).put("sessionId", it.sessionId)
        })
    }
    onHub(tel, "RequestFeedAccess") { conn, a -> toParty(a.getLong(0), "ReceiveWatchRequest", party(conn), name(conn.partyId)); null }
    onHub(tel, "AcceptWatchRequest") { _, a -> toParty(a.getLong(0), "WatchRequestAccepted", a.getString(1)); null }
    onHub(tel, "DeclineWatchRequest") { conn, a -> toParty(a.getLong(0), "WatchRequestDeclined", party(conn), name(conn.partyId)); null }
    onHub(tel, "RequestTalkChannel") { conn, a ->
        val id = UUID.randomUUID().toString()
        val talk = WatcherState.Talk(id, a.getString(0), party(conn), "talk_" + id.replace("-", "").take(11))
        state.talks[id] = talk
        (sessionHosts(talk.streamSessionId) + connections(tel, talk.callerPartyId)).distinct()
            .forEach { it.send("OnTalkRequested", id, talk.streamSessionId, talk.callerPartyId, name(talk.callerPartyId), talk.room, true) }
        null
    }
    onHub(tel, "EndTalkChannel") { conn, a ->
        val talk = state.talks[a.getString(1)] ?: throw IllegalArgumentException("no talk session ${a.getString(1)}")
        if (!talk.ended) {
            talk.ended = true
            (sessionHosts(talk.streamSessionId) + connections(tel, talk.callerPartyId)).distinct()
                .forEach { it.send("OnTalkEnded", talk.id, talk.streamSessionId, party(conn)) }
        }
        null
    }

    // ---- LiveLink hub: a watcher asks the stream's host group; the host approves, mutes or drops ----
    onHub(ll, "JoinStreamHostGroup") { conn, a -> conn.groups += "host:${a.getString(0)}"; null }
    onHub(ll, "LeaveStreamGroup") { conn, a -> conn.groups -= "host:${a.getString(0)}"; null }
    onHub(ll, "RequestLiveLink") { conn, a ->
        streamHosts(a.getString(0)).forEach { it.send("LiveLinkRequested", a.getString(0), conn.id, conn.partyId, name(conn.partyId)) }
        null
    }
    onHub(ll, "ApproveLiveLink") { conn, a -> hostTarget(conn, a.getString(0), a.getString(1)).send("LiveLinkApproved", a.getString(1)); null }
    onHub(ll, "ForceMuteLiveLink") { conn, a -> hostTarget(conn, a.getString(0), a.getString(1)).send("ForceMute"); null }
    onHub(ll, "DropLiveLink") { conn, a ->
        val streamId = a.getString(1)
        // The host drops a watcher; a watcher dropping its own link tells the host group.
        if ("host:$streamId" in conn.groups) hostTarget(conn, a.getString(0), streamId).send("LiveLinkDropped", streamId)
        else streamHosts(streamId).forEach { it.send("LiveLinkEnded", streamId, conn.id) }
        null
    }

    // ---- Voice bids ----
    fun createBid(sessionCode: String, seeerPartyId: Long, watcherPartyId: Long?, cents: Int): MockResponse {
        val seeerParty = seeerPartyId.takeIf { it > 0 }
            ?: state.seeers.values.firstOrNull { it.casting && it.sessionId == sessionCode }?.partyId
            ?: return status(404, "No See'er streams session $sessionCode")
        if (watcherPartyId == null || watcherPartyId <= 0) return status(401, "Watcher identity required")
        if (cents <= 0) return status(400, "An offer is at least 1¢/min")
        val bid = WatcherState.Bid(UUID.randomUUID().toString(), sessionCode, seeerParty, watcherPartyId, cents)
        state.bids[bid.id] = bid
        toParty(seeerParty, "ReceiveVoiceBid", bid.id, name(watcherPartyId), cents, sessionCode)
        return json(201, JSONObject().put("bidId", bid.id).put("status", bid.status))
    }
    route("POST", "/api/v1/sessions/([^/]+)/voice-bids") { call ->
        val watcher = call.partyId ?: return@route status(401, "Sign-in required")
        val body = call.json()
        createBid(call.groups[0], body.optLong("seeerPartyId"), watcher, body.optInt("centsPerMinute"))
    }
    route("POST", "/api/voice/bid/create") { call ->
        val body = call.json()
        createBid(body.getString("sessionCode"), body.optLong("seeerPartyId"), call.partyId ?: body.optLong("watcherPartyId"), body.optInt("offeredCentsPerMinute"))
    }
    route("POST", "/api/voice/bid/respond") { call ->
        val body = call.json()
        val bid = state.bids[body.optString("bidId")] ?: return@route status(404, "Unknown bid")
        val type = body.optString("responseType").lowercase()
        if (type !in setOf("accepted", "declined", "countered")) return@route status(400, "responseType is accepted, declined or countered")
        if (bid.status != "pending") return@route status(409, "Bid already ${bid.status}")
        bid.status = type
        val counter = if (body.isNull("counterCentsPerMinute")) null else body.optInt("counterCentsPerMinute")
        val accepted = type == "accepted"
        toParty(bid.watcherPartyId, "ReceiveVoiceBidResponse", bid.id, type, if (accepted) bid.cents else 0, counter,
            if (accepted) "voice_" + bid.id.replace("-", "").take(10) else null)
        json(200, JSONObject().put("bidId", bid.id).put("status", type))
    }

    // ---- Mission sources: every live See'er stream is a source the watcher map can play ----
    route("GET", "/api/v1/missions/([^/]+)/sources") { call ->
        call.partyId ?: return@route status(401, "Sign-in required")
        val live = state.seeers.values.filter { it.casting }.sortedBy { it.partyId }
        json(200, JSONObject().put("missionId", call.groups[0]).put("sources", JSONArray(live.mapIndexed { i, s ->
            JSONObject().put("missionStreamId", i + 1).put("partyId", s.partyId).put("displayName", name(s.partyId)).put("form", "POV")
                .put("subtype", "glasses").put("presence", "LIVE").put("role", "Seeer").put("streamId", s.sessionId)
                .put("antApplication", "WebRTCApp").put("sourceMode", "LIVE").put("isLive", true).put("isPlayable", true)
        })))
    }

    // ---- Verto signalling: login, then invites are answered and byes end the calls ----
    webSocket("/verto", "voice-backend.example") { _ ->
        object : WebSocketListener() {
            var loggedIn = false
            val nextId = AtomicInteger(1000)

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                val params = message.optJSONObject("params") ?: JSONObject()
                fun reply(result: JSONObject) = webSocket.send(JSONObject().put("jsonrpc", "2.0").put("id", message.opt("id")).put("result", result).toString())
                fun fail(code: Int, reason: String) = webSocket.send(
                    JSONObject().put("jsonrpc", "2.0").put("id", message.opt("id")).put("error", JSONObject().put("code", code).put("message", reason)).toString()
                )
                when (message.optString("method")) {
                    "login" -> if (params.optString("login").isNotBlank() && params.optString("passwd").isNotBlank()) {
                        loggedIn = true
                        reply(JSONObject().put("message", "logged in").put("sessid", params.optString("sessid")))
                    } else fail(-32001, "Authentication Required")
                    "verto.invite" -> if (!loggedIn) fail(-32000, "Authentication Required") else {
                        val dialog = params.getJSONObject("dialogParams")
                        val callId = dialog.getString("callID")
                        state.vertoCalls += WatcherState.VertoCall(callId, dialog.getString("destination_number"), dialog.optString("caller_id_name"))
                        reply(JSONObject().put("message", "CALL CREATED").put("callID", callId))
                        // The answer sent back is the caller's own offer SDP with only
                        // a=setup:actpass changed to a=setup:active, so it repeats the caller's
                        // ICE credentials, fingerprint and codecs; a real Verto server answers
                        // with an SDP describing its own media endpoint.
                        val answer = params.optString("sdp").replace("a=setup:actpass", "a=setup:active")
                        webSocket.send(JSONObject().put("jsonrpc", "2.0").put("id", nextId.getAndIncrement()).put("method", "verto.answer")
                            .put("params", JSONObject().put("callID", callId).put("sdp", answer)).toString())
                    }
                    "verto.bye" -> {
                        val callId = params.optJSONObject("dialogParams")?.optString("callID")
                        val call = state.vertoCalls.firstOrNull { it.callId == callId && !it.ended }
                        if (call == null) fail(-32002, "CALL DOES NOT EXIST") else {
                            call.ended = true
                            reply(JSONObject().put("message", "CALL ENDED").put("callID", callId))
                        }
                    }
                    else -> fail(-32601, "Method not found")
                }
            }
        }
    }
}
