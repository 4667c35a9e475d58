/*
 * Holds one wallet intent's preference and version with its mission, task and status fields; the
 * receipt ID, commit time, completion ID and evidence ID may be null.
 */
package com.obrotix.thrallvision.app.mission

data class WalletReceipt(
    val intentId: String,
    val version: Int,
    val preference: String,
    val selectedAtUtc: String,
    val receiptId: String?,
    val committedAtUtc: String?,
    val completionId: Long?,
    val missionId: String,
    val assignmentId: Long,
    val taskId: Long,
    val evidenceId: String?,
    val state: String,
    val acceptanceStatus: String,
    val captureStatus: String,
    val earningsEligible: Boolean,
    val payoutRequested: Boolean,
)
