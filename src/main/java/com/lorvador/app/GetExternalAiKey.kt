/*
 * Binds one view model so a callback taking a provider returns the string that getExternalAiKey
 * returns.
 */
package com.lorvador.app

import com.lorvador.app.data.remote.ExternalAiProvider
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.getExternalAiKey].
 */
internal class GetExternalAiKey(private val receiver: LorvaDorViewModel) : (ExternalAiProvider) -> String {
    /**
     * The result is returned straight back to the caller, not stored in this object.
     */
    override fun invoke(provider: ExternalAiProvider) = receiver.getExternalAiKey(provider)
}
