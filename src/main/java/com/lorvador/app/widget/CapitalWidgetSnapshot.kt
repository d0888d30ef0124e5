package com.lorvador.app.widget

/**
 * Immutable snapshot of LorvaDor metrics designed to feed Home Screen Widgets.
 */
data class CapitalWidgetSnapshot(
    val modeBadge: String = "PAPER SIM",
    val isLiveVault: Boolean = false,
    val isAutoPilotOn: Boolean = false,
    val balanceLabel: String = "PAPER TREASURY",
    val primaryBalanceText: String = "$15.00",
    val pnlText: String = "+$0.00",
    val isPositivePnl: Boolean = true,
    val activeAgentsCount: Int = 3,
    val heldSplCount: Int = 0,
    val solPriceUsd: Double = 185.0,
    val footerStatus: String = "Tap to open LorvaDor Live HUD",
    val updatedAtMs: Long = System.currentTimeMillis()
)
