/*
 * Logs each registration error emitted on the flow through the activity's log, with no other
 * handling.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.types.RegistrationError
import kotlinx.coroutines.flow.FlowCollector

class RegistrationErrorCollector(private val activity: MainActivity) : FlowCollector<RegistrationError> {
    override suspend fun emit(error: RegistrationError) {
        activity.log("[NATIVE-PROOF] registration callback state=ERROR error=$error")
    }
}
