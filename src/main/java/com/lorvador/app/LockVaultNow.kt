/*
 * Binds one view model so its lockVaultNow can be passed around as a no-argument callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.lockVaultNow].
 */
internal class LockVaultNow(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.lockVaultNow()
}
