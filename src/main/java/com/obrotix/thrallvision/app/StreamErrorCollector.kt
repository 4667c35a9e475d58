/*
 * Logs each stream error and reacts to two kinds of error. Overheating posts a toast to the UI
 * thread and runs full cleanup. A critical stream error launches a delayed restart in the
 * activity's lifecycle scope, and all other errors are only logged.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.meta.wearable.dat.camera.types.StreamError
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class StreamErrorCollector(
    private val activity: MainActivity,
    private val onFirstUsableFrame: () -> Unit
) : FlowCollector<StreamError> {
    override suspend fun emit(value: StreamError) {
        activity.log("[NATIVE-PROOF] stream error: ${value.name}")
        when (value) {
            StreamError.THERMAL_HOT -> {
                activity.log("[NATIVE-PROOF] Thermal shutdown threshold crossed error=${value.name}")
                activity.runOnUiThread {
                    Toast.makeText(activity, "Stream stopped by glasses: Overheating (${value.name})", Toast.LENGTH_LONG).show()
                }
                activity.cleanupFull("stream thermal emergency: ${value.name}")
            }

            StreamError.CRITICAL_STREAM_ERROR -> {
                activity.log("[NATIVE-PROOF] CRITICAL_STREAM_ERROR detected. Attempting stream restart in 600ms...")
                // The restart runs in its own coroutine, so this collector returns at once and
                // keeps receiving errors while the 600 ms delay runs.
                activity.lifecycleScope.launch {
                    VideoRestartCoroutine(activity, onFirstUsableFrame).run()
                }
            }

            else -> {
                // Other errors are only logged
            }
        }
    }
}
