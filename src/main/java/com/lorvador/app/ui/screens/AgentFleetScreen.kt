/*
 * Renders the agent fleet screen as one scrolling list: a head card with recruit and create
 * actions, a card summing up the external AI council, a row of division filter chips, and one
 * AgentFleetItem per agent that passes the current filter. All displayed data comes in through
 * uiState, and every agent or key change is handed out through the callbacks. The screen keeps
 * only transient UI state of its own: the chosen division filter and whether each of its two
 * dialogs is open. The dialogs are composed after the list, hold their field values only while
 * open, and pass the collected values to the callbacks when confirmed.
 */
package com.lorvador.app.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.remote.ExternalAiProvider
import com.lorvador.app.engine.LorvaDorEngine
import com.lorvador.app.ui.components.*
import com.lorvador.app.ui.theme.*

@Composable
fun AgentFleetScreen(
    uiState: LorvaDorUiState,
    onRecruitNextFreeAgent: (IncomeDivision?) -> Unit,
    onCreateCustomAgent: (String, String, IncomeDivision, String) -> Unit,
    onToggleAgentPause: (String) -> Unit,
    onGetExternalAiKey: (ExternalAiProvider) -> String = { "" },
    onSaveExternalAiKey: (ExternalAiProvider, String) -> Unit = { _, _ -> },
    onConsultAiCouncil: () -> Unit = {}
) {
    // Null means no division filter, which is what the "All" chip selects. The same value goes to
    // onRecruitNextFreeAgent, so recruiting while All is selected hands that callback null.
    var selectedDiv by remember { mutableStateOf<IncomeDivision?>(null) }
    // These two flags are the only thing that opens the dialogs further down. Confirm, Cancel and
    // an outside tap all reset them to false.
    var showCreateCustomDialog by remember { mutableStateOf(false) }
    var showConnectAiDialog by remember { mutableStateOf(false) }

    // The list is recomputed only when the agents list or the selected division changes, with keys
    // compared by equality, so other uiState updates reuse the cached result. When a division is
    // selected, only agents whose division equals it are kept, in their original order.
    val filteredAgents = remember(uiState.agents, selectedDiv) {
        if (selectedDiv == null) uiState.agents else uiState.agents.filter { it.division == selectedDiv }
    }

    // Custom agents are left out, so only built-in agents count against the recruitable catalog.
    // For example, a catalog of 10 with 7 built-in and 4 custom agents gives remainingBuiltIn = 10
    // - 7 = 3.
    val builtInCount = uiState.agents.count { !it.isCustomUserCreated }
    val remainingBuiltIn = LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.size - builtInCount
    // The difference goes negative when there are more built-in agents than catalog entries (12
    // against 10 gives -2), so it is clamped to 0 before it is displayed.
    val freeRecruitCount = remainingBuiltIn.coerceAtLeast(0)

    // The test tag lets UI tests find the list. The bottom content padding leaves 92dp of
    // scrollable space below the last agent row, and spacedBy puts 10dp between every item, the
    // filter row included.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("agent_fleet_list"),
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 92.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 1. Master Control Card / Head Agent Info & Recruit Actions
        item {
            HudGlassCard(glowingBorder = true) {
                // SpaceBetween pushes the icon and title block to the left edge and the agent
                // count badge to the right edge.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Rounded.AutoAwesome,
                            contentDescription = null,
                            tint = hudCyan,
                            modifier = Modifier.size(22.dp)
                        )
                        Column {
                            Text(
                                "APEX-01 DIRECTOR // HEAD AGENT",
                                color = hudCyan,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = hudMonoFont
                            )
                            Text(
                                "Recruit Power • Veto Authority • Reports Directly to Owner",
                                color = hudTextSecondary,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The badge counts every agent in uiState, built-in and custom alike, whatever
                    // division filter is selected.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = hudMint.copy(alpha = 0.18f),
                        border = BorderStroke(1.dp, hudMint)
                    ) {
                        Text(
                            text = "${uiState.agents.size} AGENTS",
                            color = hudMint,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hudMonoFont,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }

                // Shows the clamped free count over the full catalog size, so with the numbers
                // above it reads "3 / 10". Because of the clamp it never shows a negative count.
                Text(
                    "Free Built-in Pool Ready to Recruit: $freeRecruitCount / ${LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.size} • Unlimited Custom Agents supported.",
                    color = hudTextSecondary,
                    fontSize = 11.sp
                )

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both action buttons take weight 1f, so they split the row width equally at a
                    // fixed 44dp height. Recruit forwards the current filter value as is, which is
                    // null under All.
                    Button(
                        onClick = { onRecruitNextFreeAgent(selectedDiv) },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .testTag("recruit_free_agent_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = hudCyan, contentColor = Color.White)
                    ) {
                        Icon(Icons.Rounded.PersonAdd, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Recruit Free Agent", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }

                    // This button only opens the create dialog. No agent is created until that
                    // dialog's confirm button is pressed.
                    OutlinedButton(
                        onClick = { showCreateCustomDialog = true },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .testTag("create_custom_agent_button"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, hudGold)
                    ) {
                        Icon(Icons.Rounded.AddCircleOutline, null, tint = hudGold, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Create Custom", color = hudGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // 2. External Multi-AI Council Banner (Groq, Gemini, OpenRouter)
        item {
            HudGlassCard(accentColor = hudViolet) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("EXTERNAL MULTI-AI BRAIN COUNCIL", color = hudViolet, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
                        // The linked count comes from uiState. The "/3" beside it is fixed text,
                        // matching the three provider key fields offered in the connect dialog.
                        Text(
                            "${uiState.connectedExternalAiCount}/3 Free External AIs Linked (Groq • Gemini • OpenRouter)",
                            color = hudTextSecondary,
                            fontSize = 10.sp
                        )
                    }
                }

                // The consensus summary is shown exactly as uiState provides it, with no line
                // limit, unlike the vote lines below.
                Text(
                    text = uiState.multiAiCouncil.consensusSummary,
                    color = hudTextPrimary,
                    fontSize = 11.sp
                )

                // At most the first three votes are listed. Each is clipped to two lines with an
                // ellipsis, so a long rationale cannot stretch the card indefinitely.
                uiState.multiAiCouncil.votes.take(3).forEach { vote ->
                    Text(
                        text = "• ${vote.provider}: ${vote.action} -> ${vote.topSymbol} (${vote.latencyMs}ms) — ${vote.rationale}",
                        color = hudTextSecondary,
                        fontSize = 10.sp,
                        fontFamily = hudMonoFont,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Opens the key dialog, which reads the stored keys through onGetExternalAiKey
                    // when it enters composition.
                    OutlinedButton(
                        onClick = { showConnectAiDialog = true },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, hudViolet)
                    ) {
                        Text("Connect Free AI Keys", color = hudViolet, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }

                    // The button is disabled while isConsultingAiCouncil is true, so a
                    // consultation already in progress cannot be started again from here. Its
                    // label switches to "CONSULTING..." for the same condition.
                    Button(
                        onClick = onConsultAiCouncil,
                        enabled = !uiState.isConsultingAiCouncil,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = hudViolet, contentColor = Color.White)
                    ) {
                        Text(
                            if (uiState.isConsultingAiCouncil) "CONSULTING..." else "CONSULT AIs NOW",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hudMonoFont
                        )
                    }
                }
            }
        }

        // 3. Income Divisions Filter Row
        item {
            // A horizontal lazy row nested inside an item of the outer vertical list. It scrolls
            // sideways on its own, without affecting the list's vertical scroll.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // The All chip is always composed first. It clears the filter, and its count
                    // is the total number of agents, the same figure as the head card badge.
                    FilterChip(
                        selected = selectedDiv == null,
                        onClick = { selectedDiv = null },
                        label = { Text("All (${uiState.agents.size})", fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = hudSurface,
                            labelColor = hudTextSecondary,
                            selectedContainerColor = hudCyan.copy(alpha = 0.22f),
                            selectedLabelColor = hudCyan
                        )
                    )
                }
                // Adds one slot per IncomeDivision entry, in declaration order. Each slot counts
                // that division's agents with a full pass over the list, so the chip counts always
                // match filteredAgents for that division.
                items(IncomeDivision.entries) { div ->
                    val count = uiState.agents.count { it.division == div }
                    // Divisions with no agents get no chip, so the row only offers filters that
                    // would show at least one agent. The All chip is always there to clear a
                    // filter.
                    if (count > 0) {
                        FilterChip(
                            selected = selectedDiv == div,
                            onClick = { selectedDiv = div },
                            label = { Text("${div.fullName} ($count)", fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = hudSurface,
                                labelColor = hudTextSecondary,
                                selectedContainerColor = hudCyan.copy(alpha = 0.22f),
                                selectedLabelColor = hudCyan
                            )
                        )
                    }
                }
            }
        }

        // 4. Agents List
        items(filteredAgents, key = { it.id }) { agent ->
            AgentFleetItem(agent, uiState, onToggleAgentPause)
        }
    }

    // Create Custom Agent Dialog
    if (showCreateCustomDialog) {
        // These remember calls sit inside the if block, so their state is dropped when the dialog
        // leaves composition. Each opening starts with empty text fields and the default division,
        // and Cancel discards whatever was typed.
        var customCallsign by remember { mutableStateOf("") }
        var customRole by remember { mutableStateOf("") }
        var customSystemPrompt by remember { mutableStateOf("") }
        // Preselected, so a division is always set even if the user never taps a chip in the
        // picker below.
        var customDivision by remember { mutableStateOf(IncomeDivision.SOLANA_LIQUID_STAKING) }

        // Confirm passes the four values to onCreateCustomAgent exactly as typed, in the order
        // callsign, role, division, prompt, matching the callback's parameter list. It then closes
        // the dialog. Cancel or an outside tap only closes it.
        AlertDialog(
            onDismissRequest = { showCreateCustomDialog = false },
            containerColor = hudSurface,
            title = {
                Text("Create Custom Agent", color = hudGold, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
            },
            confirmButton = {
                Button(
                    onClick = {
                        onCreateCustomAgent(customCallsign, customRole, customDivision, customSystemPrompt)
                        showCreateCustomDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = hudGold, contentColor = Color.White),
                    modifier = Modifier.testTag("confirm_create_custom_agent")
                ) { Text("Launch Custom Agent", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showCreateCustomDialog = false }) { Text("Cancel", color = hudTextSecondary) }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tagged for UI tests, like the confirm button. singleLine keeps the Enter key
                    // from putting a newline into the callsign.
                    OutlinedTextField(
                        value = customCallsign,
                        onValueChange = { customCallsign = it },
                        modifier = Modifier.fillMaxWidth().testTag("custom_agent_callsign_input"),
                        label = { Text("Agent Callsign (e.g., ZORRO-99)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg,
                            focusedBorderColor = hudCyan,
                            unfocusedBorderColor = hudBorder
                        )
                    )

                    // Single-line like the callsign field, and untagged, so tests can only reach
                    // it by other means.
                    OutlinedTextField(
                        value = customRole,
                        onValueChange = { customRole = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Agent Role / Job Title") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg,
                            focusedBorderColor = hudCyan,
                            unfocusedBorderColor = hudBorder
                        )
                    )

                    Text("Assign Income Division:", color = hudTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Every division is offered here, including ones that have no agents yet. The
                    // filter row above skips those. Exactly one chip is selected at a time,
                    // because selection compares against the single customDivision value.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(IncomeDivision.entries) { div ->
                            FilterChip(
                                selected = customDivision == div,
                                onClick = { customDivision = div },
                                label = { Text(div.fullName, fontSize = 10.sp) },
                                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = hudCyan.copy(alpha = 0.22f), selectedLabelColor = hudCyan)
                            )
                        }
                    }

                    // Unlike the two fields above, this one is multi-line. It shows at least two
                    // lines and grows with its content, since no maximum is set.
                    OutlinedTextField(
                        value = customSystemPrompt,
                        onValueChange = { customSystemPrompt = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Agent System Prompt / Directives") },
                        minLines = 2,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg,
                            focusedBorderColor = hudCyan,
                            unfocusedBorderColor = hudBorder
                        )
                    )
                }
            }
        )
    }

    // External Multi-AI API Keys Dialog
    if (showConnectAiDialog) {
        // Each key field is seeded once from onGetExternalAiKey when the dialog enters
        // composition. With the default callback, which returns an empty string, all three start
        // blank. Because this state lives inside the if block, reopening the dialog reloads the
        // stored keys and loses unsaved edits.
        var groqKeyInput by remember { mutableStateOf(onGetExternalAiKey(ExternalAiProvider.GROQ)) }
        var geminiKeyInput by remember { mutableStateOf(onGetExternalAiKey(ExternalAiProvider.GEMINI)) }
        var openRouterKeyInput by remember { mutableStateOf(onGetExternalAiKey(ExternalAiProvider.OPENROUTER)) }

        // Confirm calls onSaveExternalAiKey once per provider, for all three in a fixed order:
        // GROQ, GEMINI, OPENROUTER. It does so whether or not a field was changed or left empty,
        // then closes the dialog. Dismissing saves nothing.
        AlertDialog(
            onDismissRequest = { showConnectAiDialog = false },
            containerColor = hudSurface,
            title = {
                Text("Connect External AI Council", color = hudViolet, fontWeight = FontWeight.ExtraBold, fontFamily = hudMonoFont)
            },
            confirmButton = {
                Button(
                    onClick = {
                        onSaveExternalAiKey(ExternalAiProvider.GROQ, groqKeyInput)
                        onSaveExternalAiKey(ExternalAiProvider.GEMINI, geminiKeyInput)
                        onSaveExternalAiKey(ExternalAiProvider.OPENROUTER, openRouterKeyInput)
                        showConnectAiDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = hudViolet, contentColor = Color.White)
                ) { Text("Save Keys & Activate Council", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showConnectAiDialog = false }) { Text("Cancel", color = hudTextSecondary) }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Explanatory text only. Nothing in it affects which keys are saved or how.
                    Text(
                        "Connect free-tier API keys so Groq Llama-3.3-70B, Google Gemini 2.5 Flash, and OpenRouter (:free) vote alongside APEX-01. Private keys are NEVER sent to any LLM.",
                        color = hudTextSecondary,
                        fontSize = 11.sp
                    )

                    // Each key field writes only its own state variable, so editing one never
                    // touches the others. This field uses a violet focused border.
                    OutlinedTextField(
                        value = groqKeyInput,
                        onValueChange = { groqKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Groq API Key (console.groq.com/keys - FREE)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg,
                            focusedBorderColor = hudViolet,
                            unfocusedBorderColor = hudBorder
                        )
                    )

                    // Same setup as the field above, bound to the Gemini key variable, with a cyan
                    // focused border.
                    OutlinedTextField(
                        value = geminiKeyInput,
                        onValueChange = { geminiKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Gemini API Key (aistudio.google.com/app/apikey - FREE)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg,
                            focusedBorderColor = hudCyan,
                            unfocusedBorderColor = hudBorder
                        )
                    )

                    // Same setup again, bound to the OpenRouter key variable, with a mint focused
                    // border. It is the last input before the dialog's buttons.
                    OutlinedTextField(
                        value = openRouterKeyInput,
                        onValueChange = { openRouterKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("OpenRouter Key (openrouter.ai - :free models)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = hudVoidBg,
                            unfocusedContainerColor = hudVoidBg,
                            focusedBorderColor = hudMint,
                            unfocusedBorderColor = hudBorder
                        )
                    )
                }
            }
        )
    }
}
