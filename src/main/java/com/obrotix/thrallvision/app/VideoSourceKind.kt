/*
 * Maps a camera's display name and identifier flag to a video source kind, where the identifier
 * flag always takes precedence over the name checks.
 */
package com.obrotix.thrallvision.app

enum class VideoSourceKind {
    META_DAT,
    PHONE_FRONT,
    PHONE_BACK,
    BLUETOOTH_EXTERNAL
}

fun classifyVideoSource(displayName: String, hasMetaDatIdentifier: Boolean): VideoSourceKind =
    when {
        hasMetaDatIdentifier -> VideoSourceKind.META_DAT
        // Names are compared whole and ignore case; any unmatched name, including an empty one,
        // falls through to BLUETOOTH_EXTERNAL.
        displayName.equals("Front Camera", ignoreCase = true) -> VideoSourceKind.PHONE_FRONT
        displayName.equals("Back Camera", ignoreCase = true) || displayName.equals("Rear Camera", ignoreCase = true) -> VideoSourceKind.PHONE_BACK
        else -> VideoSourceKind.BLUETOOTH_EXTERNAL
    }
