/*
 * Sits between the app's screens and its Solana wallet, opportunity scanner, security vault, AI
 * clients and signal broadcaster, and exposes all of them through one LorvaDorUiState flow that
 * each public method changes with copy-based updates. Most public entry points launch a coroutine
 * on IO or Default and hand the work to a private suspend twin. Every path that signs a swap or a
 * rent reclaim holds liveSwapMutex. The suspend twins do not take the lock themselves, so the
 * autopilot can call them while it already holds it. Per-mint entry, peak and loss-cooldown maps
 * drive the live autopilot's trailing exits and entries, while paper mode runs simulated trades
 * through LorvaDorEngine. persistLiveState writes the mode, live vault metrics, those maps and the
 * agent roster to preferences after most changes, and init reads them back before the first
 * background refresh.
 */
package com.lorvador.app.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.AgentStatus
import com.lorvador.app.data.model.AiWorkerAgent
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.LiveVaultMetrics
import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import com.lorvador.app.data.remote.CapitalAiSupportBot
import com.lorvador.app.data.remote.ExternalAiCouncilClient
import com.lorvador.app.BuildConfig
import com.lorvador.app.data.remote.LiveAppUpdateClient
import com.lorvador.app.data.remote.LiveOpportunityRepository
import com.lorvador.app.data.remote.OwnerNetworkMonitor
import com.lorvador.app.data.remote.SignalBroadcastState
import com.lorvador.app.data.security.OwnerSecurityVault
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import com.lorvador.app.engine.LorvaDorEngine
import com.lorvador.app.widget.CapitalWidgetStore
import com.lorvador.app.worker.SignalBroadcastWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.TreasuryTransaction
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.UUID
import com.lorvador.app.data.model.PaperSimulationMetrics
import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.data.remote.ExternalAiProvider
import com.lorvador.app.data.remote.SignalCandidate
import com.lorvador.app.data.remote.SupportChatMessage

// ══════════════════════════════════════════════════════════════════════════════
// ViewModel
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Holds the live trading state and runs on-chain swaps for opportunities, with their outcomes kept
 * in a single UI state flow.
 * Holds the treasury UI state and ties wallet operations to their security events and transaction
 * log.
 */
