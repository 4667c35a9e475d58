package com.obrotix.thrallvision.app

internal object ApiOrigin {
    /**
     * The saved value does not affect the result; this always returns configured.
     */
    fun forPreference(saved: String?): String = configured

    val configured: String = "https://app.example"

    /** The Verto (FreeSWITCH) signalling socket that SipClient's feed and talk calls go through. */
    val vertoSignaling: String = "wss://voice-backend.example/verto"
}
