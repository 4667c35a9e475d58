package com.obrotix.thrallvision.app

/**
 * WebRTC frame source contract.
 */
interface WebRtcFrameSource {
    /**
     * Start capturing frames from the source.
     */
    fun start(callback: FrameCallback)

    /**
     * Stop capturing frames and release resources.
     */
    fun stop()

    /**
     * Check if source is currently running.
     */
    fun isRunning(): Boolean

    /**
     * Callback for delivering frame data.
     */
    fun interface FrameCallback {
        /**
         * Called when a new frame is available.
         * @param frame The captured frame data
         */
        fun onFrameAvailable(frame: ThrallVisionFrame)
    }
}
