/*
 * Reads the latest session state once, after the delay, from a Ref holder that is filled
 * elsewhere; SessionStateTracker writes such a holder on each emission. stabilityMs counts from
 * the given startTime, so it is at least the delay.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

// Reports after five seconds whether the newly created session is still started.
internal class SessionStabilityCheck(
    internal val startTime: Long,
    internal val latestSessionState: Ref.ObjectRef<DeviceSessionState?>,
    internal val activity: MainActivity
) {

    suspend operator fun invoke() {
        delay(5000L)
        val finalStabilityMs = System.currentTimeMillis() - startTime
        if (latestSessionState.element == DeviceSessionState.STARTED) {
            activity.log("[NATIVE-PROOF] createSession stableSuccess=true stabilityMs=$finalStabilityMs")
        } else {
            // A holder that is still null means no state arrived and is reported as
            // SESSION_INACTIVE. Any other state that is not STARTED is reported by its name.
            val reason = if (latestSessionState.element == null) {
                "SESSION_INACTIVE"
            } else {
                latestSessionState.element.toString()
            }
            activity.log("[NATIVE-PROOF] createSession stableSuccess=false reason=" + reason + " stabilityMs=" + finalStabilityMs)
        }
    }
}
