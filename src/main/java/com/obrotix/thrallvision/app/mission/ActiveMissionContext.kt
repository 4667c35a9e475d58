/*
 * Holds the state of one opened mission as an immutable value, built from an observation-status
 * JSON object by fromObservationStatus and then queried by the state checks, the evidence-buffer
 * check and the compensation formatter. Parsing fills IDs, state, evidence type and acquisition
 * source with fallbacks, and marks the context authoritative only when the task and assignment IDs
 * are positive. It then attaches duration constraints derived from the parsed copy.
 * isReadyForFulfillment combines authority, IDs, assignment status and state into one gate, which
 * isOpenForSubmission reuses.
 */
package com.obrotix.thrallvision.app.mission

import java.io.File
import org.json.JSONObject

/**
 * The defaults let the class be built with only missionId, title and objective; the numeric IDs
 * are nullable, and fromObservationStatus maps non-positive JSON values to null.
 */
data class ActiveMissionContext(
    val missionId: String,
    val assignmentId: Long? = null,
    val taskId: Long? = null,
    val title: String,
    val objective: String,
    val briefing: String = "",
    val requiredEvidenceType: String = "PHOTO",
    val taskTitle: String = "Physical Observation",
    val assignmentStatus: String = "ACCEPTED",
    val state: String = "AWAITING_EVIDENCE",
    val commissionerPartyId: Long? = null,
    val fulfillerPartyId: Long? = null,
    // Director who commissioned the mission. Not filled in by fromObservationStatus.
    val directorDisplayName: String? = null,

    val fixedFeeCents: Int? = null,
    val perMinuteCents: Int? = null,
    val completionBonusCents: Int? = null,
    val estimatedMinutes: Int? = null,
    val endsAtUtc: String? = null,
    val acceptedAtUtc: String? = null,
    val evidenceId: String? = null,
    // Buffered capture seam. hasEvidenceForThisMission() checks the captured IDs below
    // against the current mission before submission.
    val capturedEvidenceFile: File? = null,
    val capturedEvidenceMissionId: String? = null,
    val capturedEvidencePublicMissionId: String? = null,
    val capturedEvidenceAssignmentId: Long? = null,
    val capturedEvidenceTaskId: Long? = null,
    val userConsentGiven: Boolean = false,
    val isAuthoritative: Boolean = false,
    val acquisitionSource: String = "PHONE_CAMERA",
    val clientCaptureAt: String? = null,
    val durationConstraints: MissionDurationConstraints = MissionDurationConstraints(),

    // Generation ID supplied by the caller.
    val currentGeneration: Long = 0L,
    val reviewFeedback: String? = null
) {
    /**
     * This is the same value as missionId, so the public-ID check below passes only if the
     * captured public ID is blank or equals missionId ignoring case.
     */
    val publicMissionId: String get() = missionId

    /**
     * Safety check: does the camera buffer hold evidence for the CURRENT opened mission?
     */
    fun hasEvidenceForThisMission(): Boolean {
        // The buffered file must still exist on disk; a null file, or one deleted after capture,
        // means there is no usable evidence.
        val file = capturedEvidenceFile ?: return false
        if (!file.exists()) return false

        val capturedMissionId = capturedEvidenceMissionId
        // A missing or blank captured mission ID rejects the buffer, while a blank captured public
        // ID is tolerated and skipped below.
        if (capturedMissionId.isNullOrBlank()) return false
        // IDs are compared ignoring case, so a captured "M-1A" matches a current "m-1a".
        if (!capturedMissionId.equals(missionId, ignoreCase = true)) return false
        
        val capturedPublicId = capturedEvidencePublicMissionId
        if (!capturedPublicId.isNullOrBlank() && !capturedPublicId.equals(publicMissionId, ignoreCase = true)) return false

        // Assignment IDs are compared only when both sides are known; for example, assignmentId 42
        // with a null captured ID still returns true.
        if (assignmentId != null && capturedEvidenceAssignmentId != null) {
            if (capturedEvidenceAssignmentId != assignmentId) return false
        }
        return true
    }

    /**
     * Resets every capture field plus consent and capture time, so the next
     * hasEvidenceForThisMission returns false at its first check; evidenceId, state and
     * acquisitionSource are kept.
     */
    fun withClearedEvidence(): ActiveMissionContext {
        return copy(
            capturedEvidenceFile = null,
            capturedEvidenceMissionId = null,
            capturedEvidencePublicMissionId = null,
            capturedEvidenceAssignmentId = null,
            capturedEvidenceTaskId = null,
            userConsentGiven = false,
            clientCaptureAt = null
        )
    }

    /**
     * Joins whichever pay fields are set with " • "; for example, fixedFeeCents 1250 and
     * estimatedMinutes 15 give "$12.50 fixed • ~15 min".
     */
    fun formatCompensation(): String {
        val parts = mutableListOf<String>()
        // String.format uses the default locale, so the decimal separator can vary by device.
        fixedFeeCents?.let { parts.add("$${String.format("%.2f", it / 100.0)} fixed") }
        perMinuteCents?.let { parts.add("$${String.format("%.2f", it / 100.0)}/min") }
        // A zero or negative bonus is left out, whereas a zero fixed fee or per-minute rate still
        // prints as "$0.00".
        completionBonusCents?.let { if (it > 0) parts.add("+$${String.format("%.2f", it / 100.0)} bonus") }
        estimatedMinutes?.let { parts.add("~$it min") }

        val formatted = parts.joinToString(" • ")
        if (formatted.isNotBlank()) return formatted

        // With no pay fields set, the briefing is shown only if it appears to state money (it
        // contains "$" or "cents" in any case); otherwise a generic label is returned.
        return if (briefing.isNotBlank() && (briefing.contains("$") || briefing.contains("cents", true))) {
            briefing
        } else {
            "Negotiated mission terms"
        }
    }

    /**
     * A non-blank evidenceId counts as supplied even while state still reads AWAITING_EVIDENCE.
     */
    fun isEvidenceSupplied(): Boolean {
        return state.equals("EVIDENCE_SUPPLIED", true) || !evidenceId.isNullOrBlank()
    }

    fun isExpired(): Boolean {
        return state.equals("EXPIRED", true)
    }

    fun isCancelled(): Boolean {
        return state.equals("CANCELLED", true)
    }

    fun isReadyForFulfillment(): Boolean {
        if (!isAuthoritative) return false
        // Authoritative state must also carry valid mission, task and assignment IDs.
        if (missionId.isBlank()) return false
        // Null and non-positive IDs both fail; fromObservationStatus already turns 0 into null,
        // but a directly constructed context may carry 0.
        if (taskId == null || taskId <= 0L) return false
        if (assignmentId == null || assignmentId <= 0L) return false
        if (!assignmentStatus.equals("ACCEPTED", ignoreCase = true)) return false
        if (requiredEvidenceType.isBlank()) return false
        // Only these two states are open; for example, a state of "SUBMITTED" returns false here.
        if (!state.equals("READY_FOR_FULFILLMENT", true) && !state.equals("AWAITING_EVIDENCE", true)) return false
        // Needed because evidenceId alone can mark evidence as supplied while state still allows
        // fulfillment.
        if (isEvidenceSupplied() || isExpired() || isCancelled()) return false
        return true
    }

    /**
     * Any other value, including "PHOTO" or an unknown type, counts as not video.
     */
    val isVideo: Boolean get() {
        return requiredEvidenceType.equals("VIDEO", ignoreCase = true)
    }

    fun isOpenForSubmission(): Boolean {
        return isReadyForFulfillment()
    }

    companion object {
        /**
         * Every read uses opt accessors, so missing keys fall back to defaults instead of
         * throwing; generation is copied into currentGeneration unchanged.
         */
        fun fromObservationStatus(obj: JSONObject, generation: Long = 0L): ActiveMissionContext {
            // A missing missionId yields an empty string, which later makes isReadyForFulfillment
            // return false.
            val missionId = obj.optString("missionId", "")
            val state = obj.optString("state", "AWAITING_EVIDENCE")
            val assignmentStatus = obj.optString("assignmentStatus", "ACCEPTED")
            // optLong returns the fallback 0 for missing or non-numeric values, and takeIf turns 0
            // and negatives into null.
            val taskId = obj.optLong("taskId", 0L).takeIf { it > 0 }
            val assignmentId = obj.optLong("assignmentId", 0L).takeIf { it > 0 }
            val commissionerPartyId = obj.optLong("commissionerPartyId", 0L).takeIf { it > 0 }
            val fulfillerPartyId = obj.optLong("fulfillerPartyId", 0L).takeIf { it > 0 }
            val title = obj.optString("title", "Physical observation requested")
            val objective = obj.optString("objective", "")
            // The has and isNull checks keep a JSON null from becoming the string "null" through
            // optString.
            val endsAtUtc = if (obj.has("endsAtUtc") && !obj.isNull("endsAtUtc")) obj.optString("endsAtUtc") else null
            val acceptedAtUtc = if (obj.has("acceptedAtUtc") && !obj.isNull("acceptedAtUtc")) obj.optString("acceptedAtUtc") else null
            val evidenceObj = obj.optJSONObject("evidence")
            // A missing evidence object, a JSON null or a blank ID all leave evidenceId null.
            val evidenceId = evidenceObj?.takeUnless { it.isNull("evidenceId") }?.optString("evidenceId")?.ifBlank { null }

            // Acquisition source: evidence.acquisitionSource (camelCase) / AcquisitionSource (PascalCase),
            // then the same fields at the top level, else PHONE_CAMERA.
            val acquisitionSource = evidenceObj?.optString("acquisitionSource").takeIf { !it.isNullOrBlank() }
                ?: evidenceObj?.optString("AcquisitionSource").takeIf { !it.isNullOrBlank() }
                ?: obj.optString("acquisitionSource").takeIf { it.isNotBlank() }
                ?: obj.optString("AcquisitionSource").takeIf { it.isNotBlank() }
                ?: "PHONE_CAMERA"
            // A blank or missing capture time becomes null.
            val clientCaptureAt = evidenceObj?.optString("clientCaptureAt")?.ifBlank { null }

            // requiredEvidenceType wins, and completionEvidence is the fallback key; if both are
            // blank, the empty string triggers inference below.
            val rawReqEvidence = obj.optString("requiredEvidenceType", "").ifBlank {
                obj.optString("completionEvidence", "")
            }
            val tTitle = obj.optString("taskTitle", "").ifBlank {
                // For example, a requiredEvidenceType of "video" with no taskTitle gives "Video
                // Observation".
                if (rawReqEvidence.equals("VIDEO", ignoreCase = true)) "Video Observation" else "Physical Observation"
            }
            
            // Use the given evidence type if present; otherwise infer it from task title, title and objective.
            val inferredEvidenceType = when {
                rawReqEvidence.isNotBlank() -> rawReqEvidence
                // Inference is a case-insensitive substring match; for example, the title "Night
                // video check" with no evidence type gives VIDEO.
                tTitle.contains("video", true) || title.contains("video", true) || objective.contains("video", true) -> "VIDEO"
                else -> "PHOTO"
            }

            // Authoritative only when both task and assignment IDs are present and positive.
            val isAuth = taskId != null && taskId > 0 && assignmentId != null && assignmentId > 0

            // The raw objective is kept as briefing, while objective gets a default sentence when
            // blank, so formatCompensation's fallback sees only the server text.
            val parsedContext = ActiveMissionContext(
                missionId = missionId,
                assignmentId = assignmentId,
                taskId = taskId,
                title = title,
                objective = objective.ifBlank { "Provide verified physical observation evidence for this mission." },
                briefing = objective,
                requiredEvidenceType = inferredEvidenceType,
                taskTitle = tTitle,
                assignmentStatus = assignmentStatus,
                state = state,
                commissionerPartyId = commissionerPartyId,
                fulfillerPartyId = fulfillerPartyId,
                endsAtUtc = endsAtUtc,
                acceptedAtUtc = acceptedAtUtc,
                evidenceId = evidenceId,
                isAuthoritative = isAuth,
                acquisitionSource = acquisitionSource,
                clientCaptureAt = clientCaptureAt,
                currentGeneration = generation,
                reviewFeedback = if (obj.optString("reviewStatus") == "REJECTED") {
                    // Feedback is kept only when reviewStatus is exactly "REJECTED", matched
                    // case-sensitively, and the feedback is not blank.
                    obj.optString("reviewFeedback").ifBlank { null }
                } else null
            )

            // Derive the duration constraints from the parsed context.
            return parsedContext.copy(
                durationConstraints = MissionDurationConstraints.fromMissionContext(parsedContext)
            )
        }
    }
}
