package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.OpportunityStatus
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the live trading state and runs on-chain swaps for opportunities, with their outcomes kept
 * in a single UI state flow.
 */
class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val securityVault = OwnerSecurityVault(application)
    private val walletManager = SolanaTreasuryManager(application, securityVault)

    /**
     * liveEntryPriceByMint — Maps each actual Mint address to its precise execution calibration price.
     * livePeakPriceByMint  — Maps each actual Mint address to its maximum calibration tracking levels.
     */
    private val liveEntryPriceByMint = ConcurrentHashMap<String, Double>()
    private val livePeakPriceByMint = ConcurrentHashMap<String, Double>()

    // Serialises live on-chain swaps so only one runs at a time
    private val liveSwapMutex = Mutex()

    /**
     * Synchroniseur de flux UI (StateFlow S C C L)
     */
    private val _uiState = MutableStateFlow(LorvaDorUiState())
    /**
     * Returns at once. The swap runs on the IO dispatcher, and the mutex queues overlapping calls
     * so they run one at a time, in order.
     */
    fun executeLiveOnChainSwap(opportunityId: String, spendUsdOverride: Double? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            liveSwapMutex.withLock {
                executeLiveOnChainSwapSuspend(opportunityId, spendUsdOverride)
            }
        }
    }

    /**
     * Reads the state snapshot inside the lock, so a queued swap sees the results of the swap
     * before it. An unknown id does nothing.
     */
    private suspend fun executeLiveOnChainSwapSuspend(opportunityId: String, spendUsdOverride: Double?) {
        val state = _uiState.value
        val liveOpp = state.opportunities.find { it.id == opportunityId } ?: return
        if (liveOpp.status == OpportunityStatus.VETOED) {
            _uiState.update { it.copy(toastMessage = "Blocked by APEX-01 Veto Firewall: ${liveOpp.vetoReason}") }
            return
        }
        // The floor of 1 keeps the division below from dividing by zero or a negative price.
        val solPrice = state.walletState.solPriceUsd.coerceAtLeast(1.0)
        val solSpentUsd = spendUsdOverride ?: liveOpp.estimatedCostUsd
        val maxAllowedUsd = state.firewallConfig.maxSingleTaskCostUsd.coerceAtLeast(3.0)
        // The spend is clamped to between 1 USD and the task cap, and the cap is never below 3
        // USD. For example, a 50 USD request with a 10 USD cap spends 10 USD.
        val safeSpentUsd = solSpentUsd.coerceIn(1.0, maxAllowedUsd)
        val swapAmountSol = safeSpentUsd / solPrice
        // For example, 10 USD at 150 USD/SOL gives 66,666,666 lamports. The floor is 5,000,000
        // lamports (0.005 SOL), which can push the amount above the clamped spend when SOL is
        // dear.
        val lamports = (swapAmountSol * 1_000_000_000L).toLong().coerceAtLeast(5_000_000L)
        _uiState.update {
            it.copy(
                walletState = it.walletState.copy(
                    isBroadcasting = true,
                    broadcastStatus = "Verifying <=1.4% spread & confirming SOL -> ${liveOpp.tokenSymbol} on-chain..."
                )
            )
        }
        // The slippage is 120 basis points, which is 1.2%.
        val swapResult = walletManager.executeRealJupiterSwap(
            inputMintStr = "So11111111111111111111111111111111111111112",
            outputMintStr = liveOpp.tokenMint,
            amountInLamports = lamports.toString(),
            pubBpsSlippage = 120
        )
        swapResult.fold(
            onSuccess = { txSig ->
                val executedSol = lamports.toDouble() / 1_000_000_000.0
                if (liveOpp.priceUsd > 0) {
                    // A buy resets both the entry and the peak price to the current price,
                    // replacing any earlier values for this mint. A price of zero or below leaves
                    // them as they were.
                    liveEntryPriceByMint[liveOpp.tokenMint] = liveOpp.priceUsd
                    livePeakPriceByMint[liveOpp.tokenMint] = liveOpp.priceUsd
                }
                val securityState = securityVault.recordSecurityEvent(
                    eventType = "LIVE_JUPITER_CONFIRMED",
                    description = "Confirmed ${String.format(Locale.US, "%.4f", executedSol)} SOL -> ${liveOpp.tokenSymbol} (sig ${txSig.take(10)}...)"
                )
                val tx = TreasuryTransaction(
                    id = UUID.randomUUID().toString(),
                    executionMode = ExecutionMode.LIVE_AUTONOMOUS,
                    transactionType = "LIVE_SWAP_BUY",
                    tokenSymbol = "Confirmed Jupiter: SOL -> ${liveOpp.tokenSymbol}",
                    valueUsdChange = -safeSpentUsd,
                    solChange = -executedSol,
                    signatureOrReference = txSig
                )
                _uiState.update { current ->
                    val updatedOpp = liveOpp.copy(
                        status = OpportunityStatus.APPROVED_LIVE,
                        txSignature = txSig
                    )
                    // Merges into the current state rather than the snapshot, so changes made to
                    // other opportunities meanwhile are kept.
                    val updatedOpps = current.opportunities.map { o ->
                        if (o.id == liveOpp.id) updatedOpp else o
                    }
                    current.copy(
                        opportunities = updatedOpps,
                        selectedOpportunityForSheet = if (current.selectedOpportunityForSheet?.id == liveOpp.id) {
                            // Keeps the open sheet showing the updated copy.
                            updatedOpp
                        } else current.selectedOpportunityForSheet,
                        transactions = listOf(tx) + current.transactions.take(49),
                        securityVault = securityState,
                        walletState = current.walletState.copy(
                            isBroadcasting = false,
                            broadcastStatus = "Confirmed on-chain! Sig: ${txSig.take(16)}...",
                            lastSwapSignature = txSig
                        ),
                        toastMessage = "CONFIRMED ON-CHAIN SWAP: SOL -> ${liveOpp.tokenSymbol}!",
                        liveVaultMetrics = current.liveVaultMetrics.copy(
                            liveSwapsExecutedCount = current.liveVaultMetrics.liveSwapsExecutedCount + 1,
                            lastExecutionTimestamp = System.currentTimeMillis()
                        )
                    )
                }
                persistLiveState()
                refreshWalletBalanceSuspend(silent = true)
            },
            onFailure = { ex ->
                val msg = ex.localizedMessage ?: "Live Jupiter swap failed."
                val securityState = securityVault.recordSecurityEvent(
                    eventType = "LIVE_SWAP_FAIL",
                    description = msg,
                    riskFlagRaised = true
                )
                _uiState.update {
                    // On failure the opportunity status and the trade records are left unchanged.
                    it.copy(
                        walletState = it.walletState.copy(
                            isBroadcasting = false,
                            broadcastStatus = msg
                        ),
                        securityVault = securityState,
                        toastMessage = msg
                    )
                }
            }
        )
    }
}
