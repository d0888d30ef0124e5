package com.lorvador.app.engine

import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.AiWorkerAgent
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.model.PaperSimulationMetrics
import com.lorvador.app.data.model.VetoDecisionLog
import com.lorvador.app.data.model.VetoFirewallConfig
import java.util.Locale
import java.util.UUID
import kotlin.math.max

object LorvaDorEngine {

    data class VetoVerdict(
        val isApproved: Boolean,
        val ruleTriggered: String = "",
        val reason: String = ""
    )

    data class PaperCycleOutcome(
        val updatedOpportunity: OpportunityItem,
        val updatedMetrics: PaperSimulationMetrics,
        val netDeltaUsd: Double,
        val succeeded: Boolean,
        val summary: String
    )

    private val SCAM_OR_POLICY_KEYWORDS = listOf(
        "guaranteed 1000x", "send funds first", "ponzi", "pyramid", "darknet",
        "dark web", "stolen", "carding", "phishing", "fake identity", "honeypot"
    )

    // SOLANA 3-DIVISION AGENT CATALOG (8 Micro working agents per division)
    val RECRUITABLE_AGENT_CATALOG = listOf(
        // ---- SOLANA LIQUID STAKING (8 Agents) ----
        AiWorkerAgent("ag_lst_1", "JITO-MEV", "JitoSOL MEV Yield Router", IncomeDivision.SOLANA_LIQUID_STAKING, "DeFiLlama + Jupiter v1", "Monitors live JitoSOL validator + MEV staking APY and routes SOL -> JitoSOL on-chain."),
        AiWorkerAgent("ag_lst_2", "JUP-STAKE", "jupSOL Zero-Fee Yield Agent", IncomeDivision.SOLANA_LIQUID_STAKING, "DeFiLlama + Jupiter v1", "Tracks Jupiter Staked SOL (jupSOL) zero-commission epoch yield and instant SOL unstaking."),
        AiWorkerAgent("ag_lst_3", "MARINADE-01", "mSOL & bSOL Yield Balancer", IncomeDivision.SOLANA_LIQUID_STAKING, "DeFiLlama + Jupiter v1", "Compares mSOL/bSOL real yields and rotates into the highest net-APY audited Solana LST."),
        AiWorkerAgent("ag_lst_4", "EPOCH-COMP", "Epoch Yield Auto-Compounder", IncomeDivision.SOLANA_LIQUID_STAKING, "Solana Epoch Telemetry", "Tracks 2-day Solana epoch boundaries so LST staking yield accrues without excess swap fees."),
        AiWorkerAgent("ag_lst_5", "LST-ARB", "LST Peg Discount Hunter", IncomeDivision.SOLANA_LIQUID_STAKING, "Jupiter Quote Engine", "Spots temporary JitoSOL/jupSOL/mSOL peg discounts vs SOL on Jupiter for instant spread capture."),
        AiWorkerAgent("ag_lst_6", "YIELD-SWEEP", "Multi-LST Profit Consolidator", IncomeDivision.SOLANA_LIQUID_STAKING, "Jupiter v1 Swap Engine", "Rebalances staked positions and converts realized staking yield cleanly back to native SOL."),
        AiWorkerAgent("ag_lst_7", "SOL-INF-ARB", "Sanctum & LST Spread Optimizer", IncomeDivision.SOLANA_LIQUID_STAKING, "DeFiLlama + Jupiter v1", "Compares multi-LST yield curves to concentrate capital in the top risk-adjusted Solana APY."),
        AiWorkerAgent("ag_lst_8", "CONF-AUDITOR", "On-Chain Finality Verifier", IncomeDivision.SOLANA_LIQUID_STAKING, "Solana RPC Confirmation", "Verifies every broadcast swap reaches confirmed on-chain finality via getSignatureStatuses."),

        // ---- SOLANA QUANT SWAPS (8 Agents) ----
        AiWorkerAgent("ag_qnt_1", "JUP-SNIPER", "Blue-Chip Orderflow Quant", IncomeDivision.SOLANA_QUANT_SWAPS, "DexScreener + Jupiter v1", "Scans deep-liquidity leaders (WBTC, WETH, JUP, RAY, WIF, BONK, PYTH, POPCAT) for positive buy-flow breakouts."),
        AiWorkerAgent("ag_qnt_2", "SPREAD-GUARD", "Reverse-Quote Profit Auditor", IncomeDivision.SOLANA_QUANT_SWAPS, "Jupiter Quote Engine", "Enforces <= 1.4% round-trip SOL -> Asset -> SOL spread so $15 capital is strictly utilized for net profit."),
        AiWorkerAgent("ag_qnt_3", "TRAIL-RATCHET", "Peak-Harvest Trailing Locker", IncomeDivision.SOLANA_QUANT_SWAPS, "Live Trailing Engine", "Arms +1.6% net-green floor at +2.8% peak and trails 1.2% below highs above +4.5% to let winners run."),
        AiWorkerAgent("ag_qnt_4", "PROFIT-SWEEP", "Auto-SOL Profit Sweeper", IncomeDivision.SOLANA_QUANT_SWAPS, "Solana Mainnet Engine", "Converts harvested token gains straight back into native SOL in your Treasury Wallet."),
        AiWorkerAgent("ag_qnt_5", "MICRO-SIZER", "$15 Bankroll Risk Allocator", IncomeDivision.SOLANA_QUANT_SWAPS, "Veto Firewall Engine", "Sizes live $3-$4 micro-swaps with strict fee awareness so $15 real SOL never bleeds to gas."),
        AiWorkerAgent("ag_qnt_6", "BTC-ETH-AI", "WBTC & WETH Cross-Asset Quant", IncomeDivision.SOLANA_QUANT_SWAPS, "DexScreener + Jupiter v1", "Converts SOL into wrapped BTC/ETH on Solana during major-cap momentum bursts and sweeps gains back to SOL."),
        AiWorkerAgent("ag_qnt_7", "FEE-MINIMIZER", "Priority Fee Cap Controller", IncomeDivision.SOLANA_QUANT_SWAPS, "Jupiter Priority Guard", "Hard-caps priority fees at <= 0.00015 SOL (~$0.025) so micro-capital keeps its profit edge."),
        AiWorkerAgent("ag_qnt_8", "LOSS-COOLDOWN", "Revenge-Trade Blocker", IncomeDivision.SOLANA_QUANT_SWAPS, "Risk Cooldown Engine", "Enforces 30-minute cooldown after any stop-loss so losing tokens are never chased."),

        // ---- SOLANA STABLE SHIELD (8 Agents) ----
        AiWorkerAgent("ag_shd_1", "USDT-ROUTER", "SOL <-> USDT Conversion Specialist", IncomeDivision.SOLANA_STABLE_SHIELD, "Tether USDT + Jupiter v1", "Converts SOL to real on-chain USDT for stable profit locking or multi-currency settlement and sweeps back to SOL."),
        AiWorkerAgent("ag_shd_2", "USDC-VAULT", "USDC Drawdown Shield", IncomeDivision.SOLANA_STABLE_SHIELD, "Circle USDC + Jupiter v1", "Rotates SOL profits into real on-chain Circle USDC during red regimes to protect principal."),
        AiWorkerAgent("ag_shd_3", "DIP-REENTRY", "USDT/USDC -> SOL Dip Accumulator", IncomeDivision.SOLANA_STABLE_SHIELD, "DexScreener + Jupiter v1", "Monitors SOL pullbacks to convert parked USDT/USDC back into more SOL at lower entries."),
        AiWorkerAgent("ag_shd_4", "RENT-SWEEPER", "Empty ATA Rent Reclaimer", IncomeDivision.SOLANA_STABLE_SHIELD, "SPL CloseAccount Engine", "Closes 0-balance SPL/Token-2022 accounts to recover ~0.00204 SOL (~$0.38) per swap back into your wallet."),
        AiWorkerAgent("ag_shd_5", "RENT-GUARD", "Gas & Rent Reserve Keeper", IncomeDivision.SOLANA_STABLE_SHIELD, "Solana RPC Telemetry", "Protects 0.005 SOL rent/fee reserve so your Treasury Wallet can always withdraw or swap."),
        AiWorkerAgent("ag_shd_6", "FX-SPREAD", "Stablecoin Peg & Fee Optimizer", IncomeDivision.SOLANA_STABLE_SHIELD, "Jupiter Quote Engine", "Compares USDT vs USDC swap quotes to pick the lowest-fee conversion route every time."),
        AiWorkerAgent("ag_shd_7", "STATE-VAULT", "Crash-Safe Position Persister", IncomeDivision.SOLANA_STABLE_SHIELD, "Encrypted Local Ledger", "Persists live entry & peak prices across app restarts so stops and profit locks never drop."),
        AiWorkerAgent("ag_shd_8", "WITHDRAW-OPS", "Treasury Liquidity Coordinator", IncomeDivision.SOLANA_STABLE_SHIELD, "Solana Mainnet RPC", "Keeps all multi-currency SPL holdings cleanly convertible back to native SOL for 1-tap withdrawals.")
    )

