package com.obrotix.thrallvision.app.ui.watcher

/**
 * isThrallCasting is false when the constructor call omits it.
 */
data class SeeErMarker(val partyId: String, val latitude: Double, val longitude: Double, val isThrallCasting: Boolean = false)
