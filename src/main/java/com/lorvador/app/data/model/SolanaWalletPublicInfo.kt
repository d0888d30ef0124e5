/*
 * Holds a wallet's shareable details, with defaults filling the derivation path, storage label and
 * creation time at construction.
 */
package com.lorvador.app.data.model

data class SolanaWalletPublicInfo(
    val publicAddress: String,
    val derivationPath: String = "m/44'/501'/0'/0'",
    val keyStorageBacking: String = "Android Keystore AES-256-GCM",
    val createdAtMs: Long = System.currentTimeMillis()
)
