/*
 * Immutable record of one worker agent: its division, engine, status, counters and paper and live
 * earnings. Only id, callsign, roleTitle, division and specialtyPrompt lack defaults, and
 * createdAtMs defaults to the moment each instance is built.
 */
package com.lorvador.app.data.model

data class AiWorkerAgent(
    val id: String,
    val callsign: String,
    val roleTitle: String,
    val division: IncomeDivision,
    val runtimeEngine: String = "Solana On-Chain Jupiter Engine",
    val specialtyPrompt: String,
    val status: AgentStatus = AgentStatus.ACTIVE,
    val efficiencyScore: Int = 88,
    val tasksCompleted: Int = 0,
    val paperEarnedUsd: Double = 0.0, // Paper accumulated profit
    val liveEarnedSol: Double = 0.0,
    val vetoesTriggered: Int = 0,
    val recruitedBy: String = "APEX-01 DIRECTOR",
    val isCustomUserCreated: Boolean = false,
    val lastActionSummary: String = "Monitoring live Solana Mainnet routes...",
    val createdAtMs: Long = System.currentTimeMillis()
)
