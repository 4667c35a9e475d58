package com.obrotix.thrallvision.app.navigation

/**
 * Receives navigation requests and video setting updates.
 */
interface ParticipantNavigationListener {
    fun onNavigate(destination: NavigationDestination)
    /**
     * The argument is a delay between frames in milliseconds, not a frames-per-second count.
     */
    fun onUpdateFpsLimit(intervalMs: Long)
    fun onUpdateJpegCompression(quality: Int)
}
