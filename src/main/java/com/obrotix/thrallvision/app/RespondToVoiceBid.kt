package com.obrotix.thrallvision.app

import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun respondToVoiceBid(activity: MainActivity, serverUrl: String, bidId: String, responseType: String, counterCents: Int?) {
    try {
        val url = URL("$serverUrl/api/voice/bid/respond")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 5000
        conn.doOutput = true

        // String values are quoted and escaped so they cannot break the JSON body
        val payload = """
                    {
                        "bidId": ${JSONObject.quote(bidId)},
                        "responseType": ${JSONObject.quote(responseType)},
                        "counterCentsPerMinute": ${counterCents ?: "null"}
                    }
                """.trimIndent()

        conn.outputStream.use { it.write(payload.toByteArray()) }
        // Reading responseCode sends the request and waits for the reply. Only a 2xx status shows
        // the success toast.
        val code = conn.responseCode
        conn.disconnect()
        withContext(Dispatchers.Main) {
            if (code in 200..299) {
                Toast.makeText(activity, "Voice assistance offer $responseType!", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, "Voice assistance offer not answered (HTTP $code)", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        // Network failures say the answer was not sent.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Voice assistance offer not answered: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
