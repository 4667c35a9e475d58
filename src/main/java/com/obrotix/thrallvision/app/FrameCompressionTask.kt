/*
 * Each instance handles one frame for a MainActivity. Exceptions are logged to the activity and to
 * logcat, not rethrown. The finally block clears isCompressingFrame on every outcome, including
 * failures.
 */
package com.obrotix.thrallvision.app

import android.util.Log

// Compresses one frame to JPEG if needed, updates the telemetry line and sends the frame over SignalR.
internal class FrameCompressionTask(
    internal val frame: ThrallVisionFrame,
    internal val activity: MainActivity,
    internal val now: Long
) {

    suspend operator fun invoke() {
        try {
            // Compressed JPEG frames are sent as they are and uncompressed frames are converted
            // from YUV. A compressed frame in any other format gives null and is skipped without a
            // log entry.
            val jpegBytes: ByteArray? = if (frame.isCompressed && frame.format == "JPEG") {
                frame.bufferBytes
            } else if (!frame.isCompressed) {
                activity.compressYuvToJpeg(frame)
            } else {
                null
            }
            if (jpegBytes != null) {
                // Size in kilobytes: for example, 51200 bytes shows as 50.0 KB.
                val sizeKb = jpegBytes.size / 1024.0
                // FPS is the inverse of the gap since the last sent frame. With now at 1100 and
                // the last frame at 1000, this gives 10.0. Equal times give Infinity in double
                // math.
                val fps = 1000.0 / (now - activity.lastFrameSentTimeMs)
                activity.runOnUiThread {
                    activity.telemetryTextView.text = "Frames: " + activity.frameCount + " | Size: " + String.format("%.1f", sizeKb) + " KB | FPS: " + String.format("%.1f", fps)
                }
                activity.signalRManager.sendVideoFrame(activity.activeSessionId, jpegBytes)
            }
        } catch (e: Exception) {
            val errMsg = "Error in SignalR frame compression: " + e.message
            activity.runOnUiThread {
                activity.log(errMsg)
            }
            Log.e("NATIVE-PROOF", errMsg)
        } finally {
            activity.isCompressingFrame = false
        }
    }
}
