/*
 * Holds the tokens, the access expiry in epoch milliseconds and an optional party id.
 */
package com.obrotix.thrallvision.app

internal data class ParsedAuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochMilliseconds: Long,
    val partyId: Long? = null
)
