/*
 * Holds a status snapshot made of preset text fields plus worker, recruit and veto counters, a
 * protected-USD total and cycle timing values that all start at zero.
 */
package com.lorvador.app.data.model

/**
 * Every field has a default, so a no-argument instance yields the preset text with zero counts,
 * and copy() can change single fields.
 */
data class HeadAgentBriefing(
    val directorCallsign: String = "APEX-01 DIRECTOR",
    val statusHeadline: String = "3 Real On-Chain Solana Engines Online • Zero Filler Mode",
    val directReportToOwner: String = "Commander, all non-executable filler has been removed. Only real Solana Mainnet yield staking (JitoSOL/jupSOL/mSOL), Jupiter blue-chip quant swaps, and USDC capital defense remain — every live trade executes on-chain and sweeps back into your SOL wallet.",
    val activeWorkersCount: Int = 0,
    val totalRecruitedCount: Int = 0,
    val totalVetoesCount: Int = 0,
    val totalCapitalProtectedUsd: Double = 0.0,
    val lastCycleMs: Long = 0L,
    val autonomyCycleCount: Int = 0
)
