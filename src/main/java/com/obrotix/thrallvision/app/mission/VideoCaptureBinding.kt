/*
 * Records the mission, task, assignment and generation at the start of a capture. matches requires
 * all four to be equal to the current values, and a null id matches only null.
 */
package com.obrotix.thrallvision.app.mission

data class VideoCaptureBinding(
    val missionId: String,
    val taskId: Long?,
    val assignmentId: Long?,
    val generation: Long
) {
    fun matches(context: ActiveMissionContext?, currentGeneration: Long): Boolean {
        return context != null &&
            context.missionId == missionId &&
            context.taskId == taskId &&
            context.assignmentId == assignmentId &&
            currentGeneration == generation
    }
}
