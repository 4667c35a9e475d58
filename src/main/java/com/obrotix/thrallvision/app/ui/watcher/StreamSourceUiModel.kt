package com.obrotix.thrallvision.app.ui.watcher

/**
 * Data class equality compares all three fields, not just id.
 */
data class StreamSourceUiModel(
    val id: String,
    val displayName: String,
    val isMissionSource: Boolean
)
