/*
 * Binds one view model so a callback taking a destination and an amount forwards them to
 * sendSolFromTreasury.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.sendSolFromTreasury].
 */
internal class SendSolFromTreasury(private val receiver: LorvaDorViewModel) : (String, Double) -> Unit {
    /**
     * The amount reaches the view model unchanged, with no range check here.
     */
    override fun invoke(destination: String, amount: Double) = receiver.sendSolFromTreasury(destination, amount)
}
