/*
 * Results that WalletPendingChoice.action returns after comparing a saved choice with a
 * WalletView.
 */
package com.obrotix.thrallvision.app.mission

internal enum class WalletPendingAction { FORGET, RETRY_CHOICE_ONLY, CONFLICT }
