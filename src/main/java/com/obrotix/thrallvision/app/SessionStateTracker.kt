/*
 * Keeps MainActivity in step with one device session's states. On the UI thread it updates the
 * capture evidence and the session label for each state. Any state other than STARTED stops
 * SignalR streaming. STOPPED also clears the activity's active session fields, but only when they
 * still refer to this session.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateTracker(
    internal val latestSessionState: Ref.ObjectRef<DeviceSessionState?>,
    internal val activity: MainActivity,
    internal val session: DeviceSession
) : FlowCollector<DeviceSessionState> {

    override suspend fun emit(value: DeviceSessionState) {
        // Written before any UI work, so a reader of the holder sees the state even before the
        // posted UI runnable runs.
        latestSessionState.element = value
        activity.log("MainActivity Session state: $value")
        activity.runOnUiThread {
            activity.liveOperatorPresenter.onCaptureEvidence(value == DeviceSessionState.STARTED, activity.userSelectedDeviceName)
            activity.activeSessionTextView.text = "Active Session: " + (if (value == DeviceSessionState.STARTED) "Yes" else "No ($value)")
            activity.activeSessionTextView.setTextColor(if (value == DeviceSessionState.STARTED) Color.GREEN else Color.RED)
        }
        if (value == DeviceSessionState.STARTED) {
            activity.announceDeviceStatus("Video device connected successfully.")
            activity.log("[Session] Glasses connected; awaiting explicit Start Live ThrallCast.")
        } else {
            activity.stopSignalRStreaming()
            // The identity check stops a STOPPED from an older session from clearing a newer
            // session that has since become active.
            if (value == DeviceSessionState.STOPPED && MainActivity.activeSession == session) {
                MainActivity.activeSession = null
                activity.activeSessionDeviceId = null
                activity.activeSessionDeviceStableId = null
                activity.log("[NATIVE-PROOF] activeSession cleared due to STOPPED state.")
            }
        }
    }
}
