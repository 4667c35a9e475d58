/*
 * Builds OkHttp requests for the native sign-in endpoints and turns HTTP status codes into
 * user-facing messages. request checks the operation and client instance id, picks a base URL,
 * adds the identifying headers and an optional bearer token, then sends GET for me and POST for
 * the rest. The token shape check drives both the base choice in request and canApplyRefresh.
 */
package com.obrotix.thrallvision.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal object NativeAuthContract {
    val BASE = "https://backend.example/api/auth"
    private const val LEGACY_BASIC_BASE = "https://backend.example/register/api/mobile/auth"

    fun request(
        operation: String,
        client: String,
        body: RequestBody? = null,
        token: String? = null
    ): Request {
        // Any other operation throws IllegalArgumentException before a URL is built.
        require(operation in setOf("login", "refresh", "logout", "me"))
        // The client instance id must be 16 to 200 characters long, so a 15-character id throws.
        require(client.length in 16..200)
        // Only a logout carrying a token that fails the shape check goes to LEGACY_BASIC_BASE; a
        // logout with no token or a well-shaped one uses BASE.
        val base = if (operation == "logout" && token != null && !isMissionAccessToken(token)) {
            LEGACY_BASIC_BASE
        } else {
            BASE
        }
        return Request.Builder()
            .url("$base/$operation")
            .header("X-ThrallVISION-Native", "1")
            .header("X-ThrallVISION-Client-Instance", client)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .apply {
                // A POST without a body sends an empty JSON object.
                if (operation == "me") get()
                else post(body ?: "{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            .build()
    }

    // Shape check only: a JWT-like token with three non-blank dot-separated segments.
    fun isMissionAccessToken(token: String): Boolean {
        // Tokens without this prefix are rejected before any splitting.
        if (!token.startsWith("eyJ")) return false
        val segments = token.split('.')
        return segments.size == 3 && segments.all { !it.isBlank() }
    }

    /**
     * For example, (null, "r") gives true, while (null, " ") and ("a", "r") give false.
     */
    fun requiresRefreshForLogout(access: String?, refresh: String?): Boolean =
        access == null && !refresh.isNullOrBlank()

    /**
     * Applies only while the stored value still equals the expected one and the new access token
     * passes the shape check.
     */
    fun canApplyRefresh(current: String?, expected: String, access: String): Boolean =
        current == expected && isMissionAccessToken(access)

    fun requireCatalogueSuccess(status: Int) {
        if (status !in 200..299) throw MissionCatalogueException(status)
    }

    fun catalogueFailureMessage(error: Exception): String =
        when ((error as? MissionCatalogueException)?.status) {
            401 -> "Mission session expired. Please sign in again."
            403 -> "This account is not authorized for Mission access."
            503 -> "Mission service unavailable. Please try again later."
            else -> "Mission connection error. Please try again later."
        }

    fun failureMessage(status: Int): String = when (status) {
        401 -> "Login failed. Invalid credentials."
        403 -> "This account is unavailable or access is not permitted."
        429 -> "Too many attempts. Please try again later."
        503 -> "Sign-in service unavailable. Please try again later."
        else -> "Sign-in could not be completed. Please try again later."
    }

    fun connectionMessage(): String =
        "VIDEO test connection error. Check https://backend.example access and its certificate. Use the account approved for this test backend."
}
