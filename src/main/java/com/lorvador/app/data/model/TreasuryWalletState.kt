/*
 * Holds a treasury wallet snapshot; its getters recompute USD values from the balance, price and
 * held assets on each read.
 */
package com.lorvador.app.data.model

data class TreasuryWalletState(
    val info: SolanaWalletPublicInfo? = null,
    val onChainBalanceSol: Double? = null,
    val solPriceUsd: Double = 185.0,
    val heldAssets: List<HeldOnChainAsset> = emptyList(),
    val isRefreshing: Boolean = false,
    val isSending: Boolean = false,
    val isSwappingOnChain: Boolean = false,
    val lastTransferMessage: String? = null,
    val lastTransferSignature: String? = null,
    val revealedSecrets: SolanaWalletSecrets? = null,
    val rpcEndpointUsed: String = "Solana Mainnet-Beta"
) {
    /**
     * A null balance counts as zero; 2.0 SOL at the default price of 185.0 gives 370.0.
     */
    val onChainBalanceUsd: Double
        get() = (onChainBalanceSol ?: 0.0) * solPriceUsd

    val totalPortfolioUsd: Double
        get() = onChainBalanceUsd + heldAssets.sumOf { it.estimatedUsd }
}
