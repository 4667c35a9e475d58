/*
 * Records the mission sources, then fills the active-session list from SignalR when connected, or
 * empties it.
 */
package com.obrotix.thrallvision.app.ui.watcher

import com.obrotix.thrallvision.app.SignalRManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun WatcherMapFragment.refreshStreamSources(sources: List<MissionPerceptionSourceDto>, signalRManager: SignalRManager?) {
    activeMissionSourcesList = sources
    if (signalRManager != null && signalRManager.isConnected()) {
        // The sessions are passed to Dispatchers.Main, so applyActiveSessions runs on the main
        // thread whatever thread calls back.
        signalRManager.getActiveSessions { sessions ->
            CoroutineScope(Dispatchers.Main).launch { applyActiveSessions(sessions) }
        }
    } else {
        activeSessionsList = emptyList()
        updateStreamSpinner()
    }
}
