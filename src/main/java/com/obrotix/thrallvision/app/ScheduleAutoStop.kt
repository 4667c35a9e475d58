/*
 * Waits 15 seconds, shows frame stats, tears everything down with cleanupFull, then exports
 * diagnostics.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

suspend fun scheduleAutoStop(activity: MainActivity) {
    activity.log("[NATIVE-PROOF] Scheduling auto-stop in 15 seconds...")
    delay(15_000L)
    activity.log("[NATIVE-PROOF] 15 seconds elapsed. Triggering auto-stop.")
    activity.showFrameStats()
    activity.cleanupFull("15s auto-stop complete")

    // This runs after cleanupFull, so the null checks on activeStream and activeSession report
    // whether cleanup cleared them.
    activity.exportDiagnostics(
        "15s auto-stop complete",
        MainActivity.activeStream == null,
        MainActivity.activeSession == null,
        true,
        "15s auto-stop complete"
    )
}
