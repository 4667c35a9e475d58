/*
 * Server snapshot: terms, optional preference receipt, and the legacy-evidence flag.
 */
package com.obrotix.thrallvision.app.mission

data class WalletView(
    val terms: WalletTerms,
    val intent: WalletReceipt?,
    val legacyEvidenceSubmitted: Boolean,
)
