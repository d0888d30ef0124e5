package com.lorvador.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvador.app.data.model.LorvaDorUiState
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.wallet.SolanaTreasuryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LorvaDorViewModel(application: Application) : AndroidViewModel(application) {

    private val walletManager = SolanaTreasuryManager(application)

    /**
     * Shared by batch and single conversions so only one swap sequence runs at a time.
     */
    private val liveSwapMutex = Mutex()

    private val _uiState = MutableStateFlow(LorvaDorUiState())

    fun convertAllHeldAssetsToSol() {
        // Snapshot read before launching; assets that appear later are not in this batch.
        val assetsToConvert = _uiState.value.walletState.heldAssets
        if (assetsToConvert.isEmpty()) {
            _uiState.update { it.copy(statusMessage = "No held SPL positions to convert — your funds are already in native SOL.") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            liveSwapMutex.withLock {
                for (asset in assetsToConvert) {
                    // Rent is reclaimed once after the loop instead of per asset.
                    convertHeldAssetToSolSuspend(
                        asset,
                        autoReclaimRent = false
                    )
                    // Pause between consecutive swaps
                    delay(1_000L)
                }
                walletManager.reclaimEmptyTokenAccountRent()
                // Still under the lock, so a queued conversion starts only after balances refresh.
                refreshWalletBalanceSuspend(silent = false)
            }
        }
    }

    fun convertHeldAssetToSol(asset: HeldOnChainAsset) {
        viewModelScope.launch(Dispatchers.IO) {
            liveSwapMutex.withLock {
                convertHeldAssetToSolSuspend(asset, autoReclaimRent = true)
            }
        }
    }

}
