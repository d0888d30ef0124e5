/*
 * Binds one view model so a callback taking a firewall config forwards it to updateFirewallConfig.
 */
package com.lorvador.app

import com.lorvador.app.data.model.VetoFirewallConfig
import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.updateFirewallConfig].
 */
internal class UpdateFirewallConfig(private val receiver: LorvaDorViewModel) : (VetoFirewallConfig) -> Unit {
    /**
     * The config object is passed on as given, with no check or copy made here.
     */
    override fun invoke(config: VetoFirewallConfig) = receiver.updateFirewallConfig(config)
}
