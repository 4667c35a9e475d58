package com.obrotix.thrallvision.app.mission

/**
 * Maps the "Request immediate payout" checkbox to the payout preference the server records, and
 * back: checked is IMMEDIATE, unchecked (or no preference yet) is ACCUMULATE.
 */
object EvidencePayoutChoice {
    fun preference(checked: Boolean): String = if (checked) "IMMEDIATE" else "ACCUMULATE"

    fun checked(preference: String?): Boolean = preference == "IMMEDIATE"
}
