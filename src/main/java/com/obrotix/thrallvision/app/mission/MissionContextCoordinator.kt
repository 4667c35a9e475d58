/*
 * Keeps one mutable mission context and a generation counter, and rebuilds the context with copy()
 * on every change instead of editing it in place. bindMission sets the mission and bumps the
 * generation when the mission or assignment changes. beginAuthoritativeRefresh hands out a
 * (generation, missionId) pair, and applyAuthoritativeRefresh accepts a server response only if
 * that pair still matches. onEvidenceCaptured stamps the current identity onto a file, and
 * clearEvidencePreview removes it again. evaluateSubmissionGuard then checks file, consent,
 * stamps, identity and state in a fixed order before returning an Allowed result.
 */
package com.obrotix.thrallvision.app.mission

import java.io.File

/**
 * MissionContextCoordinator
 *
 * The one authoritative controller for mission identity, assignment, task, and
 * fulfillment state.
 *
 * Design rules:
 * - Binding a different mission or assignment increments a monotonic generation ID.
 * - Refresh responses are applied only when they match the current generation + mission
 *   and resolve both taskId and assignmentId.
 * - Stale responses (wrong generation or wrong mission) are dropped and logged.
 * - Evidence capture stamps MissionId, PublicMissionId, assignmentId and taskId onto the file.
 * - Submission is ONLY permitted when all identity + consent guards pass.
 */
class MissionContextCoordinator(initialContext: ActiveMissionContext? = null) {

    /**
     * Null until the first bind. Only bindMission, applyAuthoritativeRefresh and the evidence,
     * consent and source setters replace it, each time with a copy.
     */
    private var _activeContext: ActiveMissionContext? = null
    val activeContext: ActiveMissionContext? get() = _activeContext

    /**
     * Starts at 0 and only ever goes up, by one for each bind that changes the mission or
     * assignment. After constructing with an initial context it is therefore 1.
     */
    private var _currentGeneration = 0L
    val currentGeneration: Long get() = _currentGeneration

    /**
     * This runs after the property initializers above, so _activeContext is still null here and
     * the bind counts as a mission change.
     */
    init {
        // If a context is provided at construction, bind it immediately.
        initialContext?.let { bindMission(it) }
    }

    // ------------------------------------------------------------------------
    // Mission Bind
    // ------------------------------------------------------------------------

