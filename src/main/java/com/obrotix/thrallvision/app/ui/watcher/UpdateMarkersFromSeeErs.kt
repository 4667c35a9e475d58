/*
 * Passes the SeeEr list unchanged to updateMapMarkers.
 */
package com.obrotix.thrallvision.app.ui.watcher

fun WatcherMapFragment.updateMarkersFromSeeErs(seeErs: List<SeeErMarker>) {
    updateMapMarkers(seeErs)
}
