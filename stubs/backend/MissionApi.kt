/*
 * Stand-in for the mission API of the app's servers (stubs/backend): the signed-in fulfiller's
 * missions (from missions.json, with their map positions), each task's payout terms (with the
 * SHA-256 of the terms) and payout preference with versions and receipts, evidence uploads that it
 * stores (a receipt with a completion id follows the upload that carries the preference), the VIDEO
 * answer with the SHA-256 and the MP4 duration of what was sent, and live-capture recordings that
 * it finalizes into provisional evidence and commits. Each stored evidence is announced to the
 * fulfiller's LiveLink hub connections as a PerceptionResolved event. The media server's recording
 * of a live capture is made from what the app reports of its publish (seconds and frames): an MP4
 * container of that duration.
 */
package com.obrotix.thrallvision.stubs

import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToLong
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object MissionApi {
    /** One mission assignment and what was done to it. */
    class Mission(val row: JSONObject, val terms: JSONObject?) {
        var intent: JSONObject? = null
        var legacyEvidenceSubmitted = false
        var evidence: JSONObject? = null
        var evidenceBytes: ByteArray? = null
    }

    class Recording(val id: String, val mission: Mission, val bytes: ByteArray, val seconds: Double)

    val missions = ConcurrentHashMap<String, Mission>()
    val liveSessions = ConcurrentHashMap<String, Mission>()
    val provisional = ConcurrentHashMap<String, Recording>()
    /** The recording each finalized live capture became; finalizing again answers the same one. */
    val finalized = ConcurrentHashMap<String, Recording>()
    private var nextCompletionId = 90001L

    fun load() {
        missions.clear(); liveSessions.clear(); provisional.clear(); finalized.clear()
        nextCompletionId = 90001L
        val list = JSONArray(File(System.getProperty("backend.data", "stubs/backend"), "missions.json").readText())
        for (i in 0 until list.length()) {
            val row = list.getJSONObject(i)
            missions[row.getString("missionId").lowercase()] = Mission(row, row.remove("terms") as JSONObject?)
        }
    }

    fun mission(missionId: String) = missions[missionId.lowercase()]

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The terms as the app reads them, with the SHA-256 of their values. */
    fun terms(m: Mission): JSONObject {
        val t = JSONObject().put("assignmentId", m.row.getLong("assignmentId")).put("taskId", m.row.getLong("taskId"))
        listOf("commercialId", "baseMinor", "bonusMaximumMinor", "currency").forEach { t.put(it, m.terms!!.get(it)) }
        return t.put("sha256", sha256(t.toString().toByteArray()))
    }

    /** The mission row as GET /api/v1/mission-fulfillment and the evidence answers give it. */
    fun row(m: Mission): JSONObject = JSONObject(m.row.toString()).apply { m.evidence?.let { put("evidence", it) } }

    /** A minimal MP4: ftyp, moov with an mvhd of [seconds] (timescale 1000), and [payload] in mdat. */
    fun mp4(seconds: Double, payload: ByteArray = ByteArray(0)): ByteArray {
        fun box(type: String, body: ByteArray) = ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        val mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((seconds * 1000).roundToLong().toInt())
            .putInt(0x00010000).putShort(0x0100).put(ByteArray(10))
        listOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach { mvhd.putInt(it) }
        mvhd.put(ByteArray(24)).putInt(2)
        return box("ftyp", "isom".toByteArray() + ByteArray(4) + "isommp41".toByteArray()) + box("moov", box("mvhd", mvhd.array())) + box("mdat", payload)
    }

    /** Duration in seconds from an MP4's moov/mvhd, or null when there is none. */
    fun mp4Seconds(bytes: ByteArray): Double? {
        val buf = ByteBuffer.wrap(bytes)
        fun find(start: Int, end: Int, type: String): Int? {
            var at = start
            while (at + 8 <= end) {
                val size = buf.getInt(at)
                if (String(bytes, at + 4, 4) == type) return at
                if (size < 8) return null
                at += size
            }
            return null
        }
        val moov = find(0, bytes.size, "moov") ?: return null
        val mvhd = find(moov + 8, minOf(bytes.size, moov + buf.getInt(moov)), "mvhd") ?: return null
        return if (bytes[mvhd + 8].toInt() == 1) buf.getLong(mvhd + 32).toDouble() / buf.getInt(mvhd + 28)
            else (buf.getInt(mvhd + 24).toLong() and 0xFFFFFFFFL).toDouble() / buf.getInt(mvhd + 20)
    }

    /**
     * Stores [bytes] as the mission's evidence; with the preference intent [intentId] the intent gets
     * its receipt. Returns the answer, or a refusal.
     */
    fun store(m: Mission, bytes: ByteArray, mimeType: String, source: String, clientCaptureAt: String?, intentId: String?, seconds: Double? = null): MockResponse {
        if (m.evidence != null) return Backend.status(409, "Evidence was already supplied for this task.")
        val video = m.row.optString("requiredEvidenceType") == "VIDEO"
        if (mimeType != if (video) "video/mp4" else "image/jpeg") return Backend.status(415, "This task needs ${if (video) "VIDEO (video/mp4)" else "PHOTO (image/jpeg)"} evidence.")
        if (bytes.isEmpty()) return Backend.status(400, "No evidence was sent.")
        val duration = if (video) seconds ?: mp4Seconds(bytes) ?: return Backend.status(422, "The video is not an MP4.") else null
        val now = Instant.now().toString()
        val evidence = JSONObject().put("evidenceId", UUID.randomUUID().toString()).put("version", 1).put("mimeType", mimeType)
            .put("byteSize", bytes.size).put("sha256", sha256(bytes)).put("acquisitionSource", source).put("clientCaptureAt", clientCaptureAt ?: JSONObject.NULL)
            .put("receivedAtUtc", now).apply { duration?.let { put("durationSeconds", it) } }
        m.evidence = evidence
        m.evidenceBytes = bytes
        m.row.put("state", "EVIDENCE_SUPPLIED")
        if (intentId != null) {
            m.intent!!.put("receiptId", UUID.randomUUID().toString()).put("committedAtUtc", now).put("completionId", nextCompletionId++)
                .put("evidenceId", evidence.getString("evidenceId")).put("state", "EVIDENCE_SUPPLIED").put("acceptanceStatus", "AWAITING_REVIEW")
        } else {
            m.legacyEvidenceSubmitted = true
        }
        val perception = JSONObject().put("publicObservationId", evidence.getString("evidenceId")).put("missionPublicId", m.row.getString("missionId"))
            .put("eventType", "EVIDENCE_RECEIVED").put("resolutionState", "RESOLVED").put("identifierType", "SHA256")
            .put("rawValue", evidence.getString("sha256")).put("observedAtUtc", now)
        Backend.connections("livelinkhub", m.row.getLong("fulfillerPartyId")).forEach { it.send("PerceptionResolved", perception) }
        return Backend.json(201, row(m))
    }
}

