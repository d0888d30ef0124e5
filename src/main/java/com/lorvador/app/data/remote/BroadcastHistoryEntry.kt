/*
 * Records the outcome of one Telegram post attempt, stamped with creation time by default.
 */
package com.lorvador.app.data.remote

data class BroadcastHistoryEntry(
    val id: String,
    val symbol: String,
    val success: Boolean,
    val detail: String,
    val telegramMessageId: Long? = null,
    val timestampMs: Long = System.currentTimeMillis()
)