    /**
     * Bind a mission context. Increments the generation counter when the mission
     * or assignment changes; in that case task and assignment identity are kept only
     * if the context is authoritative, and evidence only if it belongs to this mission.
     */
    fun bindMission(context: ActiveMissionContext): ActiveMissionContext {
        // The previous context is read before anything is replaced, because both change tests
        // below compare against it.
        val previous = _activeContext
        // A null previous context always counts as a mission change. Mission IDs are compared
        // without regard to case, so "M-1" and "m-1" are the same mission.
        val isMissionChange = previous == null ||
            !previous.missionId.equals(context.missionId, ignoreCase = true)
        // This counts as a change only when both assignment IDs are known and differ. For example,
        // 7 then 9 is a change, but 7 then null, or null then 9, is not.
        val isAssignmentChange = previous != null &&
            previous.assignmentId != null && context.assignmentId != null &&
            previous.assignmentId != context.assignmentId

        // The generation is bumped before the sanitized copy is built, so the new context records
        // the new number.
        if (isMissionChange || isAssignmentChange) {
            _currentGeneration++
        }

        // If mission or assignment changed: drop unconfirmed identity and foreign evidence
        val sanitized: ActiveMissionContext
        if (isMissionChange || isAssignmentChange) {
            // Identity is trusted only when the flag is set and both IDs are positive. For
            // example, isAuthoritative=true with taskId=0 gives isAuth=false, so both IDs become
            // null and the new context is marked non-authoritative.
            val isAuth = context.isAuthoritative && (context.taskId ?: 0L) > 0L && (context.assignmentId ?: 0L) > 0L
            val effectiveAssignmentId = if (isAuth) context.assignmentId else null
            val effectiveTaskId = if (isAuth) context.taskId else null
            // Evidence carried by the incoming context is kept only if this helper on the context
            // accepts it. Otherwise the file, its stamps and consent are all cleared.
            val hasEvidence = context.hasEvidenceForThisMission()

            // Missing stamps on kept evidence are filled from the incoming context, using
            // missionId for the public ID. The acquisition source falls back to "PHONE_CAMERA"
            // only when there is neither evidence nor an evidenceId.
            sanitized = context.copy(
                assignmentId = effectiveAssignmentId,
                taskId = effectiveTaskId,
                capturedEvidenceFile = if (hasEvidence) context.capturedEvidenceFile else null,
                capturedEvidenceMissionId = if (hasEvidence) context.capturedEvidenceMissionId else null,
                capturedEvidencePublicMissionId = if (hasEvidence) context.capturedEvidencePublicMissionId ?: context.missionId else null,
                capturedEvidenceAssignmentId = if (hasEvidence) context.capturedEvidenceAssignmentId ?: context.assignmentId else null,
                capturedEvidenceTaskId = if (hasEvidence) context.capturedEvidenceTaskId ?: context.taskId else null,
                userConsentGiven = if (hasEvidence) context.userConsentGiven else false,
                isAuthoritative = isAuth,
                acquisitionSource = if (hasEvidence) context.acquisitionSource else if (context.evidenceId != null) context.acquisitionSource else "PHONE_CAMERA",
                clientCaptureAt = if (hasEvidence) context.clientCaptureAt else null,
                currentGeneration = _currentGeneration
            )
        } else {
            // Same mission update - preserve existing local evidence
            // and source state if no new states are passed.
            val prev = previous!!
            // "PHONE_CAMERA" is treated as "no new value". So an update that passes it keeps a
            // different source already held, such as one set through setAcquisitionSource.
            val inheritedAcqSource = if (context.acquisitionSource != "PHONE_CAMERA") context.acquisitionSource else prev.acquisitionSource
            // For each evidence field the incoming value wins when it is non-null, and otherwise
            // the previous one is kept. A same-mission update therefore never clears a captured
            // file.
            val mergedFile = context.capturedEvidenceFile ?: prev.capturedEvidenceFile
            val mergedMissionId = context.capturedEvidenceMissionId ?: prev.capturedEvidenceMissionId
            val mergedPublicMissionId = context.capturedEvidencePublicMissionId ?: prev.capturedEvidencePublicMissionId
            val mergedAssignmentId = context.capturedEvidenceAssignmentId ?: prev.capturedEvidenceAssignmentId
            val mergedTaskId = context.capturedEvidenceTaskId ?: prev.capturedEvidenceTaskId
            // Consent follows the incoming context only when that context brings its own file.
            // Otherwise the consent given for the existing file is kept.
            val mergedConsent = if (context.capturedEvidenceFile != null) context.userConsentGiven else prev.userConsentGiven
            val mergedCaptureAt = context.clientCaptureAt ?: prev.clientCaptureAt

            // In this branch the task and assignment IDs and the authoritative flag are taken as
            // passed. Only evidence, consent, source and capture time are merged.
            sanitized = context.copy(
                capturedEvidenceFile = mergedFile,
                capturedEvidenceMissionId = mergedMissionId,
                capturedEvidencePublicMissionId = mergedPublicMissionId,
                capturedEvidenceAssignmentId = mergedAssignmentId,
                capturedEvidenceTaskId = mergedTaskId,
                userConsentGiven = mergedConsent,
                acquisitionSource = inheritedAcqSource,
                clientCaptureAt = mergedCaptureAt,
                currentGeneration = _currentGeneration
            )
        }
        // The context is replaced before logging, so the log shows exactly the stored values and
        // generation.
        _activeContext = sanitized
        MissionFulfillmentDiagnostics.log(
            event = "FULFILLMENT_BIND",
            missionId = sanitized.missionId,
            taskId = sanitized.taskId,
            assignmentId = sanitized.assignmentId,
            generationId = _currentGeneration
        )
        // The sanitized copy is returned, so callers see which IDs and evidence survived.
        return sanitized
    }

    // ------------------------------------------------------------------------
    // Authoritative Refresh
    // ------------------------------------------------------------------------

