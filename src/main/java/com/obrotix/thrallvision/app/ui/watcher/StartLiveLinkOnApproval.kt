/*
 * Moves the LiveLink from pending to active and refreshes the UI before starting the audio link.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.util.Log

import com.obrotix.thrallvision.app.LiveLinkSipManager

fun WatcherMapFragment.startLiveLinkOnApproval(streamId: String) {
    isLiveLinkRequestPending = false
    isLiveLinkActive = true
    updateLiveLinkUI()
    Log.d("WatcherMapFragment", "LiveLink Approved! Connecting WebRTC Audio...")
    // With a null context the flags still change, but no link starts.
    context?.let { LiveLinkSipManager.startLiveLink(it, streamId, false) }
}
