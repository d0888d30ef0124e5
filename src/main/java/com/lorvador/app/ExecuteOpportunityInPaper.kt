/*
 * Binds one view model so a callback taking an opportunity id runs executeOpportunityInPaper.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.executeOpportunityInPaper].
 */
internal class ExecuteOpportunityInPaper(private val receiver: LorvaDorViewModel) : (String) -> Unit {
    /**
     * The id string reaches the view model unchanged; nothing is looked up here.
     */
    override fun invoke(opportunityId: String) = receiver.executeOpportunityInPaper(opportunityId)
}
