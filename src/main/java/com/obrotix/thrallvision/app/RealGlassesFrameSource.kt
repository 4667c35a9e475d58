package com.obrotix.thrallvision.app

/**
 * WebRTC frame source for real frames.
 *
 * This source forwards only [ThrallVisionFrame] objects supplied through
 * [onRealFrameAvailable] while it is running.
 */
class RealGlassesFrameSource : WebRtcFrameSource {
    private var callback: WebRtcFrameSource.FrameCallback? = null
    private var running = false

    override fun start(callback: WebRtcFrameSource.FrameCallback) {
        this.callback = callback
        running = true
    }

    override fun stop() {
        running = false
        callback = null
    }

    override fun isRunning(): Boolean = running

    fun onRealFrameAvailable(frame: ThrallVisionFrame) {
        // Frames that arrive before start or after stop are dropped, and stop also drops the
        // callback reference.
        if (!running) return
        callback?.onFrameAvailable(frame)
    }
}
