package com.obrotix.thrallvision.app

/**
 * Data transfer object for a session.
 */

data class SessionDto(
    var sessionId: String = "",
    var operatorName: String = "",
    var startTime: String = "",
    var endTime: String? = null,
    var isActive: Boolean = false,
    var seeerPartyId: Long = 0L,
    var city: String = "",
    var state: String = "",
    var country: String = ""
)
