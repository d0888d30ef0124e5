package com.lorvador.app

import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.setDivisionFilter]; a null division clears the filter.
 */
internal class SetDivisionFilter(private val receiver: LorvaDorViewModel) : (IncomeDivision?) -> Unit {
    /**
     * Null passes straight through, so callers can clear the filter through this same reference.
     */
    override fun invoke(division: IncomeDivision?) = receiver.setDivisionFilter(division)
}
