/*
 * Waits 600 ms, then restarts video only if start is still pressed and the shared session is
 * STARTED, stopping and clearing the old stream first.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.delay

class VideoRestartCoroutine(
    private val activity: MainActivity,
    private val onFirstUsableFrame: () -> Unit
) {
    suspend fun run() {
        delay(600L)
        if (activity.isStartButtonPressed && MainActivity.activeSession?.state?.value == DeviceSessionState.STARTED) {
            try {
                // A failing stop is only logged, so the stream reference is still cleared and
                // video still restarted.
                MainActivity.activeStream?.stop()
            } catch (t: Throwable) {
                activity.log("[NATIVE-PROOF] Error stopping stream during restart: ${t.message}")
            }
            MainActivity.activeStream = null
            activity.startVideoFrames(onFirstUsableFrame)
        }
    }
}
