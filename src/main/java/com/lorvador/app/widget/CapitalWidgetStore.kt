/*
 * Turns the app's UI state into a widget snapshot and saves it to a private SharedPreferences
 * file. It then asks the widget provider to refresh, and the provider reads the values back
 * through load. The live-autonomous mode shows SOL balance and verified earnings, and any other
 * mode shows paper-trading figures. save and load share key names, so a key renamed in one must be
 * renamed in the other. Until syncFromUiState has run once, load returns fixed paper-style
 * defaults.
 */
package com.lorvador.app.widget

import android.content.Context
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import java.util.Locale

object CapitalWidgetStore {
    private const val PREFS = "lorvador_hud_widget_store"

    fun syncFromUiState(context: Context, state: LorvaDorUiState) {
        val isLive = state.executionMode == ExecutionMode.LIVE_AUTONOMOUS
        // The price is floored at 1.0, so the USD label and stored price never use zero or a
        // negative value; a price of 0.0 is stored as 1.0.
        val solPrice = state.walletState.solPriceUsd.coerceAtLeast(1.0)

        val snapshot = if (isLive) {
            // A null on-chain balance is shown as 0.0000 SOL, not left blank.
            val liveSol = state.walletState.onChainBalanceSol ?: 0.0
            // For example, 2.5 SOL at 180.0 gives a label of "SOL TREASURY ($450.00)".
            val liveUsd = liveSol * solPrice
            val earnedSol = state.liveVaultMetrics.verifiedOnChainEarnedSol
            // The headline is cut to at most 46 characters to keep the widget footer short.
            val headline = state.headAgentBriefing.statusHeadline.take(46)

            // The %+ formats always print a sign, so zero earnings show as "+0.0000 SOL" and count
            // as positive.
            CapitalWidgetSnapshot(
                modeBadge = "LIVE VAULT",
                isLiveVault = true,
                isAutoPilotOn = state.isAutoPilotRunning,
                balanceLabel = String.format(Locale.US, "SOL TREASURY ($%.2f)", liveUsd),
                primaryBalanceText = String.format(Locale.US, "%.4f SOL", liveSol),
                pnlText = String.format(Locale.US, "%+.4f SOL", earnedSol),
                isPositivePnl = earnedSol >= 0.0,
                activeAgentsCount = state.headAgentBriefing.activeWorkersCount,
                heldSplCount = state.walletState.heldAssets.size,
                solPriceUsd = solPrice,
                footerStatus = headline
            )
        } else {
            val paperPnl = state.paperMetrics.netProfitUsd
            // The same 46-character cut as in live mode.
            val headline = state.headAgentBriefing.statusHeadline.take(46)

            CapitalWidgetSnapshot(
                modeBadge = "PAPER SIM",
                isLiveVault = false,
                isAutoPilotOn = state.isAutoPilotRunning,
                balanceLabel = String.format(Locale.US, "PAPER START $%.0f", state.paperMetrics.startingBudgetUsd),
                primaryBalanceText = String.format(Locale.US, "$%.2f", state.paperMetrics.currentPaperBalanceUsd),
                pnlText = String.format(Locale.US, "%+.2f USD", paperPnl),
                isPositivePnl = paperPnl >= 0.0,
                activeAgentsCount = state.headAgentBriefing.activeWorkersCount,
                heldSplCount = state.walletState.heldAssets.size,
                solPriceUsd = solPrice,
                footerStatus = headline
            )
        }

        // Saving comes before the refresh so the provider reads the new values rather than the
        // previous snapshot.
        save(context, snapshot)
        LorvaDorWidgetProvider.refreshAllWidgets(context)
    }

    private fun save(context: Context, snap: CapitalWidgetSnapshot) {
        // The price is stored as a Float, so it loses precision beyond about seven significant
        // digits. apply updates the in-memory preferences at once and writes to disk in the
        // background.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("mode_badge", snap.modeBadge)
            .putBoolean("is_live", snap.isLiveVault)
            .putBoolean("is_auto", snap.isAutoPilotOn)
            .putString("bal_label", snap.balanceLabel)
            .putString("bal_primary", snap.primaryBalanceText)
            .putString("pnl_text", snap.pnlText)
            .putBoolean("pos_pnl", snap.isPositivePnl)
            .putInt("agents", snap.activeAgentsCount)
            .putInt("spl", snap.heldSplCount)
            .putFloat("sol_px", snap.solPriceUsd.toFloat())
            .putString("footer", snap.footerStatus)
            .putLong("ts", snap.updatedAtMs)
            .apply()
    }

    /**
     * Any key that was never written falls back to its default here, and the timestamp falls back
     * to the current time.
     */
    fun load(context: Context): CapitalWidgetSnapshot {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return CapitalWidgetSnapshot(
            modeBadge = p.getString("mode_badge", "PAPER SIM") ?: "PAPER SIM",
            isLiveVault = p.getBoolean("is_live", false),
            isAutoPilotOn = p.getBoolean("is_auto", false),
            balanceLabel = p.getString("bal_label", "PAPER TREASURY") ?: "PAPER TREASURY",
            primaryBalanceText = p.getString("bal_primary", "$15.00") ?: "$15.00",
            pnlText = p.getString("pnl_text", "+$0.00") ?: "+$0.00",
            isPositivePnl = p.getBoolean("pos_pnl", true),
            activeAgentsCount = p.getInt("agents", 3),
            heldSplCount = p.getInt("spl", 0),
            solPriceUsd = p.getFloat("sol_px", 185f).toDouble(),
            footerStatus = p.getString("footer", "Tap to open LorvaDor Live HUD") ?: "Tap to open LorvaDor Live HUD",
            updatedAtMs = p.getLong("ts", System.currentTimeMillis())
        )
    }
}
