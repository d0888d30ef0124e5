/*
 * Lists three fixed income engines, each with a short label, a long name, a description and a
 * default platform fee percentage. The values are constants, and no calculation here uses them.
 */
package com.lorvador.app.data.model

/**
 * The on-chain Solana Mainnet income engines.
 */
enum class IncomeDivision(
    val shortName: String,
    val fullName: String,
    val description: String,
    val defaultPlatformFeePct: Double
) {
    /**
     * Its default fee of 0.25 lies between the other two engines' defaults.
     */
    SOLANA_LIQUID_STAKING(
        shortName = "SOL Yield",
        fullName = "Solana Liquid Staking & MEV Yield",
        description = "Swaps SOL into audited yield-bearing LSTs (JitoSOL, jupSOL, mSOL, bSOL) earning real native validator + MEV APY on-chain.",
        defaultPlatformFeePct = 0.25
    ),

    /**
     * This engine has the highest default fee of the three.
     */
    SOLANA_QUANT_SWAPS(
        shortName = "Jupiter Quant",
        fullName = "Solana Blue-Chip Jupiter Quant Swaps",
        description = "Executes spread-verified Jupiter v1 swaps on deep-liquidity Solana leaders (JUP, RAY, WIF, BONK, PYTH, POPCAT) and sweeps profits to SOL.",
        defaultPlatformFeePct = 0.45
    ),

    /**
     * This engine has the lowest default fee, and the semicolon ends the constant list.
     */
    SOLANA_STABLE_SHIELD(
        shortName = "USDC Shield",
        fullName = "Solana USDC Capital Preservation Shield",
        description = "Rotates SOL into real on-chain USDC during volatility spikes to protect principal and re-enter SOL on dips.",
        defaultPlatformFeePct = 0.20
    );
}
