/*
 * Keeps two SignalR hub connections to one server, a telemetry hub and a live link hub, and
 * uploads JPEG frames to the same server over plain HTTP POST. connect validates the party and
 * token, builds the telemetry hub, wires each server event to a nullable callback field, starts
 * it, and on success records the bound party and sends RegisterParty before starting the live link
 * hub. Outgoing methods check the relevant hub's state, and some also check the bound party,
 * before sending; most drop the request silently when those checks fail. Both hubs ask
 * tokenProvider for a token first and fall back to currentAccessToken. connect and disconnect are
 * synchronized and reset the shared connection fields, bound party and token together.
 */
package com.obrotix.thrallvision.app

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * onLog receives the status and error messages from every path below, including those raised on
 * SignalR and OkHttp threads.
 */
class SignalRManager(private val onLog: (String) -> Unit) {
    /**
     * Telemetry hub; replaced on each fresh connect and cleared by disconnect, and the start
     * callback compares its identity against this field to detect a superseded connection.
     */
    private var hubConnection: HubConnection? = null
    /**
     * Second hub at the server's /livelinkhub path, created at the end of connect and stopped and
     * cleared by disconnect.
     */
    private var liveLinkHubConnection: HubConnection? = null

    /**
     * Invoked from live link hub handlers; a null callback means that event is ignored.
     */
    var liveLinkApprovedCallback: ((String) -> Unit)? = null
    var liveLinkDroppedCallback: ((String) -> Unit)? = null
    var forceMuteCallback: (() -> Unit)? = null
    internal var perceptionResolvedCallback: ((PerceptionResolvedEventDto) -> Unit)? = null

    /**
     * Fallback token for both hubs and the Bearer token for frame uploads; set by connect and
     * updateAuthToken, cleared by disconnect.
     */
    private var currentAccessToken: String? = null
    /**
     * Queried on every access token request before currentAccessToken; a null or blank result
     * falls through to the stored token.
     */
    var tokenProvider: (() -> String?)? = null

    /**
     * Blank tokens are ignored, so a blank refresh cannot wipe a usable token.
     */
    fun updateAuthToken(newToken: String) {
        if (newToken.isNotBlank()) {
            currentAccessToken = newToken
        }
    }

