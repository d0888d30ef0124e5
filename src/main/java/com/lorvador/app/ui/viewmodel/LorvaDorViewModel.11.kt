package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.data.remote.SignalCandidate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════════
// ViewModel
// ══════════════════════════════════════════════════════════════════════════════

class LorvaDorViewModel(
    application: Application,
    internal val signalBroadcaster: AffiliateSignalBroadcaster,
    private val _uiState: MutableStateFlow<LorvaDorUiState>
) : AndroidViewModel(application) {

    // Scans for live signals; when silent, the status banner is left unchanged.
    private suspend fun scanBroadcastSignalsSuspend(silent: Boolean = false) {
        // isScanning is set before the network call so the UI can show progress. update may rerun
        // this lambda under contention, so it must stay free of side effects.
        _uiState.update { state ->
            state.copy(
                signalBroadcastState = state.signalBroadcastState.copy(isScanning = true)
            )
        }
        // Any exception from discovery becomes an empty list, so a failed scan shows the same "no
        // signals matched" message as a scan with no results.
        val found = runCatching {
            signalBroadcaster.discoverLiveSignals()
        }.getOrDefault(emptyList())
        _uiState.update { state ->
            state.copy(
                signalBroadcastState = state.signalBroadcastState.copy(
                    candidates = found,
                    isScanning = false,
                    lastResultMessage = if (found.isNotEmpty()) {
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
            // The draft is saved before sending so the test post reads the new config rather than
            // the previously stored one.
            if (draftConfig != null) {
                AffiliateSignalBroadcaster.saveBroadcastConfig(getApplication(), draftConfig)
            }
            // The banner is cleared up front so a stale message is not shown while the post is in
            // flight.
            _uiState.update { state ->
                state.copy(
                    signalBroadcastState = state.signalBroadcastState.copy(isBroadcasting = true),
                    statusBanner = ""
                )
            }
            runCatching {
                AffiliateSignalBroadcaster.sendTestTelegramPost(getApplication())
            }.onSuccess { result ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(isBroadcasting = false),
                        statusBanner = if (result.success) {
                            "Test post sent to ${result.chatId}."
                        } else {
                            // A failed result with a blank detail still produces a readable
                            // banner.
                            result.detail.ifBlank { "Telegram test post failed." }
                        }
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        signalBroadcastState = it.signalBroadcastState.copy(isBroadcasting = false),
                        statusBanner = error.localizedMessage ?: "Telegram test post failed."
                    )
                }
            }
        }
    }

    fun publishSignalCandidateNow(signal: SignalCandidate) {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { state ->
                state.copy(
                    signalBroadcastState = state.signalBroadcastState.copy(isBroadcasting = true)
                )
            }
            // The refresh below runs whether or not publishing succeeded, and isBroadcasting stays
            // true until it finishes.
            val result = signalBroadcaster.publishSignalToTelegram(signal)
            // If refresh fails, null keeps the current candidate list instead of wiping it.
            val refreshed = runCatching {
                signalBroadcaster.discoverLiveSignals()
            }.getOrNull()
            // History is reloaded in both branches. Counters and the last-posted fields are only
            // reloaded on success.
            result.onSuccess { entry ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isBroadcasting = false,
                            broadcastHistory = signalBroadcaster.loadHistory(),
                            totalPostsSent = signalBroadcaster.loadTotalPostsSent(),
                            lastPostedSymbol = signalBroadcaster.loadLastPostedSymbol(),
                            lastPostedAtMs = signalBroadcaster.loadLastPostedAtMs(),
                            lastResultMessage = entry.detail,
                            candidates = refreshed ?: state.signalBroadcastState.candidates
                        ),
                        statusBanner = "Published \$${signal.symbol} signal to Telegram!"
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isBroadcasting = false,
                            broadcastHistory = signalBroadcaster.loadHistory(),
                            lastResultMessage = error.localizedMessage ?: "Failed to publish signal."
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
                    signalBroadcastState = state.signalBroadcastState.copy(isBroadcasting = true)
                )
            }
            // This follows the same order as publishing: run the cycle, refresh candidates, then
            // clear isBroadcasting in one update. Here the banner shows the entry's own detail.
            val result = signalBroadcaster.runAutonomousBroadcastCycle()
            val refreshed = runCatching {
                signalBroadcaster.discoverLiveSignals()
            }.getOrNull()
            result.onSuccess { entry ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isBroadcasting = false,
                            broadcastHistory = signalBroadcaster.loadHistory(),
                            totalPostsSent = signalBroadcaster.loadTotalPostsSent(),
                            lastPostedSymbol = signalBroadcaster.loadLastPostedSymbol(),
                            lastPostedAtMs = signalBroadcaster.loadLastPostedAtMs(),
                            lastResultMessage = entry.detail,
                            candidates = refreshed ?: state.signalBroadcastState.candidates
                        ),
                        statusBanner = entry.detail
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        signalBroadcastState = state.signalBroadcastState.copy(
                            isBroadcasting = false,
                            broadcastHistory = signalBroadcaster.loadHistory(),
                            lastResultMessage = error.localizedMessage ?: "Autonomous broadcast cycle failed."
                        ),
                        statusBanner = error.localizedMessage ?: "Autonomous broadcast cycle failed."
                    )
                }
            }
        }
    }

    /**
     * update is atomic, so this is safe to call from any thread, including while a launched job is
     * writing state.
     */
    fun showStatusNotice(message: String) {
        _uiState.update { it.copy(statusBanner = message) }
    }

    companion object {
    }
}
