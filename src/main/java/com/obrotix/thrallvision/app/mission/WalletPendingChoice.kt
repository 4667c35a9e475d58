/*
 * Decides, from a WalletView and the current time, what to do with a saved choice.
 */
package com.obrotix.thrallvision.app.mission

internal data class WalletPendingChoice(
    val choice: String,
    val version: Int,
    val terms: String,
    val expires: Long,
) {
    fun action(view: WalletView, now: Long): WalletPendingAction {
        // Only a choice expiring within the next 15 minutes is still honoured.
        if (expires <= now || expires > now + 900_000L ||
            view.intent?.receiptId != null || view.legacyEvidenceSubmitted
        ) return WalletPendingAction.FORGET
        // Unknown choices or negative versions are treated as a conflict instead of being
        // forgotten.
        if (choice !in listOf("IMMEDIATE", "ACCUMULATE") || version < 0) return WalletPendingAction.CONFLICT
        return when {
            view.intent?.preference == choice -> WalletPendingAction.FORGET
            // A missing intent counts as version 0, so a saved version 0 with a matching terms
            // hash is retried.
            version == (view.intent?.version ?: 0) && terms == view.terms.sha256 -> WalletPendingAction.RETRY_CHOICE_ONLY
            else -> WalletPendingAction.CONFLICT
        }
    }
}
