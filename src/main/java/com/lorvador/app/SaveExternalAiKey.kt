/*
 * Binds one view model so a two-argument callback forwards a provider and a key string to
 * saveExternalAiKey.
 */
package com.lorvador.app

import com.lorvador.app.data.remote.ExternalAiProvider
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.saveExternalAiKey].
 */
internal class SaveExternalAiKey(private val receiver: LorvaDorViewModel) : (ExternalAiProvider, String) -> Unit {
    /**
     * Both arguments keep their order and values; the key is not kept in this object.
     */
    override fun invoke(provider: ExternalAiProvider, key: String) = receiver.saveExternalAiKey(provider, key)
}
