/*
 * Carries one party's map position and streaming flags; every field is mutable with a default,
 * allowing a no-argument instance.
 */
package com.obrotix.thrallvision.app

data class SeeErLocationDto(
    var partyId: Long = 0L,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var lastSeen: String = "",
    var isThrallCasting: Boolean = false,
    var pseudoName: String = "",
    var isPublicStream: Boolean = false,
    var role: String = "",
    var isOnline: Boolean = false,
    var sessionId: String = ""
)
