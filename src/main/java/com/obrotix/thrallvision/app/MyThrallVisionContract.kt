package com.obrotix.thrallvision.app

import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object MyThrallVisionContract {
    const val DASHBOARD = "/participant"

    fun issueRequest(
        token: String,
        client: String,
        party: Long
    ): Request {
        // Throws IllegalArgumentException unless the token passes the access-token check, the
        // client id is 16–200 characters and party is positive.
        require(NativeAuthContract.isMissionAccessToken(token) &&
                client.length in 16..200 && party > 0L)
        return Request.Builder()
            .url("${NativeAuthContract.BASE}/web-dashboard")
            .header("Authorization", "Bearer $token")
            .header("X-ThrallVISION-Native", "1")
            .header("X-ThrallVISION-Client-Instance", client)
            .post(
                JSONObject()
                    .put("partyId", party)
                    .put("clientInstanceId", client)
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            )
            .build()
    }

    fun verifyAccount(
        account: JSONObject,
        expected: Long
    ) {
        // optLong yields 0 for a missing partyId, and expected must be positive, so a missing id
        // always fails.
        require(expected > 0L && account.optBoolean("authenticated") &&
                account.optLong("partyId") == expected)
    }

    fun launchUrl(
        grant: JSONObject,
        expected: Long,
        now: Long
    ): String {
        // getLong and getString throw JSONException when a key is missing.
        require(expected > 0L && grant.getLong("partyId") == expected &&
                grant.getString("destination") == DASHBOARD)
        val code = grant.getString("code")
        // Exactly 64 uppercase hex characters.
        require(code.matches(Regex("[0-9A-F]{64}")))
        val expires = Instant.parse(grant.getString("expiresUtc")).toEpochMilli()
        // Expiry must be in the future and at most 90 s ahead. For example, with now = 1,000,000
        // the accepted range is 1,000,001–1,090,000.
        require(expires > now && expires <= now + 90_000L)
        val origin = "https://portal.example".toHttpUrl()
        require(
            origin.scheme == "https" &&
                origin.username.isEmpty() &&
                origin.password.isEmpty()
        )
        // The code and party travel in the fragment, which browsers do not send to the server in
        // the HTTP request.
        return origin.newBuilder()
            .encodedPath("/api/auth/web-dashboard")
            .query(null)
            .fragment("code=$code&partyId=$expected")
            .build()
            .toString()
    }
}
