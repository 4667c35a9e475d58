/*
 * Logs each emitted session state, suspending until the state flow ends or is cancelled.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSession

suspend fun observeSessionState(session: DeviceSession, activity: MainActivity) {
    session.state.collect { state ->
        activity.log("MainActivity Session state: $state")
    }
}
