/*
 * Collects the stream's video frames with a VideoFrameLogCollector until the flow completes or the
 * coroutine is cancelled.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

class VideoStreamCollectCoroutine(
    private val stream: Stream,
    private val activity: MainActivity
) {
    suspend fun run() {
        stream.videoStream.collect(VideoFrameLogCollector(activity))
    }
}
