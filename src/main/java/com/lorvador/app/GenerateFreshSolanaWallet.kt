/*
 * Binds one view model so its generateFreshSolanaWallet can be passed around as a no-argument
 * callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.generateFreshSolanaWallet].
 */
internal class GenerateFreshSolanaWallet(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.generateFreshSolanaWallet()
}
