/*
 * Posts a voice-assistance bid as JSON to the server's bid-create endpoint and shows a toast with
 * the outcome. The blocking HTTP work runs in the caller's context and only the toasts switch to
 * the main dispatcher. It must therefore be called off the main thread, because Android rejects
 * network calls there.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// ── Voice Assistance: Submit bid offer to See'er ──────────────────────────────────

suspend fun submitVoiceAssistanceBid(
    serverUrl: String,
    sessionCode: String,
    watcherPartyId: Long,
    watcherName: String,
    centsPerMinute: Int,
    activity: MainActivity,
) {
    try {
        val url = URL("$serverUrl/api/voice/bid/create")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // Only the connect timeout is set, so reads use the connection's default.
        conn.connectTimeout = 4000
        conn.doOutput = true

        // Strings pass through JSONObject.quote so that quotes in names stay valid JSON.
        // seeerPartyId is always sent as 0.
        val body = """
            {
                "sessionCode": ${JSONObject.quote(sessionCode)},
                "seeerPartyId": 0,
                "watcherPartyId": $watcherPartyId,
                "watcherName": ${JSONObject.quote(watcherName)},
                "offeredCentsPerMinute": $centsPerMinute
            }
        """.trimIndent()

        conn.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode sends the request and waits for the status. The response body is
        // never read.
        val responseCode = conn.responseCode
        conn.disconnect()

        withContext(Dispatchers.Main) {
            // Both 200 and 201 count as success. Any other status, such as 409, gets a short toast
            // with the code.
            if (responseCode == 200 || responseCode == 201) {
                Toast.makeText(
                    activity,
                    "Voice Assistance offer (${centsPerMinute}¢/min) sent to See'er!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    activity,
                    "Voice Assistance offer (${centsPerMinute}¢/min) not sent (HTTP $responseCode)",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        // Covers URL, connection and I/O failures and shows the exception message.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                activity,
                "Voice offer (${centsPerMinute}¢/min) not sent: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
