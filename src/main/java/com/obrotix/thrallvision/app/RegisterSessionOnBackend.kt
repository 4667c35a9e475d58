/*
 * Sends the session-start request and hands the callback one session ID. A successful reply
 * supplies the backend's sessionId and four optional link fields, which are stored on the activity
 * before the callback runs. Otherwise a random UUID is used.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

fun registerSessionOnBackend(activity: MainActivity, client: OkHttpClient, request: Request, callback: (String) -> Unit) {
    try {
        // execute() blocks the calling thread until the reply arrives, and use closes the response
        // afterwards.
        client.newCall(request).execute().use { response ->
            val responseString = if (response.isSuccessful) response.body?.string() else null
            if (responseString != null) {
                val json = JSONObject(responseString)
                // A missing sessionId or a malformed body throws JSONException, and the catch
                // below turns that into a fallback ID.
                val sessionIdFromBackend = json.getString("sessionId")
                // The has and isNull checks turn a missing key or a JSON null into Kotlin null, so
                // getString is never called on either case.
                activity.cachedShareToken = if (json.has("shareToken") && !json.isNull("shareToken")) json.getString("shareToken") else null
                activity.cachedLiveUrl = if (json.has("liveUrl") && !json.isNull("liveUrl")) json.getString("liveUrl") else null
                activity.cachedReplayUrl = if (json.has("replayUrl") && !json.isNull("replayUrl")) json.getString("replayUrl") else null
                activity.cachedMapUrl = if (json.has("mapUrl") && !json.isNull("mapUrl")) json.getString("mapUrl") else null
                callback(sessionIdFromBackend)
            } else {
                // This branch covers a non-2xx status or an absent body, and the HTTP code is
                // logged through the activity.
                val fallbackSessionId = UUID.randomUUID().toString()
                activity.log("Backend session start returned HTTP ${response.code}; using fallback session ID: $fallbackSessionId")
                callback(fallbackSessionId)
            }
        }
    } catch (e: Exception) {
        val fallbackSessionId = UUID.randomUUID().toString()
        Log.e("NATIVE-PROOF", "Error registering session (${e.message}); using fallback session ID: $fallbackSessionId")
        callback(fallbackSessionId)
    }
}
