/*
 * Binds one view model so its revealWalletSecrets can be passed around as a no-argument callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.revealWalletSecrets].
 */
internal class RevealWalletSecrets(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.revealWalletSecrets()
}
