/*
 * Binds one view model so a callback taking a secret string forwards it to importSolanaWallet.
 */
package com.lorvador.app

import com.lorvador.app.ui.viewmodel.LorvaDorViewModel

/**
 * Function reference to [LorvaDorViewModel.importSolanaWallet].
 */
internal class ImportSolanaWallet(private val receiver: LorvaDorViewModel) : (String) -> Unit {
    /**
     * The secret is forwarded as given and is not kept in this object.
     */
    override fun invoke(secret: String) = receiver.importSolanaWallet(secret)
}