    /**
     * Called before requesting a refresh.
     * Returns the generation ID and mission ID that the refresh call must carry,
     * or null when no mission is active.
     */
    fun beginAuthoritativeRefresh(): Pair<Long, String>? {
        // With no active mission there is nothing to refresh, so null is returned and nothing is
        // logged.
        val current = _activeContext ?: return null
        val gen = _currentGeneration
        MissionFulfillmentDiagnostics.log(
            event = "REFRESH_START",
            missionId = current.missionId,
            taskId = current.taskId,
            assignmentId = current.assignmentId,
            generationId = gen
        )
        // The caller must keep this pair and pass it back unchanged as requestGeneration and
        // targetMissionId to applyAuthoritativeRefresh.
        return gen to current.missionId
    }

    /**
     * Apply a refreshed, server-confirmed context.
     *
     * ALL of the following must pass or the response is dropped and logged:
     *  1. requestGeneration == _currentGeneration
     *  2. targetMissionId matches _activeContext.missionId
     *  3. authoritativeContext resolves a positive taskId and assignmentId
     *
     * If they pass: update authoritative fields, preserve locally captured evidence
     * only if it still belongs to this mission and assignment.
     */
    fun applyAuthoritativeRefresh(
        requestGeneration: Long,
        targetMissionId: String,
        authoritativeContext: ActiveMissionContext?,
        httpStatusCode: Int = 200
    ): Boolean {
        // The generation is checked first. For example, if the refresh began at generation 3 and a
        // bind to a new mission then raised it to 4, the response carrying 3 is dropped and
        // nothing changes.
        if (requestGeneration != _currentGeneration) {
            MissionFulfillmentDiagnostics.log(
                event = "REFRESH_COMPLETE",
                missionId = targetMissionId,
                taskId = authoritativeContext?.taskId,
                assignmentId = authoritativeContext?.assignmentId,
                generationId = requestGeneration,
                httpStatusCode = httpStatusCode,
                notes = "STALE_GENERATION_DROPPED"
            )
            return false
        }

        // Even with a matching generation, the target mission must equal the active one, compared
        // without regard to case.
        val current = _activeContext
        if (current == null || !current.missionId.equals(targetMissionId, ignoreCase = true)) {
            MissionFulfillmentDiagnostics.log(
                event = "REFRESH_COMPLETE",
                missionId = targetMissionId,
                taskId = authoritativeContext?.taskId,
                assignmentId = authoritativeContext?.assignmentId,
                generationId = requestGeneration,
                httpStatusCode = httpStatusCode,
                notes = "STALE_GENERATION_DROPPED"
            )
            return false
        }

        // A null context, or one whose taskId or assignmentId is null, zero or negative, is
        // dropped. For example, assignmentId=null is treated as 0 and fails the check.
        if (authoritativeContext == null || (authoritativeContext.taskId ?: 0L) <= 0L || (authoritativeContext.assignmentId ?: 0L) <= 0L) {
            MissionFulfillmentDiagnostics.log(
                event = "REFRESH_COMPLETE",
                missionId = targetMissionId,
                taskId = authoritativeContext?.taskId,
                assignmentId = authoritativeContext?.assignmentId,
                generationId = _currentGeneration,
                httpStatusCode = httpStatusCode,
                notes = "TASK_OR_ASSIGNMENT_UNRESOLVED"
            )
            return false
        }

        // ——— AUTHORITATIVE UPDATE ———
        val normalizedState = when {
            // AWAITING_EVIDENCE, in any letter case, becomes READY_FOR_FULFILLMENT. Every other
            // state is copied through exactly as the server sent it.
            authoritativeContext.state.equals("AWAITING_EVIDENCE", ignoreCase = true) -> "READY_FOR_FULFILLMENT"
            authoritativeContext.state.equals("READY_FOR_FULFILLMENT", ignoreCase = true) -> "READY_FOR_FULFILLMENT"
            else -> authoritativeContext.state
        }

        // The evidence type follows this order: an explicit non-blank type from the server, then
        // "VIDEO" if the server marks the task as video, then the type already held.
        val requiredEvidenceType = when {
            authoritativeContext.requiredEvidenceType.isNotBlank() -> authoritativeContext.requiredEvidenceType
            authoritativeContext.isVideo -> "VIDEO"
            else -> current.requiredEvidenceType
        }

        // Blank server text never overwrites local text. The same ifBlank fallback is used for
        // objective and briefing below.
        val finalTitle = authoritativeContext.taskTitle.ifBlank { current.taskTitle }
        // The server's source is used only with a server evidenceId and a non-blank value.
        // Otherwise the locally recorded source, for example one set at capture, is kept.
        val finalAcqSource = if (authoritativeContext.evidenceId != null && authoritativeContext.acquisitionSource.isNotBlank()) {
            authoritativeContext.acquisitionSource
        } else {
            current.acquisitionSource
        }

        // Preserve captured evidence only if it was captured for this mission and its stored
        // capture assignment ID matches, or no capture assignment ID was stored.
        val hasEvidence = (current.capturedEvidenceFile != null)
        // An evidence file captured before any assignment was known has a null stamp here. It is
        // treated as matching whatever assignment the server reports.
        val storedCaptureAssignId = current.capturedEvidenceAssignmentId
        val assignMatch = (storedCaptureAssignId == null) || (storedCaptureAssignId == authoritativeContext.assignmentId)
        // String?.equals is false for a null stamp, so a file without a mission stamp is never
        // retained.
        val missionMatch = current.capturedEvidenceMissionId.equals(targetMissionId, ignoreCase = true)
        // Evidence survives only if a file exists and both the mission and assignment checks pass.
        // Otherwise the file, its stamps, consent and capture time are all cleared together.
        val shouldRetain = hasEvidence && assignMatch && missionMatch

        // The server's IDs replace the local ones, and kept evidence is re-stamped with them. A
        // kept null assignment stamp therefore becomes the confirmed ID. DEFAULT duration
        // constraints count as "not supplied" and keep the current ones.
        val updated = current.copy(
            assignmentId = authoritativeContext.assignmentId,
            taskId = authoritativeContext.taskId,
            objective = authoritativeContext.objective.ifBlank { current.objective },
            briefing = authoritativeContext.briefing.ifBlank { current.briefing },
            requiredEvidenceType = requiredEvidenceType,
            taskTitle = finalTitle,
            assignmentStatus = authoritativeContext.assignmentStatus,
            state = normalizedState,
            endsAtUtc = authoritativeContext.endsAtUtc ?: current.endsAtUtc,
            acceptedAtUtc = authoritativeContext.acceptedAtUtc ?: current.acceptedAtUtc,
            evidenceId = authoritativeContext.evidenceId ?: current.evidenceId,
            capturedEvidenceFile = if (shouldRetain) current.capturedEvidenceFile else null,
            capturedEvidenceMissionId = if (shouldRetain) current.capturedEvidenceMissionId else null,
            capturedEvidencePublicMissionId = if (shouldRetain) current.capturedEvidencePublicMissionId else null,
            capturedEvidenceAssignmentId = if (shouldRetain) authoritativeContext.assignmentId else null,
            capturedEvidenceTaskId = if (shouldRetain) authoritativeContext.taskId else null,
            userConsentGiven = if (shouldRetain) current.userConsentGiven else false,
            isAuthoritative = true,
            acquisitionSource = finalAcqSource,
            clientCaptureAt = if (shouldRetain) current.clientCaptureAt else null,
            durationConstraints = if (authoritativeContext.durationConstraints != MissionDurationConstraints.DEFAULT) authoritativeContext.durationConstraints else current.durationConstraints,
            currentGeneration = _currentGeneration
        )
        // The generation is not bumped here, so an outstanding refresh from the same generation
        // can still apply after this one.
        _activeContext = updated

        MissionFulfillmentDiagnostics.log(
            event = "REFRESH_COMPLETE",
            missionId = updated.missionId,
            taskId = updated.taskId,
            assignmentId = updated.assignmentId,
            generationId = _currentGeneration,
            httpStatusCode = httpStatusCode
        )
        // true means the context was replaced. Every false return leaves the context exactly as it
        // was.
        return true
    }

