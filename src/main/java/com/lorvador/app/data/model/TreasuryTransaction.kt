/*
 * Records one treasury transaction; the SOL amount defaults to zero, the signature to null and the
 * timestamp to construction time.
 */
package com.lorvador.app.data.model

data class TreasuryTransaction(
    val id: String,
    val mode: ExecutionMode,
    val type: String,
    val title: String,
    val amountUsd: Double,
    val amountSol: Double = 0.0,
    val txSignature: String? = null,
    val timestampMs: Long = System.currentTimeMillis()
)
