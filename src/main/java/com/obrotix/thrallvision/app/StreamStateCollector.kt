/*
 * Logs every stream state change and runs the activity's full cleanup only when the state becomes
 * CLOSED; other states are logged and otherwise ignored.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.FlowCollector

class StreamStateCollector(
    private val activity: MainActivity
) : FlowCollector<StreamState> {
    override suspend fun emit(value: StreamState) {
        activity.log("[NATIVE-PROOF] stream state updated: ${value.name}")
        if (value == StreamState.CLOSED) {
            activity.log("[NATIVE-PROOF] Stream closed. Performing cleanup.")
            activity.cleanupFull("stream state closed flow")
        }
    }
}
