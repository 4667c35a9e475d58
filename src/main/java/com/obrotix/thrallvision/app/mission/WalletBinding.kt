/*
 * Holds the party, mission, assignment and task identifiers as one value.
 */
package com.obrotix.thrallvision.app.mission

data class WalletBinding(
    val party: Long,
    val mission: String,
    val assignment: Long,
    val task: Long,
)