    /**
     * This neither bumps the generation nor logs, and it does nothing before the first bind.
     */
    fun setAcquisitionSource(source: String) {
        val current = _activeContext ?: return
        _activeContext = current.copy(
            acquisitionSource = source
        )
    }

    // ------------------------------------------------------------------------
    // Evidence Capture
    // ------------------------------------------------------------------------

    /**
     * Records a captured evidence file.
     * Stamps the current MissionId, PublicMissionId, AssignmentId and TaskId onto the file.
     */
    fun onEvidenceCaptured(file: File, acquisitionSource: String = "PHONE_CAMERA", clientCaptureAt: String? = null): ActiveMissionContext? {
        // Without an active context the file is not recorded and null is returned.
        val current = _activeContext ?: return null

        // The stamps copy the IDs as they are now, which may still be null before a refresh
        // resolves them. Consent is left unchanged, and a missing clientCaptureAt overwrites any
        // earlier capture time with null.
        val updated = current.copy(
            capturedEvidenceFile = file,
            capturedEvidenceMissionId = current.missionId,
            capturedEvidencePublicMissionId = current.publicMissionId,
            capturedEvidenceAssignmentId = current.assignmentId,
            capturedEvidenceTaskId = current.taskId,
            acquisitionSource = acquisitionSource,
            clientCaptureAt = clientCaptureAt
        )
        // Recording a capture does not change the generation. Only binds change it.
        _activeContext = updated
        MissionFulfillmentDiagnostics.log(
            event = "CAPTURE",
            missionId = current.missionId,
            taskId = current.taskId,
            assignmentId = current.assignmentId,
            generationId = _currentGeneration
        )
        return updated
    }

