package com.obrotix.thrallvision.app.operator

/**
 * Immutable snapshot of the current operator session state.
 * Pure domain type -- no Android dependencies.
 */
data class OperatorSessionSnapshot(
    val state: OperatorState = OperatorState.OFF,
    val videoSource: OperatorVideoSource = OperatorVideoSource.None,
    val sessionId: String? = null,
    val errorMessage: String? = null,
    val wasArmedBeforeError: Boolean = false
) {
    /** Whether the session is in an armed state (ARMED through RETURNING_TO_ARMED). */
    val isArmed: Boolean
        get() = state in setOf(
            OperatorState.ARMED, OperatorState.ACTIVATING, OperatorState.ACTIVE,
            OperatorState.POV_STARTING, OperatorState.POV_STREAMING, OperatorState.POV_STOPPING,
            OperatorState.RETURNING_TO_ARMED
        )

    /** Whether the session can be recovered to Armed (only from Error with previous armed state). */
    val canRecoverToArmed: Boolean
        get() = state == OperatorState.ERROR && wasArmedBeforeError

    /** Whether voice output is active (ACTIVE, POV_STARTING, POV_STREAMING, or POV_STOPPING). */
    val isVoiceActive: Boolean
        get() = state in setOf(
            OperatorState.ACTIVE, OperatorState.POV_STARTING,
            OperatorState.POV_STREAMING, OperatorState.POV_STOPPING
        )

    /** Whether POV frame streaming is currently active. */
    val isPovStreaming: Boolean
        get() = state == OperatorState.POV_STREAMING
}
