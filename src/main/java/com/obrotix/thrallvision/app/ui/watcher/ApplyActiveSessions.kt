/*
 * Stores the given sessions on the fragment, then calls updateStreamSpinner.
 */
package com.obrotix.thrallvision.app.ui.watcher

import com.obrotix.thrallvision.app.SessionDto

fun WatcherMapFragment.applyActiveSessions(sessions: List<SessionDto>) {
    activeSessionsList = sessions
    updateStreamSpinner()
}
