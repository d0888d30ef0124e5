/*
 * Sends a fixed welcome message to the configured channel, reusing the broadcaster's escaping,
 * keyboard builder and sender so the test goes through the same path as real alerts.
 */
package com.lorvador.app.data.remote

/**
 * Posts a live test message to verify bot token, channel, and inline buttons.
 */
suspend fun postConnectionTest(
    configOverride: BroadcastConfig?,
    broadcaster: AffiliateSignalBroadcaster
): Result<BroadcastHistoryEntry> {
    // An override lets settings be tested before they are saved; otherwise the stored config is
    // used.
    val cfg = configOverride ?: broadcaster.loadConfig()
    if (!cfg.isTelegramReady) {
        return Result.failure(IllegalStateException("Enter your Telegram Bot Token & Channel ID first."))
    }

    // The brand is user text placed inside HTML, so it is escaped; the fixed lines below already
    // write "&amp;" escaped.
    val safeBrand = AffiliateSignalBroadcaster.escapeHtml(cfg.brandName)
    val html = buildString {
        appendLine("🚀 <b>$safeBrand — LIVE SIGNAL ENGINE ONLINE</b>")
        appendLine()
        appendLine("✅ Connected to <b>LorvaDor Autonomous Broadcaster (#2)</b>")
        appendLine("📡 Scanning live Solana breakouts, whale liquidity &amp; momentum every <b>${cfg.intervalMinutes} mins</b>.")
        appendLine("🛡️ Low-liquidity rugs auto-filtered • 6h anti-spam cooldown active.")
        appendLine()
        append("👇 <i>Use the fast-execution buttons below on every alert:</i>")
    }

    // Placeholder signal, only used to build the inline keyboard for the test post
    val dummySignal = SignalCandidate(
        "So11111111111111111111111111111111111111112",
        "SOL",
        "Solana",
        0.0,
        0.0,
        0.0,
        0.0,
        0.0,
        0.0,
        0,
        0,
        95,
        "https://dexscreener.com/solana"
    )

    // The keyboard comes from the config's labels and referral URLs, so the test shows the buttons
    // real alerts will carry.
    val markup = AffiliateSignalBroadcaster.buildTelegramInlineKeyboard(dummySignal, cfg)

    // "TEST" and null stand where a real post passes the signal's symbol and mint.
    return broadcaster.sendTelegramMessage(
        cfg.telegramBotToken,
        cfg.telegramChannelId,
        html,
        markup,
        "TEST",
        null
    )
}
