/*
 * Persists login session state across two key-value stores: access and refresh tokens go only to
 * the secure store, while expiry time, party id and login keys live in the ordinary one. Every
 * store call is wrapped in runCatching, so a thrown error reads as an absent value or a false
 * result. The party id counts only while the access token passes the expiry check, and a failed
 * token-pair write is rolled back.
 */
package com.obrotix.thrallvision.app

class SessionStateRepository(
    private val ordinary: SessionPreferences,
    private val secure: SessionPreferences?
) {
    fun getAuthToken(nowEpochMillis: Long = System.currentTimeMillis()): String? {
        val expiresAt = runCatching { ordinary.getLong(ACCESS_TOKEN_EXPIRES_AT_KEY, 0L) }
            .getOrDefault(0L)
        // Treats the token as expired 30 seconds early: with expiresAt 100_000 and now 75_000,
        // 75_000 + 30_000 exceeds it, so null is returned; a missing expiry of 0 fails for any
        // positive now.
        if (expiresAt <= nowEpochMillis + TOKEN_EXPIRY_SKEW_MILLIS) return null

        return runCatching { secure?.getString(AUTH_TOKEN_KEY)?.trim()?.takeIf { it.isNotEmpty() } }
            .getOrNull()
    }

    fun getRefreshToken(): String? =
        runCatching { secure?.getString(REFRESH_TOKEN_KEY)?.trim()?.takeIf { it.isNotEmpty() } }
            .getOrNull()

    fun getAccessTokenExpiresAt(): Long =
        runCatching { ordinary.getLong(ACCESS_TOKEN_EXPIRES_AT_KEY, 0L) }.getOrDefault(0L)

    fun getAuthenticatedPartyId(): Long? {
        val partyId = runCatching { ordinary.getLong(PARTY_ID_KEY, 0L) }.getOrDefault(0L)
        // Requires a positive stored id and a currently unexpired access token, so an expired
        // token hides the id.
        return partyId.takeIf { it > 0L && getAuthToken() != null }
    }

    fun hasAuthenticatedSession(): Boolean = getAuthenticatedPartyId() != null

    fun saveTokenPair(
        accessToken: String,
        refreshToken: String,
        accessTokenExpiresAt: Long
    ): Boolean {
        val normalizedAccessToken = accessToken.trim()
        val normalizedRefreshToken = refreshToken.trim()
        if (normalizedAccessToken.isEmpty() ||
            normalizedRefreshToken.isEmpty() ||
            accessTokenExpiresAt <= System.currentTimeMillis()
        ) {
            return false
        }
        // Without a secure store the tokens are written nowhere and the call reports failure.
        val protectedPreferences = secure ?: return false

        val saved = runCatching {
            // The && chain short-circuits, so the first false skips later writes; an exception
            // also yields false.
            protectedPreferences.putString(AUTH_TOKEN_KEY, normalizedAccessToken) &&
                protectedPreferences.putString(REFRESH_TOKEN_KEY, normalizedRefreshToken) &&
                ordinary.putLong(ACCESS_TOKEN_EXPIRES_AT_KEY, accessTokenExpiresAt)
        }.getOrDefault(false)

        if (saved) {
            // Drops any access token copy left in the ordinary store once the pair is written to
            // the secure one.
            runCatching { ordinary.remove(AUTH_TOKEN_KEY) }
        } else {
            // Removes whatever partial writes happened so no half-saved pair or stray expiry
            // remains.
            runCatching { protectedPreferences.remove(AUTH_TOKEN_KEY, REFRESH_TOKEN_KEY) }
            runCatching { ordinary.remove(ACCESS_TOKEN_EXPIRES_AT_KEY) }
        }
        return saved
    }

    // A token found in ordinary storage clears the stored session tokens and login flag.
    fun migrateLegacyToken() {
        val legacyToken = runCatching {
            ordinary.getString(AUTH_TOKEN_KEY)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull() ?: return
        // The three removals share one runCatching, so an exception stops the remaining ones.
        runCatching {
            ordinary.remove(AUTH_TOKEN_KEY, ACCESS_TOKEN_EXPIRES_AT_KEY)
            secure?.remove(AUTH_TOKEN_KEY, REFRESH_TOKEN_KEY)
            ordinary.remove(IS_LOGGED_IN_KEY)
        }
    }

    fun clearSession() {
        // Separate runCatching blocks let the ordinary keys be cleared even if the secure removal
        // throws.
        runCatching { secure?.remove(AUTH_TOKEN_KEY, REFRESH_TOKEN_KEY) }
        runCatching {
            ordinary.remove(
                AUTH_TOKEN_KEY,
                IS_LOGGED_IN_KEY,
                PARTY_ID_KEY,
                AUTH_NAME_KEY,
                AUTH_DID_KEY,
                SELECTED_ROLE_KEY,
                ACCESS_TOKEN_EXPIRES_AT_KEY
            )
        }
    }

    companion object {
        const val AUTH_TOKEN_KEY = "auth_token"
        const val REFRESH_TOKEN_KEY = "refresh_token"
        const val ACCESS_TOKEN_EXPIRES_AT_KEY = "access_token_expires_at"
        const val IS_LOGGED_IN_KEY = "is_logged_in"
        const val PARTY_ID_KEY = "party_id"
        const val AUTH_NAME_KEY = "auth_name"
        const val AUTH_DID_KEY = "auth_did"
        const val SELECTED_ROLE_KEY = "selected_role"
        const val TOKEN_EXPIRY_SKEW_MILLIS = 30_000L
    }
}
