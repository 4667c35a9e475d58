/*
 * OkHttp callback that reads a submission response on the network thread and hands the outcome to
 * the activity's UI thread. Success passes the evidenceId nested under "evidence"; failure passes
 * a message.
 */
package com.obrotix.thrallvision.app

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class MissionEvidenceCallback(
        private val activity: MainActivity,
        private val onError: (String) -> Unit,
        private val onSuccess: (String) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { onError("Submission error: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { sRes ->
            val sBody = sRes.body?.string() ?: ""
            if (sRes.isSuccessful) {
                val evidenceId = try {
                    // A missing or malformed body gives an empty id rather than an error.
                    JSONObject(sBody).optJSONObject("evidence")?.optString("evidenceId") ?: ""
                } catch (e: Exception) { "" }
                activity.runOnUiThread { onSuccess(evidenceId) }
            } else {
                // Uses the server's "message" field when it is present, otherwise "HTTP <code>",
                // such as "HTTP 500".
                val err = try { JSONObject(sBody).optString("message", "HTTP ${sRes.code}") } catch (e: Exception) { "HTTP ${sRes.code}" }
                activity.runOnUiThread { onError(err) }
            }
        }
    }
}
