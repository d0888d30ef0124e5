/*
 * Binds one view model so a callback taking a held asset forwards it to convertHeldAssetToSol.
 */
package com.lorvador.app

import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.convertHeldAssetToSol].
 */
internal class ConvertHeldAssetToSol(private val receiver: LorvaDorViewModel) : (HeldOnChainAsset) -> Unit {
    /**
     * The asset is passed through as given, with no check or copy made here.
     */
    override fun invoke(asset: HeldOnChainAsset) = receiver.convertHeldAssetToSol(asset)
}
