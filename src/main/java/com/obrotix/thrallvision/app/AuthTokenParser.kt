/*
 * Parses a token-refresh JSON response into ParsedAuthResponse and works out refresh timing, so
 * that tokens are refreshed a fixed buffer before they expire.
 */
package com.obrotix.thrallvision.app

import org.json.JSONObject

internal object AuthTokenParser {
    /** Refresh access tokens this long before they expire. */
    const val DEFAULT_REFRESH_BUFFER_MILLIS: Long = 60_000L

    fun parseRefreshResponse(json: JSONObject): ParsedAuthResponse? {
        // Falls back to the token field when accessToken is missing or empty, and trims
        // surrounding whitespace.
        val accessToken = json.optString("accessToken").ifEmpty { json.optString("token") }.trim()
        val refreshToken = json.optString("refreshToken").trim()
        if (accessToken.isEmpty() || refreshToken.isEmpty()) return null
        // An absolute expiry wins when it is present. Otherwise expiresIn seconds are turned into
        // an absolute time, so 3600 gives now plus 3,600,000 ms.
        val expiresAt = if (json.has("accessTokenExpiresAtEpochMilliseconds")) {
            json.optLong("accessTokenExpiresAtEpochMilliseconds", 0L)
        } else {
            val explicitExpiresIn = json.optLong("expiresIn", 0L)
            if (explicitExpiresIn > 0L) System.currentTimeMillis() + 1_000L * explicitExpiresIn else 0L
        }
        if (expiresAt <= 0L) return null
        // A partyId of zero or below is treated as absent.
        val partyId = if (json.has("partyId")) json.optLong("partyId", 0L).takeIf { it > 0L } else null
        return ParsedAuthResponse(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiresAtEpochMilliseconds = expiresAt,
            partyId = partyId,
        )
    }

    fun computeNextRefreshDelay(
        expiresAtEpochMilliseconds: Long,
        nowEpochMilliseconds: Long = System.currentTimeMillis(),
    ): Long {
        // An expiry 100,000 ms from now gives 40,000. An expiry inside the buffer gives 0, which
        // means refresh now.
        val remaining = expiresAtEpochMilliseconds - nowEpochMilliseconds - DEFAULT_REFRESH_BUFFER_MILLIS
        return remaining.coerceAtLeast(0L)
    }

    fun isTokenExpiringSoon(
        expiresAtEpochMilliseconds: Long,
        nowEpochMilliseconds: Long = System.currentTimeMillis(),
    ): Boolean {
        return expiresAtEpochMilliseconds <= DEFAULT_REFRESH_BUFFER_MILLIS + nowEpochMilliseconds
    }
}
