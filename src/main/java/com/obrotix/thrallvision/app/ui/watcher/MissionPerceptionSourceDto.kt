package com.obrotix.thrallvision.app.ui.watcher

/**
 * Only role is nullable; every other field is required at construction.
 */
data class MissionPerceptionSourceDto(
    val missionStreamId: Long,
    val partyId: Long,
    val displayName: String,
    val form: String,
    val subtype: String,
    val presence: String,
    val role: String?,
    val streamId: String,
    val antApplication: String,
    val sourceMode: String,
    val isLive: Boolean,
    val isPlayable: Boolean
)
