/*
 * Declares the single callback through which a consumer receives each ThrallVisionFrame.
 */
package com.obrotix.thrallvision.app

interface ThrallVisionFrameSink {

    fun onFrame(
        frame: ThrallVisionFrame
    )
}
