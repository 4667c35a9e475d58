package com.obrotix.thrallvision.app

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object MissionEndpointPolicy {
    /**
     * True only for https with the portal's host and port and no user info. Path and query are
     * ignored.
     */
    fun isQualificationOrigin(url: HttpUrl): Boolean {
        val official = "https://portal.example".toHttpUrl()
        return url.scheme == "https" &&
            url.host == official.host &&
            url.port == official.port &&
            url.username.isEmpty() &&
            url.password.isEmpty()
    }
}
