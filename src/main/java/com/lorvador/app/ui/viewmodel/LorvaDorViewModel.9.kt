package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.TreasuryTransaction
import com.lorvador.app.data.security.OwnerSecurityVault
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the treasury UI state and ties wallet operations to their security events and transaction
 * log.
 */
class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val walletManager = SolanaTreasuryManager(application)
    private val securityVault = OwnerSecurityVault(application)

    private val _uiState = MutableStateFlow(
        LorvaDorUiState(
            securityEvents = securityVault.getRecentSecurityEvents()
        )
    )

    private val liveEntryPriceByMint = ConcurrentHashMap<String, Double>()
    private val livePeakPriceByMint = ConcurrentHashMap<String, Double>()

    /**
     * Syncs the balance, SOL price and SPL holdings for the wallet in state, and logs any rise in
     * balance as an on-chain receipt.
     */
    private suspend fun refreshWalletBalanceSuspend(isSilentHeartbeat: Boolean = false) {
        // With no wallet loaded there is nothing to sync, so the syncing flag is never set.
        val pubAddr = _uiState.value.walletState.info?.publicAddress ?: return

        // The syncing flag is raised before the network calls and lowered in the final update.
        _uiState.update { s ->
            s.copy(walletState = s.walletState.copy(isSyncing = true))
        }

        val (balSol, solPrice, activeRpc) = walletManager.fetchBalanceAndSolPrice(pubAddr)
        val heldSpl = walletManager.fetchHeldSplAssets(pubAddr, solPrice)

        _uiState.update { s ->
            val previousBalance = s.walletState.onChainBalanceSol
            var updatedMetrics = s.liveVaultMetrics
            var updatedTransactions = s.transactions
            // A failed balance fetch (null) keeps the previous balance instead of clearing it.
            val finalBalance = balSol ?: previousBalance

            // Only a rise of more than 0.00005 SOL over the last known balance is logged as
            // received; drops and smaller rises are not. Example: 1.0 to 1.2 SOL at a price of 150
            // gives 0.2 SOL, worth 30 USD.
            if (balSol != null && previousBalance != null && balSol > previousBalance + 0.00005) {
                val receivedSol = balSol - previousBalance
                val receivedUsd = receivedSol * solPrice
                updatedMetrics = updatedMetrics.copy(
                    verifiedOnChainEarnedSol = updatedMetrics.verifiedOnChainEarnedSol + receivedSol,
                    lastExecutionTimestampMillis = System.currentTimeMillis()
                )
                val txLog = TreasuryTransaction(
                    id = UUID.randomUUID().toString(),
                    mode = ExecutionMode.LIVE_AUTONOMOUS,
                    side = "SOL_RECEIVE",
                    assetSymbol = "On-Chain SOL Received (+${"%.4f".format(Locale.US, receivedSol)} SOL)",
                    usdAmount = receivedUsd,
                    tokenAmount = receivedSol
                )
                // The list is newest first and capped at 50 entries, so the oldest ones drop off.
                updatedTransactions = (listOf(txLog) + updatedTransactions).take(50)
            }

            s.copy(
                walletState = s.walletState.copy(
                    onChainBalanceSol = finalBalance,
                    solPriceUsd = solPrice,
                    heldSplAssets = heldSpl,
                    isSyncing = false,
                    activeRpcEndpoint = activeRpc
                ),
                liveVaultMetrics = updatedMetrics,
                transactions = updatedTransactions,
                statusBanner = if (isSilentHeartbeat) s.statusBanner else (if (balSol != null) {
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
     * Runs on the IO dispatcher. isSending stays true until the send result arrives, on both
     * success and failure.
     */
    fun sendSolFromTreasury(destinationAddress: String, amountSol: Double) {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update {
                it.copy(walletState = it.walletState.copy(isSending = true, sendStatusMessage = "Signing SOL withdrawal locally & confirming on Solana Mainnet..."))
            }

            val result = walletManager.sendSolOnChain(destinationAddress, amountSol)

            result.onSuccess { signature ->
                val evt = securityVault.recordSecurityEvent(
                    "SOL_WITHDRAW_CONFIRMED",
                    "Confirmed withdrawal of ${"%.4f".format(Locale.US, amountSol)} SOL to ${destinationAddress.take(8)}... (sig ${signature.take(10)}...)"
                )

                val tx = TreasuryTransaction(
                    id = UUID.randomUUID().toString(),
                    mode = ExecutionMode.LIVE_AUTONOMOUS,
                    side = "SOL_SEND",
                    assetSymbol = "Withdrew SOL to ${destinationAddress.take(6)}...${destinationAddress.takeLast(4)}",
                    usdAmount = -(amountSol * _uiState.value.walletState.solPriceUsd),
                    tokenAmount = -amountSol,
                    solSignature = signature
                )

                _uiState.update { s ->
                    s.copy(
                        walletState = s.walletState.copy(
                            isSending = false,
                            sendStatusMessage = "Confirmed withdrawal of ${"%.4f".format(Locale.US, amountSol)} SOL! Sig: ${signature.take(16)}...",
                            transactionSignature = signature
                        ),
                        transactions = (listOf(tx) + s.transactions).take(50),
                        securityEvents = evt,
                        statusBanner = "SOL withdrawal confirmed on Solana Mainnet!"
                    )
                }

                // A silent refresh keeps the withdrawal banner. The balance falls after a send, so
                // no receive entry is logged.
                refreshWalletBalanceSuspend(isSilentHeartbeat = true)

            }.onFailure { error ->
                val errMsg = error.localizedMessage ?: "SOL withdrawal failed."
                // A failure is recorded as an error security event, and its message is shown in
                // both the send status and the banner.
                val fail = securityVault.recordSecurityEvent("SOL_SEND_FAIL", errMsg, isError = true)
                _uiState.update { s ->
                    s.copy(
                        walletState = s.walletState.copy(isSending = false, sendStatusMessage = errMsg),
                        securityEvents = fail,
                        statusBanner = errMsg
                    )
                }
            }
        }
    }

    fun generateFreshSolanaWallet() {
        val info = walletManager.generateFreshWallet()
        // Per-mint price tracking from the previous wallet is cleared and persisted, so it does
        // not carry over.
        liveEntryPriceByMint.clear()
        livePeakPriceByMint.clear()
        persistLiveState()
        val evt = securityVault.recordSecurityEvent("WALLET_NEW", "Generated fresh Keystore-encrypted Solana Treasury Wallet")
        _uiState.update { s ->
            s.copy(
                walletState = s.walletState.copy(
                    info = info,
                    onChainBalanceSol = 0.0,
                    heldSplAssets = emptyList(),
                    error = null
                ),
                securityEvents = evt,
                statusBanner = "Fresh Solana Treasury Wallet created & encrypted!"
            )
        }
        refreshWalletBalance(true)
    }

    fun importSolanaWallet(rawInput: String) {
        val result = walletManager.importWallet(rawInput)
        result.onSuccess { info ->
            val evt = securityVault.recordSecurityEvent("WALLET_IMPORT", "Imported Solana Treasury Wallet into Keystore Vault")
            _uiState.update { s ->
                s.copy(
                    walletState = s.walletState.copy(
                        info = info,
                        error = null
                    ),
                    securityEvents = evt,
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

}
