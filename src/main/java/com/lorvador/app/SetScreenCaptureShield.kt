/*
 * Binds one view model so a callback taking a flag forwards it to setScreenCaptureShield.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.setScreenCaptureShield].
 */
internal class SetScreenCaptureShield(private val receiver: LorvaDorViewModel) : (Boolean) -> Unit {
    /**
     * The flag is passed on unchanged; true and false are treated alike here.
     */
    override fun invoke(enabled: Boolean) = receiver.setScreenCaptureShield(enabled)
}
