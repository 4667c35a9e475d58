/*
 * Turns an active mission context and an optional acquisition-source code into the on-screen text
 * for evidence requirements, capture buttons and the consent checkbox. A null context counts as a
 * photo mission through isVideoMission. An explicit acquisitionSource argument overrides the
 * context's own source. When no source is given, the button texts assume LIVE_STREAM_CAPTURE and
 * the consent text assumes PHONE_CAMERA.
 */
package com.obrotix.thrallvision.app.mission

object MissionFulfillmentPresentation {

    fun formatAcquisitionSourceLabel(acquisitionSource: String?): String {
        // A null or unknown code falls to the else branch, and so does PHONE_CAMERA.
        return when (acquisitionSource) {
            "BROWSER_CAMERA" -> "Browser Camera"
            "DEVICE_IMPORT" -> "Phone / Device Import"
            "WEARABLE_IMPORT" -> "Wearable Import (Oakley Meta)"
            "LIVE_STREAM_CAPTURE" -> "Live Stream Capture (Wearable)"
            else -> "Phone Camera"
        }
    }

    fun isVideoMission(context: ActiveMissionContext?): Boolean {
        if (context == null) return false
        return context.isVideo
    }

    fun requiredEvidenceLabel(context: ActiveMissionContext?): String {
        return if (isVideoMission(context)) {
            "🎥 VIDEO"
        } else {
            "📷 STILL PHOTOGRAPH (PHOTO)"
        }
    }

    fun taskRequirementsText(context: ActiveMissionContext?): String {
        val reqLabel = requiredEvidenceLabel(context)
        // A blank or missing title falls back to a generic one chosen by evidence type. For
        // example, a null context yields the photo label plus "Task: Physical Observation".
        val taskTitle = context?.taskTitle?.takeIf { it.isNotBlank() }
            ?: if (isVideoMission(context)) "Video Observation" else "Physical Observation"
        return "$reqLabel\nTask: $taskTitle"
    }

    fun primaryCaptureButtonText(
        context: ActiveMissionContext?,
        acquisitionSource: String? = null,
        isRecording: Boolean = false
    ): String {
        val isVideo = isVideoMission(context)
        if (!isVideo) {
            return "📷 TAKE MISSION PHOTO"
        }
        // Photo missions have already returned, so the source only matters for video. A video
        // context with no source anywhere gets the live-stream text, and isRecording switches it
        // between start and stop.
        val source = acquisitionSource ?: context?.acquisitionSource ?: "LIVE_STREAM_CAPTURE"
        return when (source) {
            "LIVE_STREAM_CAPTURE" -> {
                if (isRecording) "⏹️ STOP EVIDENCE CAPTURE" else "🔴 START EVIDENCE CAPTURE"
            }
            "DEVICE_IMPORT" -> {
                "📁 IMPORT PHONE / DEVICE VIDEO"
            }
            "WEARABLE_IMPORT" -> {
                "🕶️ IMPORT WEARABLE VIDEO"
            }
            else -> {
                "🎥 RECORD MISSION VIDEO"
            }
        }
    }

    fun secondaryCaptureButtonText(context: ActiveMissionContext?, acquisitionSource: String? = null): String {
        val isVideo = isVideoMission(context)
        if (!isVideo) {
            return "🎥 Record Video"
        }
        val source = acquisitionSource ?: context?.acquisitionSource ?: "LIVE_STREAM_CAPTURE"
        // The three known sources all offer the phone camera as the alternative. Only other codes,
        // such as PHONE_CAMERA, offer picking an existing MP4.
        return when (source) {
            "LIVE_STREAM_CAPTURE" -> "📹 Phone Camera"
            "DEVICE_IMPORT" -> "📹 Phone Camera"
            "WEARABLE_IMPORT" -> "📹 Phone Camera"
            else -> "Choose Existing MP4"
        }
    }

    fun consentCheckBoxText(context: ActiveMissionContext?, acquisitionSource: String? = null): String {
        val source = acquisitionSource ?: context?.acquisitionSource ?: "PHONE_CAMERA"
        // Source matches take priority over mission type. Only when the source is none of the
        // three does isVideoMission choose between the video and photo wording.
        return when {
            source == "LIVE_STREAM_CAPTURE" ->
                " I confirm this live wearable video was captured for this Mission, and I choose to commit it as authoritative Mission evidence."
            source == "WEARABLE_IMPORT" ->
                " I confirm this wearable video was newly recorded for this Mission after I accepted it, and I choose to share it as Mission evidence with the commissioner."
            source == "DEVICE_IMPORT" ->
                " I confirm this video was newly recorded for this Mission after I accepted it, and I choose to share it as Mission evidence with the commissioner."
            isVideoMission(context) ->
                " I choose to share this video recording as Mission evidence with the commissioner."
            else ->
                " I choose to share this photograph as Mission evidence with the commissioner."
        }
    }
}
