package com.lorvador.app

import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.selectOpportunityDetail]; the item may be null.
 */
internal class SelectOpportunityDetail(private val receiver: LorvaDorViewModel) : (OpportunityItem?) -> Unit {
    /**
     * A null item is forwarded as is, because the function type declares a nullable parameter.
     */
    override fun invoke(item: OpportunityItem?) = receiver.selectOpportunityDetail(item)
}
