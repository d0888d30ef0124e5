package com.lorvador.app.data.remote

/**
 * Broadcasts one signal to the Telegram channel with inline keyboard buttons.
 */
suspend fun telegramPublishBlock(
    configOverride: BroadcastConfig?,
    broadcaster: com.lorvador.app.data.remote.AffiliateSignalBroadcaster,
    signal: com.lorvador.app.data.remote.SignalCandidate
): Result<com.lorvador.app.data.remote.BroadcastHistoryEntry> {
    // An explicit config wins; the stored config is loaded only when none is passed.
    val cfg = configOverride ?: broadcaster.loadConfig()
    // Returns a failure before any AI fetch or network send if the token or channel ID is blank.
    if (!cfg.isTelegramReady) {
        return Result.failure(IllegalStateException("Telegram Bot Token or Channel ID is missing."))
    }

    val aiOneLiner = broadcaster.fetchOptionalAiTakeaway(signal)
    val htmlText = com.lorvador.app.data.remote.AffiliateSignalBroadcaster.formatTelegramHtmlAlert(signal, cfg, aiOneLiner)
    val replyMarkup = com.lorvador.app.data.remote.AffiliateSignalBroadcaster.buildTelegramInlineKeyboard(signal, cfg)

    // The symbol and mint go along with the message text.
    return broadcaster.sendTelegramMessage(
        cfg.telegramBotToken,
        cfg.telegramChannelId,
        htmlText,
        replyMarkup,
        signal.symbol,
        signal.mint
    )
}
