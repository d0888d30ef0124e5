/*
 * Renders the body of one opportunity card as a stack of rows inside a caller's Column. The rows
 * are a header with a division chip, an optional live badge and a colored status label, then a
 * title and summary, an estimate row ending in either a veto marker or an action button, and an
 * optional result line. Everything shown is read from the OpportunityItem, the accent color and
 * the uiState's execution mode. The only state held here is one remembered click lambda, and the
 * button hands taps to one of two caller-supplied callbacks rather than acting itself.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.ui.components.formatSignedUsd
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary

/**
 * As a ColumnScope extension it can only be called inside a Column, which stacks the rows
 * vertically. The accent tints only the division chip, while status, veto and result colors come
 * from fixed theme colors.
 */
@Composable
internal fun ColumnScope.WorkPipelineCardContent(
    item: OpportunityItem,
    accent: Color,
    uiState: LorvaDorUiState,
    onExecuteLiveSwap: (String, Double) -> Unit,
    onRunPaperOpportunity: (String) -> Unit
) {
                    // SpaceBetween pushes the chip group to the left edge and the status label to
                    // the right edge of the full card width.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The chip takes its tint from the accent: a 20% alpha fill under a
                            // 70% alpha border, so the chip text stays readable against its
                            // background.
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = accent.copy(alpha = 0.2f),
                                border = BorderStroke(1.dp, accent.copy(alpha = 0.7f))
                            ) {
                                WorkPipelineCardTagContent(item, accent)
                            }
                            // The live badge is only added when the item is flagged as live web
                            // data, so the chip sits alone otherwise.
                            if (item.isLiveWebData) {
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = hudMint.copy(alpha = 0.16f),
                                    border = BorderStroke(1.dp, hudMint.copy(alpha = 0.6f))
                                ) {
                                    WorkPipelineSlotContent.liveApiBadge()
                                }
                            }
                        }

                        // Only three statuses get their own color. Every other status, including
                        // any value added later, falls back to cyan without needing a change here.
                        val statColor = when (item.status) {
                            OpportunityStatus.VETOED -> hudCrimson
                            OpportunityStatus.EXECUTED_PAPER -> hudMint
                            OpportunityStatus.MISSED_PAPER -> hudGold
                            else -> hudCyan
                        }
                        Text(
                            text = item.status.label,
                            color = statColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hudMonoFont
                        )
                    }

                    // Title and summary are each clamped to two lines with an ellipsis, which
                    // keeps card heights bounded whatever text length arrives.
                    Text(
                        text = item.title,
                        color = hudTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Text(
                        text = item.summary,
                        color = hudTextSecondary,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )

                    // The estimate text sits on the left. The right side is chosen by status, so
                    // exactly one of the veto marker or the action button appears.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The ROI part prints the raw score over a fixed 99. For example, a
                        // roiScore of 42 reads "ROI 42/99", and no clamping is done here.
                        Text(
                            text = "EST ${formatUsd(item.estimatedPayoutUsd)} • COST ${formatUsd(item.estimatedCostUsd)} • ROI ${item.roiScore}/99",
                            color = hudGold,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = hudMonoFont
                        )

                        // Vetoed items get a static marker instead of a button, so this card
                        // offers no way to send them to either callback.
                        if (item.status == OpportunityStatus.VETOED) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(3.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.Shield,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = hudCrimson
                                )
                                Text(
                                    text = "VETOED",
                                    color = hudCrimson,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = hudMonoFont
                                )
                            }
                        } else {
                            // Only LIVE_AUTONOMOUS counts as live. Any other execution mode takes
                            // the paper path.
                            val isLiveMode = uiState.executionMode == ExecutionMode.LIVE_AUTONOMOUS
                            // The lambda reads isLiveMode, so isLiveMode must be a remember key.
                            // Without it, switching execution mode would keep running the old
                            // branch. Live mode passes the item's estimated cost as the amount,
                            // and paper mode passes only the id.
                            val clickHandler = remember(isLiveMode, onExecuteLiveSwap, item, onRunPaperOpportunity) {
                                {
                                    if (isLiveMode) {
                                        onExecuteLiveSwap(item.id, item.estimatedCostUsd)
                                    } else {
                                        onRunPaperOpportunity(item.id)
                                    }
                                }
                            }
                            // The clickable modifier makes the whole chip surface the tap target,
                            // not just the label text inside it.
                            Surface(
                                modifier = Modifier.clickable(onClick = clickHandler),
                                shape = RoundedCornerShape(8.dp),
                                color = hudMint.copy(alpha = 0.18f),
                                border = BorderStroke(1.dp, hudMint)
                            ) {
                                // The label uses the same isLiveMode as the click handler, so the
                                // text always matches the action it triggers.
                                Text(
                                    text = if (isLiveMode) "ASSIGN AGENT" else "PAPER SIM",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = hudMint,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }
                        }
                    }

                    // Veto reason line, or else the last paper sim result
                    if (!item.vetoReason.isNullOrBlank()) {
                        // Because the test uses isNullOrBlank, a null, empty or whitespace-only
                        // reason hides this line. The test is independent of status, so any item
                        // with a non-blank reason shows it.
                        Text(
                            text = "APEX-01 Veto: ${item.vetoReason}",
                            color = hudCrimson,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (item.netRealizedPaperUsd != 0.0) {
                        // This line appears only when there is no veto reason and the net is not
                        // exactly 0.0. Zero never reaches the color test, so mint marks a positive
                        // result and gold a negative one. For example, -12.5 shows in gold.
                        Text(
                            text = "Last Paper Sim Result: ${formatSignedUsd(item.netRealizedPaperUsd)} via ${item.assignedAgentCallsign}",
                            color = if (item.netRealizedPaperUsd >= 0) hudMint else hudGold,
                            fontSize = 10.sp,
                            fontFamily = hudMonoFont
                        )
                    }
}

/**
 * The tag chip's label: the item's division short name in the card accent.
 */
@Composable
private fun WorkPipelineCardTagContent(item: OpportunityItem, accent: Color) {
    // The padding sits inside the chip Surface, giving the short name 5dp of space at each side
    // and 2dp above and below within the border.
    Text(
        text = item.division.shortName,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        color = accent,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = hudMonoFont
    )
}
