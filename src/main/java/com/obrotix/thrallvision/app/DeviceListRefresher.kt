/*
 * On each emitted Device this rebuilds MainActivity's device list and selected-device views. It
 * refreshes the vantage setup glasses picker only while that setup layout exists and is visible.
 */
package com.obrotix.thrallvision.app

import android.view.View
import com.meta.wearable.dat.core.types.Device

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceListRefresher(internal val activity: MainActivity) : FlowCollector<Device> {

    override suspend fun emit(value: Device) {
        activity.refreshDeviceListUI()
        activity.updateSelectedDeviceUI()
        // The setup layout is a lateinit property; it is skipped until it has been assigned.
        val layoutInitialized = try {
            activity.vantageSetupScreenLayout
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        // Because && short-circuits, visibility is read only after the probe has shown that the
        // property is assigned.
        if (layoutInitialized && activity.vantageSetupScreenLayout.visibility == View.VISIBLE) {
            activity.refreshVantageSetupGlassesPicker()
        }
    }
}
