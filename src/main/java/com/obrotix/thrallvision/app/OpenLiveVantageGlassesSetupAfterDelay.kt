/*
 * Suspends 750 ms without blocking a thread, then calls openLiveVantageGlassesSetup.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

suspend fun openLiveVantageGlassesSetupAfterDelay(activity: MainActivity) {
    delay(750)
    activity.openLiveVantageGlassesSetup()
}
