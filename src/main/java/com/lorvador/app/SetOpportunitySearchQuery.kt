/*
 * Binds one view model so a callback taking a query string forwards it to
 * setOpportunitySearchQuery.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.setOpportunitySearchQuery].
 */
internal class SetOpportunitySearchQuery(private val receiver: LorvaDorViewModel) : (String) -> Unit {
    /**
     * The query reaches the view model as given, including an empty string.
     */
    override fun invoke(query: String) = receiver.setOpportunitySearchQuery(query)
}
