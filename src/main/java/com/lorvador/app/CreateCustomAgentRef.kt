/*
 * Adapts the view model into a plain function value that takes callsign, role, division and prompt
 * and forwards them unchanged, returning nothing.
 */
package com.lorvador.app

import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

// Function reference forwarding to LorvaDorViewModel.createCustomAgent
class CreateCustomAgentRef(private val viewModel: LorvaDorViewModel) : (String, String, IncomeDivision, String) -> Unit {
    override fun invoke(callsign: String, role: String, division: IncomeDivision, prompt: String) {
        viewModel.createCustomAgent(callsign, role, division, prompt)
    }
}
