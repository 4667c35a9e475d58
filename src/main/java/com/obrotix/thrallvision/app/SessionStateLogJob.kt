package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSession

// Logs every state of the session; the state flow never completes.
internal class SessionStateLogJob(
    internal val session: DeviceSession,
    internal val activity: MainActivity
) {

    /**
     * Stopping the logging needs cancellation of the enclosing coroutine, because collect does not
     * return.
     */
    suspend operator fun invoke() {
        session.state.collect(SessionStateLogger(activity))
    }
}
