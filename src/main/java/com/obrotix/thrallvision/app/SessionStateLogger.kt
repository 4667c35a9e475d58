/*
 * Writes each session state it receives to MainActivity's log, in the same wording
 * SessionStateTracker uses, and changes nothing else.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateLogger(internal val activity: MainActivity) : FlowCollector<DeviceSessionState> {

    override suspend fun emit(value: DeviceSessionState) {
        activity.log("MainActivity Session state: $value")
    }
}
