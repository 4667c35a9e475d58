package com.obrotix.thrallvision.app.operator

// ── Aggregate Human State ────────────────────────────────────────────────────
data class LiveOperatorUiState(
    val capture: LiveOperatorCaptureState = LiveOperatorCaptureState.CHECKING,
    val connection: LiveOperatorConnectionState = LiveOperatorConnectionState.CHECKING,
    val transmission: LiveOperatorTransmissionState = LiveOperatorTransmissionState.NOT_LIVE,
    val deviceName: String? = null
)
