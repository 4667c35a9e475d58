package com.obrotix.thrallvision.app.journey

/**
 * After the welcome experience is dismissed: make sure a fresh token is available.
 * Role selection is only shown when a token was obtained and the stored session is authenticated;
 * otherwise authentication is requested.
 */
internal suspend fun ParticipantJourneyController.confirmSessionAfterDismiss() {
    // A null token leads to authentication even when a stored session exists, because the session
    // check is never reached.
    val fresh = activity.ensureFreshToken(false)
    if (fresh != null && activity.secureSessionStore.hasAuthenticatedSession()) {
        showRoleChooserFromSetup()
    } else {
        listener.onAuthenticationRequired()
    }
}
