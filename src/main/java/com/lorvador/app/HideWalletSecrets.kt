/*
 * Binds one view model so its hideWalletSecrets can be passed around as a no-argument callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.hideWalletSecrets].
 */
internal class HideWalletSecrets(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.hideWalletSecrets()
}
