/*
 * After waiting timeoutMs, drains playback and disconnects if still connected, mic audio is
 * enabled and no caller speech was heard.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

internal suspend fun GeminiA2aClient.scheduleIdleStandby(timeoutMs: Long) {
    delay(timeoutMs)
    if (isConnected() && canSendMicAudio && !callerSpeechObserved) {
        onLog("[A2A-CLIENT] No caller speech for ${timeoutMs / 1000} seconds; returning Operator to wake-word standby.")
        disconnectAfterPlaybackDrain(2_000L)
    }
}
