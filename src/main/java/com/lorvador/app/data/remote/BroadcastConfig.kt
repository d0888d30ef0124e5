/*
 * Holds the user's Telegram broadcast settings and referral links, with defaults for every field,
 * and derives whether posting can start and how many referral links are set.
 */
package com.lorvador.app.data.remote

data class BroadcastConfig(
    val brandName: String = "LORVADOR ALPHA",
    val telegramBotToken: String = "",
    val telegramChannelId: String = "",
    val solanaBotLabel: String = "Snipe on Solana Bot (SOL)",
    val solanaBotRefUrl: String = "",
    val exchangeLabel: String = "Trade on Exchange (USDT)",
    val exchangeRefUrl: String = "",
    val autoBroadcastEnabled: Boolean = false,
    val intervalMinutes: Int = 30,
    val minSignalScore: Int = 65
) {
    /**
     * Both the bot token and the channel ID must hold non-whitespace text; a blank either one
     * makes every post fail early.
     */
    val isTelegramReady: Boolean get() = telegramBotToken.isNotBlank() && telegramChannelId.isNotBlank()
    /**
     * Counts only the two referral URLs, so the result is 0, 1 or 2.
     */
    val connectedRefCount: Int get() = listOf(solanaBotRefUrl, exchangeRefUrl).count { it.isNotBlank() }
}
