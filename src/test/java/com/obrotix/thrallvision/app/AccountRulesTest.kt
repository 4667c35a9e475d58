/*
 * Checks the account rules that need no running app: parsing a token answer, when a token counts
 * as expiring, and saving a session so that it is all or nothing. It also checks that the
 * dashboard grant matches the party, the destination, the code and a 90-second window.
 * MemoryPreferences keeps values in a map and can be told to fail writes for chosen keys. The
 * repository tests pass one MemoryPreferences as the ordinary store and one as the secure store,
 * so each store can be inspected on its own after a save fails.
 */
package com.obrotix.thrallvision.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules sign-in and My ThrallVISION rest on: token answers, session storage, the dashboard grant. */
class AccountRulesTest {
    /** In-memory preferences whose writes to [failing] keys fail. */
    private class MemoryPreferences(private val failing: Set<String> = emptySet()) : SessionPreferences {
        /**
         * Public so that tests can check what was really written, including whether a failed save
         * removed earlier writes.
         */
        val values = mutableMapOf<String, Any>()
        /**
         * Returns false without storing for a key in failing, so the repository gets the same
         * false result that a refused write gives; any other key is stored and returns true.
         */
        private fun put(key: String, value: Any) = (key !in failing).also { if (it) values[key] = value }
        override fun getString(key: String) = values[key] as? String
        override fun putString(key: String, value: String) = put(key, value)
        /**
         * A missing key, or a value stored under another type, gives defaultValue.
         */
        override fun getLong(key: String, defaultValue: Long) = values[key] as? Long ?: defaultValue
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        /**
         * Always reports success, and absent keys are ignored, so clearing works even on an empty
         * store.
         */
        override fun remove(vararg keys: String) = true.also { keys.forEach(values::remove) }
    }

    @Test
    fun authAnswersParseOnlyWithBothTokensAndAnExpiry() {
        // Taken before parsing so that the expiry (3600 s gives 3_600_000 ms) can be bracketed
        // between the clock before and the clock after parsing.
        val before = System.currentTimeMillis()
        // Uses the "token" and "expiresIn" keys. The negative partyId must come back as null, as
        // the assertion three lines down requires.
        val fallback = AuthTokenParser.parseRefreshResponse(JSONObject("""{"token":"a","refreshToken":"r","expiresIn":3600,"partyId":-5}"""))!!
        assertEquals("a", fallback.accessToken)
        assertTrue(fallback.accessTokenExpiresAtEpochMilliseconds in before + 3_600_000..System.currentTimeMillis() + 3_600_000)
        assertNull(fallback.partyId)
        // An explicit expiry of 0 rejects the whole answer, even though expiresIn is also present.
        assertNull(AuthTokenParser.parseRefreshResponse(JSONObject("""{"accessToken":"a","refreshToken":"r","accessTokenExpiresAtEpochMilliseconds":0,"expiresIn":60}""")))
        // A refresh token of only a space counts as missing.
        assertNull(AuthTokenParser.parseRefreshResponse(JSONObject("""{"accessToken":"a","refreshToken":" ","expiresIn":60}""")))
        // The expiry comes first and the clock second: 60_000 ms left still counts as expiring
        // soon, so the 60 s bound is inclusive.
        assertTrue(AuthTokenParser.isTokenExpiringSoon(1_060_000, 1_000_000))
        assertFalse(AuthTokenParser.isTokenExpiringSoon(1_060_001, 1_000_000))
    }

    @Test
    fun storedTokenCountsAsExpiredThirtySecondsEarlyAndCarriesTheParty() {
        val ordinary = MemoryPreferences()
        val repository = SessionStateRepository(ordinary, MemoryPreferences())
        val expiresAt = System.currentTimeMillis() + 3_600_000
        assertTrue(repository.saveTokenPair("a", "r", expiresAt))
        // The party id is written straight into the ordinary store, which is where
        // getAuthenticatedPartyId reads it from.
        ordinary.putLong(SessionStateRepository.PARTY_ID_KEY, 4101)
        // getAuthToken takes the current time. 30_001 ms before expiry still returns the token,
        // but at exactly 30_000 ms it returns null.
        assertEquals("a", repository.getAuthToken(expiresAt - 30_001))
        assertNull(repository.getAuthToken(expiresAt - 30_000))
        assertEquals(4101L, repository.getAuthenticatedPartyId())
        repository.clearSession()
        assertNull(repository.getRefreshToken())
        assertNull(repository.getAuthenticatedPartyId())
    }

    @Test
    fun aPartlyFailedSaveLeavesNoHalfSession() {
        val expiresAt = System.currentTimeMillis() + 3_600_000
        // The refresh-token write fails in the secure store. The save must return false and leave
        // both stores empty, so anything written before the failure is removed.
        val secure = MemoryPreferences(failing = setOf(SessionStateRepository.REFRESH_TOKEN_KEY))
        val ordinary = MemoryPreferences()
        assertFalse(SessionStateRepository(ordinary, secure).saveTokenPair("a", "r", expiresAt))
        assertTrue(secure.values.isEmpty() && ordinary.values.isEmpty())

        val secureOk = MemoryPreferences()
        // This time the expiry write fails in the ordinary store, and the tokens already put in
        // the secure store must be removed.
        val ordinaryFailing = MemoryPreferences(failing = setOf(SessionStateRepository.ACCESS_TOKEN_EXPIRES_AT_KEY))
        assertFalse(SessionStateRepository(ordinaryFailing, secureOk).saveTokenPair("a", "r", expiresAt))
        assertTrue(secureOk.values.isEmpty())
        // With no secure store at all, saving always fails.
        assertFalse(SessionStateRepository(MemoryPreferences(), null).saveTokenPair("a", "r", expiresAt))
    }

    @Test
    fun dashboardGrantMustMatchThePartyDestinationCodeAndNinetySeconds() {
        // A fixed clock keeps the 90-second window deterministic.
        val now = 1_700_000_000_000L
        val code = "0123456789ABCDEF".repeat(4)
        // The defaults form a valid grant. Each call below changes one field to break one rule.
        fun grant(party: Long = 4101, destination: String = "/participant", c: String = code, expires: Long = now + 90_000) =
            JSONObject().put("partyId", party).put("destination", destination).put("code", c)
                .put("expiresUtc", java.time.Instant.ofEpochMilli(expires).toString())
        assertEquals("https://portal.example/api/auth/web-dashboard#code=$code&partyId=4101", MyThrallVisionContract.launchUrl(grant(), 4101, now))
        // The variants are: another party, another destination, a lowercase code, a 63-character
        // code, an expiry equal to now, and an expiry 90_001 ms ahead. So a valid expiry lies
        // after now and at most 90 s ahead.
        listOf(grant(party = 4102), grant(destination = "/admin"), grant(c = code.lowercase()), grant(c = code.drop(1)),
            grant(expires = now), grant(expires = now + 90_001)).forEach {
            // The variant's JSON is the assertion message, so a failure shows which rule let it
            // through.
            assertTrue(it.toString(), runCatching { MyThrallVisionContract.launchUrl(it, 4101, now) }.exceptionOrNull() is IllegalArgumentException)
        }
        // An answer marked unauthenticated is refused even when its party matches.
        assertTrue(runCatching { MyThrallVisionContract.verifyAccount(JSONObject().put("authenticated", false).put("partyId", 4101), 4101) }.isFailure)
        assertTrue(runCatching { MyThrallVisionContract.issueRequest("opaque-token", "client-instance-0001", 4101) }.isFailure)
    }
}
