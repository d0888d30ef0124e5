package com.lorvador.app.ui.screens

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.SensitiveAction
import com.lorvador.app.ui.components.CapitalReportBugDialog
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.components.HudPulseDot
import com.lorvador.app.ui.components.HudTelemetryTile
import com.lorvador.app.ui.components.OrbitalCommandCore
import com.lorvador.app.ui.components.SubtleCapitalReportBugButton
import com.lorvador.app.ui.components.formatSignedUsd
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudViolet
import com.lorvador.app.widget.LorvaDorWidgetProvider
import java.util.Locale

/**
 * The HUD tab. Like the other screens it keeps no state of its own beyond the bug dialog flag:
 * everything shown comes from uiState and every action goes out through the callbacks. Going to
 * the Live SOL Vault passes through onRequestAuthGate with SensitiveAction.SWITCH_TO_LIVE, so the
 * switch only runs after the owner is verified; going back to paper needs no gate.
 */
@Composable
fun CommandHudScreen(
    uiState: LorvaDorUiState,
    onToggleAutoPilot: () -> Unit,
    onRunSingleCycle: () -> Unit,
    onSwitchMode: (ExecutionMode) -> Unit,
    onResetPaper: () -> Unit,
    onRequestAuthGate: (SensitiveAction, () -> Unit) -> Unit,
    onShowStatusNotice: (String) -> Unit
) {
    val context = LocalContext.current
    var showBugDialog by remember { mutableStateOf(false) }

    val briefing = uiState.headAgentBriefing
    val paper = uiState.paperMetrics
    val live = uiState.liveVaultMetrics
    val wallet = uiState.walletState
    val isLive = uiState.executionMode == ExecutionMode.LIVE_AUTONOMOUS
    // The core shows the same balance the widget shows: SOL on-chain in live mode, the paper
    // treasury in USD otherwise. An unknown on-chain balance reads as 0.0000 SOL.
    val balanceDisplay = if (isLive) {
        String.format(Locale.US, "%.4f SOL", wallet.onChainBalanceSol ?: 0.0)
    } else {
        formatUsd(paper.currentPaperBalanceUsd)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("command_hud_list"),
            contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 92.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // 1. Head Agent Briefing
            item {
                HudGlassCard(glowingBorder = true) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            HudPulseDot(isActive = uiState.isAutoPilotRunning)
                            Text(
                                text = briefing.directorCallsign,
                                color = hudCyan,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = hudMonoFont
                            )
                        }
                        Text(
                            text = if (uiState.isAutoPilotRunning) "AUTO-PILOT ON" else "STANDBY",
                            color = if (uiState.isAutoPilotRunning) hudMint else hudTextMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = hudMonoFont
                        )
                    }
                    Text(text = briefing.statusHeadline, color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(text = briefing.directReportToOwner, color = hudTextSecondary, fontSize = 11.sp, lineHeight = 15.sp)
                    Text(
                        text = "Recruited ${briefing.totalRecruitedCount} • Vetoes ${briefing.totalVetoesCount} • Protected ${formatUsd(briefing.totalCapitalProtectedUsd)} • Cycles ${briefing.autonomyCycleCount}",
                        color = hudTextMuted,
                        fontSize = 10.sp,
                        fontFamily = hudMonoFont
                    )
                }
            }

            // 2. Orbital Command Core and the vault telemetry
            item {
                HudGlassCard(accentColor = if (isLive) hudMint else hudCyan) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        OrbitalCommandCore(
                            isAutoPilotActive = uiState.isAutoPilotRunning,
                            activeWorkers = briefing.activeWorkersCount,
                            balanceDisplay = balanceDisplay,
                            modeBadge = uiState.executionMode.badge,
                            progressFraction = paper.goalProgressFraction
                        )
                    }
                    if (isLive) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            HudTelemetryTile("SOL PRICE", formatUsd(wallet.solPriceUsd), hudCyan, Modifier.weight(1f))
                            HudTelemetryTile("VAULT USD", formatUsd(wallet.onChainBalanceUsd), hudMint, Modifier.weight(1f))
                            HudTelemetryTile("LIVE SWAPS", "${live.liveSwapsExecutedCount}", hudViolet, Modifier.weight(1f))
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            HudTelemetryTile("EARNED SOL", String.format(Locale.US, "%+.4f", live.verifiedOnChainEarnedSol), hudMint, Modifier.weight(1f))
                            HudTelemetryTile("EARNED USD", formatSignedUsd(live.verifiedOnChainEarnedUsd(wallet.solPriceUsd)), hudGold, Modifier.weight(1f))
                            HudTelemetryTile("BASELINE", String.format(Locale.US, "%.4f SOL", live.baselineSolAtSwitch), hudTextSecondary, Modifier.weight(1f))
                        }
                    } else {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            HudTelemetryTile("NET P&L", formatSignedUsd(paper.netProfitUsd), if (paper.netProfitUsd >= 0.0) hudMint else hudCrimson, Modifier.weight(1f))
                            HudTelemetryTile("ROI", String.format(Locale.US, "%+.1f%%", paper.netRoiPct), hudCyan, Modifier.weight(1f))
                            HudTelemetryTile("WIN RATE", String.format(Locale.US, "%.0f%%", paper.winRatePct), hudViolet, Modifier.weight(1f))
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            HudTelemetryTile("ATTEMPTS", "${paper.completedSuccessCount}/${paper.totalAttempts}", hudTextSecondary, Modifier.weight(1f))
                            HudTelemetryTile("DRAWDOWN", String.format(Locale.US, "%.1f%%", paper.maxDrawdownPct), hudCrimson, Modifier.weight(1f))
                            HudTelemetryTile("GOAL", formatUsd(paper.targetGoalUsd), hudGold, Modifier.weight(1f))
                        }
                        // The live gate counts attempts against the required cycles until the
                        // simulation proves itself.
                        Text(
                            text = if (paper.isProvenReadyForLive) "PAPER GATE PASSED • Ready for Live SOL Vault" else "PAPER GATE: ${paper.totalAttempts}/${paper.requiredCyclesForLiveGate} cycles • needs profit, ≥65% wins, ≤20% drawdown",
                            color = if (paper.isProvenReadyForLive) hudMint else hudTextMuted,
                            fontSize = 10.sp,
                            fontFamily = hudMonoFont
                        )
                    }
                }
            }

            // 3. Auto-pilot, single cycle, paper/live switch and paper reset
            item {
                HudGlassCard(accentColor = hudViolet) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("APEX-01 AUTO-PILOT", color = hudTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                            Text("Runs an autonomous cycle every few seconds in ${uiState.executionMode.label}", color = hudTextMuted, fontSize = 10.sp)
                        }
                        // Controlled: the switch only moves once the view model flips the flag.
                        Switch(
                            checked = uiState.isAutoPilotRunning,
                            onCheckedChange = { onToggleAutoPilot() },
                            modifier = Modifier.testTag("hud_autopilot_switch"),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = hudMint
                            )
                        )
                    }

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = onRunSingleCycle,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("hud_run_cycle_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White)
                        ) {
                            Icon(Icons.Rounded.PlayArrow, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("RUN 1 CYCLE", fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
                        }
                        OutlinedButton(
                            onClick = onResetPaper,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("hud_reset_paper_button"),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, hudGold)
                        ) {
                            Icon(Icons.Rounded.RestartAlt, null, tint = hudGold, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("RESET PAPER", color = hudGold, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
                        }
                    }

                    // Live needs the owner gate first; paper is always reachable.
                    Button(
                        onClick = {
                            if (isLive) {
                                onSwitchMode(ExecutionMode.PAPER_SIMULATION)
                            } else {
                                onRequestAuthGate(SensitiveAction.SWITCH_TO_LIVE) { onSwitchMode(ExecutionMode.LIVE_AUTONOMOUS) }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("hud_mode_switch_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isLive) hudViolet else hudMint,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = if (isLive) "SWITCH TO ${ExecutionMode.PAPER_SIMULATION.badge}" else "SWITCH TO ${ExecutionMode.LIVE_AUTONOMOUS.badge}",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hudMonoFont
                        )
                    }
                }
            }

            // 4. Home-screen widget
            item {
                OutlinedButton(
                    onClick = {
                        val manager = AppWidgetManager.getInstance(context)
                        if (manager.isRequestPinAppWidgetSupported) {
                            manager.requestPinAppWidget(ComponentName(context, LorvaDorWidgetProvider::class.java), null, null)
                        } else {
                            onShowStatusNotice("This launcher cannot pin widgets. Long-press your home screen and add the LorvaDor widget.")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("hud_pin_widget_button"),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, hudCyan),
                    content = CommandHudSlotContent.pinWidgetButtonContent
                )
            }
        }

        SubtleCapitalReportBugButton(
            onClick = { showBugDialog = true },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp)
        )
    }

    if (showBugDialog) {
        CapitalReportBugDialog(
            screenName = "HUD",
            telemetrySummary = buildString {
                appendLine("Mode: ${uiState.executionMode.label}")
                appendLine("Auto-Pilot: ${if (uiState.isAutoPilotRunning) "ON" else "OFF"}")
                appendLine("Paper Balance: ${formatUsd(paper.currentPaperBalanceUsd)} (Net ${formatSignedUsd(paper.netProfitUsd)}, Win ${String.format(Locale.US, "%.0f%%", paper.winRatePct)}, ${paper.totalAttempts} attempts)")
                appendLine("Live Vault: ${String.format(Locale.US, "%.4f SOL", wallet.onChainBalanceSol ?: 0.0)} @ ${formatUsd(wallet.solPriceUsd)} • ${live.liveSwapsExecutedCount} swaps")
                appendLine("Agents: ${briefing.activeWorkersCount} active / ${uiState.agents.size} • Cycles: ${briefing.autonomyCycleCount}")
                append("Status: ${briefing.statusHeadline}")
            },
            onDismiss = { showBugDialog = false }
        )
    }
}
