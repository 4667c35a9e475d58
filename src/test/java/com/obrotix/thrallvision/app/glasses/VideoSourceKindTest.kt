package com.obrotix.thrallvision.app.glasses

import com.obrotix.thrallvision.app.VideoSourceKind
import com.obrotix.thrallvision.app.classifyVideoSource
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks classifyVideoSource case by case. A true flag gives META_DAT whatever the name, and
 * camera names match regardless of case. Any other name falls to BLUETOOTH_EXTERNAL, even the
 * chooser's own rear-camera label.
 */
class VideoSourceKindTest {
    /** A DAT identifier wins; the stored phone-camera names are told apart; anything else is Bluetooth. */
    @Test
    fun classifiesByIdentifierThenStoredCameraName() {
        val cases = listOf(
            Triple("Front Camera", true, VideoSourceKind.META_DAT),
            Triple("front camera", false, VideoSourceKind.PHONE_FRONT),
            Triple("Rear Camera", false, VideoSourceKind.PHONE_BACK),
            Triple("BACK CAMERA", false, VideoSourceKind.PHONE_BACK),
            Triple("Oakley Meta HSTN", false, VideoSourceKind.BLUETOOTH_EXTERNAL),
            Triple("Phone rear camera", false, VideoSourceKind.BLUETOOTH_EXTERNAL)
        )
        // The name is the assertion message, so a failure names its case.
        cases.forEach { (name, dat, kind) -> assertEquals(name, kind, classifyVideoSource(name, dat)) }
    }
}
