/*
 * Publishes one signal: resolves the config, checks credentials, builds the HTML alert with an
 * optional AI line plus the button markup, then hands the send to the broadcaster.
 */
package com.lorvador.app.data.remote

/**
 * Broadcasts one signal to the Telegram channel with inline keyboard buttons.
 */
suspend fun publishToTelegram(
    configOverride: BroadcastConfig?,
    broadcaster: AffiliateSignalBroadcaster,
    signal: SignalCandidate
): Result<BroadcastHistoryEntry> {
    // Returning here skips the AI fetch and any Telegram request when credentials are blank.
    val cfg = configOverride ?: broadcaster.loadConfig()
    if (!cfg.isTelegramReady) {
        return Result.failure(IllegalStateException("Telegram Bot Token or Channel ID is missing."))
    }

    // Fetched first because the alert formatter takes it as input.
    val aiOneLiner = broadcaster.fetchOptionalAiTakeaway(signal)
    val htmlText = AffiliateSignalBroadcaster.formatTelegramHtmlAlert(signal, cfg, aiOneLiner)
    val replyMarkup = AffiliateSignalBroadcaster.buildTelegramInlineKeyboard(signal, cfg)

    // The signal's symbol and mint are passed along with the text.
    return broadcaster.sendTelegramMessage(
        cfg.telegramBotToken,
        cfg.telegramChannelId,
        htmlText,
        replyMarkup,
        signal.symbol,
        signal.mint
    )
}
