package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.setOwnerPin]; returns whether the PIN was accepted.
 */
internal class SetOwnerPin(private val receiver: LorvaDorViewModel) : (String) -> Boolean {
    /**
     * The override must return Boolean, so the view model method must keep that type.
     */
    override fun invoke(pin: String) = receiver.setOwnerPin(pin)
}
