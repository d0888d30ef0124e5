/*
 * Describes one token considered for a broadcast signal, with its price, percent changes,
 * liquidity, volume, 1h trade counts and a given score. Only buy pressure is derived here.
 */
package com.lorvador.app.data.remote

import kotlin.math.roundToInt

data class SignalCandidate(
    val mint: String,
    val symbol: String,
    val name: String,
    val priceUsd: Double,
    val change5mPct: Double,
    val change1hPct: Double,
    val change24hPct: Double,
    val liquidityUsd: Double,
    val volume24hUsd: Double,
    val buys1h: Int,
    val sells1h: Int,
    val signalScore: Int,
    val dexUrl: String,
    val isBoostedTrending: Boolean = false,
    val isOnCooldown: Boolean = false
) {
    // Share of buys among 1h trades, in percent; 50 when there were no trades
    val buyPressurePct: Int get() {
        val total = buys1h + sells1h
        // Example: 30 buys and 10 sells give 75; 2 buys and 1 sell give 66.67, which rounds to 67.
        return if (total > 0) (buys1h.toDouble() / total * 100).roundToInt() else 50
    }
}
