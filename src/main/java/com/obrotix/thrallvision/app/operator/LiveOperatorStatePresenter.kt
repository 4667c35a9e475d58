/*
 * Combines camera capture, hub connection and outbound transmission evidence into one
 * LiveOperatorUiState held in currentState. Each evidence method maps its raw input to a lane
 * value, copies the state with that lane replaced, and hands it to updateState. updateState drops
 * unchanged states, asks detectTransition for at most one milestone, then stores the state and
 * calls onStateChanged.
 */
package com.obrotix.thrallvision.app.operator

import android.util.Log
import com.microsoft.signalr.HubConnectionState

class LiveOperatorStatePresenter(
    private val onStateChanged: (LiveOperatorUiState, LiveOperatorTransition?) -> Unit
) {
    private var currentState = LiveOperatorUiState()
    /**
     * Time of the last THRALLCAST_STARTING emission; starting at 0 lets the first one through.
     */
    private var lastStartingEmitTime = 0L

    fun onCaptureEvidence(isStarted: Boolean, deviceName: String?) {
        val newCapture = if (isStarted) LiveOperatorCaptureState.READY else LiveOperatorCaptureState.UNAVAILABLE
        // A null deviceName keeps the previously known name rather than clearing it.
        updateState(currentState.copy(capture = newCapture, deviceName = deviceName ?: currentState.deviceName))
    }

    fun onConnectionEvidence(state: HubConnectionState) {
        val newConnection = when (state) {
            HubConnectionState.CONNECTED -> LiveOperatorConnectionState.READY
            HubConnectionState.CONNECTING -> LiveOperatorConnectionState.CHECKING
            HubConnectionState.DISCONNECTED -> LiveOperatorConnectionState.UNAVAILABLE
            else -> LiveOperatorConnectionState.UNAVAILABLE // Default fallback for unexpected states
        }
        updateState(currentState.copy(connection = newConnection))
    }

    fun onTransmissionEvidence(isSeeer: Boolean, peerState: String, outboundVideo: String) {
        // When isSeeer is false the call is ignored, so no lane changes.
        if (!isSeeer) return

        val newTransmission = when {
            peerState == "Connected" && outboundVideo == "Live" -> LiveOperatorTransmissionState.LIVE
            // Example: peer "Connecting" with video "Pending" gives STARTING; peer "Error" with
            // video "Pending" gives FAILED; video "Off" gives NOT_LIVE.
            outboundVideo != "Off" && peerState != "Disconnected" && peerState != "Not connected" ->
                if (peerState == "Error" || outboundVideo == "Error") LiveOperatorTransmissionState.FAILED
                else LiveOperatorTransmissionState.STARTING
            else -> LiveOperatorTransmissionState.NOT_LIVE
        }
        updateState(currentState.copy(transmission = newTransmission))
    }

    /**
     * Forces LIVE and replaces the device name, so an earlier non-LIVE state reports WENT_LIVE.
     */
    fun onLegacyPhoneFallbackTransmission() {
        updateState(currentState.copy(
            transmission = LiveOperatorTransmissionState.LIVE,
            deviceName = "Phone Camera (Fallback)"
        ))
    }

    private fun updateState(newState: LiveOperatorUiState) {
        // Data-class equality covers all four fields, so repeated identical evidence never fires
        // the callback.
        if (currentState == newState) return

        val transition = detectTransition(currentState, newState)

        if (transition != null) {
            Log.d("LiveOperatorState", "[LIVE-OPERATOR-STATE] transition=$transition")
        }

        currentState = newState
        // The callback receives the stored state; transition is null for changes such as a
        // device-name-only update.
        onStateChanged(currentState, transition)
    }

    /**
     * Returns the first matching rule in priority order, so an update reports at most one
     * milestone.
     */
    private fun detectTransition(old: LiveOperatorUiState, state: LiveOperatorUiState): LiveOperatorTransition? {
        // Priority 1: Transmission priority over connection/capture
        if (old.transmission != LiveOperatorTransmissionState.LIVE && state.transmission == LiveOperatorTransmissionState.LIVE) {
            return LiveOperatorTransition.WENT_LIVE
        }
        if (old.transmission == LiveOperatorTransmissionState.LIVE && state.transmission == LiveOperatorTransmissionState.NOT_LIVE) {
            // Only LIVE to NOT_LIVE counts as ended; STARTING or FAILED back to NOT_LIVE gives no
            // transmission milestone.
            return LiveOperatorTransition.THRALLCAST_ENDED
        }
        if (old.transmission != LiveOperatorTransmissionState.FAILED && state.transmission == LiveOperatorTransmissionState.FAILED) {
            return LiveOperatorTransition.TRANSMISSION_FAILED
        }
        if (old.transmission != LiveOperatorTransmissionState.STARTING && state.transmission == LiveOperatorTransmissionState.STARTING) {
            // Throttling: only allow STARTING once every 10 seconds
            val now = System.currentTimeMillis()
            // A throttled STARTING, such as one 5 seconds after the last emit, falls through to
            // the connection and capture rules instead of returning.
            if (now - lastStartingEmitTime > 10000) {
                lastStartingEmitTime = now
                return LiveOperatorTransition.THRALLCAST_STARTING
            }
        }

        // Priority 2: Connection priority over capture
        if (old.connection != LiveOperatorConnectionState.READY && state.connection == LiveOperatorConnectionState.READY) {
            return LiveOperatorTransition.OPERATOR_CONNECTED
        }
        if (old.connection == LiveOperatorConnectionState.READY && state.connection != LiveOperatorConnectionState.READY) {
            return LiveOperatorTransition.OPERATOR_DISCONNECTED
        }

        // Priority 3: Capture priority
        if (old.capture != LiveOperatorCaptureState.READY && state.capture == LiveOperatorCaptureState.READY) {
            return LiveOperatorTransition.CAPTURE_READY
        }

        // Priority 4: Derived milestones (only if base transitions didn't trigger)
        val oldReady = old.capture == LiveOperatorCaptureState.READY &&
                       old.connection == LiveOperatorConnectionState.READY &&
                       old.transmission == LiveOperatorTransmissionState.NOT_LIVE

        // Capture or connection becoming READY returns earlier, so this fires when transmission
        // drops from STARTING or FAILED to NOT_LIVE with both other lanes already READY.
        val newReady = state.capture == LiveOperatorCaptureState.READY &&
                       state.connection == LiveOperatorConnectionState.READY &&
                       state.transmission == LiveOperatorTransmissionState.NOT_LIVE

        if (!oldReady && newReady) {
            return LiveOperatorTransition.READY_TO_SHARE
        }

        return null
    }
}
