/*
 * Pay terms for one task, with amounts in minor units and a hash.
 */
package com.obrotix.thrallvision.app.mission

data class WalletTerms(
    val assignmentId: Long,
    val taskId: Long,
    val commercialId: Int,
    val baseMinor: Long,
    val bonusMaximumMinor: Long,
    val currency: String,
    val sha256: String,
)
