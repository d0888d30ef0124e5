package com.lorvador.app.data.model

/** Capital preservation rules */
data class VetoFirewallConfig(
    val maxSingleTaskCostUsd: Double = 4.0,
    val maxDailySpendUsd: Double = 15.0,
    val minRoiScoreRequired: Int = 62,
    val maxRiskScoreAllowed: Int = 48,
    val capitalPreservationFloorPct: Double = 70.0,
    val autoRecruitEnabled: Boolean = true,
    val maxFleetSize: Int = 24,
    val requireOwnerSignOffForLive: Boolean = true,
    val autoConvertEarningsToSol: Boolean = true
)
