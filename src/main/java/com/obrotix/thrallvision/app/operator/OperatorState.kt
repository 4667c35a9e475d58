package com.obrotix.thrallvision.app.operator

/**
 * Operator session state machine.
 */
enum class OperatorState {

    /** Baseline state. */
    OFF,

    /** Establishing the armed session. */
    ARMING,

    /** Armed, no voice. */
    ARMED,

    /** Transitioning from armed to active voice. */
    ACTIVATING,

    /** Active voice. */
    ACTIVE,

    /** Transitioning into POV streaming. */
    POV_STARTING,

    /** POV frames streaming. */
    POV_STREAMING,

    /** Transitioning out of POV streaming. */
    POV_STOPPING,

    /** Returning to the armed state. */
    RETURNING_TO_ARMED,

    /** Leaving the armed session. */
    DISARMING,

    /** Failure state. */
    ERROR
}
