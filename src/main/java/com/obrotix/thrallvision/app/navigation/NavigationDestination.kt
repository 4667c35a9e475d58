package com.obrotix.thrallvision.app.navigation

/**
 * High-level navigation destinations within the app.
 */
enum class NavigationDestination {
    /**
     * LOGOUT arrives through onNavigate like any other destination, so listeners handle sign-out
     * there.
     */
    ROLES,
    LIVE_POV,
    OPERATOR_CHAT,
    CONTACTS,
    HOME,
    DIAGNOSTICS,
    VIDEO_SETTINGS,
    META_AUDIO_SETUP,
    LOGOUT
}
