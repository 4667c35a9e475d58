package com.obrotix.thrallvision.app.operator

/**
 * Holds the operator session's state machine as an [OperatorSessionSnapshot]. Each transition
 * moves only from the states it names and otherwise returns [OperatorTransitionResult.Rejected];
 * the service calls it from the main thread, OkHttp threads and coroutines, so every member is
 * synchronized.
 */
class OperatorSessionCoordinator {
    private var snapshot = OperatorSessionSnapshot()

    @Synchronized
    fun getCurrentState(): OperatorState = snapshot.state

    /** Moves to ERROR from any state, keeping whether the session was armed so it can recover to ARMED. */
    @Synchronized
    fun reportError(message: String): OperatorTransitionResult {
        val wasArmed = if (snapshot.state == OperatorState.ERROR) snapshot.wasArmedBeforeError else snapshot.isArmed
        snapshot = snapshot.copy(state = OperatorState.ERROR, errorMessage = message, wasArmedBeforeError = wasArmed)
        return OperatorTransitionResult.Success
    }

    fun requestArm() = move(OperatorState.ARMING, OperatorState.OFF)

    fun confirmArmed() = move(OperatorState.ARMED, OperatorState.ARMING)

    /** ARMED to ACTIVATING for the voice session [sessionId]. */
    fun beginActivation(sessionId: String) = move(OperatorState.ACTIVATING, OperatorState.ARMED) { it.copy(sessionId = sessionId) }

    fun confirmActive() = move(OperatorState.ACTIVE, OperatorState.ACTIVATING)

    fun beginReturnToArmed() = move(
        OperatorState.RETURNING_TO_ARMED, OperatorState.ACTIVATING, OperatorState.ACTIVE,
        OperatorState.POV_STARTING, OperatorState.POV_STREAMING, OperatorState.POV_STOPPING
    )

    fun confirmReturnedToArmed() = move(OperatorState.ARMED, OperatorState.RETURNING_TO_ARMED) { it.copy(sessionId = null) }

    /** ERROR to ARMED, only when the error struck an armed session. */
    @Synchronized
    fun recoverToArmed(): OperatorTransitionResult {
        if (!snapshot.canRecoverToArmed) return OperatorTransitionResult.Rejected("Cannot recover to ARMED from ${snapshot.state}")
        snapshot = OperatorSessionSnapshot(state = OperatorState.ARMED)
        return OperatorTransitionResult.Success
    }

    /** Any armed state (ARMED through RETURNING_TO_ARMED) to DISARMING. */
    @Synchronized
    fun requestDisarm(): OperatorTransitionResult {
        if (!snapshot.isArmed) return OperatorTransitionResult.Rejected("Cannot disarm from ${snapshot.state}")
        snapshot = snapshot.copy(state = OperatorState.DISARMING)
        return OperatorTransitionResult.Success
    }

    fun confirmOff() = move(OperatorState.OFF, OperatorState.DISARMING) { OperatorSessionSnapshot() }

    fun recoverToOff() = move(OperatorState.OFF, OperatorState.ERROR) { OperatorSessionSnapshot() }

    @Synchronized
    private fun move(
        to: OperatorState,
        vararg from: OperatorState,
        update: (OperatorSessionSnapshot) -> OperatorSessionSnapshot = { it }
    ): OperatorTransitionResult {
        if (snapshot.state !in from) return OperatorTransitionResult.Rejected("Cannot move from ${snapshot.state} to $to")
        snapshot = update(snapshot).copy(state = to)
        return OperatorTransitionResult.Success
    }
}
