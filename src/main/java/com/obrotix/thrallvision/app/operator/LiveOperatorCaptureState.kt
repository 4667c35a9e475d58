package com.obrotix.thrallvision.app.operator

// ── Capture Lane State ───────────────────────────────────────────────────────
enum class LiveOperatorCaptureState { CHECKING, READY, UNAVAILABLE, ERROR }
