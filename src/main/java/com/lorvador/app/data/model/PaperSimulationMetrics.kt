/*
 * Holds the running totals of a paper-trading simulation and derives profit, ROI, win rate, goal
 * progress and live-readiness from them. Every derived value is a getter, so it is recomputed on
 * each read and always matches the stored fields of that instance.
 */
package com.lorvador.app.data.model

import kotlin.ranges.coerceIn

data class PaperSimulationMetrics(
    val startingBudgetUsd: Double = 15.0,
    val targetGoalUsd: Double = 50_000.0,
    val currentPaperBalanceUsd: Double = 15.0,
    val peakPaperBalanceUsd: Double = 15.0,
    val totalGrossEarnedUsd: Double = 0.0,
    val totalCostsAndFeesUsd: Double = 0.0,
    val completedSuccessCount: Int = 0,
    val missedAttemptCount: Int = 0,
    val maxDrawdownPct: Double = 0.0,
    val requiredCyclesForLiveGate: Int = 10,
    val hasPassedPaperGate: Boolean = false
) {
    val totalAttempts: Int get() = completedSuccessCount + missedAttemptCount
    val netProfitUsd: Double get() = currentPaperBalanceUsd - startingBudgetUsd
    /**
     * With the defaults, a balance of 30.0 gives a net profit of 15.0 and an ROI of 100%. A zero
     * or negative budget yields 0 rather than dividing by it.
     */
    val netRoiPct: Double get() = if (startingBudgetUsd > 0.0) (netProfitUsd / startingBudgetUsd) * 100.0 else 0.0
    val winRatePct: Double get() = if (totalAttempts > 0) (completedSuccessCount.toDouble() / totalAttempts.toDouble()) * 100.0 else 0.0
    
    /**
     * The result is clamped to 0..1, so a balance above the goal reads as 1 and a negative balance
     * reads as 0.
     */
    val goalProgressFraction: Float get() {
        return if (targetGoalUsd > 0.0) {
            (currentPaperBalanceUsd / targetGoalUsd).toFloat().coerceIn(0f, 1f)
        } else 0f
    }

    // Ready once the paper gate was passed, or enough profitable cycles meet the win-rate and drawdown limits
    val isProvenReadyForLive: Boolean get() {
        return hasPassedPaperGate || (
            totalAttempts >= requiredCyclesForLiveGate && 
            netProfitUsd > 0.0 && 
            winRatePct >= 65.0 && 
            maxDrawdownPct <= 20.0
        )
    }
}
