package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.model.TreasuryTransaction
import com.lorvador.app.engine.LorvaDorEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(LorvaDorUiState())

    @Volatile private var lastLiveAutoSwapAtMs: Long = 0L
    private val liveSwapMutex = Mutex()
    private var simCycleCounter = 0

    private val liveEntryPriceByMint = ConcurrentHashMap<String, Double>()
    private val livePeakPriceByMint = ConcurrentHashMap<String, Double>()

    // Live Trade Loss-Cooldown Map (30m)
    private val lossCooldownUntilByMint = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /* ══════════════════════════════════════════════════════════════
       DUAL-ENGINE AUTONOMOUS CYCLE (LIVE ONCHAIN & SIM PAPER)
       ══════════════════════════════════════════════════════════════ */

    private suspend fun runAutonomousCycleInternal() {
        val currentState = _uiState.value
        if (currentState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) {
            // ── REAL-TIME ON-CHAIN TRADING ENGINE ──
            liveSwapMutex.withLock {
                // 1. Refresh live scanning & wallet stats automatically
                scanAllWebOpportunitiesSuspend(true)
                refreshWalletBalanceSuspend(true)

                // Re-read after the two suspend refreshes, because they replace the state captured
                // at the top.
                val state = _uiState.value
                val nowMs = System.currentTimeMillis()

                // 1.5 SYNC LIVE VAULT STATE.
                val solBal = state.walletState.onChainBalanceSol ?: 0.0
                // Floors the price at 1.0 so a missing or zero price cannot zero the vault or be
                // divided by later.
                val solPx = state.walletState.solPriceUsd.coerceAtLeast(1.0)
                // Keeps 0.005 SOL back from the vault figure. For example, 0.105 SOL at $150 gives
                // 0.1 usable SOL and vaultUsd = 15.0.
                val usableSol = (solBal - 0.005).coerceAtLeast(0.0)
                val vaultUsd = usableSol * solPx
                val heldAssets = state.walletState.heldAssets

                // Protected infrastructure mint sets
                val protectedInfraMints = setOf(
                    "J1toso1uCk3RLmjorhTtrVwY9HJ7X8V9yYac6Y7kGCPn",
                    "jupSoLaHXQiZZTSfEWMTRRgpnyFm8f6sZdosWBjx93v",
                    "mSoLzYCxHdYgdzU16g5QSh3i5K3z3KZK7ytfqcJm7So",
                    "bSo13r4TkiE4KumL71LsHTPpL2euBYLFx6h9HP3piy1"
                )

                val stableMints = setOf(
                    "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v",
                    "Es5cZIlsfLEEuLtfJ7F7GUI9EMtPyY03CnHx6HinlGBT"
                )

                val logBuilder = StringBuilder()
                logBuilder.append(
                    String.format(
                        Locale.US,
                        "[LIVE VAULT] %.4f SOL ($%.2f) • %d SPL held • Trailing Ratchet & 1.4%% Spread Shield Armed.",
                        solBal, solBal * solPx, heldAssets.size
                    )
                )

                // A swap needs autopilot on, no swap in flight, and 45 s since the last live swap.
                // The stamp starts at 0, so the first cycle passes.
                if (state.isAutoPilotRunning && !state.walletState.isSwappingOnChain && (nowMs - lastLiveAutoSwapAtMs >= 45_000L)) {
                    // 2. TRAILING PROFIT EXIT MANAGER: first tracked holding whose exit gate fires
                    var exitCandidate: Pair<HeldOnChainAsset, LorvaDorEngine.LiveTrailingExitDecision>? = null

                    for (asset in heldAssets) {
                        if (asset.mint in protectedInfraMints || asset.mint in stableMints) continue
                        // Only holdings with a recorded entry price are managed; everything else
                        // is ignored here.
                        val entryPrice = liveEntryPriceByMint[asset.mint] ?: continue

                        // Watch live ticker
                        val itemOpp = state.opportunities.firstOrNull { it.tokenMint == asset.mint }
                        // Prefers the opportunity ticker, then the per-unit estimate from the
                        // wallet. A zero price skips the asset.
                        val priceUsd = when {
                            itemOpp != null -> itemOpp.priceUsd
                            asset.uiAmount > 0.0 && asset.estimatedUsd > 0.0 -> asset.estimatedUsd / asset.uiAmount
                            else -> 0.0
                        }
                        if (priceUsd <= 0.0) continue

                        // The first evaluation uses the entry price as the peak.
                        val peakPrice = livePeakPriceByMint[asset.mint] ?: entryPrice
                        val decision = LorvaDorEngine.evaluateLiveTrailingProfitExit(
                            entryPriceUsd = entryPrice,
                            highestPriceUsdSoFar = peakPrice,
                            currentPriceUsd = priceUsd
                        )
                        // The peak is written back on every evaluation, not just on exit, so the
                        // trailing ratchet carries across cycles. Holdings after the first exit
                        // are not evaluated this cycle.
                        livePeakPriceByMint[asset.mint] = decision.updatedPeakPriceUsd

                        // At most one exit per cycle; the first match in heldAssets order wins.
                        if (decision.shouldExitToSol) {
                            exitCandidate = asset to decision
                            break
                        }
                    }

                    if (exitCandidate != null) {
                        val (candidate, decision) = exitCandidate
                        // Stamped before the swap call, so the 45 s gap starts even if the
                        // conversion then fails.
                        lastLiveAutoSwapAtMs = nowMs

                        // Clear trackings
                        liveEntryPriceByMint.remove(candidate.mint)
                        livePeakPriceByMint.remove(candidate.mint)
                        if (!decision.isProfitExit) {
                            // Only losing exits block re-entry: 30 × 60,000 = 1,800,000 ms,
                            // checked against nowMs in the quant-swap filter.
                            lossCooldownUntilByMint[candidate.mint] = nowMs + (30 * 60_000L) // 30m loss repair cooldown
                        }
                        persistLiveState()

                        // An action replaces the vault summary rather than appending to it.
                        logBuilder.setLength(0)
                        logBuilder.append("[LIVE AUTO-SWEEP] ${candidate.symbol}: ${decision.reason} -> Sweeping 100% to native SOL!")

                        convertHeldAssetToSolSuspend(candidate, true)
                    } else if (vaultUsd >= 3.50 && heldAssets.size < 2) {
                        // 3. HUNT FOR NEW POSITIONS IF SOL CASH IS AVAILABLE
                        // Try to setup standard Yield (Staking) if we don't hold stake yet
                        val hasStaked = heldAssets.any { it.mint in protectedInfraMints }
                        // Staking is filled first; quant swaps are only considered once some
                        // protected mint is held.
                        val targetOpp = if (!hasStaked) {
                            state.opportunities
                                .filter {
                                    it.division == IncomeDivision.SOLANA_LIQUID_STAKING &&
                                    it.status != OpportunityStatus.VETOED
                                }
                                .maxByOrNull { it.apyPct }
                        } else {
                            state.opportunities
                                .filter {
                                    // A mint with no cooldown entry defaults to 0, which always
                                    // passes.
                                    val cdUntil = lossCooldownUntilByMint[it.tokenMint] ?: 0L
                                    it.division == IncomeDivision.SOLANA_QUANT_SWAPS &&
                                    it.status != OpportunityStatus.VETOED &&
                                    it.roiScore >= 78 &&
                                    it.priceChange5mPct > 0.15 &&
                                    nowMs >= cdUntil &&
                                    heldAssets.none { asset -> asset.mint == it.tokenMint }
                                }
                                .maxByOrNull { it.roiScore }
                        }

                        if (targetOpp != null) {
                            // Deploy a bounded position
                            val usdToSpend = (vaultUsd * 0.45).coerceAtMost(state.firewallConfig.maxSingleTaskCostUsd)
                                    .coerceAtMost(3.50)
                                    .coerceAtLeast(2.0)

                            // Stamped before the swap so the next cycle waits 45 s regardless of
                            // outcome.
                            lastLiveAutoSwapAtMs = nowMs
                            logBuilder.setLength(0)
                            logBuilder.append(
                                String.format(
                                    Locale.US,
                                    "[LIVE AUTO-SWAP] Deploying $%.2f SOL -> %s (%s) via Jupiter v1 (<=1.4%% spread guard).",
                                    usdToSpend, targetOpp.tokenSymbol, targetOpp.division.shortName
                                )
                            )

                            executeLiveOnChainSwapSuspend(targetOpp.id, usdToSpend)
                        }
                    }
                }

                // Advance briefing metadata
                _uiState.update { s ->
                    val updatedAgents = LorvaDorEngine.autoRecruitAgentIfNeeded(
                        s.agents, s.opportunities.filter { it.status != OpportunityStatus.VETOED }, s.firewallConfig
                    )?.let { s.agents + it } ?: s.agents
                    // The cycle count advances on every live cycle, whether or not a swap ran.
                    s.copy(
                        agents = updatedAgents,
                        headAgentBriefing = s.headAgentBriefing.copy(
                            summary = logBuilder.toString(),
                            autonomyCycleCount = s.headAgentBriefing.autonomyCycleCount + 1,
                            activeAgents = updatedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED },
                            totalAgents = updatedAgents.size,
                            lastUpdatedMs = System.currentTimeMillis()
                        )
                    )
                }
                persistLiveState()
            }
            // Live mode never falls through to the paper engine.
            return
        }

        // ── PAPER SIMULATION OR READY-MODE AUTOPILOT ──
        _uiState.update { state ->
            val activeAgents = state.agents.filter { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
            // With no active agents the state is returned unchanged, but it is still persisted
            // below.
            if (activeAgents.isNotEmpty()) {
                // Look for pending tasks to process
                val pendingOpps = state.opportunities.filter { 
                    it.status == OpportunityStatus.DELIVERABLE_READY || it.status == OpportunityStatus.DISCOVERED 
                }

                val newAgent = LorvaDorEngine.autoRecruitAgentIfNeeded(state.agents, pendingOpps, state.firewallConfig)
                val allAgents = if (newAgent != null) state.agents + newAgent else state.agents

                // If nothing is pending, any non-vetoed opportunity is re-run.
                val targetOpp = pendingOpps.maxByOrNull { it.roiScore } ?: state.opportunities.filter { it.status != OpportunityStatus.VETOED }.maxByOrNull { it.roiScore }

                if (targetOpp != null) {
                    // allAgents includes a fresh recruit. The fallback is safe because
                    // activeAgents is non-empty here.
                    val assignedAgent = allAgents.firstOrNull { it.division == targetOpp.division && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED } 
                        ?: activeAgents.first()

                    val sim = LorvaDorEngine.executePaperSimulation(targetOpp, assignedAgent, state.paperMetrics, simCycleCounter++)

                    val modifiedAgents = allAgents.map { a ->
                        if (a.id == assignedAgent.id) {
                            // Efficiency moves by ±1 and is clamped to 55..99. Only gains add to
                            // paperEarnedUsd.
                            a.copy(
                                status = AgentStatus.PRODUCING,
                                efficiencyScore = (a.efficiencyScore + (if (sim.succeeded) 1 else -1)).coerceIn(55, 99),
                                tasksCompleted = a.tasksCompleted + 1,
                                paperEarnedUsd = a.paperEarnedUsd + sim.netDeltaUsd.coerceAtLeast(0.0),
                                lastSummary = sim.summary.take(90)
                            )
                        } else a
                    }

                    // The same 1.0 floor keeps the SOL conversion below from dividing by zero.
                    val livePrice = state.walletState.solPriceUsd.coerceAtLeast(1.0)
                    // Newest transaction first, and the list is capped at 50 entries.
                    return@update state.copy(
                        headAgentBriefing = state.headAgentBriefing.copy(
                            summary = sim.summary,
                            activeAgents = modifiedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED },
                            totalAgents = modifiedAgents.size,
                            autonomyCycleCount = state.headAgentBriefing.autonomyCycleCount + 1,
                            lastUpdatedMs = System.currentTimeMillis()
                        ),
                        paperMetrics = sim.updatedMetrics,
                        agents = modifiedAgents,
                        opportunities = state.opportunities.map { if (it.id == targetOpp.id) sim.updatedOpportunity else it },
                        transactions = (listOf(TreasuryTransaction(
                            id = UUID.randomUUID().toString(),
                            mode = ExecutionMode.PAPER_SIMULATION,
                            type = if (sim.netDeltaUsd >= 0.0) "PAPER_EARN" else "PAPER_COST",
                            description = "${assignedAgent.callsign}: SOL -> ${targetOpp.tokenSymbol} -> SOL",
                            netDeltaUsd = sim.netDeltaUsd,
                            netDeltaSol = sim.netDeltaUsd / livePrice
                        )) + state.transactions).take(50)
                    )
                }
            }
            state
        }
        persistLiveState()
    }
}
