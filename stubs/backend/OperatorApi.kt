/*
 * Stand-in for the operator voice service (stubs/backend), whose model can't be had. It serves the
 * app's operator socket wss://voice-backend.example/api/ws-operator and the speech synthesis
 * endpoint https://voice-backend.example/api/voices/synthesize (both on the core server). The
 * socket checks the Bearer token and the mission header, sends setupComplete, greets, and answers
 * each caller turn (audioStreamEnd) or text prompt with a tone whose length follows the input, then
 * turnComplete. A text that names a tool the app handles ("end call", "navigate to role Seeer",
 * ...) gets a toolCall first, and the answer follows its toolResponse. Synthesis returns a WAV clip
 * made from the text.
 */
package com.obrotix.thrallvision.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object OperatorApi {
    /** One operator call as the stand-in saw it. */
    class Session(val partyId: Long, val missionId: String?, val agentReference: String?, internal val socket: WebSocket) {
        val prompts = CopyOnWriteArrayList<String>()
        val toolResponses = CopyOnWriteArrayList<JSONObject>()
        /** Caller turns that ended with audioStreamEnd, each as its number of audio bytes. */
        val turns = CopyOnWriteArrayList<Long>()
        @Volatile var micBytes = 0L
        @Volatile var turnBytes = 0L
        @Volatile var closed = false
    }

    val sessions = CopyOnWriteArrayList<Session>()

    /** How long each synthesized clip's body takes to arrive, as on a slow network (a test's setting). */
    @Volatile var synthesisDelayMs = 0L

    /** The model's tools the app handles; a caller's text names one with underscores or spaces. */
    private val tools = listOf(
        "navigate_to_role", "share_stream", "start_pov_stream", "stop_pov_stream",
        "accept_pending_mission", "decline_pending_mission", "end_call"
    )

    /** Drops every open call from the service's side, as when the operator service ends it. */
    fun hangUp() = sessions.filterNot { it.closed }.forEach { it.socket.close(1000, "Operator ended the call") }

    internal fun serve(request: RecordedRequest): MockResponse {
        val partyId = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let(Backend::partyOf)
            ?: return Backend.status(401, "A valid Bearer token is required")
        val missionId = request.getHeader("X-ThrallVISION-Mission-Id")
        if (missionId != null && !missionId.matches(Regex("[A-Za-z0-9_-]{1,64}"))) return Backend.status(400, "Malformed mission id")
        return MockResponse().withWebSocketUpgrade(Listener(partyId, missionId, request.getHeader("X-ThrallVISION-Agent-Reference")))
    }

    private class Listener(val partyId: Long, val missionId: String?, val agentReference: String?) : WebSocketListener() {
        lateinit var session: Session
        /** The answer owed after the pending toolResponse, in milliseconds of audio. */
        @Volatile var answerAfterTool = 0L

        override fun onOpen(webSocket: WebSocket, response: Response) {
            session = Session(partyId, missionId, agentReference, webSocket).also { sessions += it }
            webSocket.send("""{"setupComplete":{}}""")
            answer(webSocket, 400)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            message.optJSONObject("realtimeInput")?.let { input ->
                input.optJSONObject("audio")?.let {
                    val bytes = Base64.getDecoder().decode(it.getString("data")).size
                    session.micBytes += bytes
                    session.turnBytes += bytes
                }
                if (input.optBoolean("audioStreamEnd")) {
                    val turn = session.turnBytes
                    session.turns += turn
                    session.turnBytes = 0
                    // 16 kHz PCM16 is 32 bytes a millisecond; the answer is half as long as the turn.
                    answer(webSocket, turn / 64)
                }
            }
            message.optJSONObject("clientContent")?.optJSONArray("turns")?.let { turns ->
                val said = (0 until turns.length()).flatMap { t ->
                    val parts = turns.getJSONObject(t).optJSONArray("parts") ?: JSONArray()
                    (0 until parts.length()).map { parts.getJSONObject(it).optString("text") }
                }.joinToString(" ")
                session.prompts += said
                val tool = tools.firstOrNull { said.contains(it, true) || said.contains(it.replace('_', ' '), true) }
                if (tool == null) answer(webSocket, 20L * said.length) else {
                    answerAfterTool = 20L * said.length
                    val args = JSONObject()
                    Regex("navigate[ _]to[ _]role\\W+(\\w+)", RegexOption.IGNORE_CASE).find(said)?.let { args.put("role_name", it.groupValues[1]) }
                    val call = JSONObject().put("name", tool).put("id", UUID.randomUUID().toString()).put("args", args)
                    webSocket.send(JSONObject().put("toolCall", JSONObject().put("functionCalls", JSONArray().put(call))).toString())
                }
            }
            message.optJSONObject("toolResponse")?.optJSONArray("functionResponses")?.let { responses ->
                for (i in 0 until responses.length()) session.toolResponses += responses.getJSONObject(i)
                answer(webSocket, answerAfterTool)
            }
        }

        /** Speaks a tone of [millis] (200 ms to 3 s) as 24 kHz PCM16 audio, then ends the model's turn. */
        private fun answer(webSocket: WebSocket, millis: Long) {
            val samples = millis.coerceIn(200, 3_000).toInt() * 24
            val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            repeat(samples) { pcm.putShort((6_000 * sin(2 * PI * 440 * it / 24_000)).toInt().toShort()) }
            val part = JSONObject().put("inlineData", JSONObject().put("mimeType", "audio/pcm;rate=24000")
                .put("data", Base64.getEncoder().encodeToString(pcm.array())))
            webSocket.send(JSONObject().put("serverContent", JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(part)))).toString())
            webSocket.send("""{"serverContent":{"turnComplete":true}}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            session.closed = true
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { session.closed = true }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { session.closed = true }
    }

    /** A WAV clip for [text]: 16 kHz mono PCM16, 40 ms of tone a character, its pitch from the character. */
    internal fun speechClip(text: String): ByteArray {
        val perChar = 640
        val pcm = ByteBuffer.allocate(text.length * perChar * 2).order(ByteOrder.LITTLE_ENDIAN)
        text.forEach { c -> repeat(perChar) { pcm.putShort((5_000 * sin(2 * PI * (200 + c.code % 64 * 10) * it / 16_000)).toInt().toShort()) } }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.capacity()); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.capacity())
        }
        return header.array() + pcm.array()
    }
}

/** Installs the synthesis route and the operator socket. */
internal fun Backend.installOperator() {
    onReset { OperatorApi.sessions.clear(); OperatorApi.synthesisDelayMs = 0L }
    route("POST", "/api/voices/synthesize", "voice-backend.example") { call ->
        val text = call.json().optString("text").take(200)
        if (text.isBlank()) status(400, "text is required")
        else MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(OperatorApi.speechClip(text)))
            .setBodyDelay(OperatorApi.synthesisDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
    route("GET", "/api/ws-operator", "voice-backend.example") { call -> OperatorApi.serve(call.request) }
}
