/*
 * Holds the state of autonomous signal broadcasting: settings, scanned candidates, posting history
 * and counters, plus scanning and publishing flags. Every field has a default.
 */
package com.lorvador.app.data.remote

data class SignalBroadcastState(
    val config: BroadcastConfig = BroadcastConfig(),
    val candidates: List<SignalCandidate> = emptyList(),
    val history: List<BroadcastHistoryEntry> = emptyList(),
    val totalPostsSent: Int = 0,
    val lastPostedSymbol: String = "",
    val lastPostedAtMs: Long = 0L,
    val isScanningSignals: Boolean = false,
    val isPublishing: Boolean = false,
    val lastStatusNote: String = "Connect your Telegram Bot + SOL/USDT referral links to activate 24/7 autonomous signal publishing."
)
