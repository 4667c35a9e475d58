/*
 * Stand-in for the app's servers (stubs/backend), which can't be had: one small working replacement
 * with in-memory state, run in-process by the tests and the start command. An okhttp3 MockWebServer
 * serves HTTPS on the loopback address that the test hosts file maps the app's hosts to
 * (backend.example, app.example, voice-backend.example, ...; README "Stand-ins"), with a certificate
 * from the build's test CA. This file is the core: accounts and their tokens, HTTP routes,
 * WebSocket routes and the SignalR hubs; each area's API lives in its own file and is installed by
 * start().
 */
package com.obrotix.thrallvision.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    /** One account of the stand-in, from accounts.json. */
    data class Account(val username: String, val password: String, val partyId: Long, val displayName: String)

    /** An issued access token. */
    data class Token(val value: String, val partyId: Long, val expiresAtMs: Long)

    /** One HTTP exchange handed to a route: the request, its path groups and the token's party, if any. */
    class Call(val request: RecordedRequest, val groups: List<String>) {
        val path: String get() = request.requestUrl!!.encodedPath
        val host: String get() = request.getHeader("Host").orEmpty().substringBefore(':')
        val body: String by lazy { request.body.clone().readUtf8() }
        fun json() = JSONObject(body.ifBlank { "{}" })
        fun query(name: String): String? = request.requestUrl!!.queryParameter(name)
        fun bearer(): String? = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        /** The party of a valid, unexpired, unrevoked bearer token, or null. */
        val partyId: Long? get() = bearer()?.let(::partyOf)
    }

    private class Route(val method: String, val host: String?, val path: Regex, val handler: (Call) -> MockResponse)

    private var server: MockWebServer? = null
    private val routes = CopyOnWriteArrayList<Route>()
    private val random = SecureRandom()
    /** Every request served, newest last, for tests and the start command to inspect. */
    val served = CopyOnWriteArrayList<RecordedRequest>()

    val accounts = mutableListOf<Account>()
    val tokens = ConcurrentHashMap<String, Token>()
    /** Refresh token to party. */
    val refreshTokens = ConcurrentHashMap<String, Long>()
    /** Access-token lifetime; tests may shorten it. */
    var accessTokenLifetimeMs = 15 * 60_000L

    private val resets = CopyOnWriteArrayList<() -> Unit>()

    /** Registers what reset() clears of an area's state. */
    fun onReset(block: () -> Unit) { resets += block }

    /** Clears what the clients did (tokens, hub connections, each area's state); accounts stay. */
    fun reset() {
        served.clear()
        tokens.clear()
        refreshTokens.clear()
        accessTokenLifetimeMs = 15 * 60_000L
        resets.forEach { it() }
    }

    /**
     * Starts the stand-in once per Robolectric sandbox. A server that an earlier sandbox left
     * running (it is kept in a JVM-wide property) is closed first, freeing the port.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        (System.getProperties()["backend.server"] as? java.io.Closeable)?.close()
        val dataDir = File(System.getProperty("backend.data", "stubs/backend"))
        JSONArray(File(dataDir, "accounts.json").readText()).let { list ->
            for (i in 0 until list.length()) list.getJSONObject(i).run {
                accounts += Account(getString("username"), getString("password"), getLong("partyId"), getString("displayName"))
            }
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("backend.keystore", "target/test-tls/server.p12")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(ssl.socketFactory, false)
            // HTTP/1.1 only, so the Host header names the host and WebSocket upgrades work.
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
            }
            start(InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), 443)
        }
        System.getProperties()["backend.server"] = server
        installHubs()
        installAuth()
        installMissions()
        installOperator()
        installGlasses()
        installWatcher()
    }

    private fun serve(request: RecordedRequest): MockResponse {
        served += request
        val path = request.requestUrl?.encodedPath ?: return MockResponse().setResponseCode(400)
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        for (route in routes) {
            if (route.method != request.method || (route.host != null && route.host != host)) continue
            val match = route.path.matchEntire(path) ?: continue
            return try {
                route.handler(Call(request, match.groupValues.drop(1)))
            } catch (e: Exception) {
                json(500, JSONObject().put("message", "stand-in error: ${e.message}"))
            }
        }
        return json(404, JSONObject().put("message", "No route for ${request.method} $host$path"))
    }

    /** Adds a route; [path] is matched against the whole encoded path, its groups go to the handler. */
    fun route(method: String, path: String, host: String? = null, handler: (Call) -> MockResponse) {
        routes += Route(method, host, Regex(path), handler)
    }

    /** Upgrades [path] to a WebSocket served by the listener [listenerFor] makes for each call. */
    fun webSocket(path: String, host: String? = null, listenerFor: (Call) -> WebSocketListener) =
        route("GET", path, host) { call -> MockResponse().withWebSocketUpgrade(listenerFor(call)) }

    fun json(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    fun status(code: Int, message: String) = json(code, JSONObject().put("message", message))

    // ---- Accounts and tokens ------------------------------------------------------------------

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Issues a JWT-shaped access token for [partyId] that expires after accessTokenLifetimeMs. */
    fun issueAccessToken(partyId: Long, nowMs: Long = System.currentTimeMillis()): Token {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val expiresAt = nowMs + accessTokenLifetimeMs
        val payload = b64(JSONObject().put("sub", partyId.toString()).put("exp", expiresAt / 1000).put("jti", UUID.randomUUID().toString()).toString().toByteArray())
        val signature = b64(MessageDigest.getInstance("SHA-256").digest("$header.$payload.${random.nextLong()}".toByteArray()))
        return Token("$header.$payload.$signature", partyId, expiresAt).also { tokens[it.value] = it }
    }

    fun issueRefreshToken(partyId: Long): String = b64(ByteArray(32).also(random::nextBytes)).also { refreshTokens[it] = partyId }

    fun partyOf(accessToken: String): Long? =
        tokens[accessToken]?.takeIf { it.expiresAtMs > System.currentTimeMillis() }?.partyId

    fun account(partyId: Long): Account? = accounts.firstOrNull { it.partyId == partyId }

    // ---- SignalR hubs ---------------------------------------------------------------------------

    /** One client connected to a hub. */
    class HubConnection(val hub: String, val id: String, val partyId: Long?, private val socket: WebSocket) {
        var role: String? = null
        val groups = ConcurrentHashMap.newKeySet<String>()

        /** Calls the client-side handler [target] with [args]. */
        fun send(target: String, vararg args: Any?) {
            socket.send(JSONObject().put("type", 1).put("target", target).put("arguments", JSONArray(args.toList())).toString() + RS)
        }
    }

    private const val RS = '\u001e'
    val hubConnections = CopyOnWriteArrayList<HubConnection>().also { list -> onReset { list.clear() } }
    /** Hub method handlers by "hub/Method"; a handler's return value is the invocation's result. */
    private val hubMethods = ConcurrentHashMap<String, (HubConnection, JSONArray) -> Any?>()

    fun onHub(hub: String, method: String, handler: (HubConnection, JSONArray) -> Any?) {
        hubMethods["$hub/$method"] = handler
    }

    fun connections(hub: String, partyId: Long? = null) =
        hubConnections.filter { it.hub == hub && (partyId == null || it.partyId == partyId) }

    private fun installHubs() {
        for (hub in listOf("telemetryhub", "livelinkhub")) {
            route("POST", "/$hub/negotiate") { call ->
                json(200, JSONObject().put("negotiateVersion", 1).put("connectionId", UUID.randomUUID().toString())
                    .put("connectionToken", UUID.randomUUID().toString())
                    .put("availableTransports", JSONArray().put(JSONObject().put("transport", "WebSockets").put("transferFormats", JSONArray(listOf("Text", "Binary"))))))
            }
            webSocket("/$hub") { call -> hubListener(hub, call) }
        }
    }

    private fun hubListener(hub: String, call: Call): WebSocketListener {
        val token = call.query("access_token") ?: call.bearer()
        val partyId = token?.let(::partyOf)
        return object : WebSocketListener() {
            var connection: HubConnection? = null
            val buffer = StringBuilder()

            override fun onOpen(webSocket: WebSocket, response: Response) {
                connection = HubConnection(hub, call.query("id") ?: UUID.randomUUID().toString(), partyId, webSocket).also { hubConnections += it }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(webSocket, bytes.utf8())

            private fun receive(webSocket: WebSocket, text: String) {
                buffer.append(text)
                while (true) {
                    val end = buffer.indexOf(RS)
                    if (end < 0) return
                    val message = JSONObject(buffer.substring(0, end))
                    buffer.delete(0, end + 1)
                    handle(webSocket, message)
                }
            }

            private fun handle(webSocket: WebSocket, message: JSONObject) {
                val conn = connection ?: return
                if (message.has("protocol")) {
                    webSocket.send("{}$RS")
                    return
                }
                when (message.optInt("type")) {
                    1 -> {
                        val target = message.getString("target")
                        val handler = hubMethods["$hub/$target"]
                        val invocationId = message.optString("invocationId", "")
                        val reply = JSONObject().put("type", 3).put("invocationId", invocationId)
                        try {
                            val result = handler?.invoke(conn, message.optJSONArray("arguments") ?: JSONArray())
                                ?: if (handler == null) throw IllegalArgumentException("Unknown hub method $target") else null
                            reply.put("result", result ?: JSONObject.NULL)
                        } catch (e: Exception) {
                            reply.put("error", e.message ?: e.toString())
                        }
                        if (invocationId.isNotEmpty()) webSocket.send(reply.toString() + RS)
                    }
                    6 -> webSocket.send("""{"type":6}$RS""")
                    7 -> webSocket.close(1000, null)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { connection?.let { hubConnections.remove(it) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { connection?.let { hubConnections.remove(it) } }
        }
    }
}
