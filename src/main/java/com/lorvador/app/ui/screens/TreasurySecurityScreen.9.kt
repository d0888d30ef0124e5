/*
 * Builds parts of the treasury and security screen. Small handlers turn a slider or toggle value
 * into a new VetoFirewallConfig and pass it to the caller's callback. Two LazyListScope extensions
 * each add one card to a lazy list. The ledger card reads transactions from LorvaDorUiState,
 * and the update card only forwards its state and callbacks to installUpdateContent.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.components.formatSignedUsd
import com.lorvador.app.ui.theme.HudCrimson
import com.lorvador.app.ui.theme.HudCyan
import com.lorvador.app.ui.theme.HudMint
import com.lorvador.app.ui.theme.HudMonoFont
import com.lorvador.app.ui.theme.HudTextMuted
import com.lorvador.app.ui.theme.HudTextPrimary
import com.lorvador.app.ui.theme.HudTextSecondary

// Firewall value handlers: each replaces a single field of the current config.
internal fun updateFirewallMaxSingleTrade(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Float
) {
    // The Float from the control is widened to Double, and copy keeps every other field of fw, so
    // fw must be the current config or fields changed since it was read are not kept.
    onUpdateFirewall(fw.copy(maxSingleTradeUsd = value.toDouble()))
}

internal fun updateFirewallMaxSlippage(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Float
) {
    // The value is passed on as given, with no scaling or clamping here: 0.5f becomes 0.5.
    onUpdateFirewall(fw.copy(maxSlippagePct = value.toDouble()))
}

internal fun updateFirewallKillSwitch(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Boolean
) {
    onUpdateFirewall(fw.copy(killSwitchEnabled = value))
}

internal fun updateFirewallBlockUnverifiedTokens(
    onUpdateFirewall: (VetoFirewallConfig) -> Unit,
    fw: VetoFirewallConfig,
    value: Boolean
) {
    onUpdateFirewall(fw.copy(blockUnverifiedTokens = value))
}

fun LazyListScope.treasuryLedgerItem(
    uiState: LorvaDorUiState
) {

    // The whole card is one lazy item, so it is composed and recycled as a unit however many rows
    // it holds.
    item {
        HudGlassCard(accentColor = HudCyan) {
            // The header count is the full list size, so it can exceed the rows shown: 20
            // transactions show 20 here but only 8 rows.
            Text(
                text = "TREASURY LEDGER (${uiState.transactions.size})",
                color = HudCyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = HudMonoFont
            )

            // With no transactions, a hint replaces the rows, so the card is never blank.
            if (uiState.transactions.isEmpty()) {
                Text(
                    text = "Run a Paper Sim step or send/receive SOL to record ledger entries.",
                    color = HudTextSecondary,
                    fontSize = 11.sp
                )
            } else {
                // Only the 8 most recent entries are listed.
                uiState.transactions.take(8).forEach { tx ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Weight 1f gives the title column the leftover width, so a long title
                        // ellipsizes instead of pushing the amount off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = tx.title,
                                color = HudTextPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = "${tx.mode.badge} • ${tx.type}",
                                color = HudTextMuted,
                                fontSize = 9.sp,
                                fontFamily = HudMonoFont
                            )
                        }
                        // Zero counts as a gain, so 0.0 is drawn in mint and -12.5 in crimson.
                        Text(
                            text = formatSignedUsd(tx.amountUsd),
                            color = if (tx.amountUsd >= 0) HudMint else HudCrimson,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = HudMonoFont
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds no state of its own, so progress and status must come from the caller on each
 * recomposition.
 */
fun LazyListScope.installUpdateItem(
    isInstallingUpdate: Boolean,
    updateProgressPct: Int,
    updateStatusMessage: String,
    onInstallInternalUpdate: () -> Unit,
    onOpenAiSupport: () -> Unit
) {

    item {
        HudGlassCard(accentColor = HudMint) {
            // The arguments are positional, so their order must match the parameter list of
            // installUpdateContent.
            installUpdateContent(
                isInstallingUpdate,
                updateProgressPct,
                updateStatusMessage,
                onInstallInternalUpdate,
                onOpenAiSupport
            )
        }
    }
}
