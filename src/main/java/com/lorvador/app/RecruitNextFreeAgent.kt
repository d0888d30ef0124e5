package com.lorvador.app

import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.recruitNextFreeAgent]; the division may be null.
 */
internal class RecruitNextFreeAgent(private val receiver: LorvaDorViewModel) : (IncomeDivision?) -> Unit {
    /**
     * Null is forwarded unchanged, since the function type accepts a nullable division.
     */
    override fun invoke(division: IncomeDivision?) = receiver.recruitNextFreeAgent(division)
}
