/*
 * Passes each video frame from the stream to activity.logFrame until the flow ends.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

suspend fun observeVideoStream(stream: Stream, activity: MainActivity) {
    stream.videoStream.collect { videoFrame ->
        activity.logFrame(videoFrame)
    }
}
