/*
 * Callbacks through which the participant journey reports required authentication or permissions
 * and the chosen role, destination or capture device.
 */
package com.obrotix.thrallvision.app.journey

interface ParticipantJourneyListener {
    fun onAuthenticationRequired()

    fun onCaptureDeviceSelected(deviceIdentifier: String?, deviceName: String, role: String)

    fun onInitialPermissionsRequired()

    fun onJourneyDestinationSelected(role: String)

    fun onNearbyDevicesPermissionRequired(role: String, permissions: Array<String>)

    fun onRoleConfirmed(displayRole: String)
}
