/*
 * For each DAT video frame, this collector takes the next capture id, records a cadence frame,
 * bumps the callback count, and logs the frame with that id.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.types.VideoFrame

import kotlinx.coroutines.flow.FlowCollector

internal class VideoFrameCollector(private val activity: MainActivity) : FlowCollector<VideoFrame> {
    override suspend fun emit(value: VideoFrame) {
        val cid = activity.nextCaptureFrameId.incrementAndGet()
        activity.cadenceTracker.stage1DatCallback.recordFrame()
        // Count every DAT callback
        activity.datCallbackFrames++
        activity.logFrame(value, cid)
    }
}
