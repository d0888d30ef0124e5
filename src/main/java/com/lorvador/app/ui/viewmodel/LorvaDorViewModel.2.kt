package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.remote.LiveOpportunityRepository
import com.lorvador.app.engine.LorvaDorEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = LiveOpportunityRepository(application)
    private val _uiState = MutableStateFlow(LorvaDorUiState())
    private var autoPilotJob: Job? = null

    fun scanAllWebOpportunities(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            scanAllWebOpportunitiesSuspend(silent)
        }
    }

    private suspend fun scanAllWebOpportunitiesSuspend(silent: Boolean = false) {
        _uiState.update { it.copy(isScanning = true) }
        // A failed fetch falls back to an empty list
        val liveOpps = runCatching { repo.scanAllWebOpportunities() }.getOrDefault(emptyList())
        // The whole rebuild runs inside update, so a retried update recomputes it from the fresh
        // state. vLogs is copied inside the lambda so a retry starts clean.
        _uiState.update { currentState ->
            val config = currentState.firewallConfig
            val vLogs = currentState.vetoLogs.toMutableList()
            // Opportunities missing from this fetch are dropped, so a failed fetch clears the
            // list. Live status and the last transaction signature carry over only by matching id.
            val existingById = currentState.opportunities.associateBy { it.id }

            // Re-evaluate every fetched opportunity against the veto firewall
            val updatedOpps: List<OpportunityItem> = liveOpps.map { originalOpp ->
                val existingState = existingById[originalOpp.id]
                // In live mode the equity is floored at 15.0, so a 4.0 portfolio is evaluated as
                // 15.0.
                val simulatedEquityUsd = if (currentState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) {
                    kotlin.math.max(currentState.walletState.totalPortfolioUsd, 15.0)
                } else {
                    currentState.paperMetrics.currentPaperBalanceUsd
                }
                val launchCapital = if (currentState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) 15.0 else currentState.paperMetrics.startingBudgetUsd

                val verdict = LorvaDorEngine.evaluateVetoFirewall(originalOpp, simulatedEquityUsd, launchCapital, config)
                if (verdict.isApproved) {
                    // Prefer an active agent of the same division, else the first agent whatever
                    // its status. With no agents the deliverable is empty and the callsign
                    // defaults.
                    val matchedAgent = currentState.agents.find { it.division == originalOpp.division && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
                        ?: currentState.agents.firstOrNull()

                    val (sopSteps, assets) = if (matchedAgent != null) {
                        LorvaDorEngine.generateActionableDeliverable(originalOpp, matchedAgent)
                    } else {
                        Pair("", "")
                    }

                    originalOpp.copy(
                        status = if (existingState?.status == OpportunityStatus.APPROVED_LIVE) OpportunityStatus.APPROVED_LIVE else OpportunityStatus.DELIVERABLE_READY,
                        assignedAgentCallsign = matchedAgent?.callsign ?: "APEX-01",
                        generatedSopSteps = sopSteps,
                        preparedAssets = assets,
                        lastTxSignature = existingState?.lastTxSignature
                    )
                } else {
                    // Logs are deduplicated by title, not id, and newest entries go first so
                    // take(30) keeps the most recent.
                    val alreadyLogged = vLogs.any { it.opportunityTitle == originalOpp.title }
                    if (!alreadyLogged) {
                        vLogs.add(0, LorvaDorEngine.buildVetoLog(originalOpp, verdict))
                    }
                    originalOpp.copy(
                        status = OpportunityStatus.VETOED,
                        assignedAgentCallsign = "APEX-01 VETO",
                        rejectionReason = "${verdict.ruleTriggered}: ${verdict.reason}"
                    )
                }
            }

            val updatedScans = updatedOpps.filter { it.status != OpportunityStatus.VETOED }
            val vCount = updatedOpps.count { it.status == OpportunityStatus.VETOED }
            // The total and count use the untrimmed list. For example, 28 old logs plus 5 new ones
            // report 33 vetoes while 30 are kept.
            val protectedUsd = vLogs.sumOf { it.capitalProtectedUsd }
            val trimmedLogs = vLogs.take(30)

            currentState.copy(
                isScanning = false,
                headAgentBriefing = currentState.headAgentBriefing.copy(
                    currentActivePhase = "${updatedScans.size} real Solana Jupiter routes ready • $vCount vetoed",
                    loop3VetoSummary = "Synced DeFiLlama Solana Staking APYs & DexScreener multi-currency pools. ${updatedScans.size} verified Jupiter routes ready; $vCount unsafe pools vetoed.",
                    totalVetoesIssuanceCount = vLogs.size,
                    capitalProtectedUsd = protectedUsd,
                    lastSyncTimestamp = System.currentTimeMillis()
                ),
                opportunities = updatedOpps,
                vetoLogs = trimmedLogs,
                statusBanner = if (silent) currentState.statusBanner else "Synced ${updatedScans.size} live on-chain Solana swap routes."
            )
        }
    }

    fun toggleAutoPilot() {
        val newState = !_uiState.value.isAutoPilotRunning
        _uiState.update { it.copy(isAutoPilotRunning = newState, headAgentBriefing = it.headAgentBriefing.copy(currentActivePhase = if (newState) "AUTO-PILOT ENGAGED (${it.executionMode.badge})" else "AUTO-PILOT STANDBY"), statusBanner = if (newState) "APEX-01 Auto-Pilot engaged (${it.executionMode.badge})." else "APEX-01 Auto-Pilot paused.") }
        // Any running loop is cancelled first, so at most one auto-pilot loop exists.
        autoPilotJob?.cancel()
        if (newState) {
            // The loop also stops when the flag turns off, and otherwise waits 6 seconds between
            // cycles.
            autoPilotJob = viewModelScope.launch(Dispatchers.Default) { while(isActive && _uiState.value.isAutoPilotRunning){ runAutonomousCycleInternal(); delay(6_000L) } }
        }
    }

    /**
     * This runs one cycle without changing the auto-pilot flag.
     */
    fun runSinglePaperCycleNow() { viewModelScope.launch(Dispatchers.Default) { runAutonomousCycleInternal() } }
}
