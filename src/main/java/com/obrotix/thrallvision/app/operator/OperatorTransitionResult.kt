package com.obrotix.thrallvision.app.operator

/**
 * Result of a state transition attempt.
 * Pure domain type -- no Android dependencies.
 */
sealed class OperatorTransitionResult {
    object Success : OperatorTransitionResult()
    /**
     * Only rejections carry a reason; Success is one shared singleton.
     */
    data class Rejected(val reason: String) : OperatorTransitionResult()
}
