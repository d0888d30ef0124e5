/*
 * Binds one view model so a callback taking an agent id forwards it to toggleAgentPause.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.toggleAgentPause].
 */
internal class ToggleAgentPause(private val receiver: LorvaDorViewModel) : (String) -> Unit {
    /**
     * The id reaches the view model unchanged; nothing is looked up here.
     */
    override fun invoke(agentId: String) = receiver.toggleAgentPause(agentId)
}
