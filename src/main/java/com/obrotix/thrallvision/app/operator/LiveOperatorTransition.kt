/*
 * Lists the milestones the presenter reports, at most one per state change, chosen by fixed
 * priority.
 */
package com.obrotix.thrallvision.app.operator

// ── Logging & UI Responsibility Helper ───────────────────────────────────────
enum class LiveOperatorTransition {
    CAPTURE_READY,
    OPERATOR_CONNECTED,
    OPERATOR_DISCONNECTED,
    THRALLCAST_STARTING,
    READY_TO_SHARE,
    WENT_LIVE,
    THRALLCAST_ENDED,
    TRANSMISSION_FAILED
}
