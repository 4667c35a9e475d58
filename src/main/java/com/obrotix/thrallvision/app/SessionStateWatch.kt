package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlin.jvm.internal.Ref

// Tracks every state of the session; the state flow never completes.
internal class SessionStateWatch(
    internal val session: DeviceSession,
    internal val latestSessionState: Ref.ObjectRef<DeviceSessionState?>,
    internal val activity: MainActivity
) {

    /**
     * Unlike the logging job, each state here also updates the shared reference, the UI and the
     * active session.
     */
    suspend operator fun invoke() {
        session.state.collect(SessionStateTracker(latestSessionState, activity, session))
    }
}
