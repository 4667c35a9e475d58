/*
 * Runs a JSON-RPC voice-call signaling session over an OkHttp WebSocket and reports progress
 * through two callbacks, one for log lines and one for call-state strings. connect builds the
 * client and opens the socket. The listener's onOpen then sets isConnected and sends the login
 * message. Later text frames are only logged, except that one mentioning "verto.answer" moves the
 * state to IN_CALL. The three invite methods and hangup all require isConnected, share
 * activeCallId and write through the current webSocket, and disconnect drops both socket and
 * client.
 */
package com.obrotix.thrallvision.app

import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class SipClient(
    private val onLog: (String) -> Unit,
    private val onCallStateChanged: (String) -> Unit
) {
    /**
     * Replaced by each connect and nulled by disconnect; onClosed and onFailure compare the
     * callback's socket against this field by identity.
     */
    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    /**
     * Volatile because the listener callbacks, which OkHttp runs on its own threads, write it,
     * while the call methods read it on whatever thread calls them.
     */
    @Volatile
    var isConnected = false

    /**
     * Each invite method overwrites this with a fresh UUID. Hangup sends it, or an empty string if
     * no invite has been sent yet.
     */
    private var activeCallId: String? = null
    /**
     * One random UUID per instance, sent as sessid in every login, so reconnects on the same
     * instance reuse it.
     */
    private var currentSessionId: String = UUID.randomUUID().toString()

    /**
     * A single listener object serves every socket this instance opens, which is why socket
     * identity is checked before clearing isConnected.
     */
    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            isConnected = true
            onLog("[SIP-CLIENT] Secure signaling WebSocket channel opened successfully.")
            onCallStateChanged("CONNECTED")
            // Login goes out as soon as the channel opens; the invite methods stay blocked until
            // isConnected, set just above, is true.
            sendVertoLogin()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            onLog("[SIP-CLIENT] Received signaling payload: $text")
            
            // Basic Verto Event parser
            // Only the far end's answer puts the call up; "result" replies (login, invite) don't.
            if (text.contains("verto.answer")) {
                onCallStateChanged("IN_CALL")
            }
        }

        // Binary frames are ignored; only text frames carry signaling here.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onLog("[SIP-CLIENT] Connection closing: $reason (Code: $code)")
            // Only the reported state changes here; isConnected is cleared later, by onClosed or
            // onFailure.
            onCallStateChanged("DISCONNECTING")
        }

        // A socket already replaced by a newer connect leaves the flag to the new one.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === this@SipClient.webSocket) isConnected = false
            onLog("[SIP-CLIENT] Connection closed: $reason")
            onCallStateChanged("DISCONNECTED")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket === this@SipClient.webSocket) isConnected = false
            onLog("[SIP-CLIENT] Connection failure: ${t.message}")
            // The state string embeds the throwable's message, giving "ERROR: null" when the
            // throwable has none.
            onCallStateChanged("ERROR: ${t.message}")
        }
    }

    // Escapes a value for embedding inside a JSON string literal
    private fun jsonEscape(value: String): String {
        // quote wraps the escaped text in double quotes, and substring strips them. For example,
        // a"b becomes "a\"b" and then a\"b; the CR/LF pairs in an SDP become \r\n escapes.
        val quoted = JSONObject.quote(value)
        return quoted.substring(1, quoted.length - 1)
    }

    /**
     * Each call replaces both the client and the socket references; callbacks from an earlier
     * socket are told apart by identity.
     */
    fun connect(signalingUrl: String) {
        try {
            onLog("[SIP-CLIENT] Initiating connection to FreeSWITCH WebRTC signaling at: $signalingUrl")
            onCallStateChanged("CONNECTING")

            // Read, write and connect timeouts are each 10 seconds.
            client = OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(signalingUrl)
                .build()

            // newWebSocket returns at once and the handshake completes asynchronously, so network
            // failures arrive through onFailure. The catch below only sees synchronous errors,
            // such as an invalid URL rejected by Request.Builder.url.
            webSocket = client?.newWebSocket(request, webSocketListener)
        } catch (e: Exception) {
            onLog("[SIP-CLIENT] Connection Exception: ${e.message}")
            onCallStateChanged("ERROR: ${e.message}")
        }
    }

    /**
     * Returns without sending, reconnecting or changing state when offline. Otherwise it sends one
     * invite and reports DIALING.
     */
    fun callOperator(
        destinationNumber: String,
        callerIdNumber: String = "1000",
        localSdpOffer: String = "v=0\r\no=- 42 2 IN IP4 127.0.0.1\r\ns=ThrallFONE Call\r\nt=0 0\r\nc=IN IP4 127.0.0.1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\na=setup:actpass\r\na=ice-ufrag:dummyufrag\r\na=ice-pwd:dummypassworddummypassworddummypass\r\na=rtcp-mux\r\n"
    ) {
        if (!isConnected) {
            onLog("[SIP-CLIENT] Call blocked: Signaling client is offline. Re-connecting...")
            return
        }

        // A new callID per invite replaces activeCallId, so a later hangup names only the latest
        // call.
        val callId = UUID.randomUUID().toString()
        activeCallId = callId

        onLog("[SIP-CLIENT] Dispatching invite to Operator: Target=$destinationNumber, CallerID=$callerIdNumber, CallID=$callId")

        // The JSON is built by hand, so every caller-supplied value passes through jsonEscape. The
        // UUID callId needs no escaping, and trimIndent removes the shared indentation.
        val vertoInviteJson = """
        {
            "jsonrpc": "2.0",
            "id": 2,
            "method": "verto.invite",
            "params": {
                "sdp": "${jsonEscape(localSdpOffer)}",
                "dialogParams": {
                    "destination_number": "${jsonEscape(destinationNumber)}",
                    "caller_id_name": "Thrall Seeer",
                    "caller_id_number": "${jsonEscape(callerIdNumber)}",
                    "callID": "$callId",
                    "useVideo": false,
                    "useAudio": true,
                    "useStereo": true
                }
            }
        }
        """.trimIndent()

        webSocket?.send(vertoInviteJson)
        // DIALING is reported as soon as the frame is queued, not on a reply; IN_CALL follows only
        // an incoming verto.answer.
        onCallStateChanged("DIALING")
    }

    /**
     * Same flow as callOperator, but with fixed caller-id name and number and the
     * DIALING_NEGOTIATION state.
     */
    fun callSeeErForNegotiation(
        targetPartyId: String,
        localSdpOffer: String = "v=0\r\no=- 42 2 IN IP4 127.0.0.1\r\ns=ThrallFONE Call\r\nt=0 0\r\nc=IN IP4 127.0.0.1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\na=setup:actpass\r\na=ice-ufrag:dummyufrag\r\na=ice-pwd:dummypassworddummypassworddummypass\r\na=rtcp-mux\r\n"
    ) {
        if (!isConnected) {
            onLog("[SIP-CLIENT] Negotiation call blocked: Signaling client is offline.")
            return
        }

        val callId = UUID.randomUUID().toString()
        activeCallId = callId

        onLog("[SIP-CLIENT] Dispatching negotiation invite to See-er: Target=$targetPartyId, CallID=$callId")

        val vertoInviteJson = """
        {
            "jsonrpc": "2.0",
            "id": 2,
            "method": "verto.invite",
            "params": {
                "sdp": "${jsonEscape(localSdpOffer)}",
                "dialogParams": {
                    "destination_number": "${jsonEscape(targetPartyId)}",
                    "caller_id_name": "Watcher",
                    "caller_id_number": "Watcher",
                    "callID": "$callId",
                    "useVideo": false,
                    "useAudio": true,
                    "useStereo": true
                }
            }
        }
        """.trimIndent()

        webSocket?.send(vertoInviteJson)
        onCallStateChanged("DIALING_NEGOTIATION")
    }

    /**
     * Same flow as callOperator, with the room as destination and both caller-id fields
     * caller-supplied and escaped.
     */
    fun joinConference(
        conferenceRoom: String,
        callerIdName: String = "Seeer",
        callerIdNumber: String = "1000",
        localSdpOffer: String = "v=0\r\no=- 42 2 IN IP4 127.0.0.1\r\ns=ThrallFONE Call\r\nt=0 0\r\nc=IN IP4 127.0.0.1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\na=setup:actpass\r\na=ice-ufrag:dummyufrag\r\na=ice-pwd:dummypassworddummypassworddummypass\r\na=rtcp-mux\r\n"
    ) {
        if (!isConnected) {
            onLog("[SIP-CLIENT] Conference join blocked: Signaling client is offline.")
            return
        }

        val callId = UUID.randomUUID().toString()
        activeCallId = callId

        onLog("[SIP-CLIENT] Joining FreeSWITCH Conference Room: $conferenceRoom (CallID: $callId)")

        val vertoInviteJson = """
        {
            "jsonrpc": "2.0",
            "id": 2,
            "method": "verto.invite",
            "params": {
                "sdp": "${jsonEscape(localSdpOffer)}",
                "dialogParams": {
                    "destination_number": "${jsonEscape(conferenceRoom)}",
                    "caller_id_name": "${jsonEscape(callerIdName)}",
                    "caller_id_number": "${jsonEscape(callerIdNumber)}",
                    "callID": "$callId",
                    "useVideo": false,
                    "useAudio": true,
                    "useStereo": true
                }
            }
        }
        """.trimIndent()

        webSocket?.send(vertoInviteJson)
        onCallStateChanged("JOINING_CONFERENCE")
    }

    /**
     * Does nothing while offline. Otherwise it sends a bye naming activeCallId and leaves that
     * field unchanged.
     */
    fun hangup() {
        if (!isConnected) return
        onLog("[SIP-CLIENT] Hanging up voice call...")

        val vertoByeJson = """
        {
            "jsonrpc": "2.0",
            "id": 3,
            "method": "verto.bye",
            "params": {
                "dialogParams": {
                    "caller_id_number": "1000",
                    "callID": "${activeCallId ?: ""}"
                }
            }
        }
        """.trimIndent()

        webSocket?.send(vertoByeJson)
        // Nothing in the listener reacts to the bye's reply, so the state stays HANGING_UP until a
        // close or failure event.
        onCallStateChanged("HANGING_UP")
    }

    /**
     * Uses request id 1, and the session id sent is currentSessionId.
     */
    private fun sendVertoLogin() {
        val loginJson = """
        {
            "jsonrpc": "2.0",
            "id": 1,
            "method": "login",
            "params": {
                "login": "1000@172.16.1.21",
                "passwd": "VERTO_PASSWORD_PLACEHOLDER",
                "sessid": "$currentSessionId"
            }
        }
        """.trimIndent()
        webSocket?.send(loginJson)
    }

    /**
     * Code 1000 is the WebSocket normal-closure code. Because the field is nulled right after,
     * this socket's onClosed no longer matches it, so isConnected is cleared here directly.
     */
    fun disconnect() {
        webSocket?.close(1000, "App closed connection")
        webSocket = null
        client = null
        isConnected = false
    }
}