    // OkHttpClient for pushing raw JPEG frames via HTTP POST
    private val httpClient = OkHttpClient.Builder()
        .dns(Ipv4Dns()) // Force IPv4
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1)) // HTTP/1.1 only
        .build()
    /**
     * Server root without the /telemetryhub suffix, set by connect and kept afterwards; while
     * empty, sendVideoFrame does nothing.
     */
    private var baseApiUrl: String = ""

    /**
     * Private callbacks that are set only through the register methods further down.
     */
    private var telemetryCallback: ((String) -> Unit)? = null
    private var watchRequestCallback: ((Long, String) -> Unit)? = null // (watcherPartyId, watcherName)
    var watchResponseCallback: ((String) -> Unit)? = null // (sessionId)
    var watchDeclinedCallback: ((Long, String) -> Unit)? = null // (seeerPartyId, seeerName)
    private var currentRole: String = "None" // Most recent role, sent with RegisterParty on connect
    private var liveVantageRequestCallback: ((String, String, String) -> Unit)? = null
    private var receiveSmsCommandCallback: ((String, String, String) -> Unit)? = null // (friendId, friendName, command)
    private var superWatcherCommandCallback: ((String) -> Unit)? = null
    /**
     * Set only after a started connection is confirmed current and connected; a null value makes
     * every party comparison below fail.
     */
    private var boundPartyId: Long? = null

    /**
     * Receives CONNECTING and CONNECTED from connect and DISCONNECTED from the onClosed handler.
     */
    var connectionStateCallback: ((HubConnectionState) -> Unit)? = null
    var seeErLocationCallback: ((Long, Double, Double, Boolean, Boolean, String) -> Unit)? = null
    var voiceBidCallback: ((bidId: String, watcherName: String, offeredCents: Int, sessionCode: String) -> Unit)? = null
    var voiceBidResponseCallback: ((bidId: String, status: String, agreedCents: Int, counterCents: Int?, sessionCode: String) -> Unit)? = null
    var talkRequestedCallback: ((talkSessionId: String, streamSessionId: String, callerPartyId: Long, callerName: String, conferenceRoom: String, autoAccept: Boolean) -> Unit)? = null
    var talkEndedCallback: ((talkSessionId: String, streamSessionId: String, endedByPartyId: Long) -> Unit)? = null

    /**
     * Looks only at the telemetry hub; the live link hub's state is checked separately by its own
     * methods.
     */
    fun isConnected(): Boolean {
        return hubConnection?.connectionState == HubConnectionState.CONNECTED
    }

    /**
     * Synchronized with disconnect so teardown and rebuild of the shared fields cannot interleave;
     * because Java monitors are reentrant, the nested disconnect call does not deadlock.
     */
    @Synchronized
    fun connect(serverUrl: String, partyId: Long, role: String, authToken: String, onComplete: (Boolean) -> Unit) {
        // The role is stored before validation, so a rejected call still replaces it.
        currentRole = role
        try {
            if (partyId <= 0 || authToken.isBlank()) {
                onLog("SignalR connection rejected: authenticated session required.")
                onComplete(false)
                return
            }
            // Same party already connected is a successful no-op; a different party falls through
            // and reconnects.
            if (hubConnection?.connectionState == HubConnectionState.CONNECTED && boundPartyId == partyId) {
                onLog("SignalR already connected for party $partyId.")
                onComplete(true)
                return
            }
            // Reports success while a start is still pending, whatever the party, so true here
            // does not mean connected.
            if (hubConnection?.connectionState == HubConnectionState.CONNECTING) {
                onLog("SignalR already connecting for party $partyId.")
                onComplete(true)
                return
            }
            // Tears down both hubs and clears the token, which is set again from authToken just
            // below.
            hubConnection?.let { disconnect() }
            val hubUrl = if (serverUrl.endsWith("/telemetryhub")) serverUrl else "$serverUrl/telemetryhub"
            val cleanServer = if (serverUrl.endsWith("/telemetryhub")) serverUrl.removeSuffix("/telemetryhub") else serverUrl
            baseApiUrl = cleanServer
            currentAccessToken = authToken

            onLog("Connecting to SignalR Hub at: $hubUrl")
            connectionStateCallback?.invoke(HubConnectionState.CONNECTING)

            hubConnection = HubConnectionBuilder.create(hubUrl)
                .setHttpClientBuilderCallback { builder ->
                    builder.dns(Ipv4Dns())
                }
                .withAccessTokenProvider(Single.fromCallable {
                    // Evaluated each time the client requests a token: provider result if
                    // non-blank, else the stored token, else an empty string.
                    tokenProvider?.invoke()?.takeIf { it.isNotBlank() }
                        ?: currentAccessToken
                        ?: ""
                })
                .build()

            // Register handlers
            hubConnection?.on("ReceiveTelemetry", { connectionId: String, telemetryData: String ->
                telemetryCallback?.invoke(telemetryData)
            }, String::class.java, String::class.java)

            // Boxed javaObjectType classes are passed so the client deserializes into Long and
            // other object types that the lambda parameters accept.
            hubConnection?.on("ReceiveWatchRequest", { watcherPartyId: Long, watcherName: String ->
                watchRequestCallback?.invoke(watcherPartyId, watcherName)
            }, Long::class.javaObjectType, String::class.java)

            hubConnection?.on("ReceiveLiveVantageRequest", { requestId: String, roleName: String, createdAt: String ->
                liveVantageRequestCallback?.invoke(requestId, roleName, createdAt)
            }, String::class.java, String::class.java, String::class.java)

            // This event and ReceiveWatchResponse both feed watchResponseCallback with the session
            // id.
            hubConnection?.on("WatchRequestAccepted", { sessionId: String ->
                watchResponseCallback?.invoke(sessionId)
            }, String::class.java)

            hubConnection?.on("ReceiveWatchResponse", { sessionId: String ->
                watchResponseCallback?.invoke(sessionId)
            }, String::class.java)

            hubConnection?.on("WatchRequestDeclined", { seeerPartyId: Long, seeerName: String ->
                watchDeclinedCallback?.invoke(seeerPartyId, seeerName)
            }, Long::class.javaObjectType, String::class.java)

            hubConnection?.on("ReceiveSmsCommand", { fromId: String, fromName: String, command: String ->
                receiveSmsCommandCallback?.invoke(fromId, fromName, command)
            }, String::class.java, String::class.java, String::class.java)

            hubConnection?.on("ReceiveSuperWatcherCommand", { commandJson: String ->
                superWatcherCommandCallback?.invoke(commandJson)
            }, String::class.java)

            hubConnection?.on("ReceiveVoiceBid", { bidId: String, watcherName: String, bidCents: Int, sessionCode: String ->
                voiceBidCallback?.invoke(bidId, watcherName, bidCents, sessionCode)
            }, String::class.java, String::class.java, Int::class.javaObjectType, String::class.java)

            // The counter offer may be null and is passed through; a null room name becomes an
            // empty string before the callback.
            hubConnection?.on("ReceiveVoiceBidResponse", { bidId: String, status: String, agreed: Int, counter: Int?, roomName: String? ->
                voiceBidResponseCallback?.invoke(bidId, status, agreed, counter, roomName ?: "")
            }, String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaObjectType, String::class.java)

            hubConnection?.on("ReceiveSeeErLocation", { seeerPartyId: Long, latitude: Double, longitude: Double, isThrallCasting: Boolean, isPublicStream: Boolean, seeerRole: String ->
                seeErLocationCallback?.invoke(seeerPartyId, latitude, longitude, isThrallCasting, isPublicStream, seeerRole)
            }, Long::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java)

            hubConnection?.on("OnTalkRequested", { talkSessionId: String, streamSessionId: String, callerPartyId: Long, callerName: String, conferenceRoom: String, autoAccept: Boolean ->
                talkRequestedCallback?.invoke(talkSessionId, streamSessionId, callerPartyId, callerName, conferenceRoom, autoAccept)
            }, String::class.java, String::class.java, Long::class.javaObjectType, String::class.java, String::class.java, Boolean::class.javaObjectType)

            hubConnection?.on("OnTalkEnded", { talkSessionId: String, streamSessionId: String, endedByPartyId: Long ->
                talkEndedCallback?.invoke(talkSessionId, streamSessionId, endedByPartyId)
            }, String::class.java, String::class.java, Long::class.javaObjectType)

            // Only reports the closed state; hubConnection and boundPartyId stay set, but
            // isConnected turns false because the hub's state changes.
            hubConnection?.onClosed { error ->
                connectionStateCallback?.invoke(HubConnectionState.DISCONNECTED)
                onLog("SignalR: Connection closed. Error: ${error?.message}")
            }

            // Captured locally so the start callback can tell whether this connection has since
            // been detached or replaced.
            val connection = hubConnection
            if (connection == null) {
                onLog("SignalR connection was not created.")
                onComplete(false)
                return
            }

            connection.start().subscribe(
                {
                    // A disconnect or newer connect during the start replaces hubConnection, so
                    // the identity check makes a stale start skip registration.
                    if (hubConnection === connection && connection.connectionState == HubConnectionState.CONNECTED) {
                        try {
                            // The party is bound before RegisterParty, so party-checked methods
                            // work as soon as the CONNECTED state is reported.
                            boundPartyId = partyId
                            connectionStateCallback?.invoke(HubConnectionState.CONNECTED)
                            // Sends currentRole, which a setRole call made during the start may
                            // have changed from the role argument logged below.
                            connection.send("RegisterParty", currentRole)
                            onLog("SignalR connected successfully!")
                            onLog("Registered authenticated SignalR role: $role")
                            onComplete(true)
                        } catch (e: Exception) {
                            onLog("SignalR registration skipped: ${e.message}")
                            onComplete(false)
                        }
                    } else {
                        onLog("SignalR registration skipped: connection is no longer active.")
                        // A connection detached while it was connecting is stopped once started.
                        if (hubConnection !== connection) connection.stop()
                        onComplete(false)
                    }
                },
                { error ->
                    onLog("SignalR connection failed: ${error.message}")
                    // Start failures only report false; boundPartyId stays unset, so party-checked
                    // methods keep refusing.
                    onComplete(false)
                }
            )

            // Started without waiting for the telemetry start, so it runs even if that start later
            // fails.
            connectLiveLinkHub(cleanServer, authToken)
        } catch (e: Exception) {
            // Exceptions thrown while building or wiring the hub end here, and the caller gets
            // false.
            onLog("SignalR Manager connect error: ${e.message}")
            onComplete(false)
        }
    }

    /**
     * partyId must equal the bound party; connect rejects ids of zero or less, so a call with the
     * default 0 can only log an error.
     */
    fun joinSession(sessionId: String, role: String, partyId: Long = 0L) {
        val state = hubConnection?.connectionState
        if (state == HubConnectionState.CONNECTED && boundPartyId == partyId) {
            onLog("Joining SignalR Session Group: $sessionId as $role")
            hubConnection?.send("JoinSession", sessionId, role)
            return
        }
        if (state == HubConnectionState.CONNECTING) {
            onLog("SignalR is currently connecting. Deferring JoinSession for $sessionId as $role")
            // Polls on a background thread every 100 ms for at most 50 rounds, about five seconds,
            // then decides once.
            Thread {
                var retries = 50
                while (hubConnection?.connectionState == HubConnectionState.CONNECTING && retries > 0) {
                    Thread.sleep(100L)
                    retries--
                }
                // The party is checked again after the wait, because the start callback binds it
                // only on success.
                if (hubConnection?.connectionState == HubConnectionState.CONNECTED && boundPartyId == partyId) {
                    onLog("Deferred Joining SignalR Session Group: $sessionId as $role")
                    hubConnection?.send("JoinSession", sessionId, role)
                } else {
                    onLog("SignalR error: Deferred join failed. State=${hubConnection?.connectionState}")
                }
            }.start()
        } else {
            // Also reached when connected but bound to a different party.
            onLog("SignalR error: Cannot join session without the bound authenticated party. State=$state")
        }
    }

    fun enableYouTubeStreaming(sessionId: String) {
        if (isConnected()) {
            onLog("Enabling YouTube Live RTMP Forwarding for Session: $sessionId")
            // The session id is the only argument; nothing is sent while offline.
            hubConnection?.send("EnableYouTubeStreamingForSession", sessionId)
        } else {
            onLog("SignalR warning: Cannot enable YouTube streaming, connection offline.")
        }
    }

    /**
     * Silent when offline, unlike joinSession.
     */
    fun leaveSession(sessionId: String) {
        if (isConnected()) {
            onLog("Leaving SignalR Session Group: $sessionId")
            hubConnection?.send("LeaveSession", sessionId)
        }
    }

    /**
     * Called per telemetry update; offline updates are dropped without a log line.
     */
    fun sendTelemetry(sessionId: String, telemetryData: String) {
        if (isConnected()) {
            hubConnection?.send("SendTelemetry", sessionId, telemetryData)
        }
    }

    fun reportSuperWatcherReadiness(
        enabled: Boolean,
        glassesConnected: Boolean,
        appVisible: Boolean,
        phoneBattery: Int,
        glassesBattery: Int,
    ) {
        // The five readings travel as one map argument, not as five separate hub arguments.
        if (!isConnected()) return
        hubConnection?.send(
            "ReportSuperWatcherReadiness",
            mapOf(
                "enabled" to enabled,
                "glassesConnected" to glassesConnected,
                "appVisible" to appVisible,
                "phoneBattery" to phoneBattery,
                "glassesBattery" to glassesBattery
            )
        )
    }

    fun setStreamVisibility(isPublic: Boolean) {
        if (isConnected()) {
            hubConnection?.send("SetStreamVisibility", isPublic)
            onLog("SignalR stream visibility set to public: $isPublic")
        }
    }

    /**
     * The role is stored even when offline; connect overwrites the field with its own role
     * argument, so the stored value reaches RegisterParty only when set during a start.
     */
    fun setRole(role: String) {
        currentRole = role
        if (isConnected()) {
            hubConnection?.invoke("SetRole", role)
        }
    }

    /**
     * Requires the bound party, and logs a rejection both when offline and when the party differs.
     */
    fun sendGpsLocation(latitude: Double, longitude: Double, partyId: Long, accuracyMeters: Double, deviceTimestampEpochMs: Long, provider: String) {
        if (isConnected() && boundPartyId == partyId) {
            // Full 5-arg signature: (lat, lng, accuracyMeters, deviceTimestampEpochMs, provider)
            hubConnection?.send("SendGpsLocation", latitude, longitude, accuracyMeters, deviceTimestampEpochMs, provider)
            // Accuracy is truncated for the log only, so 12.8 metres is shown as 12.
            onLog("SignalR GPS sent (full arguments): provider=$provider accuracy_m=${accuracyMeters.toInt()} device_epoch_ms=$deviceTimestampEpochMs")
        } else {
            onLog("SignalR GPS rejected: party does not match the authenticated connection.")
        }
    }

    /**
     * The watcher id and session id are both sent; nothing happens while offline.
     */
    fun acceptWatchRequest(watcherPartyId: Long, sessionId: String) {
        if (isConnected()) {
            onLog("Accepting watch request from Watcher ID: $watcherPartyId for Session ID: $sessionId")
            hubConnection?.send("AcceptWatchRequest", watcherPartyId, sessionId)
        }
    }

    fun declineWatchRequest(watcherPartyId: Long) {
        if (isConnected()) {
            onLog("Declining watch request from Watcher ID: $watcherPartyId")
            hubConnection?.send("DeclineWatchRequest", watcherPartyId)
        }
    }

    /**
     * Only the See'er id is sent; the server is expected to resolve the requester from the
     * connection.
     */
    fun requestFeedAccess(seeerPartyId: Long) {
        if (isConnected()) {
            onLog("Requesting live feed/ad-hoc POV stream from See'er ID: $seeerPartyId")
            hubConnection?.send("RequestFeedAccess", seeerPartyId)
        }
    }

    /**
     * seeerPartyId only gates the call locally; the hub receives the phone list and note, not the
     * id.
     */
    fun broadcastAvailability(seeerPartyId: Long, selectedFriendPhones: List<String>, senderNote: String = "") {
        if (isConnected() && boundPartyId == seeerPartyId) {
            onLog("Broadcasting seeer availability for Party ID: $seeerPartyId, targets: ${selectedFriendPhones.size}")
            hubConnection?.send("BroadcastAvailability", selectedFriendPhones, senderNote)
        }
    }

    /**
     * Same party gate as broadcastAvailability, with the session id sent first.
     */
    fun broadcastAvailabilityForSession(seeerPartyId: Long, sessionId: String, selectedFriendPhones: List<String>, senderNote: String = "") {
        if (isConnected() && boundPartyId == seeerPartyId) {
            onLog("Broadcasting seeer availability for Party ID: $seeerPartyId, Session ID: $sessionId, targets: ${selectedFriendPhones.size}")
            hubConnection?.send("BroadcastAvailabilityForSession", sessionId, selectedFriendPhones, senderNote)
        }
    }

    // Posts raw JPEG bytes to the backend's VideoFrame endpoint
    fun sendVideoFrame(sessionId: String, jpegBytes: ByteArray) {
        if (sessionId.isNotBlank() && baseApiUrl.isNotBlank()) {
            val uploadUrl = "$baseApiUrl/api/VideoFrame/$sessionId"
            
            val mediaType = "image/jpeg".toMediaTypeOrNull()
            // The whole array is sent, from offset 0 through its full length.
            val requestBody = jpegBytes.toRequestBody(mediaType, 0, jpegBytes.size)
            
            val requestBuilder = Request.Builder()
                .url(uploadUrl)
                .apply {
                    // Uses only the stored token; tokenProvider is not consulted for uploads.
                    val auth = currentAccessToken?.takeIf { it.isNotBlank() }
                    if (auth != null) {
                        header("Authorization", "Bearer $auth")
                    }
                }
                .post(requestBody)
                .build()

            // Enqueued on OkHttp's dispatcher, so the caller is not blocked and no result is
            // reported back.
            httpClient.newCall(requestBuilder).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Frame upload errors are ignored
                }

                // Closing the response releases the underlying connection for reuse.
                override fun onResponse(call: Call, response: Response) {
                    // Quietly accept
                    response.close()
                }
            })
        }
    }

    /**
     * Each register method replaces any earlier callback; the handlers read these fields when an
     * event arrives.
     */
    fun registerReceiveTelemetryCallback(callback: (String) -> Unit) {
        telemetryCallback = callback
    }

    fun registerReceiveWatchRequestCallback(callback: (Long, String) -> Unit) {
        watchRequestCallback = callback
    }

    fun registerLiveVantageRequestCallback(callback: (String, String, String) -> Unit) {
        liveVantageRequestCallback = callback
    }

    fun registerReceiveSmsCommandCallback(callback: (String, String, String) -> Unit) {
        receiveSmsCommandCallback = callback
    }

    fun registerSuperWatcherCommandCallback(callback: (String) -> Unit) {
        superWatcherCommandCallback = callback
    }

    // Fetches the active sessions from the hub
    fun getActiveSessions(onResult: (List<SessionDto>) -> Unit) {
        // When offline, onResult runs immediately with an empty list; otherwise it runs later on
        // the client's thread.
        if (isConnected()) {
            // The result is requested as an array, and a null reply becomes an empty list.
            val single = hubConnection?.invoke(Array<SessionDto>::class.java, "GetActiveSessions")
            single?.subscribe(
                { sessions -> onResult(sessions?.toList() ?: emptyList()) },
                { error -> 
                    onLog("Failed to fetch active sessions: ${error.message}")
                    onResult(emptyList())
                }
            )
        } else {
            onResult(emptyList())
        }
    }

    /**
     * Same pattern as getActiveSessions: offline, null or failed calls all produce an empty list.
     */
    fun getAllActiveSeeErs(onResult: (List<SeeErLocationDto>) -> Unit) {
        if (isConnected()) {
            val single = hubConnection?.invoke(Array<SeeErLocationDto>::class.java, "GetAllActiveSeeErs")
            single?.subscribe(
                { locations -> onResult(locations?.toList() ?: emptyList()) },
                { error ->
                    onLog("Failed to fetch active See'ers: ${error.message}")
                    onResult(emptyList())
                }
            )
        } else {
            onResult(emptyList())
        }
    }

    /**
     * Needs only a connected telemetry hub, with no party check.
     */
    fun requestTalkChannel(sessionId: String) {
        if (isConnected()) {
            onLog("Requesting Talk Intercom Channel for Session: $sessionId")
            hubConnection?.send("RequestTalkChannel", sessionId)
        }
    }

    /**
     * Sends the stream session id first, then the talk session id.
     */
    fun endTalkChannel(sessionId: String, talkSessionId: String) {
        if (isConnected()) {
            onLog("Ending Talk Intercom Channel for TalkSession: $talkSessionId")
            hubConnection?.send("EndTalkChannel", sessionId, talkSessionId)
        }
    }

    /**
     * The live link hub is stopped first and every shared field cleared before the telemetry hub
     * is handled, so concurrent callers see it gone at once.
     */
    @Synchronized
    fun disconnect() {
        val telemetry = hubConnection
        val liveLink = liveLinkHubConnection
        liveLink?.stop()
        liveLinkHubConnection = null
        hubConnection = null
        boundPartyId = null
        // Only the stored token is cleared; tokenProvider remains set and is still consulted by
        // later connections.
        currentAccessToken = null
        // Nothing more to stop when no telemetry hub existed, so the final log line is skipped.
        if (telemetry == null) return
        try {
            // Only a CONNECTED telemetry hub is stopped. One that is still connecting is just
            // detached, and its own start callback later finds it no longer current and stops it.
            if (telemetry.connectionState == HubConnectionState.CONNECTED) {
                onLog("Disconnecting active SignalR Hub...")
                telemetry.stop().subscribe(
                    { onLog("SignalR Hub disconnected.") },
                    { onLog("SignalR stop ignored: ${it.message}") }
                )
            } else {
                // Reached for connecting or already disconnected hubs; a connecting one is stopped
                // by its own start callback.
                onLog("SignalR connection detached while ${telemetry.connectionState}; unsafe stop skipped.")
            }
        } catch (e: Exception) {
            onLog("SignalR disconnect error: ${e.message}")
        }
        onLog("Disconnected from all SignalR Hubs.")
    }


    /**
     * Builds and starts the live link hub using the same token resolution as the telemetry hub.
     */
    private fun connectLiveLinkHub(serverUrl: String, authToken: String) {
        val hubUrl = "$serverUrl/livelinkhub"
        onLog("Connecting to LiveLinkHub at: $hubUrl")

        liveLinkHubConnection = HubConnectionBuilder.create(hubUrl)
            .setHttpClientBuilderCallback { builder -> builder.dns(Ipv4Dns()) }
            .withAccessTokenProvider(Single.fromCallable {
                tokenProvider?.invoke()?.takeIf { it.isNotBlank() }
                    ?: currentAccessToken
                    ?: ""
            })
            .build()

        liveLinkHubConnection?.on("LiveLinkApproved", { streamId: String ->
            liveLinkApprovedCallback?.invoke(streamId)
        }, String::class.java)

        liveLinkHubConnection?.on("LiveLinkDropped", { streamId: String ->
            liveLinkDroppedCallback?.invoke(streamId)
        }, String::class.java)

        // This event carries no arguments.
        liveLinkHubConnection?.on("ForceMute", {
            forceMuteCallback?.invoke()
        })

        // Callback exceptions are caught and logged so they do not escape into the hub's handler
        // thread.
        liveLinkHubConnection?.on("PerceptionResolved", { event: PerceptionResolvedEventDto ->
            try {
                perceptionResolvedCallback?.invoke(event)
            } catch (e: Exception) {
                onLog("Error in PerceptionResolved callback: ${e.message}")
            }
        }, PerceptionResolvedEventDto::class.java)

        // Start is not awaited and no state callback fires; requestLiveLink reports false until
        // this start completes.
        liveLinkHubConnection?.start()?.subscribe(
            { onLog("LiveLinkHub connected successfully!") },
            { error -> onLog("LiveLinkHub connection failed: ${error.message}") }
        )
    }

    /** Returns whether the request went out (false while the LiveLink hub is offline). */
    fun requestLiveLink(streamId: String): Boolean {
        // Checks only the live link hub, independent of isConnected.
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            onLog("Requesting LiveLink for stream $streamId")
            liveLinkHubConnection?.send("RequestLiveLink", streamId)
            return true
        } else {
            onLog("Cannot RequestLiveLink: LiveLinkHub not connected.")
            return false
        }
    }

    fun dropLiveLink(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            // The hub's own connection id is sent with the stream id, or an empty string when the
            // client has none.
            val connId = liveLinkHubConnection?.connectionId ?: ""
            onLog("Dropping LiveLink for stream $streamId")
            liveLinkHubConnection?.send("DropLiveLink", connId, streamId)
        }
    }

    /**
     * Logs when offline, unlike dropLiveLink and leaveStreamHostGroup.
     */
    fun joinStreamHostGroup(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            onLog("Joining Stream Host Group for stream $streamId")
            liveLinkHubConnection?.send("JoinStreamHostGroup", streamId)
        } else {
            onLog("Cannot JoinStreamHostGroup: LiveLinkHub not connected.")
        }
    }

    fun leaveStreamHostGroup(streamId: String) {
        if (liveLinkHubConnection?.connectionState == HubConnectionState.CONNECTED) {
            onLog("Leaving Stream Host Group for stream $streamId")
            // The hub method is named LeaveStreamGroup; the call is silent when the live link hub
            // is offline.
            liveLinkHubConnection?.send("LeaveStreamGroup", streamId)
        }
    }
}
