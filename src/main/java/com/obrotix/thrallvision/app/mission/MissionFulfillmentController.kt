/*
 * Runs the mission run screen for one mission at a time. It builds its views in code, picks a
 * capture source from the chosen device, captures or imports evidence, and sends it through one of
 * three paths: a photo with a payout preference, a direct video upload, or a commit of a finalized
 * live capture. MissionContextCoordinator holds the active mission, its generation counter and the
 * submission guard. Asynchronous results carry the generation or capture binding they began under
 * and are dropped once that is no longer current. liveCaptureState, pendingFinalization and
 * activeProvisionalEvidenceId link the live-capture steps in LiveCaptureRecording.kt to
 * finalization and commit.
 */
package com.obrotix.thrallvision.app.mission

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.PerceptionResolvedEventDto
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Drives the mission run screen for one mission at a time: shows the mission's texts
 * (MissionFulfillmentPresentation), captures photo or video evidence with the phone camera or live
 * from the glasses, keeps the payout-preference panel, and submits or commits the evidence.
 * MissionContextCoordinator owns the mission's identity and the submission guards; a result is
 * applied only while the mission, generation and session it began under are still current.
 */
class MissionFulfillmentController(val activity: MainActivity, private val onClose: () -> Unit) {

    /** States of a live capture from the glasses; transitionTo shows each with its message and detail. */
    enum class LiveCaptureState { IDLE, VERIFYING_FRAMES, RECORDING, FINALIZING, FINALIZATION_PENDING, READY_TO_COMMIT, ERROR }

    /**
     * Holds the active mission, its generation, the consent flag and the captured evidence. Every
     * capture and submission path reads the current mission from here.
     */
    val coordinator = MissionContextCoordinator()
    /** Provisional evidence of a finalized live capture, waiting for the user's commit. */
    var activeProvisionalEvidenceId: String? = null
    /** Capture source: PHONE_CAMERA, PHONE_FRONT, LIVE_STREAM_CAPTURE or DEVICE_IMPORT. */
    var selectedSourceKind = "PHONE_CAMERA"
    var selectedSourceDisplayName = "Phone Camera"
    /** True while a photo submission with its payout preference runs. */
    var preferenceSubmitting = false
    /**
     * Only this class writes the state, through open, transitionTo and showEvidenceSuppliedState.
     * The extension functions in LiveCaptureRecording.kt only read it.
     */
    var liveCaptureState = LiveCaptureState.IDLE
        private set
    /** The last finalization asked for (stream session, seconds, frames), retried by RECONCILE. */
    private var pendingFinalization: Triple<String, Double, Long>? = null
    /** Stream session and start time of the live recording in progress (LiveCaptureRecording.kt). */
    internal var liveStreamSessionId: String? = null
    internal var liveRecordingStartedAtMs = 0L

    /**
     * Converts dp to pixels: 16 dp of padding at density 2.0 is 32 px.
     */
    private val density = activity.resources.displayMetrics.density
    /**
     * Hidden until open() shows a mission.
     */
    val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    private val titleView = text(20f, Color.WHITE).apply { setTypeface(Typeface.DEFAULT_BOLD) }
    private val objectiveView = text(16f, Color.parseColor("#E2E8F0"))
    private val compensationView = text(16f, Color.parseColor("#FDE68A"))
    private val requirementsView = text(15f, Color.parseColor("#A5F3FC"))
    private val sourceSummaryView = text(15f, Color.parseColor("#CBD5E1"))
    private val primaryCaptureButton = button("") { onPrimaryCapture() }
    private val secondaryCaptureButton = button("") { onSecondaryCapture() }
    private val liveStatusView = text(15f, Color.WHITE).apply { visibility = View.GONE }
    /**
     * Resends the last finalization request with the same session, seconds and frames. It does
     * nothing when none is pending.
     */
    private val reconcileButton = button("RECONCILE / REFRESH STATUS") { pendingFinalization?.let { (s, e, f) -> finalizeLiveCapture(s, e, f) } }
    var viewfinderSurfaceContainer: ViewGroup? = FrameLayout(activity).apply { setBackgroundColor(Color.parseColor("#020617")) }
    var viewfinderPlaceholderView: View? = text(15f, Color.parseColor("#64748B")).apply { text = "No evidence captured yet" }
    private val previewImage = ImageView(activity).apply { adjustViewBounds = true; visibility = View.GONE }
    val previewMetadataView = text(14f, Color.parseColor("#CBD5E1"))
    private val perceptionView = text(14f, Color.parseColor("#86EFAC")).apply { visibility = View.GONE }
    private val consentCheckBox = CheckBox(activity).apply {
        setTextColor(Color.WHITE)
        // Every change, including the programmatic resets to unchecked, is pushed into the
        // coordinator that the submission guard reads.
        setOnCheckedChangeListener { _, checked -> coordinator.setConsentGiven(checked) }
    }
    val submitButton = button("Submit Evidence") { submit() }
    val submissionStatusView = text(15f, Color.parseColor("#FCA5A5")).apply { visibility = View.GONE }
    private val suppliedView = text(17f, Color.parseColor("#86EFAC")).apply { visibility = View.GONE }
    /**
     * Any change in the payout panel re-evaluates whether Submit is enabled.
     */
    val payoutPreference = EvidencePayoutPreference(activity) { updateSubmissionButtonState() }

