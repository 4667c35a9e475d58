/*
 * Posts a voice-assistance bid as JSON with a bearer token, then reports on the main thread either
 * the HTTP status or the exception message.
 */
package com.obrotix.thrallvision.app.ui.watcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WatcherMapFragment.submitVoiceAssistanceBid(serverUrl: String, accessToken: String, sessionCode: String, seeerPartyId: Long?, centsPerMinute: Int) {
    try {
        val url = java.net.URL("$serverUrl/api/voice/bid/create")
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
            // A connect slower than 5000 ms throws, and the catch reports the offer as not sent.
            connectTimeout = 5000
            doOutput = true
        }
        val json = """
                    {
                        "sessionCode": "$sessionCode",
                        "seeerPartyId": $seeerPartyId,
                        "offeredCentsPerMinute": $centsPerMinute
                    }
                """.trimIndent()
        conn.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request and waits for the status, so a 500 still goes to
        // showVoiceBidResult, not the catch.
        val code = conn.responseCode
        conn.disconnect()
        withContext(Dispatchers.Main) {
            showVoiceBidResult(code, centsPerMinute)
        }
    } catch (e: Exception) {
        // A failure says the offer was not sent; a cancelled caller's withContext rethrows.
        withContext(Dispatchers.Main) { showVoiceOfferNotSent(centsPerMinute, e.message) }
    }
}
