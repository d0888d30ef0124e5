/*
 * Renders a scrollable list of opportunities from the UI state. It filters them by the chosen
 * division chip and a free-text search, and opens a detail dialog for whichever opportunity the
 * state marks as selected. The screen keeps no selection or filter state of its own. Every chip
 * tap, search edit, refresh, card tap and run request goes out through the callbacks, and the
 * screen redraws only when the caller feeds back a new LorvaDorUiState. The dialog appears
 * whenever selectedOpportunityForSheet is non-null. Closing it sends a null selection upward, and
 * the caller must clear that field for the dialog to go away.
 */
package com.lorvador.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.ui.components.HudGlassCard
import com.lorvador.app.ui.components.divisionAccentColor
import com.lorvador.app.ui.components.formatUsd
import com.lorvador.app.ui.theme.hudBorder
import com.lorvador.app.ui.theme.hudBorderBright
import com.lorvador.app.ui.theme.hudCrimson
import com.lorvador.app.ui.theme.hudCyan
import com.lorvador.app.ui.theme.hudGold
import com.lorvador.app.ui.theme.hudMint
import com.lorvador.app.ui.theme.hudMonoFont
import com.lorvador.app.ui.theme.hudSurface
import com.lorvador.app.ui.theme.hudTextMuted
import com.lorvador.app.ui.theme.hudTextPrimary
import com.lorvador.app.ui.theme.hudTextSecondary
import com.lorvador.app.ui.theme.hudVoidBg

/**
 * Stateless screen: all inputs arrive in uiState and all actions leave through the lambdas.
 * onExecuteLiveSwap and signalBroadcaster default to no-ops, so a caller can omit them. With the
 * default, the live swap button in the dialog then does nothing.
 */
