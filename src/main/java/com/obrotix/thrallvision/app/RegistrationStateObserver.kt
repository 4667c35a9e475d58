/*
 * Handles each registration state in order. It stores the state on MainActivity as the latest
 * value and writes two log lines from the collecting coroutine. On the UI thread it then updates
 * the status label, its color and the guidance.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import com.meta.wearable.dat.core.types.RegistrationState

import kotlinx.coroutines.flow.FlowCollector

internal class RegistrationStateObserver(internal val activity: MainActivity) : FlowCollector<RegistrationState> {

    override suspend fun emit(value: RegistrationState) {
        activity.latestRegistrationState = value
        activity.log("[NATIVE-PROOF] registrationState=$value")
        activity.log("[NATIVE-PROOF] registration callback state=$value error=none")
        activity.runOnUiThread {
            activity.registrationStateTextView.text = "Registration State: $value"
            // Only REGISTERED shows green; every other state shows red.
            if (value == RegistrationState.REGISTERED) {
                activity.registrationStateTextView.setTextColor(Color.GREEN)
            } else {
                activity.registrationStateTextView.setTextColor(Color.RED)
            }
            activity.updateGuidance()
        }
    }
}
