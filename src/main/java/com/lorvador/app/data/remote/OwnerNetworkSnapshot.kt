/*
 * Gathers owner-side readings of Telegram subscribers, cloud workflow runs and fee wallet figures,
 * with refresh state and a note.
 */
package com.lorvador.app.data.remote

/**
 * Subscriber count and wallet balance default to null rather than zero.
 */
data class OwnerNetworkSnapshot(
    val githubRepoSlug: String = "example-owner/example-cloud",
    val feePayoutWallet: String = "",
    val telegramSubscribers: Int? = null,
    val cloudRuns: List<CloudWorkflowStatus> = emptyList(),
    val feeWalletBalanceSol: Double? = null,
    val feeWalletRecentTxCount: Int = 0,
    val isRefreshing: Boolean = false,
    val lastSyncedAtMs: Long = 0L,
    val monitorNote: String = "Tap Refresh to sync live Telegram subscribers, GitHub Cloud bots (#2/#5), and your Solana fee wallet."
)