    fun defaultStarterFleet(): List<AiWorkerAgent> {
        // This picks one agent per division: the first in catalog order. A division with no
        // catalog entry is skipped.
        return IncomeDivision.values().mapNotNull { div ->
            RECRUITABLE_AGENT_CATALOG.firstOrNull { it.division == div }
        }
    }

    fun evaluateVetoFirewall(
        opportunity: OpportunityItem,
        currentBalanceUsd: Double,
        startingBudgetUsd: Double,
        config: VetoFirewallConfig
    ): VetoVerdict {
        // The keywords are lowercase, so the text is lowercased with a fixed locale for stable
        // matching. Matches are substrings, and sourcePlatform is included.
        val textBlob = ("${opportunity.title} ${opportunity.summary} ${opportunity.sourcePlatform}").lowercase(Locale.US)

        // Rule 1: Scam / Policy Evasion Guard
        val badWord = SCAM_OR_POLICY_KEYWORDS.firstOrNull { textBlob.contains(it) }
        // Rules run in a fixed order and the first failure is returned, so reordering changes
        // which ruleTriggered is logged.
        if (badWord != null) {
            return VetoVerdict(false, "POLICY_SCAM_VETO", "Blocked scam/unsafe indicator ('$badWord').")
        }

        // Rule 2: Solana SPL Mint length validation
        if (opportunity.tokenMint.length !in 32..48) {
            return VetoVerdict(false, "INVALID_MINT_VETO", "Blocked non-executable item with no valid Solana SPL mint.")
        }

        // Rule 3: High Liquidity Protection (Anti-Rug & Anti-Slippage)
        if (opportunity.liquidityUsd in 1.0..499_999.0) {
            return VetoVerdict(false, "THIN_LIQUIDITY_VETO", "Blocked thin pool (< $500K liquidity) to prevent slippage rugs.")
        }

        // Rule 4: Capital Allocation Veto (max single-swap cap)
        if (opportunity.estimatedCostUsd > config.maxSingleTaskCostUsd) {
            return VetoVerdict(false, "MAX_ALLOCATION_VETO", "Allocation $${"%.2f".format(Locale.US, opportunity.estimatedCostUsd)} exceeds max single-swap cap ($${"%.2f".format(Locale.US, config.maxSingleTaskCostUsd)}).")
        }

        // Rule 5: Capital Preservation Floor
        val preservationFloorUsd = (config.capitalPreservationFloorPct / 100.0) * startingBudgetUsd
        // Only positive costs are checked. Example: floor 60% of a 15 budget is 9, so balance 12
        // with cost 4 leaves 8 and is vetoed.
        if (opportunity.estimatedCostUsd > 0.0 && (currentBalanceUsd - opportunity.estimatedCostUsd) < preservationFloorUsd) {
            return VetoVerdict(false, "CAPITAL_FLOOR_VETO", "Allocating $${"%.2f".format(Locale.US, opportunity.estimatedCostUsd)} would breach capital floor ($${"%.2f".format(Locale.US, preservationFloorUsd)} of $${"%.2f".format(Locale.US, startingBudgetUsd)}).")
        }

        // Rule 6: Risk Score Threshold
        if (opportunity.riskScore > config.maxRiskScoreAllowed) {
            return VetoVerdict(false, "HIGH_RISK_VETO", "Risk score ${opportunity.riskScore}/100 exceeds cap (${config.maxRiskScoreAllowed}/100).")
        }

        // Rule 7: Edge/ROI Threshold
        if (opportunity.roiScore < config.minRoiScoreRequired) {
            return VetoVerdict(false, "LOW_EDGE_VETO", "Edge score ${opportunity.roiScore}/99 below minimum (${config.minRoiScoreRequired}/99).")
        }

        return VetoVerdict(isApproved = true)
    }

