/*
 * Bundles a wallet address with its mnemonic, private key and derivation path.
 */
package com.lorvador.app.data.model

data class SolanaWalletSecrets(
    val publicAddress: String,
    val mnemonicPhrase: String,
    val privateKeyBase58: String,
    val derivationPath: String
)
