/*
 * Sets the muted flag and force-mutes through LiveLinkSipManager, so both are done before
 * updateLiveLinkUI runs.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.util.Log

import com.obrotix.thrallvision.app.LiveLinkSipManager

fun WatcherMapFragment.forceMuteLiveLinkByOperator() {
    isLiveLinkMuted = true
    LiveLinkSipManager.forceMute()
    updateLiveLinkUI()
    Log.d("WatcherMapFragment", "LiveLink Force Muted by Operator.")
}
