/*
 * Drops the provisional evidence id only if the named mission is still active, matched
 * case-insensitively.
 */
package com.obrotix.thrallvision.app.mission

internal fun MissionFulfillmentController.clearProvisionalEvidenceId(missionId: String) {
    val activeContext = coordinator.activeContext
    if (activeContext != null && activeContext.missionId.equals(missionId, ignoreCase = true)) {
        activeProvisionalEvidenceId = null
    }
}