class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Source for each web scan. Whatever it returns replaces the opportunity list wholesale, so an
     * opportunity it stops returning drops out of the state along with its status.
     */
    private val repo = LiveOpportunityRepository()
    /**
     * Keeps the external AI provider keys. connectedProvidersCount is read at init and after every
     * key save to fill connectedExternalAiCount, and consultMultiAiCouncil builds the council
     * report.
     */
    private val aiCouncilClient = ExternalAiCouncilClient(application)
    /**
     * Owns the broadcast config, post history and post counters in its own storage. After each
     * publish or test, this view model reloads them from here instead of keeping its own copies.
     * Its saved config also supplies the bot token and channel used by the network monitor
     * refresh.
     */
    private val signalBroadcaster = AffiliateSignalBroadcaster(application)
    /**
     * Fetches the owner network snapshot and stores the repo slug that the update check also
     * reads.
     */
    private val ownerNetworkMonitor = OwnerNetworkMonitor(application)
    private val updateClient = LiveAppUpdateClient(application)
    private val aiSupportBot = CapitalAiSupportBot(application)
    /**
     * Performs every wallet call: Jupiter swaps, SOL transfers, rent reclaims, and balance, price
     * and SPL holding reads.
     */
    private val walletManager = SolanaTreasuryManager(application)
    /**
     * Each recordSecurityEvent, lock and PIN call returns a complete new security state, which is
     * copied into securityState as it is.
     */
    private val securityVault = OwnerSecurityVault(application)
    /**
     * Private preferences file that persistLiveState writes and init reads back. It holds the
     * execution mode, live vault metrics, the three per-mint maps as JSON, and the agent roster.
     */
    private val statePrefs: SharedPreferences =
        application.applicationContext.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The single source of UI state. Every change goes through update with copy, so readers of
     * uiState always see a whole state object.
     */
    private val _uiState = MutableStateFlow(LorvaDorUiState())
    val uiState: StateFlow<LorvaDorUiState> = _uiState.asStateFlow()
    // Serialises live on-chain swaps so only one runs at a time
    private val liveSwapMutex = Mutex()
    /**
     * Handle of the running autopilot loop. toggleAutoPilot cancels it before starting a new one,
     * so at most one loop launched by this class runs at a time.
     */
    private var autoPilotJob: Job? = null

    /**
     * Time of the last swap the autopilot chose itself, used for the 45-second spacing between
     * automatic exits and entries. It starts at 0 and is not persisted, so after a restart the
     * first eligible cycle may swap at once. Manual swaps do not set it.
     */
    @Volatile
    private var lastLiveAutoSwapAtMs: Long = 0L

    /**
     * Cycle number passed to each paper simulation and incremented after use, starting at 1. Both
     * the autopilot paper branch and executeOpportunityInPaper use it, and it restarts at 1 with
     * each new view model.
     */
    private var simCycleCounter = 1
    /**
     * Keyed by mint; ConcurrentHashMap allows access from several coroutines, and persistLiveState
     * iterates these maps while they may change.
     * liveEntryPriceByMint — Maps each actual Mint address to its precise execution calibration price.
     * livePeakPriceByMint  — Maps each actual Mint address to its maximum calibration tracking levels.
     */
    private val liveEntryPriceByMint = ConcurrentHashMap<String, Double>()
    private val livePeakPriceByMint = ConcurrentHashMap<String, Double>()
    /**
     * Values are epoch-millisecond deadlines, compared against System.currentTimeMillis() on
     * restore.
     */
    // Live Trade Loss-Cooldown Map (30m)
    private val lossCooldownUntilByMint = ConcurrentHashMap<String, Long>()

    /**
     * Preference file name and keys. Renaming any of them makes earlier saved values unreadable.
     * init then falls back to paper mode, zeroed live metrics, empty maps and the starter fleet.
     */
    companion object {
        private const val STATE_PREFS_NAME = "lorvador_live_state_store"
        private const val KEY_EXEC_MODE = "exec_mode"
        private const val KEY_LIVE_BASELINE_SOL = "live_baseline_sol"
        private const val KEY_LIVE_EARNED_SOL = "live_earned_sol"
        private const val KEY_LIVE_SWAP_COUNT = "live_swap_count"
        private const val KEY_LIVE_LAST_SWEEP = "live_last_sweep"
        // Each of these three keys holds a JSON object from mint to value. Entry and peak values
        // are USD prices taken from scanned opportunities.
        private const val KEY_LIVE_ENTRIES = "live_entries_json"
        private const val KEY_LIVE_PEAKS = "live_peaks_json"
        private const val KEY_LOSS_COOLDOWNS = "loss_cooldowns_json"
        // JSON array of agent objects in the layout written by persistLiveState and parsed by
        // loadPersistedAgents, so the two must change together.
        private const val KEY_AGENTS_JSON = "agents_json"
    }

    /**
     * The order here matters. Restored agents and the wallet are needed by the first state update.
     * The background refresh is launched only after that update has put the wallet info into
     * state, because the balance refresh returns early without a public address.
     */
    init {
        // Falls back to the engine's starter fleet when nothing was saved, when the JSON could not
        // be parsed, or when every saved entry was skipped for an unknown division.
        val restoredAgents = loadPersistedAgents().ifEmpty { LorvaDorEngine.defaultStarterFleet() }

        // Wallet setup
        val createdWallet = walletManager.getOrCreateWallet()
        val initialSecState = securityVault.loadInitialState()
        // Fills the entry, peak and cooldown maps before any cycle or refresh can read them. It
        // runs outside the state update because those maps live outside the UI state.
        restorePersistedLiveState()
        // A saved name that matches no ExecutionMode makes valueOf throw, and runCatching turns
        // that into paper mode. A missing key gives the same default.
        val restoredMode = runCatching {
            ExecutionMode.valueOf(statePrefs.getString(KEY_EXEC_MODE, ExecutionMode.PAPER_SIMULATION.name) ?: ExecutionMode.PAPER_SIMULATION.name)
        }.getOrDefault(ExecutionMode.PAPER_SIMULATION)
        // Doubles are stored as their raw bit patterns in long preferences
        val restoredLiveMetrics = LiveVaultMetrics(
            baselineSolAtSwitch = Double.fromBits(statePrefs.getLong(KEY_LIVE_BASELINE_SOL, 0.0.toRawBits())),
            verifiedOnChainEarnedSol = Double.fromBits(statePrefs.getLong(KEY_LIVE_EARNED_SOL, 0.0.toRawBits())),
            liveSwapsExecutedCount = statePrefs.getInt(KEY_LIVE_SWAP_COUNT, 0),
            lastSolSweepAtMs = statePrefs.getLong(KEY_LIVE_LAST_SWEEP, 0L)
        )

        // Initialize broadcasting engine state
        val initialBroadcastConfig = signalBroadcaster.loadConfig()
        // The publishing and scanning flags start false because nothing is in flight after
        // construction. History, counters and the last post come from the broadcaster's storage.
        // The status note depends on autoBroadcastEnabled together with isTelegramReady, the same
        // pair that decides whether the worker is scheduled just below.
        val initialBroadcastState = SignalBroadcastState(
            config = initialBroadcastConfig,
            history = signalBroadcaster.loadHistory(),
            totalPostsSent = signalBroadcaster.loadTotalPostsSent(),
            lastPostedSymbol = signalBroadcaster.loadLastPostedSymbol(),
            lastPostedAtMs = signalBroadcaster.loadLastPostedAtMs(),
            isPublishing = false,
            isScanningSignals = false,
            lastStatusNote = if (initialBroadcastConfig.autoBroadcastEnabled && initialBroadcastConfig.isTelegramReady) {
                "24/7 Autonomous Broadcaster ACTIVE (every ${initialBroadcastConfig.intervalMinutes}m -> ${initialBroadcastConfig.telegramChannelId})."
            } else {
                "Connect Telegram Bot Token + Channel + SOL/USDT referral links to activate 24/7 autonomous posting."
            }
        )
        // Startup syncs the worker schedule with the loaded broadcast config.
        SignalBroadcastWorker.syncSchedule(
            getApplication(),
            enabled = initialBroadcastConfig.autoBroadcastEnabled && initialBroadcastConfig.isTelegramReady,
            intervalMinutes = initialBroadcastConfig.intervalMinutes
        )

        // One update installs everything restored. Active workers are agents that are neither
        // PAUSED nor RETIRED, the same rule every roster change below applies.
        _uiState.update {
            it.copy(
                agents = restoredAgents,
                executionMode = restoredMode,
                liveVaultMetrics = restoredLiveMetrics,
                walletState = it.walletState.copy(info = createdWallet),
                securityState = initialSecState,
                connectedExternalAiCount = aiCouncilClient.connectedProvidersCount(),
                signalBroadcastState = initialBroadcastState,
                headAgentBriefing = it.headAgentBriefing.copy(
                    activeWorkersCount = restoredAgents.count { a -> a.status != AgentStatus.PAUSED && a.status != AgentStatus.RETIRED },
                    totalRecruitedCount = restoredAgents.size
                )
            )
        }

        // Runs the first sync silently, so no banner appears on launch. The steps run one after
        // another in a single coroutine: wallet balance first, then the opportunity scan (which in
        // live mode reads the freshly fetched portfolio value), then signal candidates, then the
        // network monitor.
        viewModelScope.launch(Dispatchers.IO) {
            refreshWalletBalanceSuspend(silent = true)
            scanAllWebOpportunitiesSuspend(silent = true)
            scanBroadcastSignalsSuspend(silent = true)
            refreshOwnerNetworkMonitorSuspend(silent = true)
        }
    }

    /**
     * Writes a snapshot of the current state and the three per-mint maps to preferences, then
     * refreshes the widget store. Everything is inside runCatching, so a serialisation or widget
     * error is dropped without notice. The widget sync is skipped when an earlier step throws.
     */
    private fun persistLiveState() {
        runCatching {
            val state = _uiState.value
            val entries = JSONObject()
            // Each value is written under its mint as key, so the stored object mirrors the map
            // with one entry per mint.
            liveEntryPriceByMint.forEach { (mint, value) -> entries.put(mint, value) }

            val peaks = JSONObject()
            livePeakPriceByMint.forEach { (mint, value) -> peaks.put(mint, value) }

            val cooldowns = JSONObject()
            lossCooldownUntilByMint.forEach { (mint, value) -> cooldowns.put(mint, value) }

            // Only these eleven agent fields are stored. paperEarnedUsd, lastActionSummary and
            // createdAtMs are not, so after a restart they take whatever values AiWorkerAgent
            // gives them when omitted.
            val agentsArr = JSONArray()
            state.agents.forEach { agent ->
                val obj = JSONObject().apply {
                    put("id", agent.id)
                    put("callsign", agent.callsign)
                    put("roleTitle", agent.roleTitle)
                    put("division", agent.division.name)
                    put("runtimeEngine", agent.runtimeEngine)
                    put("specialtyPrompt", agent.specialtyPrompt)
                    put("status", agent.status.name)
                    put("efficiencyScore", agent.efficiencyScore)
                    put("tasksCompleted", agent.tasksCompleted)
                    put("isCustom", agent.isCustomUserCreated)
                    put("recruitedBy", agent.recruitedBy)
                }
                agentsArr.put(obj)
            }

            // All keys go through one editor and apply. They are committed together in memory and
            // written to disk in the background without blocking the caller.
            statePrefs.edit()
                .putString(KEY_EXEC_MODE, state.executionMode.name)
                .putLong(KEY_LIVE_BASELINE_SOL, state.liveVaultMetrics.baselineSolAtSwitch.toRawBits())
                .putLong(KEY_LIVE_EARNED_SOL, state.liveVaultMetrics.verifiedOnChainEarnedSol.toRawBits())
                .putInt(KEY_LIVE_SWAP_COUNT, state.liveVaultMetrics.liveSwapsExecutedCount)
                .putLong(KEY_LIVE_LAST_SWEEP, state.liveVaultMetrics.lastSolSweepAtMs)
                .putString(KEY_LIVE_ENTRIES, entries.toString())
                .putString(KEY_LIVE_PEAKS, peaks.toString())
                .putString(KEY_LOSS_COOLDOWNS, cooldowns.toString())
                .putString(KEY_AGENTS_JSON, agentsArr.toString())
                .apply()
            
            // Runs after the preference write is queued, using the same state snapshot taken at
            // the start of the method.
            CapitalWidgetStore.syncFromUiState(getApplication(), state)
        }
    }

    /**
     * Parses the three JSON maps back in the order entries, peaks, cooldowns. They share one
     * runCatching, so a parse error in one leaves every later map empty.
     */
    private fun restorePersistedLiveState() {
        runCatching {
            // A missing key reads as an empty object, so a first launch restores nothing.
            val entries = JSONObject(statePrefs.getString(KEY_LIVE_ENTRIES, "{}") ?: "{}")
            entries.keys().forEach { key ->
                val value = entries.optDouble(key, 0.0)
                // Only positive prices are restored. Zero, negative and unparseable values are
                // dropped, so a zero entry price never reaches the trailing exit check.
                if (value > 0.0) liveEntryPriceByMint[key] = value
            }
            val peaks = JSONObject(statePrefs.getString(KEY_LIVE_PEAKS, "{}") ?: "{}")
            peaks.keys().forEach { key ->
                val value = peaks.optDouble(key, 0.0)
                if (value > 0.0) livePeakPriceByMint[key] = value
            }
            // Only cooldowns that have not yet expired are restored
            val nowMs = System.currentTimeMillis()
            val cooldowns = JSONObject(statePrefs.getString(KEY_LOSS_COOLDOWNS, "{}") ?: "{}")
            cooldowns.keys().forEach { key ->
                val value = cooldowns.optLong(key, 0L)
                if (value > nowMs) lossCooldownUntilByMint[key] = value
            }
        }
    }

    /**
     * Rebuilds the agent roster from the saved JSON array. Any parsing error returns an empty
     * list, which init replaces with the starter fleet.
     */
    private fun loadPersistedAgents(): List<AiWorkerAgent> {
        return runCatching {
            val raw = statePrefs.getString(KEY_AGENTS_JSON, null) ?: return emptyList()
            val arr = JSONArray(raw)
            val list = mutableListOf<AiWorkerAgent>()
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped.
                val obj = arr.optJSONObject(i) ?: continue
                val divisionName = obj.optString("division")
                // An agent whose saved division matches no IncomeDivision is dropped entirely,
                // since every agent needs a division.
                val division = IncomeDivision.values().find { it.name == divisionName } ?: continue
                val statusName = obj.optString("status")
                // An unknown or missing status restores as ACTIVE, which then counts the agent as
                // an active worker.
                val status = AgentStatus.values().find { it.name == statusName } ?: AgentStatus.ACTIVE

                list.add(
                    AiWorkerAgent(
                        id = obj.optString("id"),
                        callsign = obj.optString("callsign"),
                        roleTitle = obj.optString("roleTitle"),
                        division = division,
                        runtimeEngine = obj.optString("runtimeEngine", "Solana On-Chain Jupiter Engine"),
                        specialtyPrompt = obj.optString("specialtyPrompt"),
                        status = status,
                        efficiencyScore = obj.optInt("efficiencyScore", 88),
                        tasksCompleted = obj.optInt("tasksCompleted", 0),
                        isCustomUserCreated = obj.optBoolean("isCustom", false),
                        recruitedBy = obj.optString("recruitedBy", "APEX-01 DIRECTOR")
                    )
                )
            }
            list
        }.getOrElse { emptyList() }
    }

    /**
     * Fire-and-forget wrapper on IO. Callers get no result and learn the outcome only through
     * uiState.
     */
    fun scanAllWebOpportunities(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            scanAllWebOpportunitiesSuspend(silent)
        }
    }

    /**
     * Fetches opportunities, then re-runs the veto firewall on each one against current equity,
     * rebuilding opportunities, veto logs and briefing counts in one update. The firewall is
     * applied afresh on every scan, so an opportunity approved earlier can be vetoed now, and the
     * reverse.
     */
    private suspend fun scanAllWebOpportunitiesSuspend(silent: Boolean = false) {
        // Set before the fetch. A failed fetch is caught below, so the final update always clears
        // this flag.
        _uiState.update { it.copy(isScanningWeb = true) }
        // A failed fetch falls back to an empty list
        val liveOpps = runCatching { repo.scanAllWebOpportunities() }.getOrDefault(emptyList())
        // Everything from here runs inside one update. The firewall therefore sees execution mode,
        // wallet and paper metrics from the same state as the list it replaces. An empty fetch
        // leaves the opportunity list empty.
        _uiState.update { currentState ->
            val config = currentState.firewallConfig
            val vLogs = currentState.vetoLogs.toMutableList()
            // Indexed by id so a fetched opportunity can carry over its live approval and last
            // transaction signature from the previous scan.
            val existingById = currentState.opportunities.associateBy { it.id }

            // Re-evaluate every fetched opportunity against the veto firewall
            val updatedOpps: List<OpportunityItem> = liveOpps.map { originalOpp ->
                val existingState = existingById[originalOpp.id]
                // Equity passed to the firewall. In live mode it is the wallet's portfolio value
                // with a 15-dollar floor: 9.20 becomes 15.0, while 42.0 stays 42.0. In other modes
                // it is the current paper balance.
                val simulatedEquityUsd = if (currentState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) {
                    kotlin.math.max(currentState.walletState.totalPortfolioUsd, 15.0)
                } else {
                    currentState.paperMetrics.currentPaperBalanceUsd
                }
                // In live mode launch capital is fixed at 15 dollars. In paper mode it is the
                // paper starting budget, so the firewall compares equity against the budget the
                // simulation began with.
                val launchCapital = if (currentState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) 15.0 else currentState.paperMetrics.startingBudgetUsd

                val verdict = LorvaDorEngine.evaluateVetoFirewall(originalOpp, simulatedEquityUsd, launchCapital, config)
                if (verdict.isApproved) {
                    // Prefers an agent in the opportunity's division that is neither paused nor
                    // retired, then falls back to the first agent even if paused. With no agents
                    // at all, the deliverable is blank and the callsign shows APEX-01.
                    val matchedAgent = currentState.agents.find { it.division == originalOpp.division && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
                        ?: currentState.agents.firstOrNull()

                    val (deliverableTitle, deliverableContent) = if (matchedAgent != null) {
                        LorvaDorEngine.generateActionableDeliverable(originalOpp, matchedAgent)
                    } else {
                        Pair("", "")
                    }

                    // An opportunity already bought live keeps APPROVED_LIVE across rescans. Every
                    // other approved opportunity becomes DELIVERABLE_READY, whatever status it had
                    // before.
                    originalOpp.copy(
                        status = if (existingState?.status == OpportunityStatus.APPROVED_LIVE) OpportunityStatus.APPROVED_LIVE else OpportunityStatus.DELIVERABLE_READY,
                        assignedAgentCallsign = matchedAgent?.callsign ?: "APEX-01",
                        deliverableTitle = deliverableTitle,
                        deliverableContent = deliverableContent,
                        lastTxSignature = existingState?.lastTxSignature
                    )
                } else {
                    // Veto logs are deduplicated by title, so a pool vetoed on every scan is
                    // logged once. New entries go to the front.
                    val alreadyLogged = vLogs.any { it.opportunityTitle == originalOpp.title }
                    if (!alreadyLogged) {
                        vLogs.add(0, LorvaDorEngine.buildVetoLog(originalOpp, verdict))
                    }
                    originalOpp.copy(
                        status = OpportunityStatus.VETOED,
                        assignedAgentCallsign = "APEX-01 VETO",
                        vetoReason = "${verdict.ruleTriggered}: ${verdict.reason}"
                    )
                }
            }

            // updatedScans holds only the approved items and feeds the headline counts. Vetoed
            // items still stay in opportunities, marked VETOED.
            val updatedScans = updatedOpps.filter { it.status != OpportunityStatus.VETOED }
            val vCount = updatedOpps.count { it.status == OpportunityStatus.VETOED }
            // The total and the veto count are taken from the full list before trimming, and only
            // the 30 newest entries are then kept. On the next scan, the sum is recomputed from
            // those 30 plus any new entries.
            val protectedUsd = vLogs.sumOf { it.capitalProtectedUsd }
            val trimmedLogs = vLogs.take(30)

            // When silent, the banner keeps whatever it showed, so background syncs never
            // overwrite an undismissed message.
            currentState.copy(
                isScanningWeb = false,
                headAgentBriefing = currentState.headAgentBriefing.copy(
                    statusHeadline = "${updatedScans.size} real Solana Jupiter routes ready • $vCount vetoed",
                    directReportToOwner = "Synced DeFiLlama Solana Staking APYs & DexScreener multi-currency pools. ${updatedScans.size} verified Jupiter routes ready; $vCount unsafe pools vetoed.",
                    totalVetoesCount = vLogs.size,
                    totalCapitalProtectedUsd = protectedUsd,
                    lastCycleMs = System.currentTimeMillis()
                ),
                opportunities = updatedOpps,
                vetoLogs = trimmedLogs,
                statusBanner = if (silent) currentState.statusBanner else "Synced ${updatedScans.size} live on-chain Solana swap routes."
            )
        }
    }

    /**
     * The loop below checks this same flag on every pass, so turning it off ends the loop even if
     * cancellation has not yet reached it.
     */
    fun toggleAutoPilot() {
        val newState = !_uiState.value.isAutoPilotRunning
        _uiState.update { it.copy(isAutoPilotRunning = newState, headAgentBriefing = it.headAgentBriefing.copy(statusHeadline = if (newState) "AUTO-PILOT ENGAGED (${it.executionMode.badge})" else "AUTO-PILOT STANDBY"), statusBanner = if (newState) "APEX-01 Auto-Pilot engaged (${it.executionMode.badge})." else "APEX-01 Auto-Pilot paused.") }
        // Any previous loop is cancelled both when stopping and when restarting, so repeated
        // toggles never leave two loops running.
        autoPilotJob?.cancel()
        if (newState) {
            // Runs a cycle, then waits 6 seconds. The gap starts when a cycle ends, so a live
            // cycle that waits on the swap mutex lengthens the period.
            autoPilotJob = viewModelScope.launch(Dispatchers.Default) { while(isActive && _uiState.value.isAutoPilotRunning){ runAutonomousCycleInternal(); delay(6_000L) } }
        }
    }

    /**
     * Runs exactly one cycle in whatever mode is current. In live mode that cycle still scans and
     * refreshes, but it swaps only while the autopilot flag is on.
     */
    fun runSinglePaperCycleNow() { viewModelScope.launch(Dispatchers.Default) { runAutonomousCycleInternal() } }

    /* ══════════════════════════════════════════════════════════════
       DUAL-ENGINE AUTONOMOUS CYCLE (LIVE ONCHAIN & SIM PAPER)
       ══════════════════════════════════════════════════════════════ */

    private suspend fun runAutonomousCycleInternal() {
        // The mode is sampled once here. Switching mode while a cycle runs affects only the next
        // cycle.
        val currentState = _uiState.value
        // The whole live cycle runs under liveSwapMutex, so manual swaps, conversions and rent
        // reclaims queue behind it. Inside, only the unlocked suspend helpers are called: kotlinx
        // Mutex is not reentrant, so locking it again here would suspend forever.
        if (currentState.executionMode == ExecutionMode.LIVE_AUTONOMOUS) {
            // ── REAL-TIME ON-CHAIN TRADING ENGINE ──
            liveSwapMutex.withLock {
                // 1. Refresh live scanning & wallet stats automatically
                scanAllWebOpportunitiesSuspend(true)
                // Scan first, then wallet refresh, so the state read just below holds both the
                // newest opportunities and the newest balance and holdings.
                refreshWalletBalanceSuspend(true)

                val state = _uiState.value
                val nowMs = System.currentTimeMillis()

                // 1.5 SYNC LIVE VAULT STATE.
                val solBal = state.walletState.onChainBalanceSol ?: 0.0
                // The 1-dollar floor keeps the later products and divisions away from zero when
                // the price is unknown.
                val solPx = state.walletState.solPriceUsd.coerceAtLeast(1.0)
                // 0.005 SOL is held back and never counted as spendable. For example, a 0.1 SOL
                // balance at 150 dollars leaves 0.095 SOL, so vaultUsd is 14.25.
                val usableSol = (solBal - 0.005).coerceAtLeast(0.0)
                val vaultUsd = usableSol * solPx
                val heldAssets = state.walletState.heldAssets

                // Protected infrastructure mint sets
                val protectedInfraMints = setOf(
                    SolanaTreasuryManager.JITOSOL_MINT,
                    SolanaTreasuryManager.JUPSOL_MINT,
                    SolanaTreasuryManager.MSOL_MINT,
                    SolanaTreasuryManager.BSOL_MINT
                )

                // Held assets whose mint is in this set or in protectedInfraMints are skipped by
                // the trailing exit, so staked and stable holdings are never auto-swept.
                // protectedInfraMints also decides whether a staking position already exists.
                val stableMints = setOf(
                    SolanaTreasuryManager.USDC_MINT,
                    "Es5cZIlsfLEEuLtfJ7F7GUI9EMtPyY03CnHx6HinlGBT"
                )

                // Starts as the vault summary. If an exit or entry is chosen, it is cleared and
                // replaced with that action, and the final text becomes directReportToOwner.
                val logBuilder = StringBuilder()
                logBuilder.append(
                    String.format(
                        Locale.US,
                        "[LIVE VAULT] %.4f SOL ($%.2f) • %d SPL held • Trailing Ratchet & 1.4%% Spread Shield Armed.",
                        solBal, solBal * solPx, heldAssets.size
                    )
                )

                // Automatic trading needs three things: the autopilot flag on, no swap flagged in
                // progress, and at least 45 seconds since the last automatic swap. With 6-second
                // cycles, that allows at most one automatic swap in any 45-second span.
                if (state.isAutoPilotRunning && !state.walletState.isSwappingOnChain && (nowMs - lastLiveAutoSwapAtMs >= 45_000L)) {
                    // 2. TRAILING PROFIT EXIT MANAGER: first tracked holding whose exit gate fires
                    var exitCandidate: Pair<HeldOnChainAsset, LorvaDorEngine.LiveTrailingExitDecision>? = null

                    // Only tokens with a recorded entry price are managed. Entry prices come from
                    // successful buys through executeLiveOnChainSwapSuspend or from a restore, so
                    // other held tokens are left alone.
                    for (asset in heldAssets) {
                        if (asset.mint in protectedInfraMints || asset.mint in stableMints) continue
                        val entryPrice = liveEntryPriceByMint[asset.mint] ?: continue

                        // Watch live ticker
                        val itemOpp = state.opportunities.firstOrNull { it.tokenMint == asset.mint }
                        // The price comes from the matching scanned opportunity when one exists,
                        // otherwise from the holding's value per unit: 12 dollars over 400 tokens
                        // gives 0.03. With neither, the asset is skipped this cycle.
                        val priceUsd = when {
                            itemOpp != null -> itemOpp.priceUsd
                            asset.uiAmount > 0.0 && asset.estimatedUsd > 0.0 -> asset.estimatedUsd / asset.uiAmount
                            else -> 0.0
                        }
                        if (priceUsd <= 0.0) continue

                        // Without a recorded peak, the entry price serves as the starting peak.
                        val peakPrice = livePeakPriceByMint[asset.mint] ?: entryPrice
                        val decision = LorvaDorEngine.evaluateLiveTrailingProfitExit(
                            entryPriceUsd = entryPrice,
                            priorPeakPriceUsd = peakPrice,
                            currentPriceUsd = priceUsd
                        )
                        // The peak is written back for every evaluated asset, not only the one
                        // that exits, so the trailing high ratchets across cycles. It is persisted
                        // at the end of the cycle.
                        livePeakPriceByMint[asset.mint] = decision.updatedPeakPriceUsd

                        // Only the first asset whose decision says exit is handled. Others wait
                        // for later cycles, which the 45-second gate spaces out.
                        if (decision.shouldExitToSol) {
                            exitCandidate = asset to decision
                            break
                        }
                    }

                    if (exitCandidate != null) {
                        val (candidate, decision) = exitCandidate
                        // Stamped before the swap, so the spacing holds even if the conversion
                        // fails.
                        lastLiveAutoSwapAtMs = nowMs

                        // Clear trackings
                        liveEntryPriceByMint.remove(candidate.mint)
                        livePeakPriceByMint.remove(candidate.mint)
                        // A loss exit blocks re-entry into that mint for 30 minutes (1,800,000
                        // ms), which the quant entry filter below checks. A profit exit leaves no
                        // cooldown.
                        if (!decision.isProfitExit) {
                            lossCooldownUntilByMint[candidate.mint] = nowMs + (30 * 60_000L) // 30m loss repair cooldown
                        }
                        // Persisted before the swap, so the cleared tracking and any new cooldown
                        // survive even if the app stops during the conversion.
                        persistLiveState()

                        logBuilder.setLength(0)
                        logBuilder.append("[LIVE AUTO-SWEEP] ${candidate.symbol}: ${decision.reason} -> Sweeping 100% to native SOL!")

                        // Runs under the mutex this cycle already holds. autoReclaimRent is true,
                        // so empty token accounts are closed after a successful sale.
                        convertHeldAssetToSolSuspend(candidate, true)
                    } else if (vaultUsd >= 3.50 && heldAssets.size < 2) {
                        // 3. HUNT FOR NEW POSITIONS IF SOL CASH IS AVAILABLE
                        // Try to setup standard Yield (Staking) if we don't hold stake yet
                        val hasStaked = heldAssets.any { it.mint in protectedInfraMints }
                        // Entry runs only when no exit fired, spendable SOL is worth at least 3.50
                        // dollars, and fewer than two SPL assets are held. Without a staking
                        // position, it picks the non-vetoed liquid staking opportunity with the
                        // highest APY. Once staked, it looks for a quant swap instead.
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
                                    // A mint never stopped out has no entry and defaults to 0,
                                    // which any current time passes.
                                    val cdUntil = lossCooldownUntilByMint[it.tokenMint] ?: 0L
                                    // Quant candidates must pass all of these: not vetoed, ROI
                                    // score of at least 78, a five-minute change above 0.15, past
                                    // any loss cooldown, and not already held. The highest ROI
                                    // score wins.
                                    it.division == IncomeDivision.SOLANA_QUANT_SWAPS &&
                                    it.status != OpportunityStatus.VETOED &&
                                    it.roiScore >= 78 &&
                                    it.priceChange5mPct > 0.15 &&
                                    nowMs >= cdUntil &&
                                    heldAssets.none { asset -> asset.mint == it.tokenMint }
                                }
                                .maxByOrNull { it.roiScore }
                        }

                        // Spends 45 percent of spendable value, capped first by the firewall's
                        // per-task cost and then at 3.50, and raised to at least 2.0 last, so the
                        // floor beats the caps. For example, 14.25 gives 6.41; a 4.05 task cap
                        // brings that to 4.05, then 3.50. A vault of 3.50 gives 1.575, which is
                        // raised to 2.0.
                        if (targetOpp != null) {
                            // Deploy a bounded position
                            val usdToSpend = (vaultUsd * 0.45).coerceAtMost(state.firewallConfig.maxSingleTaskCostUsd)
                                    .coerceAtMost(3.50)
                                    .coerceAtLeast(2.0)

                            lastLiveAutoSwapAtMs = nowMs
                            logBuilder.setLength(0)
                            logBuilder.append(
                                String.format(
                                    Locale.US,
                                    "[LIVE AUTO-SWAP] Deploying $%.2f SOL -> %s (%s) via Jupiter v1 (<=1.4%% spread guard).",
                                    usdToSpend, targetOpp.tokenSymbol, targetOpp.division.shortName
                                )
                            )

                            // Called directly under the held mutex. That function clamps the
                            // amount again and applies its own 0.005 SOL minimum.
                            executeLiveOnChainSwapSuspend(targetOpp.id, usdToSpend)
                        }
                    }
                }

                // Advance briefing metadata
                _uiState.update { s ->
                    val updatedAgents = LorvaDorEngine.autoRecruitAgentIfNeeded(
                        s.agents, s.opportunities.filter { it.status != OpportunityStatus.VETOED }, s.firewallConfig
                    )?.let { s.agents + it } ?: s.agents
                    // Appends whatever autoRecruitAgentIfNeeded returns, based only on non-vetoed
                    // opportunities. The cycle count advances whether or not a swap happened.
                    s.copy(
                        agents = updatedAgents,
                        headAgentBriefing = s.headAgentBriefing.copy(
                            directReportToOwner = logBuilder.toString(),
                            autonomyCycleCount = s.headAgentBriefing.autonomyCycleCount + 1,
                            activeWorkersCount = updatedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED },
                            totalRecruitedCount = updatedAgents.size,
                            lastCycleMs = System.currentTimeMillis()
                        )
                    )
                }
                // Persisted while still holding the mutex, so the saved peaks and cooldowns match
                // this cycle's decisions.
                persistLiveState()
            }
            // Live mode never falls through to the paper simulation below.
            return
        }

        // ── PAPER SIMULATION OR READY-MODE AUTOPILOT ──
        _uiState.update { state ->
            val activeAgents = state.agents.filter { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
            // With no agent that is neither paused nor retired, the state is returned unchanged,
            // but persistLiveState still runs afterwards.
            if (activeAgents.isNotEmpty()) {
                // Look for pending tasks to process
                val pendingOpps = state.opportunities.filter { 
                    // Pending work is anything ready for delivery or just discovered.
                    it.status == OpportunityStatus.DELIVERABLE_READY || it.status == OpportunityStatus.DISCOVERED 
                }

                // Recruitment looks only at pending work here, unlike the live branch, which
                // passes every non-vetoed opportunity.
                val newAgent = LorvaDorEngine.autoRecruitAgentIfNeeded(state.agents, pendingOpps, state.firewallConfig)
                val allAgents = if (newAgent != null) state.agents + newAgent else state.agents

                // Picks the highest ROI score among pending items. If nothing is pending, it falls
                // back to the best non-vetoed opportunity, so a cycle still runs.
                val targetOpp = pendingOpps.maxByOrNull { it.roiScore } ?: state.opportunities.filter { it.status != OpportunityStatus.VETOED }.maxByOrNull { it.roiScore }

                if (targetOpp != null) {
                    // Prefers a non-paused, non-retired agent in the target's division, possibly
                    // the one just recruited. Otherwise it uses the first active agent, which
                    // exists because activeAgents was checked non-empty above.
                    val assignedAgent = allAgents.firstOrNull { it.division == targetOpp.division && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED } 
                        ?: activeAgents.first()

                    val sim = LorvaDorEngine.executePaperSimulation(targetOpp, assignedAgent, state.paperMetrics, simCycleCounter++)

                    val modifiedAgents = allAgents.map { a ->
                        if (a.id == assignedAgent.id) {
                            // The worker moves to PRODUCING, and efficiency moves one point per
                            // outcome within 55 to 99, so 99 stays 99 after a success. Only gains
                            // add to paperEarnedUsd, and the summary is cut to 90 characters.
                            a.copy(
                                status = AgentStatus.PRODUCING,
                                efficiencyScore = (a.efficiencyScore + (if (sim.succeeded) 1 else -1)).coerceIn(55, 99),
                                tasksCompleted = a.tasksCompleted + 1,
                                paperEarnedUsd = a.paperEarnedUsd + sim.netDeltaUsd.coerceAtLeast(0.0),
                                lastActionSummary = sim.summary.take(90)
                            )
                        } else a
                    }

                    // Converts the dollar result to SOL at the current price with a 1-dollar
                    // floor: a 0.60 gain at 150 dollars records 0.004 SOL.
                    val livePrice = state.walletState.solPriceUsd.coerceAtLeast(1.0)
                    // The new transaction goes in front, and the list is cut to the 50 newest.
                    return@update state.copy(
                        headAgentBriefing = state.headAgentBriefing.copy(
                            directReportToOwner = sim.summary,
                            activeWorkersCount = modifiedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED },
                            totalRecruitedCount = modifiedAgents.size,
                            autonomyCycleCount = state.headAgentBriefing.autonomyCycleCount + 1,
                            lastCycleMs = System.currentTimeMillis()
                        ),
                        paperMetrics = sim.updatedMetrics,
                        agents = modifiedAgents,
                        opportunities = state.opportunities.map { if (it.id == targetOpp.id) sim.updatedOpportunity else it },
                        transactions = (listOf(TreasuryTransaction(
                            id = UUID.randomUUID().toString(),
                            mode = ExecutionMode.PAPER_SIMULATION,
                            type = if (sim.netDeltaUsd >= 0.0) "PAPER_EARN" else "PAPER_COST",
                            title = "${assignedAgent.callsign}: SOL -> ${targetOpp.tokenSymbol} -> SOL",
                            amountUsd = sim.netDeltaUsd,
                            amountSol = sim.netDeltaUsd / livePrice
                        )) + state.transactions).take(50)
                    )
                }
            }
            state
        }
        // Runs after every paper cycle, even when the update changed nothing.
        persistLiveState()
    }

    /**
     * Public entry for a manual buy. It waits for the live mutex, so it never overlaps an
     * autopilot cycle or a conversion. spendUsdOverride replaces the opportunity's estimated cost.
     */
    fun executeLiveOnChainSwap(opportunityId: String, spendUsdOverride: Double? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            liveSwapMutex.withLock {
                executeLiveOnChainSwapSuspend(opportunityId, spendUsdOverride)
            }
        }
    }

    /**
     * Buys the opportunity's token with SOL through Jupiter and records the entry and peak prices
     * that the trailing exit later reads. Callers must already hold liveSwapMutex.
     */
    private suspend fun executeLiveOnChainSwapSuspend(opportunityId: String, spendUsdOverride: Double?) {
        val state = _uiState.value
        // An unknown id returns without any state change or banner.
        val liveOpp = state.opportunities.find { it.id == opportunityId } ?: return
        if (liveOpp.status == OpportunityStatus.VETOED) {
            _uiState.update { it.copy(statusBanner = "Blocked by APEX-01 Veto Firewall: ${liveOpp.vetoReason}") }
            return
        }
        // Worked example: a 3.50 spend fits under the cap, which is the firewall's task cost but
        // never below 3. At 150 dollars per SOL it gives 0.02333 SOL, or 23,333,333 lamports. A
        // 1-dollar spend at 250 dollars gives 4,000,000 lamports, which is raised to the
        // 5,000,000-lamport (0.005 SOL) minimum.
        val solPrice = state.walletState.solPriceUsd.coerceAtLeast(1.0)
        val solSpentUsd = spendUsdOverride ?: liveOpp.estimatedCostUsd
        val maxAllowedUsd = state.firewallConfig.maxSingleTaskCostUsd.coerceAtLeast(3.0)
        val safeSpentUsd = solSpentUsd.coerceIn(1.0, maxAllowedUsd)
        // The recorded dollar amount stays safeSpentUsd even when the lamport minimum raises the
        // SOL actually swapped.
        val swapAmountSol = safeSpentUsd / solPrice
        val lamports = (swapAmountSol * 1_000_000_000L).toLong().coerceAtLeast(5_000_000L)
        // isSwappingOnChain is set before the network call. Both result branches below clear it,
        // and the autopilot gate reads it.
        _uiState.update {
            it.copy(
                walletState = it.walletState.copy(
                    isSwappingOnChain = true,
                    lastTransferMessage = "Verifying <=1.4% spread & confirming SOL -> ${liveOpp.tokenSymbol} on-chain..."
                )
            )
        }
        // Input is wrapped SOL, the amount is lamports as a string, and slippage is 120 basis
        // points (1.2 percent).
        val swapResult = walletManager.executeRealJupiterSwap(
            inputMint = SolanaTreasuryManager.WSOL_MINT,
            outputMint = liveOpp.tokenMint,
            amountRaw = lamports.toString(),
            slippageBps = 120
        )
        // On success, the entry and peak prices become the opportunity's scanned price, replacing
        // any earlier tracking for that mint. With a zero price nothing is tracked, and the
        // trailing exit skips this token.
        swapResult.fold(
            onSuccess = { txSig ->
                val executedSol = lamports.toDouble() / 1_000_000_000.0
                if (liveOpp.priceUsd > 0) {
                    liveEntryPriceByMint[liveOpp.tokenMint] = liveOpp.priceUsd
                    livePeakPriceByMint[liveOpp.tokenMint] = liveOpp.priceUsd
                }
                val securityState = securityVault.recordSecurityEvent(
                    category = "LIVE_JUPITER_CONFIRMED",
                    message = "Confirmed ${String.format(Locale.US, "%.4f", executedSol)} SOL -> ${liveOpp.tokenSymbol} (sig ${txSig.take(10)}...)"
                )
                val tx = TreasuryTransaction(
                    id = UUID.randomUUID().toString(),
                    mode = ExecutionMode.LIVE_AUTONOMOUS,
                    type = "LIVE_SWAP_BUY",
                    title = "Confirmed Jupiter: SOL -> ${liveOpp.tokenSymbol}",
                    amountUsd = -safeSpentUsd,
                    amountSol = -executedSol,
                    txSignature = txSig
                )
                _uiState.update { current ->
                    val updatedOpp = liveOpp.copy(
                        status = OpportunityStatus.APPROVED_LIVE,
                        lastTxSignature = txSig
                    )
                    val updatedOpps = current.opportunities.map { o ->
                        if (o.id == liveOpp.id) updatedOpp else o
                    }
                    // An open detail sheet showing this opportunity switches to the updated copy
                    // with its signature. The buy goes in front of the 49 newest transactions.
                    current.copy(
                        opportunities = updatedOpps,
                        selectedOpportunityForSheet = if (current.selectedOpportunityForSheet?.id == liveOpp.id) {
                            updatedOpp
                        } else current.selectedOpportunityForSheet,
                        transactions = listOf(tx) + current.transactions.take(49),
                        securityState = securityState,
                        walletState = current.walletState.copy(
                            isSwappingOnChain = false,
                            lastTransferMessage = "Confirmed on-chain! Sig: ${txSig.take(16)}...",
                            lastTransferSignature = txSig
                        ),
                        statusBanner = "CONFIRMED ON-CHAIN SWAP: SOL -> ${liveOpp.tokenSymbol}!",
                        liveVaultMetrics = current.liveVaultMetrics.copy(
                            liveSwapsExecutedCount = current.liveVaultMetrics.liveSwapsExecutedCount + 1,
                            lastSolSweepAtMs = System.currentTimeMillis()
                        )
                    )
                }
                persistLiveState()
                refreshWalletBalanceSuspend(silent = true)
            },
            onFailure = { ex ->
                val msg = ex.localizedMessage ?: "Live Jupiter swap failed."
                val securityState = securityVault.recordSecurityEvent(
                    category = "LIVE_SWAP_FAIL",
                    message = msg,
                    isCritical = true
                )
                _uiState.update {
                    it.copy(
                        walletState = it.walletState.copy(
                            isSwappingOnChain = false,
                            lastTransferMessage = msg
                        ),
                        securityState = securityState,
                        statusBanner = msg
                    )
                }
            }
        )
    }

    /**
     * Sells every held SPL asset to SOL one after another under a single hold of the mutex. It
     * then reclaims rent once and refreshes with a visible banner.
     */
    fun convertAllHeldAssetsToSol() {
        // The list is taken from state before the coroutine starts, so assets appearing later are
        // not included. Staked and stable holdings are converted too.
        val assetsToConvert = _uiState.value.walletState.heldAssets
        if (assetsToConvert.isEmpty()) {
            _uiState.update { it.copy(statusBanner = "No held SPL positions to convert — your funds are already in native SOL.") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            liveSwapMutex.withLock {
                // A failed conversion sets its banner, and the loop moves on to the next asset.
                // Rent reclaim is deferred to the end so it runs only once.
                for (asset in assetsToConvert) {
                    convertHeldAssetToSolSuspend(
                        asset,
                        autoReclaimRent = false
                    )
                    // Pause between consecutive swaps
                    delay(1_000L)
                }
                // The reclaim result is not inspected; the refresh after it shows the resulting
                // balance.
                walletManager.reclaimEmptyTokenAccountRent()
                refreshWalletBalanceSuspend(silent = false)
            }
        }
    }

    /**
     * Sells one asset under the mutex, reclaiming rent after a successful swap.
     */
    fun convertHeldAssetToSol(asset: HeldOnChainAsset) {
        viewModelScope.launch(Dispatchers.IO) {
            liveSwapMutex.withLock {
                convertHeldAssetToSolSuspend(asset, autoReclaimRent = true)
            }
        }
    }

    // Swaps the held token into native SOL, records the outcome and refreshes the wallet balance.
    private suspend fun convertHeldAssetToSolSuspend(asset: HeldOnChainAsset, autoReclaimRent: Boolean) {
            // isSwappingOnChain is set here, and both the failure path and the final update set it back to
            // false.
            _uiState.update {
                it.copy(
                    walletState = it.walletState.copy(
                        isSwappingOnChain = true,
                        lastTransferMessage = "Converting ${asset.symbol} -> native SOL & verifying finality..."
                    )
                )
            }

            // Sells the full raw amount from the holding snapshot passed in, into wrapped SOL,
            // with 120 basis points of slippage.
            val swapResult = walletManager.executeRealJupiterSwap(
                asset.mint,
                SolanaTreasuryManager.WSOL_MINT,
                asset.rawAmount,
                120
            )

            // onFailure is inline, so this return leaves convertHeldAssetToSolSuspend itself.
            // Nothing below runs after a failed swap, and the mint's tracking is kept.
            swapResult.onFailure { err ->
                val msg = err.localizedMessage ?: "Convert to SOL failed."
                _uiState.update { it.copy(walletState = it.walletState.copy(isSwappingOnChain = false, lastTransferMessage = msg), statusBanner = msg) }
                return
            }

            // Cannot throw here, because the failure case has already returned.
            val signature = swapResult.getOrThrow()
            // Reset entry tracking for the now-swept token so a fresh buy starts clean.
            liveEntryPriceByMint.remove(asset.mint)
            // Clearing here also covers manual and bulk sales. The autopilot exit path has already
            // removed these entries, so removing them again changes nothing.
            livePeakPriceByMint.remove(asset.mint)

            // Optionally reclaim rent from empty token accounts.
            var extraReclaimedSummary = ""
            // A reclaim failure, or zero closed accounts, leaves the suffix empty. Otherwise it
            // reads like " + reclaimed 0.0041 SOL rent".
            if (autoReclaimRent) {
                walletManager.reclaimEmptyTokenAccountRent().onSuccess { (claims, solReclaimed) ->
                    if (claims > 0) extraReclaimedSummary = " + reclaimed ${"%.4f".format(Locale.US, solReclaimed)} SOL rent"
                }
            }

            val msg = "Converted ${asset.symbol} directly into native SOL$extraReclaimedSummary!"
            val auditMsg = "Converted ${"%.4f".format(Locale.US, asset.uiAmount)} ${asset.symbol} -> SOL$extraReclaimedSummary (sig ${signature.take(10)}...)"
            var updatedSec = securityVault.recordSecurityEvent("CONVERT_TO_SOL_CONFIRMED", auditMsg)

            // The dollar amount is recorded as positive, using the holding's estimated value at
            // snapshot time. The SOL figure is derived from that at the current price, not from
            // the amount actually received.
            val soldRecord = TreasuryTransaction(
                id = UUID.randomUUID().toString(),
                mode = ExecutionMode.LIVE_AUTONOMOUS,
                type = "LIVE_SWAP_TO_SOL",
                title = "Converted ${asset.symbol} -> Native SOL",
                amountUsd = asset.estimatedUsd,
                amountSol = asset.estimatedUsd / _uiState.value.walletState.solPriceUsd.coerceAtLeast(1.0),
                txSignature = signature
            )
            _uiState.update { s ->
                s.copy(
                    transactions = (listOf(soldRecord) + s.transactions).take(50),
                    securityState = updatedSec,
                    statusBanner = msg,
                    walletState = s.walletState.copy(
                        isSwappingOnChain = false,
                        lastTransferSignature = signature,
                        lastTransferMessage = "Confirmed ${asset.symbol} -> SOL$extraReclaimedSummary!"
                    )
                )
            }
            // Persists the cleared tracking, then refreshes silently so the new SOL balance and
            // holdings replace the sold asset.
            persistLiveState()
            refreshWalletBalanceSuspend(true)
    }

    /**
     * Closes empty zero-balance SPL token accounts through the wallet manager to reclaim their
     * rent, holding the live swap lock while it runs. The outcome is logged as a security event
     * and shown in the wallet status; the balance is refreshed when any account was closed.
     */
    fun reclaimEmptyAccountRentNow() {
        viewModelScope.launch(Dispatchers.IO) {
            // Shares the lock with other live swaps so a reclaim never overlaps one. Both branches
            // clear isSwappingOnChain.
            liveSwapMutex.withLock {
                _uiState.update {
                    it.copy(
                        walletState = it.walletState.copy(
                            isSwappingOnChain = true,
                            lastTransferMessage = "Scanning & closing empty 0-balance SPL accounts..."
                        )
                    )
                }

                val result = walletManager.reclaimEmptyTokenAccountRent()
                // The success value pairs the closed-account count with the SOL reclaimed. A zero
                // count still counts as success and is logged, but it skips the balance refresh.
                result.onSuccess { (closedCount, rentSolReclaimed) ->
                    val msg = if (closedCount > 0) {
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
                            securityState = logged,
                            statusBanner = msg,
                            walletState = it.walletState.copy(
                                isSwappingOnChain = false,
                                lastTransferMessage = msg
                            )
                        )
                    }

                    if (closedCount > 0) {
                        refreshWalletBalanceSuspend(silent = true)
                    }
                }.onFailure { err ->
                    val errMsg = err.localizedMessage ?: "Rent reclaim failed."
                    _uiState.update {
                        it.copy(
                            statusBanner = errMsg,
                            walletState = it.walletState.copy(
                                isSwappingOnChain = false,
                                lastTransferMessage = errMsg
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs one paper simulation for a chosen opportunity directly, without the autopilot or the
     * mutex. The veto check uses the state read here, before the update.
     */
    fun executeOpportunityInPaper(opportunityId: String) {
        val opp = _uiState.value.opportunities.find { it.id == opportunityId } ?: return
        if (opp.status == OpportunityStatus.VETOED) {
            _uiState.update { it.copy(statusBanner = "Blocked by APEX-01 Veto Firewall: ${opp.vetoReason}") }
            return
        }

        _uiState.update { ui ->
            val targetAgent = ui.agents.firstOrNull { it.division == opp.division && it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
                ?: ui.agents.firstOrNull()

            // With no agents, the state is returned unchanged and no banner is shown.
            if (targetAgent == null) return@update ui

            val outcome = LorvaDorEngine.executePaperSimulation(opp, targetAgent, ui.paperMetrics, simCycleCounter++)

            val newTx = TreasuryTransaction(
                id = UUID.randomUUID().toString(),
                mode = ExecutionMode.PAPER_SIMULATION,
                type = if (outcome.netDeltaUsd >= 0) "PAPER_EARN" else "PAPER_COST",
                title = "${targetAgent.callsign}: SOL -> ${opp.tokenSymbol} -> SOL",
                amountUsd = outcome.netDeltaUsd,
                amountSol = outcome.netDeltaUsd / ui.walletState.solPriceUsd.coerceAtLeast(1.0)
            )

            // Unlike the autopilot paper cycle, this leaves the agent's status and efficiency
            // unchanged and recruits nobody. It does update an open detail sheet for this
            // opportunity.
            ui.copy(
                paperMetrics = outcome.updatedMetrics,
                opportunities = ui.opportunities.map { if (it.id == opp.id) outcome.updatedOpportunity else it },
                agents = ui.agents.map {
                    if (it.id == targetAgent.id) {
                        it.copy(
                            tasksCompleted = it.tasksCompleted + 1,
                            paperEarnedUsd = it.paperEarnedUsd + outcome.netDeltaUsd.coerceAtLeast(0.0),
                            lastActionSummary = outcome.summary.take(90)
                        )
                    } else it
                },
                transactions = (listOf(newTx) + ui.transactions).take(50),
                statusBanner = outcome.summary,
                selectedOpportunityForSheet = if (ui.selectedOpportunityForSheet?.id == opp.id) outcome.updatedOpportunity else ui.selectedOpportunityForSheet
            )
        }
    }

    /**
     * Hires the first catalog agent not yet on the roster, preferring the requested division and
     * falling back to any division. Ids decide who is already hired, so a catalog entry whose id
     * is on the roster is never hired again.
     */
    fun recruitNextFreeAgent(preferredDivision: IncomeDivision? = null) {
        _uiState.update { ui ->
            val existingIds = ui.agents.map { it.id }.toSet()
            val newAgent = LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.firstOrNull {
                it.id !in existingIds && (preferredDivision == null || it.division == preferredDivision)
            } ?: LorvaDorEngine.RECRUITABLE_AGENT_CATALOG.firstOrNull { it.id !in existingIds }

            // Every catalog id is already present, so only the banner changes.
            if (newAgent == null) {
                ui.copy(
                    statusBanner = "All 24 on-chain Solana specialist agents recruited! Create a Custom Agent anytime."
                )
            } else {
                val hiredAgent = newAgent.copy(
                    status = AgentStatus.ACTIVE,
                    lastActionSummary = "Recruited into ${newAgent.division.shortName}",
                    createdAtMs = System.currentTimeMillis()
                )
                // New hires go to the front of the roster.
                val updatedAgents = listOf(hiredAgent) + ui.agents
                ui.copy(
                    agents = updatedAgents,
                    headAgentBriefing = ui.headAgentBriefing.copy(
                        activeWorkersCount = updatedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED },
                        totalRecruitedCount = updatedAgents.size
                    ),
                    statusBanner = "Recruited ${hiredAgent.callsign} (${hiredAgent.division.shortName})."
                )
            }
        }
        persistLiveState()
    }

    /**
     * Builds an agent from owner input, with blank fields replaced by defaults, and adds it to the
     * front of the roster.
     */
    fun createCustomAgent(
        callsign: String,
        roleTitle: String,
        division: IncomeDivision,
        specialtyPrompt: String
    ) {
        // A typed callsign is trimmed and upper-cased. The default callsign numbers from the
        // current roster size, so with 3 agents it is SOL-BOT-4.
        val cleanCallsign = callsign.trim().uppercase(Locale.US).ifBlank {
            "SOL-BOT-${_uiState.value.agents.size + 1}"
        }
        val cleanRole = roleTitle.trim().ifBlank { "Custom Solana Specialist" }
        val cleanPrompt = specialtyPrompt.trim().ifBlank {
            "Monitor real Solana on-chain routes in ${division.fullName}."
        }
        // The id is "custom_" followed by the first 8 characters of a random UUID.
        val newAgent = AiWorkerAgent(
            id = "custom_" + UUID.randomUUID().toString().take(8),
            callsign = cleanCallsign,
            roleTitle = cleanRole,
            division = division,
            runtimeEngine = "Custom Solana On-Chain Agent",
            specialtyPrompt = cleanPrompt,
            status = AgentStatus.ACTIVE,
            efficiencyScore = 88,
            recruitedBy = "OWNER + APEX-01",
            isCustomUserCreated = true,
            lastActionSummary = "Custom agent deployed to ${division.shortName}"
        )
        _uiState.update { current ->
            val updatedAgents = listOf(newAgent) + current.agents
            current.copy(
                agents = updatedAgents,
                headAgentBriefing = current.headAgentBriefing.copy(
                    totalRecruitedCount = updatedAgents.size,
                    activeWorkersCount = updatedAgents.count { agent ->
                        agent.status != AgentStatus.PAUSED && agent.status != AgentStatus.RETIRED
                    }
                ),
                statusBanner = "Deployed custom Solana agent ${newAgent.callsign}!"
            )
        }
        persistLiveState()
    }

    /**
     * Flips PAUSED to ACTIVE, and any other status, RETIRED and PRODUCING included, to PAUSED.
     * Only activeWorkersCount is recomputed, since the roster size does not change.
     */
    fun toggleAgentPause(agentId: String) {
        _uiState.update { current ->
            val updatedAgents = current.agents.map { agent ->
                if (agent.id == agentId) {
                    val newStatus = if (agent.status == AgentStatus.PAUSED) AgentStatus.ACTIVE else AgentStatus.PAUSED
                    agent.copy(
                        status = newStatus,
                        lastActionSummary = if (newStatus == AgentStatus.PAUSED) "Paused by Owner" else "Resumed active duty"
                    )
                } else {
                    agent
                }
            }
            current.copy(
                agents = updatedAgents,
                headAgentBriefing = current.headAgentBriefing.copy(
                    activeWorkersCount = updatedAgents.count { it.status != AgentStatus.PAUSED && it.status != AgentStatus.RETIRED }
                )
            )
        }
        persistLiveState()
    }

    /**
     * Switching into live mode resets the paper ledger and starts a new live baseline. Any other
     * target only records the change.
     */
    fun switchExecutionMode(targetMode: ExecutionMode) {
        val currentState = _uiState.value
        if (targetMode == ExecutionMode.LIVE_AUTONOMOUS) {
            // Read before the update: the budget to reset to, and whether paper results qualified
            // for live, which becomes hasPassedPaperGate in the fresh metrics.
            val startingUsd = currentState.paperMetrics.startingBudgetUsd
            val passed = currentState.paperMetrics.isProvenReadyForLive
            val currentSolBalance = currentState.walletState.onChainBalanceSol ?: 0.0
            val solStr = String.format(Locale.US, "%.4f", currentSolBalance)

            // The baseline is the last refreshed wallet balance, or 0.0 when none has been
            // fetched.
            val eventLog = securityVault.recordSecurityEvent(
                "LIVE_VAULT_SWITCH",
                "Entered Live SOL Vault — Paper Net P&L cleared; SOL baseline=$solStr SOL"
            )

            // Paper balance and peak return to the starting budget. Live earnings restart at 0
            // while the lifetime swap count is kept. Paper transactions are dropped, leaving only
            // live ones. The same reset happens even when live mode was already active.
            _uiState.update { current ->
                current.copy(
                    executionMode = targetMode,
                    paperMetrics = PaperSimulationMetrics(
                        startingBudgetUsd = startingUsd,
                        currentPaperBalanceUsd = startingUsd,
                        peakPaperBalanceUsd = startingUsd,
                        targetGoalUsd = current.paperMetrics.targetGoalUsd,
                        hasPassedPaperGate = passed
                    ),
                    liveVaultMetrics = LiveVaultMetrics(
                        baselineSolAtSwitch = currentSolBalance,
                        verifiedOnChainEarnedSol = 0.0,
                        liveSwapsExecutedCount = current.liveVaultMetrics.liveSwapsExecutedCount,
                        lastSolSweepAtMs = System.currentTimeMillis()
                    ),
                    transactions = current.transactions.filter { it.mode == ExecutionMode.LIVE_AUTONOMOUS },
                    headAgentBriefing = current.headAgentBriefing.copy(
                        statusHeadline = "LIVE SOL VAULT ACTIVE • Paper P&L Cleared • Profit Shield Armed",
                        directReportToOwner = "Live SOL Vault active. Paper Net P&L cleared to $0.00. All swaps verify <=1.4% round-trip spread, cap priority fees at <=0.00015 SOL, auto-reclaim ATA rent, and sweep profits into your withdrawable SOL Treasury."
                    ),
                    securityState = eventLog,
                    statusBanner = "Live SOL Vault active — Paper P&L cleared. Ready for real on-chain SOL swaps."
                )
            }
            // Persists the new mode and baseline, then starts a silent wallet refresh.
            persistLiveState()
            refreshWalletBalance(silent = true)
            return
        }

        // Non-live targets leave paper metrics, live metrics and transactions as they are.
        val eventLog = securityVault.recordSecurityEvent(
            "MODE_SWITCH",
            "Switched mode to ${targetMode.label}"
        )
        _uiState.update { current ->
            current.copy(
                executionMode = targetMode,
                securityState = eventLog,
                statusBanner = "Execution mode set to ${targetMode.label}."
            )
        }
        persistLiveState()
    }

    /**
     * Restarts the paper ledger with a clamped budget and goal, and derives the firewall's
     * spending caps from the budget.
     */
    fun resetPaperSimulation(
        startupBudgetUsd: Double = 15.0,
        goalUsd: Double = 50000.0
    ) {
        val safeBudget = startupBudgetUsd.coerceIn(5.0, 100000.0)
        // The goal is at least twice the budget. With a 15-dollar budget the default 50,000 goal
        // stays; a 100 goal with a 60 budget becomes 120.
        val safeGoal = goalUsd.coerceIn(safeBudget * 2.0, 10000000.0)
        // The per-swap cap is 27 percent of the budget, kept within 2 to 25 dollars: 15 gives
        // 4.05, 5 gives 1.35 raised to 2, and 200 gives 54 cut to 25. The daily cap becomes the
        // whole budget.
        val autoCap = (safeBudget * 0.27).coerceIn(2.0, 25.0)

        // The paper gate result survives the reset, every agent's task count goes to zero, and
        // only live transactions are kept.
        _uiState.update { current ->
            current.copy(
                paperMetrics = PaperSimulationMetrics(
                    startingBudgetUsd = safeBudget,
                    currentPaperBalanceUsd = safeBudget,
                    peakPaperBalanceUsd = safeBudget,
                    targetGoalUsd = safeGoal,
                    hasPassedPaperGate = current.paperMetrics.hasPassedPaperGate
                ),
                firewallConfig = current.firewallConfig.copy(
                    maxSingleTaskCostUsd = autoCap,
                    maxDailySpendUsd = safeBudget
                ),
                agents = current.agents.map { it.copy(tasksCompleted = 0) },
                transactions = current.transactions.filter { it.mode == ExecutionMode.LIVE_AUTONOMOUS },
                statusBanner = "Paper Simulation reset with $${String.format(Locale.US, "%.2f", safeBudget)} startup budget."
            )
        }
    }

    /**
     * Replaces the whole firewall config and logs the cap and floor, truncated to whole numbers
     * (4.05 shows as 4). Veto verdicts change only at the next scan, while the per-task cap is
     * read directly by the next live swap.
     */
    fun updateFirewallConfig(updated: VetoFirewallConfig) {
        val eventLog = securityVault.recordSecurityEvent(
            "VETO_POLICY",
            "Updated APEX-01 Veto Cap: Max Swap $${updated.maxSingleTaskCostUsd.toInt()}, Floor ${updated.capitalPreservationFloorPct.toInt()}%"
        )
        _uiState.update { current ->
            current.copy(
                firewallConfig = updated,
                securityState = eventLog
            )
        }
    }

    fun setDivisionFilter(division: IncomeDivision?) {
        _uiState.update { current ->
            current.copy(selectedDivisionFilter = division)
        }
    }

    fun setOpportunitySearchQuery(query: String) {
        _uiState.update { current ->
            current.copy(opportunitySearchQuery = query)
        }
    }

    fun selectOpportunityDetail(item: OpportunityItem?) {
        _uiState.update { current ->
            current.copy(selectedOpportunityForSheet = item)
        }
    }

    fun clearBanner() {
        _uiState.update { current -> current.copy(statusBanner = null) }
    }

    /**
     * IO wrapper around the balance refresh.
     */
    fun refreshWalletBalance(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshWalletBalanceSuspend(silent)
        }
    }

    /**
     * Reads the balance, SOL price and held tokens, logs any rise in balance as received SOL, and
     * updates wallet state. Returns at once when no wallet address exists.
     */
    private suspend fun refreshWalletBalanceSuspend(silent: Boolean = false) {
        val pubAddr = _uiState.value.walletState.info?.publicAddress ?: return

        // Set before the network calls; the final update clears it.
        _uiState.update { s ->
            s.copy(walletState = s.walletState.copy(isRefreshing = true))
        }

        // The balance may be null when it could not be fetched. The price and RPC endpoint are
        // always taken from this call.
        val (balSol, solPrice, activeRpc) = walletManager.fetchBalanceAndSolPrice(pubAddr)
        val heldSpl = walletManager.fetchHeldSplAssets(pubAddr, solPrice)

        _uiState.update { s ->
            val previousBalance = s.walletState.onChainBalanceSol
            var updatedMetrics = s.liveVaultMetrics
            var updatedTransactions = s.transactions
            // A null balance keeps the previous value, so one failed read never zeroes the
            // display.
            val finalBalance = balSol ?: previousBalance

            // Any rise above 0.00005 SOL counts, whatever its cause, including SOL returned by a
            // sale. For example, a rise of 0.05 SOL at 150 dollars adds 0.05 to earned SOL and
            // logs a 7.50-dollar SOL_RECEIVE. Decreases log nothing, and neither does the first
            // read, when no previous balance exists.
            if (balSol != null && previousBalance != null && balSol > previousBalance + 0.00005) {
                val receivedSol = balSol - previousBalance
                val receivedUsd = receivedSol * solPrice
                updatedMetrics = updatedMetrics.copy(
                    verifiedOnChainEarnedSol = updatedMetrics.verifiedOnChainEarnedSol + receivedSol,
                    lastSolSweepAtMs = System.currentTimeMillis()
                )
                val txLog = TreasuryTransaction(
                    id = UUID.randomUUID().toString(),
                    mode = ExecutionMode.LIVE_AUTONOMOUS,
                    type = "SOL_RECEIVE",
                    title = "On-Chain SOL Received (+${"%.4f".format(Locale.US, receivedSol)} SOL)",
                    amountUsd = receivedUsd,
                    amountSol = receivedSol
                )
                updatedTransactions = (listOf(txLog) + updatedTransactions).take(50)
            }

            // Held assets are replaced by the fresh list even when the balance read failed.
            s.copy(
                walletState = s.walletState.copy(
                    onChainBalanceSol = finalBalance,
                    solPriceUsd = solPrice,
                    heldAssets = heldSpl,
                    isRefreshing = false,
                    rpcEndpointUsed = activeRpc
                ),
                liveVaultMetrics = updatedMetrics,
                transactions = updatedTransactions,
                statusBanner = if (silent) s.statusBanner else (if (balSol != null) {
                    "SOL Treasury synced: ${"%.4f".format(Locale.US, balSol)} SOL ($${"%.2f".format(Locale.US, balSol * solPrice)}) • ${heldSpl.size} SPL assets"
                } else {
                    // No fresh balance: the cached balance is kept.
                    "Solana RPC busy — showing last cached balance."
                })
            )
        }

        persistLiveState()
    }

    /**
     * Withdraws SOL to an address. It runs outside liveSwapMutex and uses isSending, not
     * isSwappingOnChain, as its progress flag.
     */
    fun sendSolFromTreasury(destinationAddress: String, amountSol: Double) {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update {
                it.copy(walletState = it.walletState.copy(isSending = true, lastTransferMessage = "Signing SOL withdrawal locally & confirming on Solana Mainnet..."))
            }

            // The manager signs and sends; on success the result carries the signature.
            val result = walletManager.sendSolOnChain(destinationAddress, amountSol)

            result.onSuccess { signature ->
                val evt = securityVault.recordSecurityEvent(
                    "SOL_WITHDRAW_CONFIRMED",
                    "Confirmed withdrawal of ${"%.4f".format(Locale.US, amountSol)} SOL to ${destinationAddress.take(8)}... (sig ${signature.take(10)}...)"
                )

                // The dollar value uses the current price without a floor, so a zero price records
                // 0 dollars.
                val tx = TreasuryTransaction(
                    id = UUID.randomUUID().toString(),
                    mode = ExecutionMode.LIVE_AUTONOMOUS,
                    type = "SOL_SEND",
                    title = "Withdrew SOL to ${destinationAddress.take(6)}...${destinationAddress.takeLast(4)}",
                    amountUsd = -(amountSol * _uiState.value.walletState.solPriceUsd),
                    amountSol = -amountSol,
                    txSignature = signature
                )

                _uiState.update { s ->
                    s.copy(
                        walletState = s.walletState.copy(
                            isSending = false,
                            lastTransferMessage = "Confirmed withdrawal of ${"%.4f".format(Locale.US, amountSol)} SOL! Sig: ${signature.take(16)}...",
                            lastTransferSignature = signature
                        ),
                        transactions = (listOf(tx) + s.transactions).take(50),
                        securityState = evt,
                        statusBanner = "SOL withdrawal confirmed on Solana Mainnet!"
                    )
                }

                // A silent refresh follows. The balance drops, so no receive entry is logged.
                refreshWalletBalanceSuspend(silent = true)

            }.onFailure { error ->
                val errMsg = error.localizedMessage ?: "SOL withdrawal failed."
                val fail = securityVault.recordSecurityEvent("SOL_SEND_FAIL", errMsg, isCritical = true)
                _uiState.update { s ->
                    s.copy(
                        walletState = s.walletState.copy(isSending = false, lastTransferMessage = errMsg),
                        securityState = fail,
                        statusBanner = errMsg
                    )
                }
            }
        }
    }

    /**
     * Replaces the wallet, clears the entry and peak tracking that belonged to the old wallet's
     * tokens, and shows a zero balance until the refresh returns. Loss cooldowns are kept.
     */
    fun generateFreshSolanaWallet() {
        val info = walletManager.generateFreshWallet()
        liveEntryPriceByMint.clear()
        livePeakPriceByMint.clear()
        persistLiveState()
        val evt = securityVault.recordSecurityEvent("WALLET_NEW", "Generated fresh Keystore-encrypted Solana Treasury Wallet")
        _uiState.update { s ->
            s.copy(
                walletState = s.walletState.copy(
                    info = info,
                    onChainBalanceSol = 0.0,
                    heldAssets = emptyList(),
                    lastTransferMessage = null
                ),
                securityState = evt,
                statusBanner = "Fresh Solana Treasury Wallet created & encrypted!"
            )
        }
        refreshWalletBalance(true)
    }

    fun importSolanaWallet(rawInput: String) {
        // Import errors only set a banner. On success the tracking maps are left as they were, and
        // a silent refresh loads the imported wallet's balance.
        val result = walletManager.importWallet(rawInput)
        result.onSuccess { info ->
            val evt = securityVault.recordSecurityEvent("WALLET_IMPORT", "Imported Solana Treasury Wallet into Keystore Vault")
            _uiState.update { s ->
                s.copy(
                    walletState = s.walletState.copy(
                        info = info,
                        lastTransferMessage = null
                    ),
                    securityState = evt,
                    statusBanner = "Solana Treasury Wallet imported & encrypted!"
                )
            }
            refreshWalletBalance(true)
        }.onFailure { error ->
            _uiState.update { s ->
                s.copy(statusBanner = error.localizedMessage ?: "Wallet import failed.")
            }
        }
    }

    /**
     * Decrypted secrets stay in uiState until hideWalletSecrets clears them. Every successful
     * reveal is logged as a critical event.
     */
    fun revealWalletSecrets() {
        walletManager.revealSecrets()
            .onSuccess { secrets ->
                val vaultState = securityVault.recordSecurityEvent(
                    "SECRET_REVEAL",
                    "Owner revealed Treasury recovery secrets",
                    isCritical = true
                )
                _uiState.update {
                    it.copy(
                        walletState = it.walletState.copy(revealedSecrets = secrets),
                        securityState = vaultState
                    )
                }
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(statusBanner = error.localizedMessage ?: "Failed to decrypt wallet secrets.")
                }
            }
    }

    fun hideWalletSecrets() {
        _uiState.update {
            it.copy(walletState = it.walletState.copy(revealedSecrets = null))
        }
    }

    /**
     * Returns true only when the vault accepted the PIN. onSuccess is inline, so the return inside
     * it leaves setOwnerPin directly.
     */
    fun setOwnerPin(pin: String): Boolean {
        securityVault.setOwnerPin(pin)
            .onSuccess { vaultState ->
                _uiState.update {
                    it.copy(
                        securityState = vaultState,
                        statusBanner = "Strict 6-digit Owner PIN armed!"
                    )
                }
                return true
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(statusBanner = error.localizedMessage ?: "Invalid PIN format.")
                }
            }
        return false
    }

    /**
     * The vault's pair holds the match result first and the new security state second. The state
     * is applied whether or not the PIN matched.
     */
    fun verifyPin(pin: String): Boolean {
        val result = securityVault.verifyPin(pin)
        _uiState.update { it.copy(securityState = result.second) }
        return result.first
    }

    fun unlockViaBiometric() {
        _uiState.update { it.copy(securityState = securityVault.unlockViaBiometric()) }
    }

    fun lockVaultNow() {
        _uiState.update { it.copy(securityState = securityVault.lockNow()) }
    }

    /**
     * A null result means the vault reports no change, and uiState is left alone.
     */
    fun checkIdleLockOnResume() {
        val vaultState = securityVault.checkIdleLockOnResume()
        if (vaultState != null) {
            _uiState.update { it.copy(securityState = vaultState) }
        }
    }

    fun recordOwnerActivity() {
        securityVault.recordOwnerActivity()
    }

    fun setBiometricEnabled(enabled: Boolean) {
        _uiState.update { it.copy(securityState = securityVault.setBiometricEnabled(enabled)) }
    }

    fun setScreenCaptureShield(enabled: Boolean) {
        _uiState.update { it.copy(securityState = securityVault.setScreenCaptureShield(enabled)) }
    }

    /**
     * Reads a stored key back for the settings screen.
     */
    fun getExternalAiKey(provider: ExternalAiProvider): String = aiCouncilClient.getKey(provider)

    /**
     * The connected count is re-read after saving. A blank key shows as removal in the banner.
     */
    fun saveExternalAiKey(provider: ExternalAiProvider, rawKey: String) {
        aiCouncilClient.saveKey(provider, rawKey)
        val newCount = aiCouncilClient.connectedProvidersCount()
        val vs = securityVault.recordSecurityEvent(
            "AI_BRAIN_LINK",
            "Updated ${provider.label} key ($newCount connected)"
        )
        _uiState.update {
            it.copy(
                connectedExternalAiCount = newCount,
                securityState = vs,
                statusBanner = if (rawKey.isBlank()) {
                    "${provider.label} key removed."
                } else {
                    "${provider.label} linked to APEX-01 Council!"
                }
            )
        }
    }

    fun consultMultiAiCouncilNow() {
        // The council call runs on IO so the UI thread stays free; isConsultingAiCouncil is set
        // first so the snapshot below already carries it.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isConsultingAiCouncil = true) }
            val snap = _uiState.value
            // Vetoed items are kept out of the council's input, and a missing wallet balance is
            // sent as 0.0.
            val report = aiCouncilClient.consultMultiAiCouncil(
                opportunities = snap.opportunities.filter { it.status != OpportunityStatus.VETOED },
                solBalance = snap.walletState.onChainBalanceSol ?: 0.0,
                solPriceUsd = snap.walletState.solPriceUsd
            )
            _uiState.update {
                it.copy(
                    isConsultingAiCouncil = false,
                    multiAiCouncil = report,
                    statusBanner = report.consensusSummary,
                    headAgentBriefing = it.headAgentBriefing.copy(
                        directReportToOwner = "AI Council: ${report.consensusSummary}"
                    )
                )
            }
        }
    }

    /**
     * The worker schedule follows the config returned by saveConfig, not the argument, so whatever
     * saveConfig stores is what drives the worker.
     */
    fun saveBroadcastConfig(config: BroadcastConfig) {
        val saved = signalBroadcaster.saveConfig(config)
        SignalBroadcastWorker.syncSchedule(
            context = getApplication(),
            enabled = saved.autoBroadcastEnabled && saved.isTelegramReady,
            intervalMinutes = saved.intervalMinutes
        )
        _uiState.update {
            it.copy(
                signalBroadcastState = it.signalBroadcastState.copy(
                    config = saved,
                    lastStatusNote = if (saved.isTelegramReady) {
                        "Saved! Channel ${saved.telegramChannelId} • ${saved.connectedRefCount} referral link(s) wired."
                    } else {
                        "Saved draft. Add your Telegram Bot Token & Channel ID to enable auto-posting."
                    }
                ),
                statusBanner = "Signal Broadcaster config saved!"
            )
        }
    }

    /**
     * Reads the stored config rather than the UI copy, so unsaved draft edits are not applied.
     * Enabling needs a Telegram-ready config; disabling is always allowed.
     */
    fun toggleAutonomousBroadcast(enabled: Boolean) {
        val current = signalBroadcaster.loadConfig()
        if (enabled && !current.isTelegramReady) {
            _uiState.update {
                it.copy(statusBanner = "Save your Telegram Bot Token & Channel ID first before turning on 24/7 Auto-Broadcast.")
            }
            return
        }
        val updated = signalBroadcaster.saveConfig(current.copy(autoBroadcastEnabled = enabled))
        SignalBroadcastWorker.syncSchedule(
            context = getApplication(),
            enabled = enabled,
            intervalMinutes = updated.intervalMinutes
        )
        _uiState.update {
            it.copy(
                signalBroadcastState = it.signalBroadcastState.copy(
                    config = updated,
                    lastStatusNote = if (enabled) {
                        "24/7 Auto-Broadcast ARMED! Posting fresh Solana signals every ${updated.intervalMinutes}m to ${updated.telegramChannelId}."
                    } else {
                        "24/7 Auto-Broadcast PAUSED."
                    }
                ),
                statusBanner = if (enabled) "24/7 Autonomous Signal Broadcaster ARMED!" else "Autonomous Signal Broadcaster paused."
            )
        }
    }
    fun scanBroadcastSignalsNow(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            scanBroadcastSignalsSuspend(silent)
        }
    }

    // Scans for live signals; when silent, the status banner is left unchanged.
    private suspend fun scanBroadcastSignalsSuspend(silent: Boolean = false) {
        // isScanningSignals is set before the network call so the UI can show progress. update may rerun
        // this lambda under contention, so it must stay free of side effects.
        _uiState.update { state ->
            state.copy(
                signalBroadcastState = state.signalBroadcastState.copy(isScanningSignals = true)
            )
        }
        // Any error becomes an empty list, which then replaces the previous candidates.
        val found = runCatching {
            signalBroadcaster.discoverLiveSignals()
        }.getOrDefault(emptyList())
        // The note names the first candidate, so it follows the order in which discoverLiveSignals
        // returns them.
        _uiState.update { state ->
            state.copy(
                signalBroadcastState = state.signalBroadcastState.copy(
                    candidates = found,
                    isScanningSignals = false,
                    lastStatusNote = if (found.isNotEmpty()) {
                        "Synced ${found.size} live Solana breakout signals (Top: \$${found.first().symbol} ${found.first().signalScore}/99)."
                    } else {
                        "No live Solana signals matched safety filters yet. Tap Refresh to retry."
                    }
                ),
                statusBanner = if (silent) state.statusBanner else "Found ${found.size} live Solana breakout signals."
            )
        }
    }

    fun sendBroadcastTestPostNow(draftConfig: BroadcastConfig? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            sendBroadcastTestPostSuspend(draftConfig)
        }
    }

    /**
     * Publishes one chosen candidate, then reloads history and counters from the broadcaster's
     * storage. A failed re-scan keeps the old candidates.
     */
    fun publishSignalCandidateNow(signal: SignalCandidate) {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { state ->
                state.copy(
                    signalBroadcastState = state.signalBroadcastState.copy(isPublishing = true)
                )
            }
            // The refresh below runs whether or not publishing succeeded, and isPublishing stays
            // true until it finishes.
            val result = signalBroadcaster.publishSignalToTelegram(signal)
            val refreshed = runCatching {
                signalBroadcaster.discoverLiveSignals()
            }.getOrNull()
            // The failure branch reloads history but leaves the counters and candidates untouched.
            result.onSuccess { entry ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isPublishing = false,
                            history = signalBroadcaster.loadHistory(),
                            totalPostsSent = signalBroadcaster.loadTotalPostsSent(),
                            lastPostedSymbol = signalBroadcaster.loadLastPostedSymbol(),
                            lastPostedAtMs = signalBroadcaster.loadLastPostedAtMs(),
                            lastStatusNote = entry.detail,
                            candidates = refreshed ?: state.signalBroadcastState.candidates
                        ),
                        statusBanner = "Published \$${signal.symbol} signal to Telegram!"
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isPublishing = false,
                            history = signalBroadcaster.loadHistory(),
                            lastStatusNote = error.localizedMessage ?: "Failed to publish signal."
                        ),
                        statusBanner = error.localizedMessage ?: "Failed to publish signal."
                    )
                }
            }
        }
    }

    fun runOneAutonomousBroadcastCycleNow() {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { state ->
                state.copy(
                    signalBroadcastState = state.signalBroadcastState.copy(isPublishing = true)
                )
            }
            // This follows the same order as publishing: run the cycle, refresh candidates, then
            // clear isPublishing in one update. Here the banner shows the entry's own detail.
            val result = signalBroadcaster.runAutonomousBroadcastCycle()
            val refreshed = runCatching {
                signalBroadcaster.discoverLiveSignals()
            }.getOrNull()
            result.onSuccess { entry ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isPublishing = false,
                            history = signalBroadcaster.loadHistory(),
                            totalPostsSent = signalBroadcaster.loadTotalPostsSent(),
                            lastPostedSymbol = signalBroadcaster.loadLastPostedSymbol(),
                            lastPostedAtMs = signalBroadcaster.loadLastPostedAtMs(),
                            lastStatusNote = entry.detail,
                            candidates = refreshed ?: state.signalBroadcastState.candidates
                        ),
                        statusBanner = entry.detail
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isPublishing = false,
                            history = signalBroadcaster.loadHistory(),
                            lastStatusNote = error.localizedMessage ?: "Autonomous broadcast cycle failed."
                        ),
                        statusBanner = error.localizedMessage ?: "Autonomous broadcast cycle failed."
                    )
                }
            }
        }
    }

    fun showStatusNotice(message: String) {
        _uiState.update { it.copy(statusBanner = message) }
    }

    /**
     * Saves the monitor repo + fee wallet, then pulls a fresh snapshot.
     */
    fun saveOwnerMonitorTargets(repoSlug: String, feeWallet: String) {
        // Shows the values saveMonitorTargets returns as stored. The local name repo shadows the
        // opportunity repository field within this method.
        val (repo, wallet) = ownerNetworkMonitor.saveMonitorTargets(repoSlug, feeWallet)
        _uiState.update {
            it.copy(
                ownerNetworkSnapshot = it.ownerNetworkSnapshot.copy(
                    githubRepoSlug = repo,
                    feePayoutWallet = wallet,
                ),
                statusBanner = "Monitor targets saved! Syncing live telemetry...",
            )
        }
        // The refresh is asynchronous, so the banner set above is replaced when it finishes.
        refreshOwnerNetworkMonitorNow(silent = false)
    }

    fun refreshOwnerNetworkMonitorNow(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshOwnerNetworkMonitorSuspend(silent)
        }
    }

    /**
     * Pulls the network snapshot using the broadcaster's bot token and channel, with the wallet
     * address as a fallback.
     */
    private suspend fun refreshOwnerNetworkMonitorSuspend(silent: Boolean = false) {
        _uiState.update {
            it.copy(
                ownerNetworkSnapshot = it.ownerNetworkSnapshot.copy(
                    isRefreshing = true,
                ),
            )
        }
        val cfg = signalBroadcaster.loadConfig()
        // Without a wallet, this passes an empty address.
        val walletAddress = _uiState.value.walletState.info?.publicAddress.orEmpty()

        val next = runCatching {
            ownerNetworkMonitor.fetchLiveSnapshot(
                botToken = cfg.telegramBotToken,
                channelId = cfg.telegramChannelId,
                fallbackWalletAddress = walletAddress,
            )
        }.getOrElse {
            // On any failure the previous snapshot stays, with its refresh flag cleared and a
            // retry note.
            val prev = _uiState.value.ownerNetworkSnapshot
            prev.copy(
                isRefreshing = false,
                monitorNote = "Could not reach network monitor right now. Check internet & retry.",
            )
        }

        // The banner counts the cloud runs in the new snapshot.
        _uiState.update {
            it.copy(
                ownerNetworkSnapshot = next,
                statusBanner = if (silent) it.statusBanner else "Synced Empire Monitor (${next.cloudRuns.size} cloud workflows).",
            )
        }
    }

    /** Looks for a newer release on the update feed; a newer one is offered in the update prompt. */
    fun checkForAppUpdate() {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed lookup becomes null, which also clears any offer shown before.
            val found = runCatching { updateClient.fetchLatestUpdate(ownerNetworkMonitor.loadRepoSlug()) }.getOrNull()
            _uiState.update { it.copy(availableUpdate = found) }
        }
    }

    /** The update prompt's "Later": the offer is put away until the next check. */
    fun dismissAppUpdate() {
        _uiState.update { it.copy(availableUpdate = null) }
    }

    /**
     * Fetches the latest release when none is known yet, downloads it with its progress on the
     * update card, and hands the file to the package installer.
     */
    fun installInternalUpdate() {
        // The flag is set synchronously before the launch, so repeated taps start only one
        // download.
        if (_uiState.value.isInstallingUpdate) return
        _uiState.update { it.copy(isInstallingUpdate = true, updateProgressPct = 0, updateStatusMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            val outcome = runCatching {
                // Uses the offer already found when there is one, otherwise fetches one. If no
                // release is found, it ends early with a message naming the installed version.
                val info = _uiState.value.availableUpdate
                    ?: updateClient.fetchLatestUpdate(ownerNetworkMonitor.loadRepoSlug())
                    ?: return@runCatching "LorvaDor ${BuildConfig.VERSION_NAME} is the latest version."
                // Each progress callback writes updateProgressPct into state.
                val apk = updateClient.download(info) { pct -> _uiState.update { it.copy(updateProgressPct = pct) } }
                // Starts the installer from the application context; the install itself still
                // waits for the user's confirmation.
                getApplication<Application>().startActivity(updateClient.installIntent(apk))
                "Update ${info.latestTag} downloaded — confirm the install to finish."
            }
            // Success and failure text share updateStatusMessage, and the offer is cleared in both
            // cases.
            _uiState.update {
                it.copy(
                    isInstallingUpdate = false,
                    availableUpdate = null,
                    updateStatusMessage = outcome.getOrElse { e -> "Update failed: ${e.message}" }
                )
            }
        }
    }

    /**
     * Adds the question to the chat, asks the bot in the background, and appends its reply. Both
     * additions keep only the 24 newest messages.
     */
    fun askAiSupportBot(question: String) {
        val q = question.trim()
        if (q.isBlank()) return

        // Ids come from the current millisecond, with a u_ prefix for the user and b_ for the bot.
        val userMsg = SupportChatMessage(
            id = "u_${System.currentTimeMillis()}",
            isUser = true,
            text = q,
        )
        _uiState.update {
            it.copy(
                supportMessages = (it.supportMessages + userMsg).takeLast(24),
                isSupportThinking = true,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            // Read after the question was added. The mode badge and the address go to the bot as
            // context.
            val st = _uiState.value
            // Long addresses are shortened to head...tail before being shown to the bot
            val shortAddress = st.walletState.info?.publicAddress?.let { addr ->
                if (addr.length > 12) "${addr.take(6)}...${addr.takeLast(4)}" else addr
            } ?: "WALLET tab"
            val reply = aiSupportBot.answerUserQuestion(
                question = q,
                walletAddressShort = shortAddress,
                modeBadge = st.executionMode.badge,
            )
            val botMsg = SupportChatMessage(
                id = "b_${System.currentTimeMillis()}",
                isUser = false,
                text = reply,
            )
            // Appended to the latest message list, so messages added while the bot was answering
            // are kept.
            _uiState.update {
                it.copy(
                    supportMessages = (it.supportMessages + botMsg).takeLast(24),
                    isSupportThinking = false,
                )
            }
        }
    }

    /**
     * Sends a single connection-test post through
     * [AffiliateSignalBroadcaster.sendConnectionTestPost].
     *
     * When `draftConfig` is non-null it is saved via `saveConfig()` first and the saved config is
     * tested. When `null`, the previously saved config is loaded and tested.
     *
     * The broadcast state is flagged as testing while the post is in flight; afterwards the history
     * is reloaded and the outcome is shown as status text and toast.
     */
    private suspend fun sendBroadcastTestPostSuspend(
        draftConfig: BroadcastConfig?
    ) {
        val activeCfg = if (draftConfig != null) {
            signalBroadcaster.saveConfig(draftConfig)
        } else {
            signalBroadcaster.loadConfig()
        }

        // config is set before the post goes out, so the UI shows the config under test while
        // isPublishing is true.
        _uiState.update { it.copy(signalBroadcastState = it.signalBroadcastState.copy(isPublishing = true, config = activeCfg)) }

        // Tests the config just saved or loaded above, not the config held in UI state.
        val outcome = signalBroadcaster.sendConnectionTestPost(activeCfg)

        outcome
            .onSuccess { entry ->
                _uiState.update {
                    // On success, lastStatusNote is overwritten with the entry's detail, which clears
                    // any earlier failure text.
                    it.copy(
                        signalBroadcastState = it.signalBroadcastState.copy(
                            isPublishing = false,
                            history = signalBroadcaster.loadHistory(),
                            lastStatusNote = entry.detail,
                        ),
                        statusBanner = "Test post delivered to ${activeCfg.telegramChannelId}!",
                    )
                }
            }
            .onFailure { throwable ->
                val msg = throwable.localizedMessage ?: "Telegram test post failed."
                _uiState.update {
                    it.copy(
                        signalBroadcastState = it.signalBroadcastState.copy(
                            isPublishing = false,
                            history = signalBroadcaster.loadHistory(),
                            lastStatusNote = msg,
                        ),
                        statusBanner = msg,
                    )
                }
            }
    }
}
