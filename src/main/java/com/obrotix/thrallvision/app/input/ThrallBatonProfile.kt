package com.obrotix.thrallvision.app.input

/**
 * One remap entry of a Baton device profile: the key (and, when given, the scan code) that
 * produces the ThrallInputEvent named [semanticEvent].
 */
data class ThrallBatonProfile(val keyCode: Int, val scanCode: Int?, val semanticEvent: String)
