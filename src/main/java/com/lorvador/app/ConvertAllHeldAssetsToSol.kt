/*
 * Binds one view model so its convertAllHeldAssetsToSol can be handed out as a no-argument
 * callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.convertAllHeldAssetsToSol].
 */
internal class ConvertAllHeldAssetsToSol(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.convertAllHeldAssetsToSol()
}
