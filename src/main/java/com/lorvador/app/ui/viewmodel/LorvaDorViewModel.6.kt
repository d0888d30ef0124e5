package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.ExecutionMode
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.TreasuryTransaction
import com.lorvador.app.data.security.OwnerSecurityVault
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

        private val walletManager = SolanaTreasuryManager(application)
    private val securityVault = OwnerSecurityVault(application)

        private val _uiState = MutableStateFlow(LorvaDorUiState())
        private val liveEntryPriceByMint = ConcurrentHashMap<String, Double>()
        private val livePeakPriceByMint = ConcurrentHashMap<String, Double>()

    // Swaps the held token into native SOL, records the outcome and refreshes the wallet balance.
    private suspend fun convertHeldAssetToSolSuspend(asset: HeldOnChainAsset, autoReclaimRent: Boolean) {
            // isSyncing is set here, and both the failure path and the final update set it back to
            // false.
            _uiState.update {
                it.copy(
                    walletState = it.walletState.copy(
                        isSyncing = true,
                        statusMessage = "Converting ${asset.symbol} -> native SOL & verifying finality..."
                    )
                )
            }

            val swapResult = walletManager.executeRealJupiterSwap(
                asset.mint,
                "So11111111111111111111111111111111111111112",
                asset.rawAmount,
                120
            )

            // On failure this returns before the entry and peak prices are cleared and before
            // anything is recorded, so tracking for this mint stays unchanged.
            swapResult.onFailure { err ->
                val msg = err.localizedMessage ?: "Convert to SOL failed."
                _uiState.update { it.copy(walletState = it.walletState.copy(isSyncing = false, statusMessage = msg), secretVaultEvidence = msg) }
                return
            }

            // This cannot throw, because the failure case has already returned.
            val signature = swapResult.getOrThrow()
            // Reset entry tracking for the now-swept token so a fresh buy starts clean.
            liveEntryPriceByMint.remove(asset.mint)
            livePeakPriceByMint.remove(asset.mint)

            // Optionally reclaim rent from empty token accounts.
            var extraReclaimedSummary = ""
            if (autoReclaimRent) {
                // A failed rent reclaim is ignored and the swap is still reported as confirmed.
                // The rent suffix is added only when at least one claim succeeded.
                walletManager.reclaimEmptyTokenAccountRent().onSuccess { (claims, solReclaimed) ->
                    if (claims > 0) extraReclaimedSummary = " + reclaimed ${"%.4f".format(Locale.US, solReclaimed)} SOL rent"
                }
            }

            val msg = "Converted ${asset.symbol} directly into native SOL$extraReclaimedSummary!"
            val auditMsg = "Converted ${"%.4f".format(Locale.US, asset.uiAmount)} ${asset.symbol} -> SOL$extraReclaimedSummary (sig ${signature.take(10)}...)"
            var updatedSec = securityVault.recordSecurityEvent("CONVERT_TO_SOL_CONFIRMED", auditMsg)

            // amountSol divides USD by the SOL price floored at 1.0, so an unset or zero price
            // cannot divide by zero. For example, 50 USD at 150 gives 0.3333 SOL, but at price 0
            // it gives 50.
            val soldRecord = TreasuryTransaction(
                id = UUID.randomUUID().toString(),
                executionMode = ExecutionMode.LIVE_AUTONOMOUS,
                type = "LIVE_SWAP_TO_SOL",
                description = "Converted ${asset.symbol} -> Native SOL",
                amountUsd = asset.estimatedUsd,
                amountSol = asset.estimatedUsd / _uiState.value.walletState.solPriceUsd.coerceAtLeast(1.0),
                signature = signature
            )
            // The newest record goes first and the list is capped at 50, so the oldest entry is
            // dropped.
            _uiState.update { s ->
                s.copy(
                    transactions = (listOf(soldRecord) + s.transactions).take(50),
                    securityState = updatedSec,
                    secretVaultEvidence = msg,
                    walletState = s.walletState.copy(
                        isSyncing = false,
                        lastSignature = signature,
                        statusMessage = "Confirmed ${asset.symbol} -> SOL$extraReclaimedSummary!"
                    )
                )
            }
            persistLiveState()
            refreshWalletBalanceSuspend(true)
    }

}
