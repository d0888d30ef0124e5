package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.OpportunityStatus
import com.lorvador.app.data.remote.AffiliateSignalBroadcaster
import com.lorvador.app.data.remote.BroadcastConfig
import com.lorvador.app.data.remote.ExternalAiCouncilClient
import com.lorvador.app.data.remote.ExternalAiProvider
import com.lorvador.app.data.security.OwnerSecurityVault
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import com.lorvador.app.worker.SignalBroadcastWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val aiCouncilClient = ExternalAiCouncilClient(application)
    private val signalBroadcaster = AffiliateSignalBroadcaster(application)
    private val walletManager = SolanaTreasuryManager(application)
    private val securityVault = OwnerSecurityVault(application)

    private val _uiState = MutableStateFlow(LorvaDorUiState())

    fun revealWalletSecrets() {
        // The risk event is logged only when the secrets actually decrypt; a failure changes only
        // the status message.
        walletManager.revealSecrets()
            .onSuccess { secrets ->
                val vaultState = securityVault.recordSecurityEvent(
                    "SECRET_REVEAL",
                    "Owner revealed Treasury recovery secrets",
                    isRiskEvent = true
                )
                _uiState.update {
                    it.copy(
                        walletState = it.walletState.copy(secrets = secrets),
                        securityVaultState = vaultState
                    )
                }
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(statusMessage = error.localizedMessage ?: "Failed to decrypt wallet secrets.")
                }
            }
    }

    fun hideWalletSecrets() {
        _uiState.update {
            // Drops the secrets from UI state so they are no longer held for display.
            it.copy(walletState = it.walletState.copy(secrets = null))
        }
    }

    fun setOwnerPin(pin: String): Boolean {
        securityVault.setOwnerPin(pin)
            .onSuccess { vaultState ->
                _uiState.update {
                    it.copy(
                        securityVaultState = vaultState,
                        statusMessage = "Strict 6-digit Owner PIN armed!"
                    )
                }
                // onSuccess is inline, so this return leaves setOwnerPin itself with true; any
                // failure falls through to the false below.
                return true
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(statusMessage = error.localizedMessage ?: "Invalid PIN format.")
                }
            }
        return false
    }

    fun verifyPin(pin: String): Boolean {
        val result = securityVault.verifyPin(pin)
        // Vault state is published whether or not the PIN matched; result.first alone tells the
        // caller.
        _uiState.update { it.copy(securityVaultState = result.second) }
        return result.first
    }

    fun unlockViaBiometric() {
        _uiState.update { it.copy(securityVaultState = securityVault.unlockViaBiometric()) }
    }

    fun lockVaultNow() {
        _uiState.update { it.copy(securityVaultState = securityVault.lockNow()) }
    }

    fun checkIdleLockOnResume() {
        val vaultState = securityVault.checkIdleLockOnResume()
        // Null means the vault state did not change, so the UI is left alone.
        if (vaultState != null) {
            _uiState.update { it.copy(securityVaultState = vaultState) }
        }
    }

    fun recordOwnerActivity() {
        // Only the vault is told; UI state is not touched.
        securityVault.recordOwnerActivity()
    }

    fun setBiometricEnabled(enabled: Boolean) {
        _uiState.update { it.copy(securityVaultState = securityVault.setBiometricEnabled(enabled)) }
    }

    fun setScreenCaptureShield(enabled: Boolean) {
        _uiState.update { it.copy(securityVaultState = securityVault.setScreenCaptureShield(enabled)) }
    }

    fun getExternalAiKey(provider: ExternalAiProvider): String = aiCouncilClient.getKey(provider)

    fun saveExternalAiKey(provider: ExternalAiProvider, rawKey: String) {
        aiCouncilClient.saveKey(provider, rawKey)
        // Counted after saving, so the logged and shown total includes this change.
        val newCount = aiCouncilClient.connectedProvidersCount()
        val vs = securityVault.recordSecurityEvent(
            "AI_BRAIN_LINK",
            "Updated ${provider.label} key ($newCount connected)"
        )
        _uiState.update {
            it.copy(
                aiCouncilConnectedCount = newCount,
                securityVaultState = vs,
                statusMessage = if (rawKey.isBlank()) {
                    "${provider.label} key removed."
                } else {
                    "${provider.label} linked to APEX-01 Council!"
                }
            )
        }
    }

    fun consultMultiAiCouncilNow() {
        // The council call runs on IO so the UI thread stays free; isCouncilConsulting is set
        // first so the snapshot below already carries it.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isCouncilConsulting = true) }
            val snap = _uiState.value
            // Vetoed opportunities are never sent, and an unknown on-chain balance is passed as
            // 0.0 SOL.
            val report = aiCouncilClient.consultMultiAiCouncil(
                opportunities = snap.opportunities.filter { it.status != OpportunityStatus.VETOED },
                treasuryBalanceSol = snap.walletState.onChainBalanceSol ?: 0.0,
                solPriceUsd = snap.walletState.solPriceUsd
            )
            // Updates from the current state, not the snapshot, so changes made during the consult
            // survive.
            _uiState.update {
                it.copy(
                    isCouncilConsulting = false,
                    latestCouncilReport = report,
                    statusMessage = report.consensusSummary,
                    headAgentBriefing = it.headAgentBriefing.copy(
                        briefingText = "AI Council: ${report.consensusSummary}"
                    )
                )
            }
        }
    }

    fun saveBroadcastConfig(config: BroadcastConfig) {
        val saved = signalBroadcaster.saveConfig(config)
        // Scheduling follows the stored config, and posting runs only when auto-broadcast is on
        // and Telegram is ready; an enabled draft without credentials stays unscheduled.
        SignalBroadcastWorker.syncSchedule(
            context = getApplication(),
            enabled = saved.autoBroadcastEnabled && saved.isTelegramReady(),
            intervalMinutes = saved.intervalMinutes
        )
        _uiState.update {
            it.copy(
                signalBroadcastState = it.signalBroadcastState.copy(
                    config = saved,
                    statusMessage = if (saved.isTelegramReady()) {
                        "Saved! Channel ${saved.telegramChannelId} • ${saved.connectedRefCount} referral link(s) wired."
                    } else {
                        "Saved draft. Add your Telegram Bot Token & Channel ID to enable auto-posting."
                    }
                ),
                statusMessage = "Signal Broadcaster config saved!"
            )
        }
    }

    fun toggleAutonomousBroadcast(enabled: Boolean) {
        // Reads the persisted config rather than UI state, so unsaved edits are not applied here.
        val current = signalBroadcaster.loadConfig()
        // Turning on requires Telegram credentials, but turning off is always allowed so a broken
        // setup can still be stopped.
        if (enabled && !current.isTelegramReady()) {
            _uiState.update {
                it.copy(statusMessage = "Save your Telegram Bot Token & Channel ID first before turning on 24/7 Auto-Broadcast.")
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
                    statusMessage = if (enabled) {
                        "24/7 Auto-Broadcast ARMED! Posting fresh Solana signals every ${updated.intervalMinutes}m to ${updated.telegramChannelId}."
                    } else {
                        "24/7 Auto-Broadcast PAUSED."
                    }
                ),
                statusMessage = if (enabled) "24/7 Autonomous Signal Broadcaster ARMED!" else "Autonomous Signal Broadcaster paused."
            )
        }
    }
    fun scanBroadcastSignalsNow(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on IO; silent is passed straight through.
            scanBroadcastSignalsSuspend(silent)
        }
    }

}
