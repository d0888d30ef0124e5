/*
 * Binds one view model so its runSinglePaperCycleNow can be passed around as a no-argument
 * callback.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.runSinglePaperCycleNow].
 */
internal class RunSinglePaperCycleNow(private val receiver: LorvaDorViewModel) : () -> Unit {
    override fun invoke() = receiver.runSinglePaperCycleNow()
}
