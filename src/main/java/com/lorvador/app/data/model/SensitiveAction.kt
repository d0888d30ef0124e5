/*
 * Enumerates the operations that need owner verification. Each one pairs a title with detail text
 * describing why verification is asked.
 */
package com.lorvador.app.data.model

enum class SensitiveAction(val title: String, val detail: String) {
    /**
     * NONE is the only entry whose title and detail are both empty strings.
     */
    NONE("", ""),
    UNLOCK_VAULT("Unlock LorvaDor Owner Vault", "Enter your 6-digit Owner PIN or use biometrics to access the HUD."),
    SEND_SOL("Authorize On-Chain SOL Withdrawal", "Owner verification is mandatory before signing & broadcasting SOL."),
    EXECUTE_LIVE_SWAP("Authorize On-Chain Jupiter Swap", "Verify ownership before signing & broadcasting a live Solana Mainnet swap."),
    REVEAL_SECRETS("Reveal Master Recovery Phrase", "Verify ownership to view your encrypted BIP-39 phrase & private key."),
    SWITCH_TO_LIVE("Switch to Live SOL Vault", "Verify ownership before switching from Paper Simulation to Live SOL Vault."),
    /**
     * The text describes generating or importing a replacement wallet, not exporting a backup.
     */
    EXPORT_BACKUP("Authorize Wallet Replacement", "Verify ownership before generating or importing a new Solana wallet.")
}
