/*
 * Holds one stream-quality snapshot: requested capture settings, which default to zero, and
 * measured send statistics, codec and audio route, which stay null unless supplied.
 */
package com.obrotix.thrallvision.app

data class StreamQualityTelemetry(
    val requestedWidth: Int = 0,
    val requestedHeight: Int = 0,
    val requestedFps: Int = 0,
    val requestedBitrateKbps: Int = 0,
    val outboundVideoBitrateBps: Long? = null,
    val outboundAudioBitrateBps: Long? = null,
    val packetLossPercent: Float? = null,
    val roundTripTimeMs: Long? = null,
    val jitterMs: Long? = null,
    val framesEncodedPerSecond: Long? = null,
    val codec: String? = null,
    val audioRoute: String? = null
)
