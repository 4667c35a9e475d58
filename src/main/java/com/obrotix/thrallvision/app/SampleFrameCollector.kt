/*
 * Counts frames while the activity's sample mode is on and logs each one with its running count.
 * When the count reaches three it turns sample mode off and runs full cleanup, and outside sample
 * mode each frame goes to ordinary frame logging.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.types.VideoFrame
import kotlinx.coroutines.flow.FlowCollector

class SampleFrameCollector(
    private val activity: MainActivity
) : FlowCollector<VideoFrame> {
    override suspend fun emit(value: VideoFrame) {
        if (activity.isSampleModeActive) {
            activity.sampleFramesCaptured += 1
            activity.logSampleFrame(value, activity.sampleFramesCaptured)
            if (activity.sampleFramesCaptured >= 3) {
                activity.isSampleModeActive = false
                activity.log("[NATIVE-PROOF] Sample mode captured 3 frames. Stopping sample stream.")
                activity.cleanupFull("sample capture complete")
            }
            // Sample frames never fall through to logFrame.
            return
        }
        activity.logFrame(value)
    }
}
