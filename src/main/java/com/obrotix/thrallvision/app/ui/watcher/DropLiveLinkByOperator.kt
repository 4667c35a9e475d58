/*
 * Clears the pending and active LiveLink flags and refreshes the UI before telling
 * LiveLinkSipManager to drop the link.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.util.Log

import com.obrotix.thrallvision.app.LiveLinkSipManager

fun WatcherMapFragment.dropLiveLinkByOperator() {
    isLiveLinkRequestPending = false
    isLiveLinkActive = false
    updateLiveLinkUI()
    LiveLinkSipManager.dropLiveLink()
    Log.d("WatcherMapFragment", "LiveLink Dropped by Operator.")
}
