@file:JvmName("VideoSourceKindKt")

package com.obrotix.thrallvision.app

/**
 * The identifier flag wins over any display name, and any unmatched name falls back to
 * BLUETOOTH_EXTERNAL.
 */
fun classifyVideoSource(displayName: String, hasMetaDatIdentifier: Boolean): VideoSourceKind =
    when {
        hasMetaDatIdentifier -> VideoSourceKind.META_DAT
        displayName.equals("Front Camera", ignoreCase = true) -> VideoSourceKind.PHONE_FRONT
        displayName.equals("Back Camera", ignoreCase = true) || displayName.equals("Rear Camera", ignoreCase = true) -> VideoSourceKind.PHONE_BACK
        else -> VideoSourceKind.BLUETOOTH_EXTERNAL
    }
