/*
 * Releases a session's recorder, audio effects, playback track and per-session OkHttp client. It
 * then reports completion through state changes and the teardown callback.
 */
package com.obrotix.thrallvision.app

import android.media.AudioRecord
import android.media.AudioTrack
import okhttp3.OkHttpClient

internal fun GeminiA2aClient.releaseAudioPipeline(
    recToRelease: AudioRecord?,
    clientToClose: OkHttpClient?,
    completionState: String?,
    trackToRelease: AudioTrack?,
) {
    // Each resource has its own try block, so a failure in one still lets the later releases and
    // the completion signals run.
    try {
        // stop() runs only while the recorder is recording, but release() runs in every case.
        if (recToRelease != null && recToRelease.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            recToRelease.stop()
        }
        recToRelease?.release()
        audioEffects.forEach { it.release() }
        audioEffects.clear()
    } catch (e: Exception) {
        onLog("[A2A-CLIENT] Error releasing AudioRecord: ${e.message}")
    }

    try {
        // Holds audioTrackLock while stopping and releasing the track, so this cannot overlap
        // other code guarded by the same lock.
        synchronized(audioTrackLock) {
            trackToRelease?.stop()
            trackToRelease?.release()
        }
    } catch (e: Exception) {
        onLog("[A2A-CLIENT] Error releasing AudioTrack: ${e.message}")
    }

    try {
        clientToClose?.connectionPool?.evictAll()
        clientToClose?.dispatcher?.executorService?.shutdown()
        clientToClose?.cache?.close()
        onLog("[A2A-CLIENT] Per-session OkHttpClient connection pool and dispatcher shut down.")
    } catch (e: Exception) {
        onLog("[A2A-CLIENT] Error cleaning up OkHttpClient resources: ${e.message}")
    }

    // The flag is set before the callbacks run, and an optional completionState is reported before
    // TEARDOWN_COMPLETE.
    isTeardownCompleted.set(true)
    onLog("[A2A-CLIENT] Audio hardware & per-session OkHttp resources fully released. Dispatching teardown-complete callback.")
    if (completionState != null) {
        onStateChanged(completionState)
    }
    onStateChanged("TEARDOWN_COMPLETE")
    onTeardownComplete?.invoke()
}
