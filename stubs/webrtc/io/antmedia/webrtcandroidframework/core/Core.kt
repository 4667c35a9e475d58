/*
 * Stand-in for the Ant Media framework's core classes (stubs/webrtc) that the app calls: the custom
 * capturer the app writes frames into, the stream info of a stream, and the stats collector's
 * publish stats. The stand-in client fills them; there is no network, so loss, RTT and jitter stay 0.
 */
package io.antmedia.webrtcandroidframework.core

import org.webrtc.VideoFrame

/** Hands each frame written to it to its client, then releases the frame. */
class CustomVideoCapturer internal constructor(private val onCaptured: (VideoFrame) -> Unit) {
    fun writeFrame(frame: VideoFrame) {
        try {
            onCaptured(frame)
        } finally {
            frame.release()
        }
    }
}

class StreamInfo(val codec: String?)

class TrackStats {
    var packetLostRatio = 0f
    var roundTripTime = 0.0
    var jitter = 0.0
    var framesEncodedPerSecond = 0L
}

class PublishStats {
    var videoBitrate = 0L
    var audioBitrate = 0L
    val videoTrackStats = TrackStats()
    val audioTrackStats = TrackStats()
}

class StatsCollector {
    val publishStats = PublishStats()
}