    fun autoRecruitAgentIfNeeded(
        currentFleet: List<AiWorkerAgent>,
        approvedOpportunities: List<OpportunityItem>,
        config: VetoFirewallConfig
    ): AiWorkerAgent? {
        if (!config.autoRecruitEnabled) return null

        // Every status except RETIRED counts toward maxFleetSize, including PAUSED.
        val activeCount = currentFleet.count { it.status != AgentStatus.RETIRED }
        if (activeCount >= config.maxFleetSize) return null

        val existingIds = currentFleet.map { it.id }.toSet()
        val oppCountByDiv = approvedOpportunities.groupingBy { it.division }.eachCount()

        // Score = demand*10 - staffed*4. Example: 2 approved items and 3 staffed agents score 8.
        // The sort is stable, so ties keep the enum order.
        val rankedDivisions = IncomeDivision.values().sortedByDescending { div ->
            val demand = oppCountByDiv[div] ?: 0
            // Paused agents do not count as staffing here, but they still count toward the
            // fleet-size limit checked above.
            val alreadyStaffed = currentFleet.count { it.division == div && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
            (demand * 10) - (alreadyStaffed * 4)
        }

        for (div in rankedDivisions) {
            // existingIds includes retired agents, so a retired catalog entry is never offered
            // again.
            val candidate = RECRUITABLE_AGENT_CATALOG.firstOrNull { it.division == div && it.id !in existingIds }
            if (candidate != null) {
                // This returns a fresh copy and does not add it to currentFleet. The caller must
                // store it.
                return candidate.copy(
                    status = AgentStatus.SCOUTING,
                    lastActionSummary = "Recruited autonomously by APEX-01 for ${div.shortName}",
                    createdAtMs = System.currentTimeMillis()
                )
            }
        }
        return null
    }

    fun generateActionableDeliverable(opportunity: OpportunityItem, assignedAgent: AiWorkerAgent): Pair<String, String> {
        val header = "On-Chain Execution Spec • ${assignedAgent.callsign} (${assignedAgent.roleTitle})"
        val title = "Jupiter Mainnet Swap — SOL -> ${opportunity.tokenSymbol}"
        val content = """
            $header
            Asset: ${opportunity.tokenSymbol}
            Solana SPL Mint: ${opportunity.tokenMint}
            Route: Native SOL -> ${opportunity.tokenSymbol} via Jupiter v1 (Local Ed25519 Signed)
            Liquidity / TVL: $${"%.1f".format(Locale.US, opportunity.liquidityUsd / 1_000_000.0)}M
            ${if (opportunity.apyPct > 0.0) "Live Native Staking APY: ${"%.2f%%".format(Locale.US, opportunity.apyPct)}" else "5m Momentum: ${"%+.2f%%".format(Locale.US, opportunity.priceChange5mPct)} • 24h: ${"%+.1f%%".format(Locale.US, opportunity.priceChange24hPct)}"}
            Max Swap Cap: $${"%.2f".format(Locale.US, opportunity.estimatedCostUsd)} (0.005 SOL rent buffer protected)
            Exit / Withdrawal: Convert 100% back to native SOL in Wallet tab anytime & withdraw to any Solana address.
        """.trimIndent()
        return title to content
    }

    fun executePaperSimulation(
        opportunity: OpportunityItem,
        assignedAgent: AiWorkerAgent,
        metrics: PaperSimulationMetrics,
        cycleSeed: Int
    ): PaperCycleOutcome {
        // An existing non-blank deliverable is kept, so re-running a cycle does not regenerate it.
        val (dTitle, dBody) = if (opportunity.deliverableContent.isNotBlank()) {
            opportunity.deliverableTitle to opportunity.deliverableContent
        } else {
            generateActionableDeliverable(opportunity, assignedAgent)
        }

        val successChancePct = when (opportunity.division) {
            IncomeDivision.SOLANA_LIQUID_STAKING -> 92.0
            IncomeDivision.SOLANA_STABLE_SHIELD -> 95.0
            IncomeDivision.SOLANA_QUANT_SWAPS -> {
                // higher ROI and lower risk improve paper swap win probability
                val base = 56.0 + (opportunity.roiScore - 55) * 0.65 - (opportunity.riskScore * 0.3)
                // Example: roi 75 and risk 20 give 56 + 13 - 6 = 63%. The result is clamped to
                // 48..84.
                base.coerceIn(48.0, 84.0)
            }
        }

        // Deterministic roll: the same opportunity id and cycleSeed always give the same outcome,
        // so a replayed cycle repeats its result. The arithmetic may wrap around Int range.
        val dice = (opportunity.id.hashCode() * 31 + cycleSeed * 17).let { Math.abs(it) % 100 }
        val succeeded = dice < successChancePct

        // The upper bound is at least 2.0, which is above the 1.5 floor, so coerceIn never gets an
        // empty range. Example: balance 20 gives a cap of 5, so a cost of 8 stakes 5. A balance of
        // 4 gives a cap of 2.
        val baseStakeUsd = opportunity.estimatedCostUsd.coerceIn(1.5, (metrics.currentPaperBalanceUsd * 0.25).coerceAtLeast(2.0))
        // The fee is charged on every cycle at the netDelta step, win or miss. For staking and
        // shield, a miss also sets grossPnl to -fee, so it costs twice the fee.
        val fee = (opportunity.division.defaultPlatformFeePct / 100.0) * baseStakeUsd

        val grossPnl = when (opportunity.division) {
            IncomeDivision.SOLANA_LIQUID_STAKING -> {
                if (succeeded) {
                    // APY is floored at 7% and three months of yield are paid at once. Example:
                    // stake 5 at 6% APY uses 7%, giving 5 * 0.07 / 12 * 3 = 0.0875.
                    val monthlyRate = opportunity.apyPct.coerceAtLeast(7.0) / 100.0 / 12.0
                    (baseStakeUsd * monthlyRate) * 3.0
                } else {
                    -fee
                }
            }
            IncomeDivision.SOLANA_STABLE_SHIELD -> {
                if (succeeded) baseStakeUsd * 0.018 else -fee
            }
            IncomeDivision.SOLANA_QUANT_SWAPS -> {
                if (succeeded) baseStakeUsd * 0.085 else -(baseStakeUsd * 0.045)
            }
        }

        val netDelta = grossPnl - fee
        // The balance never goes below 0. At 0, drawdown reads 100% whenever the peak is above 0.
        val nextBalance = (metrics.currentPaperBalanceUsd + netDelta).coerceAtLeast(0.0)
        val nextPeak = max(metrics.peakPaperBalanceUsd, nextBalance)
        // Example: peak 20 and balance 15 give a 25% drawdown.
        val drawdownNow = if (nextPeak > 0) ((nextPeak - nextBalance) / nextPeak) * 100.0 else 0.0
        val nextMaxDrawdown = max(metrics.maxDrawdownPct, drawdownNow)

        val nextMetrics = metrics.copy(
            currentPaperBalanceUsd = nextBalance,
            peakPaperBalanceUsd = nextPeak,
            totalGrossEarnedUsd = metrics.totalGrossEarnedUsd + grossPnl.coerceAtLeast(0.0),
            totalCostsAndFeesUsd = metrics.totalCostsAndFeesUsd + fee + if (grossPnl < 0) kotlin.math.abs(grossPnl) else 0.0,
            completedSuccessCount = metrics.completedSuccessCount + if (succeeded) 1 else 0,
            missedAttemptCount = metrics.missedAttemptCount + if (succeeded) 0 else 1,
            maxDrawdownPct = nextMaxDrawdown
        )

        val updatedOpp = opportunity.copy(
            status = if (succeeded) OpportunityStatus.EXECUTED_PAPER else OpportunityStatus.MISSED_PAPER,
            assignedAgentCallsign = assignedAgent.callsign,
            deliverableTitle = dTitle,
            deliverableContent = dBody,
            netRealizedPaperUsd = netDelta
        )

        val summary = "[PAPER ${if (succeeded) "WIN" else "STOP"}] ${assignedAgent.callsign} SOL -> ${opportunity.tokenSymbol} -> SOL • Net ${"%+.2f".format(Locale.US, netDelta)} USD"
        return PaperCycleOutcome(updatedOpp, nextMetrics, netDelta, succeeded, summary)
    }

    fun buildVetoLog(
        opportunity: OpportunityItem,
        verdict: VetoVerdict
    ): VetoDecisionLog {
        return VetoDecisionLog(
            id = UUID.randomUUID().toString(),
            opportunityTitle = opportunity.title,
            division = opportunity.division,
            ruleTriggered = verdict.ruleTriggered,
            reason = verdict.reason,
            capitalProtectedUsd = opportunity.estimatedCostUsd.coerceAtLeast(3.0)
        )
    }

    data class LiveTrailingExitDecision(
        val shouldExitToSol: Boolean,
        val isProfitExit: Boolean,
        val updatedPeakPriceUsd: Double,
        val currentPnlPct: Double,
        val activeFloorPct: Double?,
        val reason: String
    )

    fun evaluateLiveTrailingProfitExit(
        entryPriceUsd: Double,
        priorPeakPriceUsd: Double,
        currentPriceUsd: Double
    ): LiveTrailingExitDecision {
        /**
         * Non-positive prices return the prior peak unchanged and never exit.
         */
        if (entryPriceUsd <= 0.0 || currentPriceUsd <= 0.0) {
            return LiveTrailingExitDecision(false, false, priorPeakPriceUsd, 0.0, null, "Awaiting valid live price")
        }

        /**
         * The peak never falls below entry or the current price, so peakPct >= 0 and peakPct >=
         * pnlPct.
         */
        val peak = max(max(priorPeakPriceUsd, entryPriceUsd), currentPriceUsd)

        val pnlPct = ((currentPriceUsd - entryPriceUsd) / entryPriceUsd) * 100.0
        val peakPct = ((peak - entryPriceUsd) / entryPriceUsd) * 100.0

        val activeFloor = when {
            // Example: a peak of +6% gives a floor of +4.8%, and +4.5% gives +3.3%.
            peakPct >= 4.5 -> max(2.8, peakPct - 1.2)
            peakPct >= 2.8 -> 1.6
            else -> null
        }

        /**
         * The floor check runs before the stop-loss. Once armed, the floor is at least 1.6, so any
         * drop to -3% or lower exits here with isProfitExit true, whatever the sign of pnlPct.
         */
        if (activeFloor != null && pnlPct <= activeFloor) {
            val reason = "Trailing Profit Lock hit %+.2f%% (Peak %+.1f%%, Floor %+.1f%%)".format(Locale.US, pnlPct, peakPct, activeFloor)
            return LiveTrailingExitDecision(true, true, peak, pnlPct, activeFloor, reason)
        }

        // Hard 3.0% capital shield safety stop loss
        if (pnlPct <= -3.0) {
            val reason = "Capital Shield Stop-Loss hit %+.2f%% (-3.0%% cap)".format(Locale.US, pnlPct)
            return LiveTrailingExitDecision(true, false, peak, pnlPct, -3.0, reason)
        }

        val status = if (activeFloor != null) {
            "Riding runner %+.2f%% (Green floor armed at %+.1f%%)".format(Locale.US, pnlPct, activeFloor)
        } else {
            "Monitoring %+.2f%% (SL -3.0%%, Green lock arms at +2.8%%)".format(Locale.US, pnlPct)
        }
        /**
         * When no exit happens, isProfitExit just reports whether pnlPct >= 0.
         */
        return LiveTrailingExitDecision(false, pnlPct >= 0.0, peak, pnlPct, activeFloor, status)
    }
}