    /**
     * Clears evidence preview (deleting the captured file) but preserves mission identity.
     */
    fun clearEvidencePreview() {
        val current = _activeContext ?: return
        // The file is deleted from disk before its reference is dropped. The boolean result of
        // delete() is not checked.
        current.capturedEvidenceFile?.delete()
        // All capture stamps and consent are reset together with the file. Mission, task and
        // assignment identity stay as they were.
        _activeContext = current.copy(
            capturedEvidenceFile = null,
            capturedEvidenceMissionId = null,
            capturedEvidencePublicMissionId = null,
            capturedEvidenceAssignmentId = null,
            capturedEvidenceTaskId = null,
            userConsentGiven = false,
            clientCaptureAt = null
        )
    }

    // ------------------------------------------------------------------------
    // Consent
    // ------------------------------------------------------------------------

    fun setConsentGiven(consentGiven: Boolean) {
        // The guard below decides using its own consentGiven argument, not this stored flag.
        val current = _activeContext ?: return
        _activeContext = current.copy(
            userConsentGiven = consentGiven
        )
    }

    // ------------------------------------------------------------------------
    // Submission Guard
    // ------------------------------------------------------------------------

    /**
     * Evaluate whether submission should proceed.
     * All guards must pass; otherwise a Rejected result is returned with the specific reason.
     */
    fun evaluateSubmissionGuard(consentGiven: Boolean): SubmissionGuardResult {
        // The guards run in order and the first failure returns. The first three return without
        // logging, while the identity and state guards log through logGuardRejection.
        val ctx = _activeContext

        // Guard 1: No active context
        if (ctx == null) {
            return SubmissionGuardResult.Rejected(
                reason = "NO_ACTIVE_CONTEXT",
                pendingFile = null,
                consentGiven = consentGiven
            )
        }

        // Guard 2: No saved evidence file
        val file = ctx.capturedEvidenceFile
        // A file reference whose file has since been removed from disk fails here too, and no
        // pending file is returned.
        if (file == null || !file.exists()) {
            return SubmissionGuardResult.Rejected(
                reason = "NO_CAPTURED_EVIDENCE_FILE",
                pendingFile = null,
                consentGiven = consentGiven
            )
        }

        // Guard 3: Consent not given
        if (!consentGiven) {
            return SubmissionGuardResult.Rejected(
                reason = "CONSENT_NOT_GIVEN",
                pendingFile = file,
                consentGiven = consentGiven
            )
        }

        // Guard 4: Mission ID mismatch between capture stamp and active context
        val captureMissionId = ctx.capturedEvidenceMissionId
        val activeMissionId = ctx.missionId
        // A blank or missing capture mission stamp is rejected even when the active mission is
        // set. For example, capture "m-1" passes against active "M-1".
        if (captureMissionId.isNullOrBlank() || !captureMissionId.equals(activeMissionId, ignoreCase = true)) {
            val reason = "CAPTURE_MISSION_MISMATCH: capture=$captureMissionId active=$activeMissionId"
            logGuardRejection(reason, activeMissionId, ctx.taskId, ctx.assignmentId)
            return SubmissionGuardResult.Rejected(reason = reason, pendingFile = file, consentGiven = consentGiven)
        }

        // Guard 5: Assignment mismatch between capture and active state
        val captureAssignmentId = ctx.capturedEvidenceAssignmentId
        val activeAssignmentId = ctx.assignmentId
        // A null capture assignment stamp passes this guard. For example, capture 7 with active 9
        // is rejected, while capture null with active 9 continues.
        if (captureAssignmentId != null && captureAssignmentId != activeAssignmentId) {
            val reason = "CAPTURE_ASSIGNMENT_MISMATCH: capture=$captureAssignmentId active=$activeAssignmentId"
            logGuardRejection(reason, activeMissionId, ctx.taskId, activeAssignmentId)
            return SubmissionGuardResult.Rejected(reason = reason, pendingFile = file, consentGiven = consentGiven)
        }

        // Guard 6: Unresolved task or assignment identity
        val taskId = ctx.taskId
        val assignmentId = ctx.assignmentId
        // Both IDs must be positive. The task is checked before the assignment, so when both are
        // missing the reason reported is TASK_ID_UNRESOLVED.
        if (taskId == null || taskId <= 0) {
            val reason = "TASK_ID_UNRESOLVED"
            logGuardRejection(reason, activeMissionId, taskId, assignmentId)
            return SubmissionGuardResult.Rejected(reason = reason, pendingFile = file, consentGiven = consentGiven)
        }
        if (assignmentId == null || assignmentId <= 0) {
            val reason = "ASSIGNMENT_ID_UNRESOLVED"
            logGuardRejection(reason, activeMissionId, taskId, assignmentId)
            return SubmissionGuardResult.Rejected(reason = reason, pendingFile = file, consentGiven = consentGiven)
        }

        // Guard 7: Context must be server-confirmed and open for submission
        if (!ctx.isAuthoritative) {
            val reason = "CONTEXT_NOT_AUTHORITATIVE"
            logGuardRejection(reason, activeMissionId, taskId, assignmentId)
            return SubmissionGuardResult.Rejected(reason = reason, pendingFile = file, consentGiven = consentGiven)
        }

        // Which state and status combinations count as open is decided by the context itself. The
        // reason text includes both values so that logs show why submission was refused.
        if (!ctx.isOpenForSubmission()) {
            val reason = "ASSIGNMENT_STATE_PROHIBITS_SUBMISSION: state=${ctx.state} status=${ctx.assignmentStatus}"
            logGuardRejection(reason, activeMissionId, taskId, assignmentId)
            return SubmissionGuardResult.Rejected(reason = reason, pendingFile = file, consentGiven = consentGiven)
        }

        // The result records the generation at the time of the check, together with the identity,
        // file and source that passed all the guards.
        return SubmissionGuardResult.Allowed(
            missionId = activeMissionId,
            taskId = taskId,
            assignmentId = assignmentId,
            file = file,
            generation = _currentGeneration,
            acquisitionSource = ctx.acquisitionSource,
            clientCaptureAt = ctx.clientCaptureAt
        )
    }

    /**
     * Each rejection is logged as a SUBMIT_ATTEMPT with the current generation and no HTTP status,
     * since no request has been sent yet.
     */
    private fun logGuardRejection(reason: String, missionId: String?, taskId: Long?, assignmentId: Long?) {
        MissionFulfillmentDiagnostics.log(
            event = "SUBMIT_ATTEMPT",
            missionId = missionId,
            taskId = taskId,
            assignmentId = assignmentId,
            generationId = _currentGeneration,
            httpStatusCode = null,
            notes = "GUARD_REJECTED: $reason"
        )
    }
}
