/*
 * Passes every received video frame straight to the activity's frame logging, with no sample
 * counting or stopping.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.types.VideoFrame
import kotlinx.coroutines.flow.FlowCollector

class VideoFrameLogCollector(
    private val activity: MainActivity
) : FlowCollector<VideoFrame> {
    override suspend fun emit(value: VideoFrame) {
        activity.logFrame(value)
    }
}
