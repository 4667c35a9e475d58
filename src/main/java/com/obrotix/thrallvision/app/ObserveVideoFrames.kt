package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

/** Suspend collector for video frames — hands each frame to the activity's frame counting and logging. */
suspend fun observeVideoFrames(stream: Stream, activity: MainActivity) {
    // Suspends until the video flow ends or the calling coroutine is cancelled.
    stream.videoStream.collect(VideoFrameCollector(activity))
}
