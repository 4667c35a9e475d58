package com.obrotix.thrallvision.app.operator

// ── Transmission Lane State ──────────────────────────────────────────────────
enum class LiveOperatorTransmissionState { NOT_LIVE, STARTING, LIVE, FAILED }
