/*
 * Binds one view model so a callback taking a flag forwards it to setBiometricEnabled.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.setBiometricEnabled].
 */
internal class SetBiometricEnabled(private val receiver: LorvaDorViewModel) : (Boolean) -> Unit {
    /**
     * The same flag is passed on; true and false are treated alike here.
     */
    override fun invoke(enabled: Boolean) = receiver.setBiometricEnabled(enabled)
}
