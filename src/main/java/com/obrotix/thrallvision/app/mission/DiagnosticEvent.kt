package com.obrotix.thrallvision.app.mission

/** One entry of MissionFulfillmentDiagnostics' recent events, as log() recorded it (UTC timestamp). */
data class DiagnosticEvent(
    val timestamp: String,
    val event: String,
    val missionId: String?,
    val taskId: Long?,
    val assignmentId: Long?,
    val generationId: Long?,
    val httpStatusCode: Int?,
    val notes: String?
)
