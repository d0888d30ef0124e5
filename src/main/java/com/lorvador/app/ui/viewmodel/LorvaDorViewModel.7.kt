package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.model.TreasuryTransaction
import com.lorvador.app.data.security.OwnerSecurityVault
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import com.lorvador.app.engine.LorvaDorEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.UUID

// This file shows part of the class LorvaDorViewModel: the rent reclaim
// action, paper-trade execution of an opportunity, and agent recruitment.
// Members used here but declared in other parts of the class:
//   private fun persistLiveState()
//   private suspend fun refreshWalletBalanceSuspend(silent: Boolean)
class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(LorvaDorUiState())

    private val walletManager = SolanaTreasuryManager(application.applicationContext)

    private val securityVault = OwnerSecurityVault(application.applicationContext)

    private var simCycleCounter: Int = 0

    private val liveSwapMutex = Mutex()

    /**
     * Closes empty zero-balance SPL token accounts through the wallet manager to reclaim their
     * rent, holding the live swap lock while it runs. The outcome is logged as a security event
     * and shown in the wallet status; the balance is refreshed when any account was closed.
     */
    fun reclaimEmptyAccountRentNow() {
        viewModelScope.launch(Dispatchers.IO) {
            // Shares the lock with other live swaps so a reclaim never overlaps one. Both branches
            // clear isSwapping.
            liveSwapMutex.withLock {
                _uiState.update {
                    it.copy(
                        walletState = it.walletState.copy(
                            isSwapping = true,
                            swapStatusMessage = "Scanning & closing empty 0-balance SPL accounts..."
                        )
                    )
                }

                val result = walletManager.reclaimEmptyTokenAccountRent()
                result.onSuccess { (closedCount, rentSolReclaimed) ->
                    val msg = if (closedCount > 0) {
                        // Locale.US keeps a '.' decimal separator, so 0.00203928 is shown as
                        // "+0.00204".
                        String.format(
                            Locale.US,
                            "Reclaimed +%.5f SOL rent from %d empty token account(s)!",
                            rentSolReclaimed,
                            closedCount
                        )
                    } else {
                        "No empty 0-balance token accounts found — zero rent trapped."
                    }

                    val logged = securityVault.recordSecurityEvent("RENT_RECLAIM", msg)
                    _uiState.update {
                        it.copy(
                            activeSecurityEvents = logged,
                            swapSummaryMessage = msg,
                            walletState = it.walletState.copy(
                                isSwapping = false,
                                swapStatusMessage = msg
                            )
                        )
                    }

                    if (closedCount > 0) {
                        // Runs inside the lock and only when an account was closed, since
                        // otherwise the balance is unchanged.
                        refreshWalletBalanceSuspend(silent = true)
                    }
                }.onFailure { err ->
                    val errMsg = err.localizedMessage ?: "Rent reclaim failed."
                    _uiState.update {
                        it.copy(
                            swapSummaryMessage = errMsg,
                            walletState = it.walletState.copy(
                                isSwapping = false,
                                swapStatusMessage = errMsg
                            )
                        )
                    }
                }
            }
        }
    }

    fun executeOpportunityInPaper(opportunityId: String) {
        // An unknown id is ignored without any message.
        val opp = _uiState.value.opportunities.find { it.id == opportunityId } ?: return
        // A vetoed opportunity is stopped before any agent is chosen or the cycle counter moves.
        if (opp.status == OpportunityStatus.VETOED) {
            _uiState.update { it.copy(swapSummaryMessage = "Blocked by APEX-01 Veto Firewall: ${opp.vetoReason}") }
            return
        }

        // Prefers a non-paused, non-retired agent from the opportunity's division, then falls back
        // to the first agent in the list whatever its division or status.
        _uiState.update { ui ->
            val targetAgent = ui.agents.firstOrNull { it.division == opp.division && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
                ?: ui.agents.firstOrNull()

            // With no agents at all the state is left unchanged and no message is shown.
            if (targetAgent == null) return@update ui

            // The update lambda can run more than once if another writer changes the state first,
            // so the counter may advance more than once for a single call.
            val outcome = LorvaDorEngine.executePaperSimulation(opp, targetAgent, ui.paperMetrics, simCycleCounter++)

            // The SOL amount uses a price floored at 1.0 so a zero or missing price never divides
            // by zero. A +12 USD result at 150 USD per SOL gives 0.08 SOL, but at price 0 it is
            // recorded as 12 SOL.
            val newTx = TreasuryTransaction(
                id = UUID.randomUUID().toString(),
                mode = ExecutionMode.PAPER_SIMULATION,
                kind = if (outcome.netDeltaUsd >= 0) "PAPER_EARN" else "PAPER_COST",
                description = "${targetAgent.callsign}: SOL -> ${opp.tokenSymbol} -> SOL",
                amountUsd = outcome.netDeltaUsd,
                amountSol = outcome.netDeltaUsd / ui.walletState.solPriceUsd.coerceAtLeast(1.0)
            )

            // Transactions stay newest first and only the latest 50 are kept.
            ui.copy(
                paperMetrics = outcome.updatedMetrics,
                opportunities = ui.opportunities.map { if (it.id == opp.id) outcome.updatedOpportunity else it },
                agents = ui.agents.map {
                    // Losses still count as a completed task but never reduce paperEarnedUsd. The
                    // activity text is cut to 90 characters.
                    if (it.id == targetAgent.id) {
                        it.copy(
                            tasksCompleted = it.tasksCompleted + 1,
                            paperEarnedUsd = it.paperEarnedUsd + outcome.netDeltaUsd.coerceAtLeast(0.0),
                            currentActivity = outcome.summary.take(90)
                        )
                    } else it
                },
                transactions = (listOf(newTx) + ui.transactions).take(50),
                swapSummaryMessage = outcome.summary,
                selectedOpportunityForSheet = if (ui.selectedOpportunityForSheet?.id == opp.id) outcome.updatedOpportunity else ui.selectedOpportunityForSheet
            )
        }
    }

    fun recruitNextFreeAgent(preferredDivision: IncomeDivision? = null) {
        _uiState.update { ui ->
            val existingIds = ui.agents.map { it.id }.toSet()
            // Catalog order decides the pick: the first unrecruited agent in the preferred
            // division, otherwise the first unrecruited agent in any division.
            val newAgent = LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.firstOrNull {
                it.id !in existingIds && (preferredDivision == null || it.division == preferredDivision)
            } ?: LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.firstOrNull { it.id !in existingIds }

            if (newAgent == null) {
                ui.copy(
                    swapSummaryMessage = "All 24 on-chain Solana specialist agents recruited! Create a Custom Agent anytime."
                )
            } else {
                val hiredAgent = newAgent.copy(
                    status = AgentStatus.ACTIVE,
                    currentActivity = "Recruited into ${newAgent.division.shortName}",
                    lastActionEpochMillis = System.currentTimeMillis()
                )
                // The hire goes to the front of the list, and the briefing counts are recomputed
                // from the new list.
                val updatedAgents = listOf(hiredAgent) + ui.agents
                ui.copy(
                    agents = updatedAgents,
                    headAgentBriefing = ui.headAgentBriefing.copy(
                        activeAgents = updatedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED },
                        totalAgents = updatedAgents.size
                    ),
                    swapSummaryMessage = "Recruited ${hiredAgent.callsign} (${hiredAgent.division.shortName})."
                )
            }
        }
        // Runs after the update so the saved state includes the hire. It also runs when nobody was
        // recruited.
        persistLiveState()
    }

}
