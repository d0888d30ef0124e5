package com.lorvador.app.data.model

import com.lorvador.app.data.remote.LiveAppUpdateInfo
import com.lorvador.app.data.remote.MultiAiCouncilReport
import com.lorvador.app.data.remote.OwnerNetworkSnapshot
import com.lorvador.app.data.remote.SignalBroadcastState
import com.lorvador.app.data.remote.SupportChatMessage

/**
 * Immutable screen state where every field has a default, so a bare constructor call gives a valid
 * start: paper simulation mode, nothing running or scanning, empty lists and a blank search. The
 * support chat alone starts non-empty, holding one welcome message. A null division filter, banner
 * or selected opportunity means none is set. Being a data class, it is changed through copy(), and
 * equality compares every field.
 */
data class LorvaDorUiState(
    // Core Operations Status
    val executionMode: ExecutionMode = ExecutionMode.PAPER_SIMULATION,
    val isAutoPilotRunning: Boolean = false,
    val isScanningWeb: Boolean = false,

    // Head Agent Briefing
    val headAgentBriefing: HeadAgentBriefing = HeadAgentBriefing(),

    // Firewall Settings
    val firewallConfig: VetoFirewallConfig = VetoFirewallConfig(),

    // Simulator Metrics
    val paperMetrics: PaperSimulationMetrics = PaperSimulationMetrics(),

    // Live Vault Metrics
    val liveVaultMetrics: LiveVaultMetrics = LiveVaultMetrics(),

    // AI Workers
    val agents: List<AiWorkerAgent> = emptyList(),

    // Board of Opportunities
    val opportunities: List<OpportunityItem> = emptyList(),

    // Auditing Firewall Veto logs
    val vetoLogs: List<VetoDecisionLog> = emptyList(),

    // Transactions Ledger
    val transactions: List<TreasuryTransaction> = emptyList(),

    // Treasury Wallet State
    val walletState: TreasuryWalletState = TreasuryWalletState(),

    // Security Lock State
    val securityState: SecurityVaultState = SecurityVaultState(),

    // Multi-AI council report
    val multiAiCouncil: MultiAiCouncilReport = MultiAiCouncilReport(),
    val connectedExternalAiCount: Int = 0,
    val isConsultingAiCouncil: Boolean = false,

    // Signal broadcast state
    val signalBroadcastState: SignalBroadcastState = SignalBroadcastState(),

    // Owner network snapshot
    val ownerNetworkSnapshot: OwnerNetworkSnapshot = OwnerNetworkSnapshot(),

    // Support chat messages, starting with a welcome message
    val supportMessages: List<SupportChatMessage> = listOf(
        SupportChatMessage(
            "welcome_support",
            false,
            "Welcome to LorvaDor 24/7 AI Support! Ask me how to deposit SOL, withdraw funds, understand swap fees, or track your live earnings."
        )
    ),
    val isSupportThinking: Boolean = false,

    // In-app update: the newer release found, and its download
    val availableUpdate: LiveAppUpdateInfo? = null,
    val isInstallingUpdate: Boolean = false,
    val updateProgressPct: Int = 0,
    val updateStatusMessage: String? = null,

    // Filters & UI Selectors
    val selectedDivisionFilter: IncomeDivision? = null,
    val opportunitySearchQuery: String = "",
    val statusBanner: String? = null,
    val selectedOpportunityForSheet: OpportunityItem? = null
)