@Composable
fun WorkPipelineScreen(
    uiState: LorvaDorUiState,
    onSelectDivision: (IncomeDivision?) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onRefreshWeb: () -> Unit,
    onSelectOpportunity: (OpportunityItem?) -> Unit,
    onRunPaperOpportunity: (String) -> Unit,
    onExecuteLiveSwap: (String, Double) -> Unit = { _, _ -> },
    signalBroadcaster: @Composable () -> Unit = {}
) {
    // Real Jupiter Solana Dex market opportunities
    val allOpportunities = uiState.opportunities
    // A null filter means no division is selected, and every division passes the division check
    // below.
    val currentDivision = uiState.selectedDivisionFilter
    val searchQuery = uiState.opportunitySearchQuery

    // Combined Filtering (Instant Search + Division Chips)
    val filteredOpportunities = remember(allOpportunities, currentDivision, searchQuery) {
        // The list is rebuilt only when the opportunity list, the division or the query changes by
        // equality. Other state changes reuse the cached result. Trimming means a query such as "
        // swap " searches for "swap", and a query of spaces alone counts as blank.
        val cleanQuery = searchQuery.trim()
        // Both tests must pass. Example: with division A selected, an item in division B is
        // dropped even if its title matches the query.
        allOpportunities.filter { op ->
            val matchesDivision = currentDivision == null || op.division == currentDivision
            // A blank query keeps every item. Otherwise it matches as a case-insensitive substring
            // of the title, source platform, division full name or summary. Any one match is
            // enough.
            val matchesSearch = cleanQuery.isBlank() || 
                    op.title.contains(cleanQuery, ignoreCase = true) || 
                    op.sourcePlatform.contains(cleanQuery, ignoreCase = true) ||
                    op.division.fullName.contains(cleanQuery, ignoreCase = true) ||
                    op.summary.contains(cleanQuery, ignoreCase = true)
            // The filter keeps list order, so cards appear in the order the caller supplied.
            matchesDivision && matchesSearch
        }
    }

    // Header, chip row, cards and the broadcaster slot share one lazy list, so they scroll
    // together. The extra bottom padding leaves space below the final item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("work_pipeline_list"),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 92.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Search & Filter Panel
        item {
            // The header shows the filtered count, not the total. Example: 12 opportunities with 3
            // passing the filters reads "3 live…".
            HudGlassCard(glowingBorder = true) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "REAL SOLANA JUPITER ROUTES",
                            color = hudCyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hudMonoFont
                        )
                        Text(
                            text = "${filteredOpportunities.size} live Solana routes • Real on-chain Jupiter swaps signed locally",
                            color = hudTextSecondary,
                            fontSize = 11.sp
                        )
                    }
                    // Refresh only calls up to the caller. Any new opportunities arrive later
                    // through uiState.
                    IconButton(onClick = onRefreshWeb) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Refresh Web Search", tint = hudCyan)
                    }
                }

                // Instant Search Bar
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("opportunity_search_input"),
                    placeholder = { Text("Search Jupiter Sol routes or payouts...", fontSize = 12.sp, color = hudTextMuted) },
                    leadingIcon = { Icon(Icons.Rounded.Search, null, tint = hudCyan, modifier = Modifier.size(18.dp)) },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // Clearing sends an empty string. The clear icon shows whenever the
                            // raw query is non-empty, including a query of spaces alone.
                            IconButton(onClick = { onSearchQueryChange("") }) {
                                Icon(Icons.Rounded.Close, "Clear Search", tint = hudCrimson, modifier = Modifier.size(16.dp))
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = hudVoidBg,
                        unfocusedContainerColor = hudVoidBg,
                        focusedBorderColor = hudCyan,
                        unfocusedBorderColor = hudBorder
                    )
                )
            }
        }

        // Division filter chips
        item {
            // The first chip represents the null filter. The rest come from IncomeDivision.entries
            // in declaration order, so a new enum constant gets a chip automatically.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // This chip is selected exactly when no division is selected, so one chip is
                // always highlighted.
                item {
                    FilterChip(
                        selected = currentDivision == null,
                        onClick = { onSelectDivision(null) },
                        label = { Text("All Divisions", fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = hudSurface,
                            labelColor = hudTextSecondary,
                            selectedContainerColor = hudCyan.copy(alpha = 0.22f),
                            selectedLabelColor = hudCyan
                        )
                    )
                }
                // Each chip highlights in its own division accent colour. Tapping an already
                // selected chip sends the same division again rather than clearing it.
                items(IncomeDivision.entries) { division ->
                    FilterChip(
                        selected = currentDivision == division,
                        onClick = { onSelectDivision(division) },
                        label = { Text(division.fullName, fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = hudSurface,
                            labelColor = hudTextSecondary,
                            selectedContainerColor = divisionAccentColor(division).copy(alpha = 0.22f),
                            selectedLabelColor = divisionAccentColor(division)
                        )
                    )
                }
            }
        }

        // Opportunities Pipeline Cards
        items(filteredOpportunities, key = { it.id }) { op ->
            HudGlassCard(
                modifier = Modifier.clickable { onSelectOpportunity(op) },
                accentColor = divisionAccentColor(op.division),
                glowingBorder = op.status == OpportunityStatus.DELIVERABLE_READY || op.status == OpportunityStatus.EXECUTED_PAPER
            ) {
                // Cards are keyed by opportunity id, and lazy list keys must be unique. Duplicate
                // ids, or an id equal to "signal_broadcaster", would clash. The whole card and the
                // VIEW DRAFT button both send this item as the selection, which is what opens the
                // dialog.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Source: ${op.sourcePlatform}",
                        fontSize = 9.sp,
                        color = hudGold,
                        fontFamily = hudMonoFont
                    )
                    // Mint marks ready deliverables, gold marks paper-executed items and crimson
                    // marks vetoed ones. Every other status falls back to cyan. These same two
                    // "done" statuses also give the card its glowing border.
                    val statusColor = when (op.status) {
                        OpportunityStatus.DELIVERABLE_READY -> hudMint
                        OpportunityStatus.EXECUTED_PAPER -> hudGold
                        OpportunityStatus.VETOED -> hudCrimson
                        else -> hudCyan
                    }
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = statusColor.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, statusColor.copy(alpha = 0.4f))
                    ) {
                        // The badge shows the enum constant name as is, for example
                        // DELIVERABLE_READY.
                        Text(
                            text = op.status.name,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            color = statusColor,
                            fontFamily = hudMonoFont,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = op.title, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, color = hudTextPrimary)
                Text(text = op.summary, fontWeight = FontWeight.Medium, color = hudTextSecondary, fontSize = 11.sp, lineHeight = 15.sp)
                Spacer(modifier = Modifier.height(6.dp))

                // Pricing & Indicators
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "EST. PAYOUT", fontSize = 8.sp, color = hudTextMuted, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
                        // Payout and cost are both passed through formatUsd, so they display in
                        // the same format.
                        Text(text = formatUsd(op.estimatedPayoutUsd), color = hudMint, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "COST", fontSize = 8.sp, color = hudTextMuted, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
                        Text(text = formatUsd(op.estimatedCostUsd), color = hudCrimson, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "RISK", fontSize = 8.sp, color = hudTextMuted, fontWeight = FontWeight.Bold, fontFamily = hudMonoFont)
                        // The risk score is printed raw against 100. The code does no clamping, so
                        // a value outside 0–100 would show as is.
                        Text(text = "${op.riskScore}/100", color = hudGold, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Weighted at 1f, this button fills the whole row when the PAPER SIM button is
                    // hidden, and half of it otherwise.
                    OutlinedButton(
                        onClick = { onSelectOpportunity(op) },
                        modifier = Modifier.weight(1f),
                        border = BorderStroke(1.dp, hudBorderBright),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = hudCyan)
                    ) {
                        Icon(Icons.Rounded.Article, null, modifier = Modifier.size(14.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("VIEW DRAFT", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    }

                    // Paper simulation is offered for every status except EXECUTED_PAPER and
                    // VETOED. An item already run or vetoed shows only VIEW DRAFT.
                    if (op.status != OpportunityStatus.EXECUTED_PAPER && op.status != OpportunityStatus.VETOED) {
                        Button(
                            onClick = { onRunPaperOpportunity(op.id) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = hudVoidBg)
                        ) {
                            Icon(Icons.Rounded.ShoppingCart, null, modifier = Modifier.size(14.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("PAPER SIM", fontWeight = FontWeight.ExtraBold, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        // The signal broadcaster and the owner network monitor sit under the list.
        item(key = "signal_broadcaster") { signalBroadcaster() }
    }

    // Deliverable dialog for the selected opportunity
    val reviewingOp = uiState.selectedOpportunityForSheet
    // The dialog is driven entirely by state: it disappears only once the caller clears the
    // selection after onDismiss.
    if (reviewingOp != null) {
        // Only the LIVE_AUTONOMOUS mode counts as live, and every other mode goes down the paper
        // path. A missing wallet info gives an empty treasury address. The lambdas capture
        // reviewingOp.id, so the actions always target the opportunity the dialog was opened for.
        OpportunityDeliverableDialog(
            item = reviewingOp,
            isLiveMode = uiState.executionMode == ExecutionMode.LIVE_AUTONOMOUS,
            solPriceUsd = uiState.walletState.solPriceUsd,
            treasurySolAddress = uiState.walletState.info?.publicAddress ?: "",
            onDismiss = { onSelectOpportunity(null) },
            onRunPaper = { onRunPaperOpportunity(reviewingOp.id) },
            onExecuteLiveSwap = { amountUsd -> onExecuteLiveSwap(reviewingOp.id, amountUsd) }
        )
    }
}

/**
 * Detail dialog for one opportunity. It shows either the veto notice or the drafted text with copy
 * and link buttons, plus one confirm action. That action runs a paper simulation or a live swap,
 * depending on isLiveMode. None of the buttons close the dialog themselves. Closing happens only
 * through onDismiss, from CLOSE, a tap outside or back.
 */
@Composable
private fun OpportunityDeliverableDialog(
    item: OpportunityItem,
    isLiveMode: Boolean,
    solPriceUsd: Double,
    treasurySolAddress: String,
    onDismiss: () -> Unit,
    onRunPaper: () -> Unit,
    onExecuteLiveSwap: (Double) -> Unit
) {
    // The context is needed to start an external activity for the link button.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // This flag is not keyed on item, so "Copied!" stays shown until the dialog leaves
    // composition. Reopening the dialog after a dismiss starts it false again.
    var copied by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(
                    text = item.division.fullName,
                    color = divisionAccentColor(item.division),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = hudMonoFont
                )
                Text(text = item.title, color = hudTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A one-line recap of the card's numbers, using the same formatUsd output as the
                // list.
                Text(
                    text = "Source: ${item.sourcePlatform} • Est. Payout ${formatUsd(item.estimatedPayoutUsd)} • Cost ${formatUsd(item.estimatedCostUsd)} • Risk ${item.riskScore}/100",
                    color = hudGold,
                    fontSize = 10.sp,
                    fontFamily = hudMonoFont
                )

                // The veto panel needs both conditions. A VETOED item with a blank or null reason
                // falls through to the draft view, but its confirm button stays hidden because
                // that check uses the status alone.
                if (item.status == OpportunityStatus.VETOED && !item.vetoReason.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = hudCrimson.copy(alpha = 0.16f),
                        border = BorderStroke(1.dp, hudCrimson)
                    ) {
                        Text(
                            text = "BLOCKED BY APEX-01 VETO FIREWALL:\n${item.vetoReason}",
                            color = hudCrimson,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(10.dp)
                        )
                    }
                } else {
                    // A blank deliverable title shows the generic heading instead.
                    Text(
                        text = item.deliverableTitle.ifBlank { "AI Agent Deliverable" },
                        color = hudCyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Falls back to the summary when no deliverable was drafted
                    val draftText = item.deliverableContent.ifBlank { item.summary }
                    // The surrounding column scrolls vertically, so a long draft cannot push the
                    // action buttons out of reach.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = hudVoidBg,
                        border = BorderStroke(1.dp, hudBorder)
                    ) {
                        Text(
                            text = draftText,
                            color = hudTextPrimary,
                            fontSize = 11.sp,
                            fontFamily = hudMonoFont,
                            modifier = Modifier.padding(10.dp)
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This copies exactly what is displayed, including the summary fallback,
                        // and then flips the label to "Copied!".
                        OutlinedButton(
                            onClick = {
                                clipboard.setText(AnnotatedString(draftText))
                                copied = true
                            },
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, hudCyan)
                        ) {
                            Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp), tint = hudCyan)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(if (copied) "Copied!" else "Copy Draft", color = hudCyan, fontSize = 11.sp)
                        }
                        if (item.externalUrl.startsWith("https://")) {
                            OutlinedButton(
                                onClick = {
                                    runCatching {
                                        // Any failure to start the viewer is swallowed by
                                        // runCatching. For example, no app to handle the intent
                                        // means the tap simply does nothing, with no message to
                                        // the user.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.externalUrl)))
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                border = BorderStroke(1.dp, hudMint)
                            ) {
                                Icon(Icons.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(14.dp), tint = hudMint)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Apply Link", color = hudMint, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (item.status == OpportunityStatus.VETOED) {
                // No execution allowed — veto always wins
            } else {
                // One button serves both modes. isLiveMode is fixed for this composition, so the
                // label and the action always agree.
                Button(
                    onClick = {
                        if (isLiveMode) {
                            // Live mode swaps the estimated cost instead of simulating it
                            onExecuteLiveSwap(item.estimatedCostUsd)
                        } else {
                            // This sends the paper run up to the caller. The dialog stays open
                            // unless the caller also clears the selection.
                            onRunPaper()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = hudMint, contentColor = Color.White)
                ) {
                    // The live label shows the same estimatedCostUsd amount that the click passes
                    // to onExecuteLiveSwap, followed by the item's token symbol.
                    val label = if (isLiveMode) "Swap ${formatUsd(item.estimatedCostUsd)} SOL -> ${item.tokenSymbol}" else "Run Paper Sim"
                    Text(label, fontWeight = FontWeight.ExtraBold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CLOSE", color = hudTextMuted) }
        },
        containerColor = hudSurface
    )
}
