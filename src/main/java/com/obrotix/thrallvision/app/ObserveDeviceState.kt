/*
 * Collects the selected device's metadata flow and reacts to each thermal level: moderate or
 * severe shows a short warning toast, while critical, emergency or shutdown also logs, shows a
 * long toast and calls cleanupFull. If there is no metadata flow for the id, the function returns
 * at once.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.ThermalLevel

suspend fun observeDeviceState(selectedId: DeviceIdentifier, activity: MainActivity) {
    Wearables.devicesMetadata[selectedId]?.collect { deviceState ->
        activity.log("[NATIVE-PROOF] Device state thermal level: ${deviceState.thermalLevel}")
        when (deviceState.thermalLevel) {
            ThermalLevel.MODERATE, ThermalLevel.SEVERE -> {
                // Toasts are posted through runOnUiThread so they appear on the UI thread,
                // whatever thread the collector runs on.
                activity.runOnUiThread {
                    Toast.makeText(activity, "Warning: Glasses are getting warm.", Toast.LENGTH_SHORT).show()
                }
            }
            ThermalLevel.CRITICAL, ThermalLevel.EMERGENCY, ThermalLevel.SHUTDOWN -> {
                activity.log("[NATIVE-PROOF] Thermal CRITICAL: stopping stream programmatically to prevent hardware shutdown.")
                activity.runOnUiThread {
                    Toast.makeText(activity, "Thermal High! Cool down glasses to prevent shutdown.", Toast.LENGTH_LONG).show()
                }
                activity.cleanupFull("proactive thermal shutdown")
            }
            else -> {}
        }
    }
}
