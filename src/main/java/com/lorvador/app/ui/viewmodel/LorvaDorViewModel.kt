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

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = LiveOpportunityRepository()
    private val aiCouncilClient = ExternalAiCouncilClient(application)
    private val signalBroadcaster = AffiliateSignalBroadcaster(application)
    private val ownerNetworkMonitor = OwnerNetworkMonitor(application)
    private val aiSupportBot = CapitalAiSupportBot(application)
    private val walletManager = SolanaTreasuryManager(application)
    private val securityVault = OwnerSecurityVault(application)
    private val statePrefs: SharedPreferences =
        application.applicationContext.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    private val _uiState = MutableStateFlow(LorvaDorUiState())
    val uiState: StateFlow<LorvaDorUiState> = _uiState.asStateFlow()
    private val liveSwapMutex = Mutex()
    private var autoPilotJob: Job? = null

    @Volatile
    private var lastLiveAutoSwapAtMs: Long = 0L

    private var simCycleCounter = 1
    /**
     * Keyed by mint; ConcurrentHashMap allows access from several coroutines, and persistLiveState
     * iterates these maps while they may change.
     */
    private val liveEntryPriceByMint = ConcurrentHashMap<String, Double>()
    private val livePeakPriceByMint = ConcurrentHashMap<String, Double>()
    /**
     * Values are epoch-millisecond deadlines, compared against System.currentTimeMillis() on
     * restore.
     */
    private val lossCooldownUntilByMint = ConcurrentHashMap<String, Long>()

    companion object {
        // Renaming this file or any key below leaves previously saved values unread.
        private const val STATE_PREFS_NAME = "lorvador_live_state_store"
        private const val KEY_EXEC_MODE = "exec_mode"
        private const val KEY_LIVE_BASELINE_SOL = "live_baseline_sol"
        private const val KEY_LIVE_EARNED_SOL = "live_earned_sol"
        private const val KEY_LIVE_SWAP_COUNT = "live_swap_count"
        private const val KEY_LIVE_LAST_SWEEP = "live_last_sweep"
        private const val KEY_LIVE_ENTRIES = "live_entries_json"
        private const val KEY_LIVE_PEAKS = "live_peaks_json"
        private const val KEY_LOSS_COOLDOWNS = "loss_cooldowns_json"
        private const val KEY_AGENTS_JSON = "agents_json"
    }

    init {
        // An empty result means no saved agents, unreadable JSON, or every entry skipped; in all
        // three cases the starter fleet is used instead.
        val restoredAgents = loadPersistedAgents().ifEmpty { LorvaDorEngine.defaultStarterFleet() }

        // Wallet setup
        val createdWallet = walletManager.getOrCreateWallet()
        val initialSecState = securityVault.loadInitialState()
        restorePersistedLiveState()
        // valueOf throws on an unknown or renamed enum name; runCatching turns that into paper
        // simulation rather than a crash.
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
        val initialBroadcastState = SignalBroadcastState(
            config = initialBroadcastConfig,
            lastMessagePreview = null,
            broadcastHistory = signalBroadcaster.loadHistory(),
            totalPostsSent = signalBroadcaster.loadTotalPostsSent(),
            lastPostedSymbol = signalBroadcaster.loadLastPostedSymbol(),
            lastPostedAtMs = signalBroadcaster.loadLastPostedAtMs(),
            isBroadcastingActive = false,
            isSyncing = false,
            statusMessage = if (initialBroadcastConfig.autoBroadcastEnabled && initialBroadcastConfig.isTelegramReady()) {
                "24/7 Autonomous Broadcaster ACTIVE (every ${initialBroadcastConfig.intervalMinutes}m -> ${initialBroadcastConfig.telegramChannelId})."
            } else {
                "Connect Telegram Bot Token + Channel + SOL/USDT referral links to activate 24/7 autonomous posting."
            }
        )
        // Startup always syncs the worker schedule as disabled with a 30-minute interval, whatever
        // the loaded broadcast config says.
        SignalBroadcastWorker.syncSchedule(getApplication(), enabled = false, intervalMinutes = 30)

        _uiState.update {
            it.copy(
                agents = restoredAgents,
                executionMode = restoredMode,
                liveVaultMetrics = restoredLiveMetrics,
                walletState = it.walletState.copy(wallet = createdWallet),
                securityVaultState = initialSecState,
                connectedAiProviders = aiCouncilClient.connectedProvidersCount(),
                broadcastState = initialBroadcastState,
                headAgentBriefing = it.headAgentBriefing.copy(
                    activeAgentCount = restoredAgents.count { a -> a.status != AgentStatus.PAUSED && a.status != AgentStatus.RETIRED },
                    totalAgentCount = restoredAgents.size
                )
            )
        }

        // The four refreshes run one after another on the IO dispatcher, so each starts only after
        // the previous finishes; silent = true marks them as startup refreshes.
        viewModelScope.launch(Dispatchers.IO) {
            refreshWalletBalanceSuspend(silent = true)
            scanAllWebOpportunitiesSuspend(silent = true)
            scanBroadcastSignalsSuspend(silent = true)
            refreshOwnerNetworkMonitorSuspend(silent = true)
        }
    }

    /**
     * Any exception skips the whole save, including the widget sync, without reporting it.
     */
    private fun persistLiveState() {
        runCatching {
            // One snapshot feeds every field, so the saved mode, metrics and agents all come from
            // the same state.
            val state = _uiState.value
            val entries = JSONObject()
            liveEntryPriceByMint.forEach { (mint, value) -> entries.put(mint, value) }

            val peaks = JSONObject()
            livePeakPriceByMint.forEach { (mint, value) -> peaks.put(mint, value) }

            val cooldowns = JSONObject()
            lossCooldownUntilByMint.forEach { (mint, value) -> cooldowns.put(mint, value) }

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

            // apply() writes to disk asynchronously; the in-memory preferences update at once.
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
            
            // The widget is synced with the same snapshot that was just saved.
            CapitalWidgetStore.syncFromUiState(getApplication(), state)
        }
    }

    /**
     * All three maps sit in one runCatching, so malformed JSON under an earlier key stops the
     * later keys from being restored.
     */
    private fun restorePersistedLiveState() {
        runCatching {
            val entries = JSONObject(statePrefs.getString(KEY_LIVE_ENTRIES, "{}") ?: "{}")
            entries.keys().forEach { key ->
                val value = entries.optDouble(key, 0.0)
                // Missing or non-numeric values read as 0.0, and any price at or below zero is
                // dropped.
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
                // Values are epoch milliseconds; for example, a cooldown saved as now + 60000
                // survives a restart 30 s later but not one 2 min later.
                if (value > nowMs) lossCooldownUntilByMint[key] = value
            }
        }
    }

    /**
     * Any parse failure yields an empty list rather than a partial one.
     */
    private fun loadPersistedAgents(): List<AiWorkerAgent> {
        return runCatching {
            val raw = statePrefs.getString(KEY_AGENTS_JSON, null) ?: return emptyList()
            val arr = JSONArray(raw)
            val list = mutableListOf<AiWorkerAgent>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val divisionName = obj.optString("division")
                // Division is required: an entry whose name matches no IncomeDivision is skipped
                // entirely.
                val division = IncomeDivision.values().find { it.name == divisionName } ?: continue
                val statusName = obj.optString("status")
                // An unknown or missing status falls back to ACTIVE, so the agent counts as
                // active.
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

}
