/*
 * Wraps a SessionStateRepository built over the ordinary "ThrallPrefs" preferences and, when they
 * can be opened, AES-256 encrypted preferences. Building the store migrates the legacy token at
 * once. Token and session queries go straight to the repository. The party-id check and the client
 * instance id read the ordinary preferences directly instead.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Facade preserving the mobile secure-storage boundary used by application wiring.
 */
class SecureSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val ordinaryPreferences = AndroidSessionPreferences(
        appContext.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE),
    )
    /**
     * The secure argument is null when createEncryptedPreferences fails, so the repository is
     * still built.
     */
    private val repository = SessionStateRepository(
        ordinary = ordinaryPreferences,
        secure = createEncryptedPreferences()?.let(::AndroidSessionPreferences),
    )

    init {
        // Runs on every construction, after both preference stores have been wired.
        repository.migrateLegacyToken()
    }

    fun getAuthToken(nowEpochMillis: Long = System.currentTimeMillis()): String? =
        repository.getAuthToken(nowEpochMillis)

    fun getRefreshToken(): String? = repository.getRefreshToken()

    fun getAccessTokenExpiresAt(): Long = repository.getAccessTokenExpiresAt()

    fun getAuthenticatedPartyId(): Long? = repository.getAuthenticatedPartyId()

    fun hasAuthenticatedSession(): Boolean = repository.hasAuthenticatedSession()

    fun canAttemptSessionRestoration(): Boolean {
        val refreshToken = getRefreshToken()
        // Any exception while reading the party id counts as 0, which blocks restoration.
        val partyId = runCatching { ordinaryPreferences.getLong(SessionStateRepository.PARTY_ID_KEY, 0L) }.getOrDefault(0L)
        // A refresh token of "abc" with party id 0 returns false, and so does an empty token with
        // party id 5.
        return !refreshToken.isNullOrEmpty() && partyId > 0L
    }

    fun saveTokenPair(accessToken: String, refreshToken: String, accessTokenExpiresAt: Long): Boolean {
        val saved = repository.saveTokenPair(accessToken, refreshToken, accessTokenExpiresAt)
        if (!saved) {
            Log.e(TAG, "Unable to save encrypted session token")
        }
        return saved
    }

    fun getOrCreateClientInstanceId(): String {
        val existing = ordinaryPreferences.getString(CLIENT_INSTANCE_ID_KEY)?.trim()
        // A stored id is kept only if it is 16 or more characters after trimming, so a UUID string
        // of 36 characters passes.
        if (!existing.isNullOrEmpty() && existing.length >= 16) {
            return existing
        }
        val generated = UUID.randomUUID().toString()
        // If the write returns false, check throws IllegalStateException and the generated id is
        // not returned.
        check(ordinaryPreferences.putString(CLIENT_INSTANCE_ID_KEY, generated)) {
            "Unable to persist client instance identifier"
        }
        return generated
    }

    fun clearSession() {
        // Clears this separate preferences file with a synchronous commit before the repository
        // clears session state.
        appContext
            .getSharedPreferences("wallet-choice-retry-v1", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
        repository.clearSession()
    }

    private fun createEncryptedPreferences(): SharedPreferences? =
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                SECURE_PREFERENCES_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (error: Exception) {
            Log.e(TAG, "Unable to initialize encrypted session storage", error)
            null
        }

    private companion object {
        const val TAG = "SecureSessionStore"
        const val SECURE_PREFERENCES_NAME = "ThrallSecureSession"
        const val LEGACY_PREFERENCES_NAME = "ThrallPrefs"
        const val CLIENT_INSTANCE_ID_KEY = "client_instance_id"
    }
}
