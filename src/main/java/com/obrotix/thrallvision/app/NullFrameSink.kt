/*
 * Frame sink whose onFrame does nothing, so each frame is dropped.
 */
package com.obrotix.thrallvision.app

internal class NullFrameSink : ThrallVisionFrameSink {
    override fun onFrame(frame: ThrallVisionFrame) {}
}