internal fun Backend.installMissions() {
    MissionApi.load()
    onReset { MissionApi.load() }
    val base = "/api/v1/mission-fulfillment"

    /** Runs [block] with the caller's mission of the path's mission and task, or refuses. */
    fun task(call: Backend.Call, block: (MissionApi.Mission) -> MockResponse): MockResponse {
        val party = call.partyId ?: return status(401, "Sign in again.")
        val m = MissionApi.mission(call.groups[0])
        if (m == null || m.row.getLong("fulfillerPartyId") != party || m.row.getLong("taskId") != call.groups[1].toLong()) return status(404, "No such task for you.")
        return block(m)
    }

    route("GET", base) { call ->
        val party = call.partyId ?: return@route status(401, "Sign in again.")
        json(200, JSONArray(MissionApi.missions.values.filter { it.row.getLong("fulfillerPartyId") == party }.sortedBy { it.row.getLong("taskId") }.map(MissionApi::row)))
    }
    route("GET", "$base/([^/]+)/tasks/(\\d+)/payout-preference") { call ->
        task(call) { m ->
            if (m.terms == null) return@task status(404, "Payout terms are not published for this task yet.")
            json(200, JSONObject().put("terms", MissionApi.terms(m)).put("intent", m.intent ?: JSONObject.NULL).put("legacyEvidenceSubmitted", m.legacyEvidenceSubmitted))
        }
    }
    route("POST", "$base/([^/]+)/tasks/(\\d+)/payout-preference") { call ->
        task(call) { m ->
            val body = call.json()
            val preference = body.optString("preference")
            when {
                m.terms == null -> status(404, "Payout terms are not published for this task yet.")
                preference !in listOf("IMMEDIATE", "ACCUMULATE") -> status(400, "Unknown preference.")
                body.optLong("assignmentId") != m.row.getLong("assignmentId") -> status(409, "The assignment changed.")
                body.optString("termsSha256") != MissionApi.terms(m).getString("sha256") -> status(409, "The terms changed.")
                m.legacyEvidenceSubmitted || m.intent?.isNull("receiptId") == false -> status(409, "The preference is fixed once evidence is submitted.")
                body.optInt("expectedVersion", -1) != (m.intent?.getInt("version") ?: 0) -> status(409, "The preference changed in another client.")
                else -> {
                    val intent = m.intent ?: JSONObject().put("intentId", UUID.randomUUID().toString()).put("version", 0)
                        .put("receiptId", JSONObject.NULL).put("committedAtUtc", JSONObject.NULL).put("completionId", JSONObject.NULL)
                        .put("missionId", m.row.getString("missionId")).put("assignmentId", m.row.getLong("assignmentId")).put("taskId", m.row.getLong("taskId"))
                        .put("evidenceId", JSONObject.NULL).put("state", "PREFERENCE_RECORDED").put("acceptanceStatus", "NOT_SUBMITTED")
                        .put("captureStatus", "NOT_CAPTURED").put("earningsEligible", false).put("payoutRequested", false)
                    m.intent = intent.put("version", intent.getInt("version") + 1).put("preference", preference).put("selectedAtUtc", Instant.now().toString())
                    json(200, intent)
                }
            }
        }
    }
    route("POST", "$base/([^/]+)/tasks/(\\d+)/evidence") { call ->
        task(call) { m ->
            val intentId = call.request.getHeader("X-TV-Submission-Intent")
            val intent = m.intent
            if (intentId != null && (intent == null || intent.getString("intentId") != intentId ||
                    intent.getInt("version").toString() != call.request.getHeader("X-TV-Preference-Version") ||
                    intent.getString("preference") != call.request.getHeader("X-TV-Payout-Preference"))) {
                return@task status(409, "The payout preference changed. Refresh.")
            }
            MissionApi.store(m, call.request.body.clone().readByteArray(), call.request.getHeader("Content-Type").orEmpty().substringBefore(';'),
                call.request.getHeader("X-Acquisition-Source") ?: "PHONE_CAMERA", call.query("clientCaptureAt"), intentId)
        }
    }
    route("POST", "$base/([^/]+)/tasks/(\\d+)/live-captures") { call ->
        task(call) { m ->
            val id = "mission-" + UUID.randomUUID().toString().take(8)
            MissionApi.liveSessions[id] = m
            json(201, JSONObject().put("streamSessionId", id).put("signalingUrl", "wss://media.streamhost.example/WebRTCApp/websocket"))
        }
    }
    route("POST", "$base/([^/]+)/tasks/(\\d+)/live-captures/([^/]+)/finalize") { call ->
        task(call) { m ->
            val body = call.json()
            val frames = body.optLong("framesPublished")
            val recording = when {
                MissionApi.liveSessions[call.groups[2]] !== m -> return@task status(404, "No such live capture.")
                frames <= 0 -> return@task json(422, JSONObject().put("message", "No frames were published for this capture.").put("code", "NO_FRAMES"))
                else -> MissionApi.finalized.getOrPut(call.groups[2]) {
                    val seconds = body.getDouble("elapsedSeconds")
                    MissionApi.Recording(UUID.randomUUID().toString(), m, MissionApi.mp4(seconds, Buffer().writeUtf8("frames=$frames").readByteArray()), seconds)
                        .also { MissionApi.provisional[it.id] = it }
                }
            }
            json(200, JSONObject().put("provisionalEvidenceId", recording.id).put("durationSeconds", recording.seconds)
                .put("sha256", MissionApi.sha256(recording.bytes)).put("byteSize", recording.bytes.size))
        }
    }
    route("GET", "$base/([^/]+)/tasks/(\\d+)/provisional-evidence/([^/]+)/content") { call ->
        task(call) { m ->
            val recording = MissionApi.provisional[call.groups[2]]?.takeIf { it.mission === m } ?: return@task status(404, "No such recording.")
            MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(recording.bytes))
        }
    }
    route("POST", "$base/([^/]+)/tasks/(\\d+)/provisional-evidence/([^/]+)/commit") { call ->
        task(call) { m ->
            val recording = MissionApi.provisional[call.groups[2]]?.takeIf { it.mission === m } ?: return@task status(404, "No such recording.")
            MissionApi.store(m, recording.bytes, "video/mp4", "LIVE_STREAM_CAPTURE", null, null, recording.seconds)
                .also { if (m.evidence != null) MissionApi.provisional.remove(call.groups[2]) }
        }
    }
}
