package com.obrotix.thrallvision.app

/**
 * Where a video source comes from, as chosen by classifyVideoSource.
 */
enum class VideoSourceKind {
    META_DAT,
    PHONE_FRONT,
    PHONE_BACK,
    BLUETOOTH_EXTERNAL
}
