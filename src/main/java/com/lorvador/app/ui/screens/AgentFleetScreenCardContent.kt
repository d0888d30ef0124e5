/*
 * Draws one fleet agent as a card. AgentFleetItem picks the division's accent colour, opens a
 * HudGlassCard and builds a private holder with the agent, colour, pause flag, callback and UI
 * state. The holder's Content extension then fills the card's column with five parts: a header row
 * with a hold/resume toggle, the specialty text, a stats row, a progress bar and a status line.
 * The toggle only hands the agent id to the caller, so the card shows a new state only when a new
 * status arrives.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.AiWorkerAgent
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.components.HudPulseDot
import com.lorvador.app.ui.components.divisionAccentColor
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudSurfaceElevated
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudVoidBg

/**
 * Holds everything the card body reads, so Content needs no parameters. The caller works out
 * isPaused before building it, and this class never changes it.
 */
private class AgentFleetScreenCardContent(
    private val agent: AiWorkerAgent,
    private val accent: Color,
    private val isPaused: Boolean,
    private val onToggleAgentPause: (String) -> Unit,
    private val uiState: LorvaDorUiState
) {

    @Composable
    fun ColumnScope.Content() {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column the width the toggle does not use. Long
                // callsigns then end in an ellipsis instead of pushing the toggle off the row.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot gets true for an active agent and false for a paused one.
                    HudPulseDot(!isPaused, accent)
                    Column {
                        Text(
                            text = "${agent.callsign} • ${agent.roleTitle}",
                            color = if (isPaused) hudTextSecondary else hudTextPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "${agent.division.shortName} • ${agent.runtimeEngine}",
                            color = accent,
                            fontSize = 10.sp,
                            fontFamily = hudMonoFont,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The toggle's fill, border and label all follow isPaused. A paused unit shows a
                // mint "RESUME UNIT" chip, and an active one shows a neutral "HOLD UNIT" chip.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isPaused) hudMint.copy(alpha = 0.16f) else hudSurfaceElevated,
                    border = BorderStroke(1.dp, if (isPaused) hudMint else hudBorder),
                    modifier = Modifier.clickable {
                        // Only the agent id goes out. Flipping the status is up to the callback's
                        // owner.
                        onToggleAgentPause(agent.id)
                    }
                ) {
                    Text(
                        text = if (isPaused) "RESUME UNIT" else "HOLD UNIT",
                        color = if (isPaused) hudMint
                                else hudTextSecondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = hudMonoFont,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }

            Text(
                text = agent.specialtyPrompt,
                color = hudTextSecondary,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "TASKS: ${agent.tasksCompleted}",
                    color = hudTextPrimary,
                    fontSize = 10.sp,
                    fontFamily = hudMonoFont
                )
                // The label and the amount both test the same mode, so they always match: live
                // mode shows a queue count and every other mode shows paper earnings.
                val modeLabel = if (uiState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) "LIVE VAULT" else "PAPER EARNED"
                val amountText = if (uiState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) {
                    // Counts every opportunity in the whole UI state that is in this agent's
                    // division and has status APPROVED_LIVE. It runs again on each recomposition.
                    // With three such entries the line reads "LIVE VAULT: 3 QUEUED", and with none
                    // it reads "0 QUEUED".
                    val vaultBacked = uiState.opportunities.count { it.division == agent.division && it.status == OpportunityStatus.APPROVED_LIVE }
                    "$vaultBacked QUEUED"
                } else {
                    // formatUsd turns the agent's paper earnings into the amount shown after
                    // "PAPER EARNED".
                    formatUsd(agent.paperEarnedUsd)
                }
                Text(
                    text = "$modeLabel: $amountText",
                    color = hudMint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = hudMonoFont
                )
                Text(
                    text = "EFF: ${agent.efficiencyScore}%",
                    color = hudCyan,
                    fontSize = 10.sp,
                    fontFamily = hudMonoFont
                )
            }

            LinearProgressIndicator(
                progress = {
                    ((agent.tasksCompleted + agent.vetoesTriggered) % 10) / 9.5f + 0.04f
                },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                color = accent,
                trackColor = hudVoidBg
            )

            // Shows the agent's latest action, cut to two lines.
            Text(
                text = "Status: ${agent.lastActionSummary}",
                color = hudTextMuted,
                fontSize = 10.sp,
                fontFamily = hudMonoFont,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
    }
}

/**
 * One agent's card in the fleet list, in its division's accent; a PAUSED agent shows as paused.
 */
@Composable
internal fun AgentFleetItem(agent: AiWorkerAgent, uiState: LorvaDorUiState, onToggleAgentPause: (String) -> Unit) {
    // The same colour is passed to the card frame and to the holder, so the border, dot, division
    // line and progress bar all share one tint.
    val accent = divisionAccentColor(agent.division)
    HudGlassCard(accentColor = accent) {
        // Only AgentStatus.PAUSED counts as paused. Every other status shows the active look and
        // the "HOLD UNIT" label.
        with(AgentFleetScreenCardContent(agent, accent, agent.status == AgentStatus.PAUSED, onToggleAgentPause, uiState)) {
            Content()
        }
    }
}
