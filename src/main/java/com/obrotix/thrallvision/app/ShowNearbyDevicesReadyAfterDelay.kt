/*
 * After a 750 ms pause, refreshes the device dropdown and the setup glasses picker, then shows a
 * long toast prompting the user to select glasses.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import kotlinx.coroutines.delay

suspend fun showNearbyDevicesReadyAfterDelay(activity: MainActivity) {
    delay(750)
    activity.populateDeviceDropdown()
    activity.refreshVantageSetupGlassesPicker()
    Toast.makeText(
            activity,
            "Nearby devices is ready. Select your glasses, then tap Connect Glasses.",
            Toast.LENGTH_LONG
    ).show()
}
