package com.lorvador.app.data.model

/**
 * A token balance held on-chain for the given `mint`.
 */
data class HeldOnChainAsset(
    val mint: String,
    val symbol: String,
    val uiAmount: Double,
    val rawAmount: String,
    val decimals: Int,
    /** Estimated USD value; defaults to 0.0. */
    val estimatedUsd: Double = 0.0
)
