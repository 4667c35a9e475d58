/*
 * Result of checking a submission. Allowed carries everything needed to submit. Rejected keeps the
 * pending file and the consent state alongside the reason and the user prompt.
 */
package com.obrotix.thrallvision.app.mission

import java.io.File

sealed class SubmissionGuardResult {
    data class Allowed(
        val missionId: String,
        val taskId: Long,
        val assignmentId: Long,
        val file: File,
        val generation: Long,
        val acquisitionSource: String = "PHONE_CAMERA",
        val clientCaptureAt: String? = null
    ) : SubmissionGuardResult()

    data class Rejected(
        val reason: String,
        val promptMessage: String = "Mission details are still loading. Refresh before submitting evidence.",
        val pendingFile: File?,
        val consentGiven: Boolean
    ) : SubmissionGuardResult()
}
