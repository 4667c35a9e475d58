/*
 * Builds invite text for a session and hands it to the chosen share channel. It first POSTs the
 * session id and note to the server, taking back share text and caching the share token and live,
 * replay and map URLs on the activity. If no text arrives, it composes one locally from the cached
 * values or from URLs derived from the session id. The network call blocks the calling thread, and
 * only the last step switches to the main thread for clipboard and intent work.
 */
package com.obrotix.thrallvision.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

suspend fun MainActivity.executeDirectShare(
    authToken: String,
    targetSessionId: String,
    userNote: String,
    channel: String
) {
    // Stays empty on any fetch failure, which is what triggers the local fallback below.
    var fullShareText = ""

    // 1. Fetch share text and URLs from the server
    try {
        val url = "${ApiOrigin.configured}/api/sessions/share-link"
        val payload = JSONObject().apply {
            put("sessionId", targetSessionId)
            put("note", userNote)
        }
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = RequestBody.create(mediaType, payload.toString())

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .post(body)
            .build()

        // Built per call: resolves through Ipv4Dns, speaks HTTP/1.1 only, and gives up after 5 s
        // to connect or 10 s per read.
        val client = OkHttpClient.Builder()
            .dns(Ipv4Dns())
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()

        // `use` closes the response; a non-success status leaves the text empty and the cached
        // fields untouched.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (!responseBody.isNullOrBlank()) {
                    val json = JSONObject(responseBody)
                    // isNull is true for both a missing key and a JSON null, so on success each
                    // cached field is overwritten, possibly with null.
                    fullShareText = if (json.isNull("shareText")) "" else json.getString("shareText")
                    cachedShareToken = if (json.isNull("shareToken")) null else json.getString("shareToken")
                    cachedLiveUrl = if (json.isNull("liveUrl")) null else json.getString("liveUrl")
                    cachedReplayUrl = if (json.isNull("replayUrl")) null else json.getString("replayUrl")
                    cachedMapUrl = if (json.isNull("mapUrl")) null else json.getString("mapUrl")
                }
            }
        }
    } catch (e: Exception) {
        // Any exception, including a timeout or malformed JSON, is only logged; fields parsed
        // before a failure keep their new values.
        log("[UI] Error fetching share-link from backend: ${e.message}")
    }

    // 2. Safe client construction fallback if backend failed or returned empty
    if (fullShareText.isBlank()) {
        // The token may come from this call or an earlier one; with none cached and session "abc",
        // live becomes "<origin>/s/abc/live".
        val token = cachedShareToken ?: targetSessionId
        val live = cachedLiveUrl ?: "${ApiOrigin.configured}/s/$token/live"
        val replay = cachedReplayUrl ?: "${ApiOrigin.configured}/s/$token/replay"
        val map = cachedMapUrl ?: "${ApiOrigin.configured}/s/$token/map"

        // A blank note is omitted; otherwise it is trimmed, quoted and followed by a blank line.
        val notePart = if (userNote.isNotBlank()) "Note:\n\"${userNote.trim()}\"\n\n" else ""
        fullShareText = "Your friend is LIVE ThrallCASTING right now! Want to see what they are seeing as a ThrallVISION \"See'er\"?\n" +
                "Click the link to open and watch. NO app required.\n\n" +
                "$notePart" +
                "🔴 Watch Live:\n${live}\n\n" +
                "📼 Did you miss the live ThrallCAST? Click here to see what was recorded:\n${replay}\n\n" +
                "📍 Here is the street view from where this ThrallCAST was sent:\n${map}"
    }

    // 3. Dispatch to Intents / Clipboard on the main thread
    withContext(Dispatchers.Main) {
        // A channel matching none of these four values shares nothing and logs nothing.
        when (channel) {
            "COPY" -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("ThrallCAST Share", fullShareText)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this@executeDirectShare, "Invite text & links copied to clipboard!", Toast.LENGTH_SHORT).show()
                log("[UI] Share text copied to clipboard")
            }
            "WHATSAPP" -> {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, fullShareText)
                    setPackage("com.whatsapp")
                }
                // startActivity throws when no app handles the package-bound intent; the fallback
                // opens a web URL with the text URL-encoded, then a generic chooser.
                try {
                    startActivity(sendIntent)
                    log("[UI] Launched WhatsApp share")
                } catch (e: Exception) {
                    log("[UI] WhatsApp package not found, trying URI: ${e.message}")
                    val uri = Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(fullShareText)}")
                    try {
                        val fallbackIntent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(fallbackIntent)
                    } catch (e2: Exception) {
                        val fallbackSend = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, fullShareText)
                        }
                        startActivity(Intent.createChooser(fallbackSend, "Share via WhatsApp"))
                    }
                }
            }
            "MESSENGER" -> {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, fullShareText)
                    setPackage("com.facebook.orca")
                }
                // Falls back to a chooser listing any app that accepts plain text.
                try {
                    startActivity(sendIntent)
                    log("[UI] Launched Facebook Messenger share")
                } catch (e: Exception) {
                    log("[UI] Messenger not installed, falling back to chooser: ${e.message}")
                    val fallbackSend = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, fullShareText)
                    }
                    startActivity(Intent.createChooser(fallbackSend, "Share via Facebook Messenger"))
                }
            }
            "MORE" -> {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, fullShareText)
                    type = "text/plain"
                }
                // The chooser lets the user pick any app that accepts plain text.
                val shareIntent = Intent.createChooser(sendIntent, "Share ThrallCAST POV via...")
                startActivity(shareIntent)
                log("[UI] Launched Android system share chooser")
            }
        }
    }
}
