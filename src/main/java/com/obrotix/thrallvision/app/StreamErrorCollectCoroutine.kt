/*
 * Collects the stream's error flow with a StreamErrorCollector and passes along the callback that
 * a restart later hands to startVideoFrames.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

class StreamErrorCollectCoroutine(
    private val stream: Stream,
    private val activity: MainActivity,
    private val onFirstUsableFrame: () -> Unit
) {
    suspend fun run() {
        stream.errorStream.collect(StreamErrorCollector(activity, onFirstUsableFrame))
    }
}
