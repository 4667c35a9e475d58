/*
 * Collects each emitted set of device identifiers, stores it on the activity and logs one
 * candidate line per device from its current metadata snapshot. It then cancels the metadata
 * collectors started for the previous set and launches one per device in the new set, each feeding
 * a DeviceListRefresher, so only the latest set is watched. UI refreshes run last, on the main
 * thread.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class DeviceEnumerationCollector(private val activity: MainActivity) : FlowCollector<Set<DeviceIdentifier>> {
    /**
     * Holds jobs for the latest set only; emptied and refilled on every emit.
     */
    private val metadataJobs = mutableListOf<Job>()

    override suspend fun emit(value: Set<DeviceIdentifier>) {
        val deviceSet = value
        // Stored first, so the activity holds the new set before the UI calls below run.
        activity.discoveredDevices = deviceSet

        // Startup/Scan Proof logging
        activity.log("DEVICE ENUMERATION START")
        activity.log("DEVICE ENUMERATION COUNT: ${deviceSet.size}")
        Log.i("NATIVE-PROOF", "DEVICE ENUMERATION START")
        Log.i("NATIVE-PROOF", "DEVICE ENUMERATION COUNT: ${deviceSet.size}")

        for (id in deviceSet) {
            val metadataFlow = Wearables.devicesMetadata[id]
            // Reads the metadata once as a snapshot; an id with no flow or null metadata logs as
            // "unknown".
            val meta = metadataFlow?.value
            val deviceName = meta?.name ?: "unknown"
            val typeName = meta?.deviceType?.name ?: "unknown"
            val identifierStr = id.identifier
            
            // MAC Address is the identifier string if it contains ":" and is 17 chars long
            val macAddress = if (identifierStr.contains(":") && identifierStr.length == 17) identifierStr else "n/a"
            // For "AA:BB:CC:DD:EE:FF" (17 characters, with colons) ble and stableId both show it;
            // otherwise ble is "n/a" while stableId still carries the raw identifier.
            val deviceId = id.identifier
            // Any other link state, or missing metadata, logs false.
            val isReachable = meta?.linkState == LinkState.CONNECTED

            activity.log("DEVICE CANDIDATE: name=$deviceName, type=$typeName, ble=$macAddress, stableId=$deviceId, connected/reachable=$isReachable")
            Log.i("NATIVE-PROOF", "DEVICE CANDIDATE: name=$deviceName, type=$typeName, ble=$macAddress, stableId=$deviceId, connected/reachable=$isReachable")
        }

        // Start collecting metadata for each discovered device, in place of the previous set's
        // collectors
        metadataJobs.forEach { it.cancel() }
        metadataJobs.clear()
        for (id in deviceSet) {
            // Ids without a metadata flow get no collector.
            val metadataFlow = Wearables.devicesMetadata[id] ?: continue
            metadataJobs += activity.lifecycleScope.launch {
                metadataFlow.collect(DeviceListRefresher(activity))
            }
        }

        activity.runOnUiThread {
            activity.deviceCountTextView.text = "Devices Discovered: ${deviceSet.size}"
            activity.refreshDeviceListUI()
            activity.updateSelectedDeviceUI()
            // The vantage setup layout may not be initialized yet
            val vantageLayout = try {
                activity.vantageSetupScreenLayout
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (vantageLayout != null && vantageLayout.visibility == View.VISIBLE) {
                activity.refreshVantageSetupGlassesPicker()
            }
            activity.updateGuidance()
        }
    }
}
