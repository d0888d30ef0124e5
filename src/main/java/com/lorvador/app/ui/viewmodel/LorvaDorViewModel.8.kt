package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.AiWorkerAgent
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.LiveVaultMetrics
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.PaperSimulationMetrics
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.data.security.OwnerSecurityVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val securityVault = OwnerSecurityVault(application)

    private val _uiState = MutableStateFlow(LorvaDorUiState())

    fun createCustomAgent(
        callsign: String,
        roleTitle: String,
        division: IncomeDivision,
        specialtyPrompt: String
    ) {
        // A blank callsign becomes SOL-BOT-n, with n one more than the current agent count. With 3
        // agents it is SOL-BOT-4.
        val cleanCallsign = callsign.trim().uppercase(Locale.US).ifBlank {
            "SOL-BOT-${_uiState.value.agents.size + 1}"
        }
        val cleanRole = roleTitle.trim().ifBlank { "Custom Solana Specialist" }
        val cleanPrompt = specialtyPrompt.trim().ifBlank {
            "Monitor real Solana on-chain routes in ${division.fullName}."
        }
        val newAgent = AiWorkerAgent(
            id = "custom_" + UUID.randomUUID().toString().take(8),
            callsign = cleanCallsign,
            roleTitle = cleanRole,
            division = division,
            specialization = "Custom Solana On-Chain Agent",
            specializationPrompt = cleanPrompt,
            status = AgentStatus.ACTIVE,
            defenseLevel = 88,
            approvedBy = "OWNER + APEX-01",
            vetoLedgerActive = true,
            statusNote = "Custom agent deployed to ${division.shortName}"
        )
        _uiState.update { current ->
            val updatedAgents = listOf(newAgent) + current.agents
            current.copy(
                agents = updatedAgents,
                headAgentBriefing = current.headAgentBriefing.copy(
                    totalAgents = updatedAgents.size,
                    activeAgents = updatedAgents.count { agent ->
                        agent.status != AgentStatus.PAUSED && agent.status != AgentStatus.RETIRED
                    }
                ),
                banner = "Deployed custom Solana agent ${newAgent.callsign}!"
            )
        }
        persistLiveState()
    }

    fun toggleAgentPause(agentId: String) {
        _uiState.update { current ->
            val updatedAgents = current.agents.map { agent ->
                if (agent.id == agentId) {
                    // Any status other than PAUSED, RETIRED included, becomes PAUSED. Only PAUSED
                    // goes back to ACTIVE.
                    val newStatus = if (agent.status == AgentStatus.PAUSED) AgentStatus.ACTIVE else AgentStatus.PAUSED
                    agent.copy(
                        status = newStatus,
                        statusNote = if (newStatus == AgentStatus.PAUSED) "Paused by Owner" else "Resumed active duty"
                    )
                } else {
                    agent
                }
            }
            // The active count is recomputed even when no id matched, so it stays consistent with
            // the list.
            current.copy(
                agents = updatedAgents,
                headAgentBriefing = current.headAgentBriefing.copy(
                    activeAgents = updatedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
                )
            )
        }
        persistLiveState()
    }

    fun switchExecutionMode(targetMode: ExecutionMode) {
        // The starting budget, gate flag and SOL balance come from this snapshot, outside the
        // update lambda, so the vault switch rebuilds paper metrics from these values.
        val currentState = _uiState.value
        if (targetMode == ExecutionMode.LIVE_AUTONOMOUS) {
            val startingUsd = currentState.paperMetrics.startingBudgetUsd
            val passed = currentState.paperMetrics.isProvenReadyForLive
            // A missing on-chain balance becomes a 0.0 SOL baseline, shown as "0.0000" in the
            // event log.
            val currentSolBalance = currentState.walletState.onChainBalanceSol ?: 0.0
            val solStr = String.format(Locale.US, "%.4f", currentSolBalance)

            // The event is recorded outside update because MutableStateFlow.update can rerun its
            // lambda under contention, and the event should be logged only once.
            val eventLog = securityVault.recordSecurityEvent(
                "LIVE_VAULT_SWITCH",
                "Entered Live SOL Vault — Paper Net P&L cleared; SOL baseline=$solStr SOL"
            )

            // Paper metrics restart with the portfolio equal to the starting budget, which clears
            // paper P&L while keeping the goal and the gate result.
            _uiState.update { current ->
                current.copy(
                    mode = targetMode,
                    paperMetrics = PaperSimulationMetrics(
                        startingBudgetUsd = startingUsd,
                        currentPortfolioUsd = startingUsd,
                        initialScanSubstrateFundsUsd = startingUsd,
                        targetGoalUsd = current.paperMetrics.targetGoalUsd,
                        hasPassedPaperGate = passed
                    ),
                    liveVaultMetrics = LiveVaultMetrics(
                        solBalance = currentSolBalance,
                        withdrawableProfitUsd = 0.0,
                        liveSwapsExecutedCount = current.liveVaultMetrics.liveSwapsExecutedCount,
                        lastSyncTimestamp = System.currentTimeMillis()
                    ),
                    agents = current.agents.map { it.copy(currentWorkloadLoad = 0.0) },
                    transactions = current.transactions.filter { it.mode == ExecutionMode.LIVE_AUTONOMOUS },
                    headAgentBriefing = current.headAgentBriefing.copy(
                        statusLine = "LIVE SOL VAULT ACTIVE • Paper P&L Cleared • Profit Shield Armed",
                        briefing = "Live SOL Vault active. Paper Net P&L cleared to $0.00. All swaps verify <=1.4% round-trip spread, cap priority fees at <=0.00015 SOL, auto-reclaim ATA rent, and sweep profits into your withdrawable SOL Treasury."
                    ),
                    securityEvent = eventLog,
                    banner = "Live SOL Vault active — Paper P&L cleared. Ready for real on-chain SOL swaps."
                )
            }
            // State is persisted first, then the balance refresh runs asynchronously on IO without
            // a banner.
            persistLiveState()
            refreshWalletBalance(silent = true)
            // This return keeps the live switch from also logging a generic MODE_SWITCH event.
            return
        }

        val eventLog = securityVault.recordSecurityEvent(
            "MODE_SWITCH",
            "Switched mode to ${targetMode.label}"
        )
        _uiState.update { current ->
            current.copy(
                mode = targetMode,
                securityEvent = eventLog,
                banner = "Execution mode set to ${targetMode.label}."
            )
        }
        persistLiveState()
    }

    fun resetPaperSimulation(
        startupBudgetUsd: Double = 15.0,
        goalUsd: Double = 50000.0
    ) {
        // Budget is clamped to 5–100000, goal to at least twice the budget, and the per-task cap
        // to 27% of budget within 2–25. A budget of 15 gives a minimum goal of 30 and a cap of
        // 4.05; a budget of 5 gives 1.35, raised to 2.0; a budget of 100 gives 27, lowered to 25.
        val safeBudget = startupBudgetUsd.coerceIn(5.0, 100000.0)
        val safeGoal = goalUsd.coerceIn(safeBudget * 2.0, 10000000.0)
        val autoCap = (safeBudget * 0.27).coerceIn(2.0, 25.0)

        _uiState.update { current ->
            current.copy(
                paperMetrics = PaperSimulationMetrics(
                    startingBudgetUsd = safeBudget,
                    currentPortfolioUsd = safeBudget,
                    initialScanSubstrateFundsUsd = safeBudget,
                    targetGoalUsd = safeGoal,
                    hasPassedPaperGate = current.paperMetrics.hasPassedPaperGate
                ),
                firewallConfig = current.firewallConfig.copy(
                    maxSingleTaskCostUsd = autoCap,
                    capitalPreservationFloorPct = safeBudget
                ),
                agents = current.agents.map { it.copy(tasksCompletedCount = 0, currentWorkloadLoad = 0.0) },
                transactions = current.transactions.filter { it.mode == ExecutionMode.LIVE_AUTONOMOUS },
                banner = "Paper Simulation reset with $${String.format(Locale.US, "%.2f", safeBudget)} startup budget."
            )
        }
    }

    fun updateFirewallConfig(updated: VetoFirewallConfig) {
        val eventLog = securityVault.recordSecurityEvent(
            "VETO_POLICY",
            "Updated APEX-01 Veto Cap: Max Swap $${updated.maxSingleTaskCostUsd.toInt()}, Floor ${updated.capitalPreservationFloorPct.toInt()}%"
        )
        _uiState.update { current ->
            current.copy(
                firewallConfig = updated,
                securityEvent = eventLog
            )
        }
    }

    fun setDivisionFilter(division: IncomeDivision?) {
        _uiState.update { current ->
            current.copy(divisionFilter = division)
        }
    }

    fun setOpportunitySearchQuery(query: String) {
        _uiState.update { current ->
            current.copy(opportunitySearchQuery = query)
        }
    }

    fun selectOpportunityDetail(item: OpportunityItem?) {
        _uiState.update { current ->
            current.copy(selectedOpportunityDetail = item)
        }
    }

    fun clearBanner() {
        _uiState.update { current -> current.copy(banner = null) }
    }

    fun refreshWalletBalance(silent: Boolean = false) {
        // The work runs in viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            refreshWalletBalanceSuspend(silent)
        }
    }
}
