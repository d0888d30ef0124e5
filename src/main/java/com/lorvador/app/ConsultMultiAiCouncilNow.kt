/*
 * Binds one view model so its consultMultiAiCouncilNow can be passed around as a no-argument
 * callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.consultMultiAiCouncilNow].
 */
internal class ConsultMultiAiCouncilNow(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.consultMultiAiCouncilNow()
}
