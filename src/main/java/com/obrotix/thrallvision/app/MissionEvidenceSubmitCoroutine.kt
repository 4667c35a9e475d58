/*
 * Reads a captured photo or video file, sends its bytes with a matching MIME type to the
 * activity's mission evidence submission, and reflects the outcome in the dialog, its status text,
 * the submit button and toasts. Video bytes are sent unchanged, while photo bytes first go through
 * the activity's JPEG normalization. A reported success dismisses the dialog and refreshes the
 * mission list, and a reported failure turns the button into a retry.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MissionEvidenceSubmitCoroutine(
    private val photoFile: File,
    private val isVideo: Boolean,
    private val activity: MainActivity,
    private val mission: MainActivity.MissionMapSummary,
    private val dialog: AlertDialog,
    private val statusText: TextView,
    private val submitBtn: Button
) {
    suspend fun run() {
        try {
            val rawBytes = photoFile.readBytes()
            // For example, isVideo true sends the raw file bytes as video/mp4, while false sends
            // the normalized bytes as image/jpeg.
            val mediaBytes = if (isVideo) {
                rawBytes
            } else {
                activity.normalizeJpegBytes(rawBytes)
            }
            val mimeType = if (isVideo) "video/mp4" else "image/jpeg"

            activity.submitMissionPhotoEvidence(
                mission = mission,
                photoBytes = mediaBytes,
                mimeType = mimeType,
                onSuccess = { evidenceId ->
                    Toast.makeText(activity, "${if (isVideo) "Video" else "Photograph"} supplied! Evidence: $evidenceId", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                    activity.refreshMissionRunMissions()
                },
                onFailure = { err ->
                    statusText.text = "Error: $err"
                    submitBtn.isEnabled = true
                    submitBtn.text = "Retry submission"
                    Toast.makeText(activity, "Submission failed: $err", Toast.LENGTH_LONG).show()
                }
            )
        } catch (e: Exception) {
            // Ensure ui thread updates
            withContext(Dispatchers.Main) {
                // This catch handles exceptions thrown while reading the file, normalizing it or
                // starting the submission, not failures reported through onFailure.
                statusText.text = "Error: ${e.message}"
                submitBtn.isEnabled = true
                Toast.makeText(activity, "Submission failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
