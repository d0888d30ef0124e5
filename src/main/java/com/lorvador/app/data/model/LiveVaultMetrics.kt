/*
 * Stores vault trade totals and converts earned SOL to USD.
 */
package com.lorvador.app.data.model

/**
 * On-chain trade metrics of the live vault.
 */
data class LiveVaultMetrics(
    val baselineSolAtSwitch: Double = 0.0,
    val verifiedOnChainEarnedSol: Double = 0.0,
    val liveSwapsExecutedCount: Int = 0,
    val lastSolSweepAtMs: Long = 0L
) {
    /**
     * The price is floored at 1.0, so 2.0 SOL at price 0.5 reports 2.0.
     */
    fun verifiedOnChainEarnedUsd(solPriceUsd: Double): Double = verifiedOnChainEarnedSol * solPriceUsd.coerceAtLeast(1.0)
}