    init {
        view.addView(button("← All missions") { onClose() })
        listOf(titleView, objectiveView, compensationView, requirementsView, sourceSummaryView, primaryCaptureButton,
            secondaryCaptureButton, liveStatusView, reconcileButton).forEach(view::addView)
        // Placeholder and preview share the dark viewfinder frame, and exactly one of them is
        // shown at a time.
        viewfinderSurfaceContainer!!.addView(viewfinderPlaceholderView)
        viewfinderSurfaceContainer!!.addView(previewImage)
        // The viewfinder is 200 dp tall, for example 600 px at density 3.0.
        view.addView(viewfinderSurfaceContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * density).toInt()))
        listOf(previewMetadataView, perceptionView, consentCheckBox, payoutPreference, submitButton, submissionStatusView, suppliedView)
            .forEach(view::addView)
        // The reconcile button is hidden until transitionTo enters FINALIZATION_PENDING.
        reconcileButton.visibility = View.GONE
    }

    private fun text(size: Float, color: Int) = TextView(activity).apply {
        textSize = size
        setTextColor(color)
        setPadding((16 * density).toInt(), (4 * density).toInt(), (16 * density).toInt(), (4 * density).toInt())
    }

    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /** Opens [context] (a row of the mission list) on a clean screen and confirms it with the server. */
    fun open(context: ActiveMissionContext) {
        // Clears the provisional evidence of the mission being left before any state is reset.
        coordinator.activeContext?.let { clearProvisionalEvidenceId(it.missionId) }
        coordinator.clearEvidencePreview()
        liveCaptureState = LiveCaptureState.IDLE
        pendingFinalization = null
        listOf(liveStatusView, reconcileButton, previewImage, submissionStatusView, suppliedView, perceptionView).forEach { it.visibility = View.GONE }
        viewfinderPlaceholderView?.visibility = View.VISIBLE
        previewMetadataView.text = ""
        consentCheckBox.isChecked = false
        submitButton.text = "Submit Evidence"
        // Video missions capture from the device chosen on the role chooser: glasses record live.
        val device = activity.userSelectedDeviceName
            ?: activity.getSharedPreferences("ThrallPrefs", android.content.Context.MODE_PRIVATE).getString("selected_device_name", null)
        // "Front Camera" gives PHONE_FRONT, and no device or "Rear Camera" gives PHONE_CAMERA. Any
        // other device name gives LIVE_STREAM_CAPTURE for a video mission and PHONE_CAMERA for a
        // photo mission.
        selectedSourceKind = when (device) {
            "Front Camera" -> "PHONE_FRONT"
            null, "Rear Camera" -> "PHONE_CAMERA"
            else -> if (context.isVideo) "LIVE_STREAM_CAPTURE" else "PHONE_CAMERA"
        }
        // The device name is non-null here, because LIVE_STREAM_CAPTURE comes only from the else
        // branch, which a null device never reaches.
        selectedSourceDisplayName = when (selectedSourceKind) {
            "LIVE_STREAM_CAPTURE" -> device!!
            "PHONE_FRONT" -> "Phone Front Camera"
            else -> "Phone Camera"
        }
        view.visibility = View.VISIBLE
        bindMission(context)
        // The mission is shown at once from the list row, and refresh() rebinds it if the server's
        // answer is accepted.
        refresh()
    }

    /** Binds [context] through the coordinator and shows it: texts, capture controls, payout panel. */
    fun bindMission(context: ActiveMissionContext) {
        // Uses the context the coordinator returns, not the argument, for everything shown.
        val bound = coordinator.bindMission(context)
        titleView.text = bound.title
        objectiveView.text = bound.objective
        compensationView.text = "Compensation: ${bound.formatCompensation()}"
        requirementsView.text = MissionFulfillmentPresentation.taskRequirementsText(bound) +
            (if (bound.isVideo) "\n" + bound.durationConstraints.formatRequirementLabel() else "") +
            (bound.reviewFeedback?.let { "\nReview feedback: $it" } ?: "")
        updateSourceSummaryDisplay()
        updateCaptureControlLabels()
        payoutPreference.bind(bound)
        // A mission that already has evidence goes straight to the supplied state, which disables
        // capture and submission.
        if (bound.isEvidenceSupplied()) showEvidenceSuppliedState(bound.evidenceId.orEmpty(), bound.acquisitionSource)
        updateSubmissionButtonState()
    }

    /** Asks the server for the mission again; the coordinator drops an answer that is no longer current. */
    fun refresh() {
        // A null result means the coordinator has no mission to refresh.
        val (generation, missionId) = coordinator.beginAuthoritativeRefresh() ?: return
        val token = activity.authenticatedTokenOrNull() ?: return
        activity.lifecycleScope.launch {
            // Success pairs 200 with the matching row, or with null if the mission is missing. A
            // failure pairs the catalogue exception's status, or 0, with null.
            val (status, row) = withContext(Dispatchers.IO) {
                try {
                    val rows = activity.fetchMissionRows(token)
                    200 to (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.optString("missionId").equals(missionId, true) }
                } catch (e: Exception) {
                    ((e as? com.obrotix.thrallvision.app.MissionCatalogueException)?.status ?: 0) to null
                }
            }
            val confirmed = row?.let { ActiveMissionContext.fromObservationStatus(it, generation) }
            // The screen is rebound only when the coordinator accepts the answer for this
            // generation and mission.
            if (coordinator.applyAuthoritativeRefresh(generation, missionId, confirmed, status)) bindMission(coordinator.activeContext!!)
        }
    }

    fun updateSourceSummaryDisplay() {
        sourceSummaryView.text = "Source: $selectedSourceDisplayName"
        consentCheckBox.text = MissionFulfillmentPresentation.consentCheckBoxText(coordinator.activeContext, selectedSourceKind)
    }

    fun updateCaptureControlLabels() {
        val context = coordinator.activeContext
        primaryCaptureButton.text = MissionFulfillmentPresentation.primaryCaptureButtonText(
            context, selectedSourceKind, liveCaptureState == LiveCaptureState.RECORDING)
        secondaryCaptureButton.text = MissionFulfillmentPresentation.secondaryCaptureButtonText(context, selectedSourceKind)
        // Only video missions get a second button, for switching between phone recording and MP4
        // import.
        secondaryCaptureButton.visibility = if (MissionFulfillmentPresentation.isVideoMission(context)) View.VISIBLE else View.GONE
    }

    private fun setSource(kind: String, displayName: String) {
        selectedSourceKind = kind
        selectedSourceDisplayName = displayName
        updateSourceSummaryDisplay()
        updateCaptureControlLabels()
    }

    private fun onPrimaryCapture() {
        val context = coordinator.activeContext ?: return
        when {
            // Once evidence is supplied, the capture button does nothing.
            context.isEvidenceSupplied() -> return
            !context.isVideo -> capture(video = false)
            selectedSourceKind == "LIVE_STREAM_CAPTURE" -> toggleLiveCapture()
            selectedSourceKind == "DEVICE_IMPORT" -> importVideo()
            else -> capture(video = true)
        }
    }

    /** Switches a video mission between recording with the phone and importing an existing MP4. */
    private fun onSecondaryCapture() {
        // From a phone camera the button switches to import and opens the import at once. From any
        // other source it switches back to the rear phone camera.
        if (selectedSourceKind == "PHONE_CAMERA" || selectedSourceKind == "PHONE_FRONT") {
            setSource("DEVICE_IMPORT", MissionFulfillmentPresentation.formatAcquisitionSourceLabel("DEVICE_IMPORT"))
            importVideo()
        } else {
            setSource("PHONE_CAMERA", "Phone Camera")
        }
    }

    /**
     * A random name in the cache's mission-evidence folder, which mkdirs creates if needed, so
     * captures never overwrite each other.
     */
    private fun newEvidenceFile(extension: String) =
        File(activity.cacheDir, "mission-evidence/${UUID.randomUUID()}.$extension").apply { parentFile?.mkdirs() }

    /** The mission a capture starting now is taken for. */
    private fun captureBinding() = coordinator.activeContext!!.let { VideoCaptureBinding(it.missionId, it.taskId, it.assignmentId, coordinator.currentGeneration) }

    private fun capture(video: Boolean) {
        val file = newEvidenceFile(if (video) "mp4" else "jpg")
        // The binding is taken before the capture starts, so a result that arrives after another
        // mission was opened is discarded.
        val binding = captureBinding()
        activity.captureMissionEvidence(file, video) { ok -> onCaptured(file, ok, binding, "PHONE_CAMERA") }
    }

    private fun importVideo() {
        val file = newEvidenceFile("mp4")
        val binding = captureBinding()
        activity.importMissionVideo(file) { ok -> onCaptured(file, ok, binding, "DEVICE_IMPORT") }
    }

    /** Stamps a finished capture onto the mission it was taken for, if that mission is still open. */
    private fun onCaptured(file: File, ok: Boolean, binding: VideoCaptureBinding, source: String) {
        // A failed or empty capture, or one for a mission or generation that is no longer current,
        // is deleted and ignored.
        if (!ok || file.length() == 0L || !binding.matches(coordinator.activeContext, coordinator.currentGeneration)) {
            file.delete()
            return
        }
        coordinator.clearEvidencePreview()
        coordinator.onEvidenceCaptured(file, source, Instant.now().toString())
        // Consent is reset so it has to be given again for this exact piece of evidence.
        consentCheckBox.isChecked = false
        submissionStatusView.visibility = View.GONE
        displayCapturedEvidence(file)
        updateSubmissionButtonState()
    }

    fun displayCapturedEvidence(file: File) {
        viewfinderPlaceholderView?.visibility = View.GONE
        // Only JPEG photos get an image preview. Videos show just the metadata line.
        val photo = if (file.extension == "jpg") BitmapFactory.decodeFile(file.path) else null
        previewImage.setImageBitmap(photo)
        previewImage.visibility = if (photo != null) View.VISIBLE else View.GONE
        // Sizes round up to whole KB: 1,025 bytes shows as 2 KB.
        previewMetadataView.text = "Captured ${file.name} • ${(file.length() + 1023) / 1024} KB • Source: $selectedSourceDisplayName"
    }

    fun updateSubmissionButtonState() {
        val context = coordinator.activeContext
        // Photo missions also need a confirmed payout preference. Video missions need only
        // evidence, an unsupplied mission and no photo submission running.
        submitButton.isEnabled = !preferenceSubmitting && context != null && !context.isEvidenceSupplied() &&
            context.hasEvidenceForThisMission() && (context.isVideo || payoutPreference.ready)
    }

    private fun submit() {
        val context = coordinator.activeContext ?: return
        if (preferenceSubmitting || context.isEvidenceSupplied()) return
        submissionStatusView.visibility = View.VISIBLE
        // A rejected guard puts its reason on screen and stops here. Missing consent shows the
        // consent text instead of the raw reason.
        val allowed = when (val guard = coordinator.evaluateSubmissionGuard(consentCheckBox.isChecked)) {
            is SubmissionGuardResult.Rejected -> {
                submissionStatusView.text = if (guard.reason == "CONSENT_NOT_GIVEN") "Consent required:${consentCheckBox.text}"
                    else "${guard.promptMessage}\n${guard.reason}"
                return
            }
            is SubmissionGuardResult.Allowed -> guard
        }
        val party = activity.authenticatedPartyIdOrNull()
        val token = activity.authenticatedTokenOrNull()
        if (party == null || token == null) return showSubmitActiveEvidenceTokenRequired()
        when {
            // A finalized live capture waiting for commit takes precedence over uploading the
            // captured file.
            activeProvisionalEvidenceId != null -> commitProvisionalEvidence(allowed, party, token)
            context.isVideo -> submitVideo(allowed, party, token)
            else -> {
                val selected = payoutPreference.receipt
                if (!payoutPreference.ready || selected == null) {
                    submissionStatusView.text = "Select and confirm a payout preference first."
                    return
                }
                val client = payoutPreference.submissionClient()
                preferenceSubmitting = true
                updateSubmissionButtonState()
                submissionStatusView.text = "Submitting evidence…"
                // The photo submission runs on the IO dispatcher, and preferenceSubmitting keeps
                // Submit disabled meanwhile.
                activity.lifecycleScope.launch(Dispatchers.IO) { runSubmitPhotoWithPreference(client, allowed, selected, party, token) }
            }
        }
    }

    private fun evidenceUrl(allowed: SubmissionGuardResult.Allowed, tail: String) =
        "${activity.missionApiOrigin()}/api/v1/mission-fulfillment/${allowed.missionId}/tasks/${allowed.taskId}/$tail"

    /** Uploads the video with its progress, then trusts only an answer that matches the file sent. */
    private fun submitVideo(allowed: SubmissionGuardResult.Allowed, party: Long, token: String) {
        submitButton.isEnabled = false
        submissionStatusView.text = "Uploading 0%"
        activity.lifecycleScope.launch {
            try {
                val evidenceId = withContext(Dispatchers.IO) {
                    val bytes = allowed.file.readBytes()
                    // The body reports progress from the IO thread, so each percentage is posted
                    // to the UI thread.
                    val body = EvidenceUploadBody(bytes, "video/mp4".toMediaType()) { percent ->
                        activity.runOnUiThread { submissionStatusView.text = "Uploading $percent%" }
                    }
                    // clientCaptureAt is added as a query parameter only when the guard carries
                    // one.
                    val request = Request.Builder().url(evidenceUrl(allowed, "evidence") + (allowed.clientCaptureAt?.let { "?clientCaptureAt=$it" } ?: ""))
                        .header("Authorization", "Bearer $token").header("X-Acquisition-Source", allowed.acquisitionSource).post(body).build()
                    // The receipt is accepted only if it matches the mission, task, assignment,
                    // party and the bytes that were uploaded. Otherwise it throws into the catches
                    // below.
                    VideoSubmissionReceipt.requireValid(answer(request), allowed.missionId, allowed.taskId, allowed.assignmentId, party, bytes)
                }
                submitActiveEvidenceSupplied(this@MissionFulfillmentController, party, allowed, evidenceId)
            } catch (e: IOException) {
                // Network and server refusals, including the IOException from answer(), are
                // reported with their message. Other exceptions go to the generic failure display.
                submitActiveEvidenceFailed(this@MissionFulfillmentController, e.message ?: e.toString())
            } catch (e: Exception) {
                showSubmitActiveEvidenceFailure(e)
            }
        }
    }

    /** Runs [request] (blocking) and returns its body; a refusal becomes an IOException with the server's message. */
    private fun answer(request: Request): String = activity.httpClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // A refusal uses the JSON "message" field when there is one. A 409 with a non-JSON body
        // becomes "HTTP 409".
        if (!response.isSuccessful) throw IOException(runCatching { JSONObject(body).getString("message") }.getOrDefault("HTTP ${response.code}"))
        body
    }

    /**
     * Asks the server to finalize a stopped live capture of [elapsedSec] seconds into provisional
     * evidence, downloads the recording, checks its SHA-256 and offers it for commit.
     */
    internal fun finalizeLiveCapture(streamSessionId: String, elapsedSec: Double, framesPublished: Long) {
        val context = coordinator.activeContext ?: return
        val constraints = context.durationConstraints
        // The generation is captured so an answer arriving after the mission changed is dropped.
        val generation = coordinator.currentGeneration
        // Saved before the request so that RECONCILE can resend exactly this finalization if it
        // stays pending.
        pendingFinalization = Triple(streamSessionId, elapsedSec, framesPublished)
        transitionTo(LiveCaptureState.FINALIZING, "Finalizing live capture…")
        activity.lifecycleScope.launch {
            try {
                // Length limits are checked before any network call. A violation throws into the
                // final catch, which receives the elapsed seconds and constraints.
                check(constraints.isMinimumSatisfied(elapsedSec) && elapsedSec <= constraints.maxDurationSeconds) { "Recording length is outside this Mission's limits." }
                val token = activity.authenticatedTokenOrNull() ?: return@launch onLiveCaptureAuthExpired()
                val base = "${activity.missionApiOrigin()}/api/v1/mission-fulfillment/${context.missionId}/tasks/${context.taskId}"
                val (status, answer) = withContext(Dispatchers.IO) {
                    val body = JSONObject().put("elapsedSeconds", elapsedSec).put("framesPublished", framesPublished).toString()
                    activity.httpClient.newCall(Request.Builder().url("$base/live-captures/$streamSessionId/finalize").header("Authorization", "Bearer $token")
                        .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { it.code to JSONObject(it.body?.string().orEmpty().ifBlank { "{}" }) }
                }
                if (generation != coordinator.currentGeneration) return@launch
                when {
                    status == 401 -> onLiveCaptureAuthExpired()
                    // 202 means the server has not finished yet. pendingFinalization is kept for a
                    // later retry.
                    status == 202 -> onLiveCaptureFinalizationPending()
                    // Any other non-2xx answer passes on the server's message and code, with blank
                    // fields turned into null.
                    status !in 200..299 -> onLiveCaptureFinalizationFailed(answer.optString("message").ifBlank { null }, answer.optString("code").ifBlank { null })
                    else -> {
                        val provisionalId = answer.getString("provisionalEvidenceId")
                        val file = newEvidenceFile("mp4")
                        withContext(Dispatchers.IO) {
                            activity.httpClient.newCall(Request.Builder().url("$base/provisional-evidence/$provisionalId/content")
                                .header("Authorization", "Bearer $token").build()).execute().use { file.writeBytes(it.body!!.bytes()) }
                        }
                        // The digest is lowercase hex, compared without regard to case with the
                        // server's checksum.
                        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
                        if (!sha256.equals(answer.getString("sha256"), true)) return@launch onLiveCaptureFinalizationFailed("The downloaded recording does not match its checksum.", "SHA256_MISMATCH")
                        // The pending retry is cleared only after the download has passed its
                        // checksum.
                        pendingFinalization = null
                        transitionTo(LiveCaptureState.READY_TO_COMMIT, "Live capture finalized", "Confirm consent and tap COMMIT EVIDENCE.")
                        applyProvisionalCaptureStatus(context.missionId, context.assignmentId, provisionalId, file, answer.getDouble("durationSeconds"), sha256)
                        // Consent is unchecked so committing needs a fresh confirmation for this
                        // recording.
                        consentCheckBox.isChecked = false
                        updateSubmissionButtonState()
                    }
                }
            } catch (e: SocketTimeoutException) {
                // A timeout counts as pending, not failed, because the server may still be
                // finalizing. This catch must come before the generic one.
                onLiveCaptureFinalizationPending()
            } catch (e: Exception) {
                stopLiveCaptureFinalizationFailed(this@MissionFulfillmentController, e, elapsedSec, constraints)
            }
        }
    }

    /** Commits the provisional live capture as the mission's evidence. */
    private fun commitProvisionalEvidence(allowed: SubmissionGuardResult.Allowed, party: Long, token: String) {
        val provisionalId = activeProvisionalEvidenceId ?: return
        submitButton.isEnabled = false
        submissionStatusView.text = "Committing evidence…"
        activity.lifecycleScope.launch {
            try {
                val evidenceId = withContext(Dispatchers.IO) {
                    val request = Request.Builder().url(evidenceUrl(allowed, "provisional-evidence/$provisionalId/commit"))
                        .header("Authorization", "Bearer $token").post(ByteArray(0).toRequestBody()).build()
                    // The commit receipt is checked against the bytes of the guard's file, just as
                    // a video upload is.
                    VideoSubmissionReceipt.requireValid(answer(request), allowed.missionId, allowed.taskId, allowed.assignmentId, party, allowed.file.readBytes())
                }
                // A commit that completes after the mission changed is not applied. Failures are
                // still reported in every case.
                if (coordinator.currentGeneration == allowed.generation) onProvisionalEvidenceCommitted(evidenceId)
            } catch (e: Exception) {
                onProvisionalCommitFailed(e)
            }
        }
    }

    fun transitionTo(state: LiveCaptureState, message: String? = null, detail: String? = null) {
        liveCaptureState = state
        liveStatusView.visibility = View.VISIBLE
        // Example: READY_TO_COMMIT shows "READY TO COMMIT", then the message and the detail, each
        // on its own line.
        liveStatusView.text = listOfNotNull(state.name.replace('_', ' '), message, detail).joinToString("\n")
        liveStatusView.setTextColor(Color.parseColor(if (state == LiveCaptureState.ERROR) "#FCA5A5" else "#A5F3FC"))
        // RECONCILE is offered only while finalization is pending.
        reconcileButton.visibility = if (state == LiveCaptureState.FINALIZATION_PENDING) View.VISIBLE else View.GONE
        updateCaptureControlLabels()
        val context = coordinator.activeContext
        // Each transition is logged with its state name, for example LIVE_CAPTURE_FINALIZING.
        MissionFulfillmentDiagnostics.log("LIVE_CAPTURE_$state", context?.missionId, context?.taskId, context?.assignmentId, coordinator.currentGeneration, notes = message)
        activity.log("[MISSION-LIVE] $state ${message.orEmpty()}")
    }

    fun formatDurationErrorDetails(message: String?, elapsedSec: Double, constraints: MissionDurationConstraints): String =
        "❌ FINALIZATION FAILED\n\n${message ?: "Finalization error"}\nRecorded: ${"%.1f".format(elapsedSec)}s • ${constraints.formatRequirementLabel()}"

    fun showEvidenceSuppliedState(evidenceId: String, acquisitionSource: String) {
        // The state is set directly, not through transitionTo, so this reset is neither shown nor
        // logged as a live-capture transition.
        liveCaptureState = LiveCaptureState.IDLE
        listOf(liveStatusView, reconcileButton, submissionStatusView).forEach { it.visibility = View.GONE }
        // A completion ID is shown only when the payout receipt has a receipt ID and belongs to
        // this same evidence.
        val completion = payoutPreference.receipt?.takeIf { it.receiptId != null && it.evidenceId == evidenceId }?.completionId
        suppliedView.text = "✅ Evidence supplied\nEvidence ID: $evidenceId\nSource: ${MissionFulfillmentPresentation.formatAcquisitionSourceLabel(acquisitionSource)}" +
            (completion?.let { "\nCompletion ID: $it" } ?: "")
        suppliedView.visibility = View.VISIBLE
        updateCaptureControlLabels()
        updateSubmissionButtonState()
    }

    /** Shows a perception event of the hub when it concerns the open mission. */
    internal fun showPerceptionResolved(event: PerceptionResolvedEventDto) {
        val context = coordinator.activeContext ?: return
        // Events for other missions are ignored. Mission ids are compared without regard to case.
        if (!event.missionPublicId.equals(context.missionId, true)) return
        MissionFulfillmentDiagnostics.log("PERCEPTION_RESOLVED", context.missionId, context.taskId, context.assignmentId, coordinator.currentGeneration, notes = event.resolutionState)
        // Without an entity name, the line falls back to the identifier type and the first 12
        // characters of the raw value.
        perceptionView.text = "👁 ${event.eventType}: ${event.physicalEntityName ?: "${event.identifierType} ${event.rawValue.take(12)}"} (${event.resolutionState})"
        perceptionView.visibility = View.VISIBLE
    }
}
