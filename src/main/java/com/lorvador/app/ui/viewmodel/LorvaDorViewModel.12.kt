package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import com.lorvador.app.data.remote.CapitalAiSupportBot
import com.lorvador.app.data.remote.OwnerNetworkMonitor
import com.lorvador.app.data.remote.SupportChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LorvaDorViewModel(private val appContext: Application) : AndroidViewModel(appContext) {

    private val _uiState = MutableStateFlow(LorvaDorUiState())
    private val signalBroadcaster = AffiliateSignalBroadcaster()
    private val ownerNetworkMonitor = OwnerNetworkMonitor()
    private val aiSupportBot = CapitalAiSupportBot()

    /**
     * Saves the monitor repo + fee wallet, then pulls a fresh snapshot.
     */
    fun saveOwnerMonitorTargets(repoSlug: String, feeWallet: String) {
        // The UI shows the values returned by the monitor, not the raw arguments.
        val (repo, wallet) = ownerNetworkMonitor.saveMonitorTargets(repoSlug, feeWallet)
        _uiState.update {
            it.copy(
                ownerNetworkSnapshot = it.ownerNetworkSnapshot.copy(
                    githubRepo = repo,
                    feeWallet = wallet,
                ),
                statusBanner = "Monitor targets saved! Syncing live telemetry...",
            )
        }
        // Not silent, so once the async sync ends its banner replaces the one set above.
        refreshOwnerNetworkMonitorNow(silent = false)
    }

    fun refreshOwnerNetworkMonitorNow(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshOwnerNetworkMonitorSuspend(silent)
        }
    }

    private suspend fun refreshOwnerNetworkMonitorSuspend(silent: Boolean = false) {
        _uiState.update {
            it.copy(
                ownerNetworkSnapshot = it.ownerNetworkSnapshot.copy(
                    isRefreshing = true,
                ),
            )
        }
        val cfg = signalBroadcaster.loadConfig()
        // Empty when no wallet is loaded.
        val cmdWallet = _uiState.value.walletState.info?.publicAddress.orEmpty()

        val next = runCatching {
            ownerNetworkMonitor.fetchLiveSnapshot(
                telegramBotToken = cfg.telegramBotToken,
                telegramChatId = cfg.telegramChannelId,
                defaultCmdWallet = cmdWallet,
            )
        }.getOrElse {
            // On failure the previous snapshot is kept and only the refreshing flag and error text
            // change, so earlier data stays on screen.
            val prev = _uiState.value.ownerNetworkSnapshot
            prev.copy(
                isRefreshing = false,
                lastError = "Could not reach network monitor right now. Check internet & retry.",
            )
        }

        _uiState.update {
            it.copy(
                ownerNetworkSnapshot = next,
                statusBanner = if (silent) it.statusBanner else "Synced Empire Monitor (${next.cloudRuns.size} cloud workflows).",
            )
        }
    }

    fun askAiSupportBot(question: String) {
        val q = question.trim()
        // A question that is blank after trimming adds no message and leaves the busy flag unset.
        if (q.isBlank()) return

        val userMsg = SupportChatMessage(
            id = "u_${System.currentTimeMillis()}",
            fromUser = true,
            body = q,
        )
        _uiState.update {
            it.copy(
                supportMessages = (it.supportMessages + userMsg).takeLast(24),
                supportBusy = true,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            // Read inside the coroutine, so this state already holds the user message appended
            // above.
            val st = _uiState.value
            // Long addresses are shortened to head...tail before being shown to the bot
            val cmd = st.walletState.info?.publicAddress?.let { addr ->
                if (addr.length > 12) "${addr.take(6)}...${addr.takeLast(4)}" else addr
            } ?: "WALLET tab"
            val reply = aiSupportBot.answerUserQuestion(
                userQuestion = q,
                maskedWallet = cmd,
                brokerModeBadge = st.executionMode.badge,
            )
            val botMsg = SupportChatMessage(
                id = "b_${System.currentTimeMillis()}",
                fromUser = false,
                body = reply,
            )
            _uiState.update {
                it.copy(
                    supportMessages = (it.supportMessages + botMsg).takeLast(24),
                    supportBusy = false,
                )
            }
        }
    }

    companion object
}
