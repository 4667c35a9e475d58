/*
 * Counts incoming frames and logs the metadata of the first five frames, then of every thirtieth
 * frame (counts 31, 61, 91 and so on).
 */
package com.obrotix.thrallvision.app

class FrameMetadataSink(
    private val onLog: (String) -> Unit,
) : ThrallVisionFrameSink {
    private var count = 0

    override fun onFrame(frame: ThrallVisionFrame) {
        count++
        if (count % 30 == 1 || count <= 5) {
            onLog("[NATIVE-PROOF] [METADATA-SINK] frame count=$count seq=${frame.sequenceNumber} ts=${frame.timestampUs} " +
                    "w=${frame.width} h=${frame.height} format=${frame.format} size=${frame.bufferSize}")
        }
    }
}
