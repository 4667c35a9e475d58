package com.obrotix.thrallvision.app.operator

// ── Connection Lane State ────────────────────────────────────────────────────
enum class LiveOperatorConnectionState { CHECKING, READY, DEGRADED, UNAVAILABLE }
