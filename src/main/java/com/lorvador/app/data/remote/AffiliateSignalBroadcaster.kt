/*
 * Keeps a Telegram broadcast configuration, a capped post history and per-mint cooldowns in one
 * SharedPreferences store, finds Solana token candidates through DexScreener, scores them, and
 * posts HTML alerts with inline link buttons through the Telegram Bot API. The autonomous cycle
 * loads the config and calls discoverLiveSignals, which first fetches boosted mints and then looks
 * them up in one batch together with a fixed watch list. It picks a candidate and hands it to
 * publishSignalToTelegram. That method may ask Groq for a one-line takeaway, builds the message
 * and keyboard, and ends in sendTelegramMessage, which writes history and, on success, starts a
 * cooldown for the posted mint. The suspend entry points move onto Dispatchers.IO;
 * sendTelegramMessage and fetchOptionalAiTakeaway are not suspend and block the thread that calls
 * them.
 */
package com.lorvador.app.data.remote

import android.content.Context
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// ─── Broadcaster ───────────────────────────────────────────────────────────

class AffiliateSignalBroadcaster(context: Context) {

    /**
     * The application context is kept, so a long-lived broadcaster does not hold on to the Context
     * it was built with.
     */
    private val appContext = context.applicationContext
    /**
     * Config, history, cooldowns and counters all share this one private file. Writes use apply(),
     * so later reads in the same process see them at once, while the disk write happens in the
     * background.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Used only to read a stored Groq key in fetchOptionalAiTakeaway.
     */
    private val aiClient = ExternalAiCouncilClient(appContext)
    /**
     * One client serves every request here. callTimeout caps a whole call at 14 s, so a slow
     * connect plus a slow read cannot run past that.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    /**
     * Builds the config from stored values with defaults. Brand and labels fall back again when
     * the stored value is blank, and interval and score are clamped even if an out-of-range value
     * was stored: a stored min score of 40 reads back as 50. URLs and the channel ID are only
     * trimmed here, not normalized.
     */
    fun loadConfig(): BroadcastConfig = BroadcastConfig(
        brandName = prefs.getString(KEY_BRAND_NAME, "LORVADOR ALPHA").orEmpty()
            .ifBlank { "LORVADOR ALPHA" },
        telegramBotToken = prefs.getString(KEY_TG_TOKEN, "").orEmpty().trim(),
        telegramChannelId = prefs.getString(KEY_TG_CHANNEL, "").orEmpty().trim(),
        solanaBotLabel = prefs.getString(KEY_SOL_BOT_LABEL, "Snipe on Solana Bot (SOL)").orEmpty()
            .ifBlank { "Snipe on Solana Bot (SOL)" },
        solanaBotRefUrl = prefs.getString(KEY_SOL_BOT_URL, "").orEmpty().trim(),
        exchangeLabel = prefs.getString(KEY_EXCHANGE_LABEL, "Trade on Exchange (USDT)").orEmpty()
            .ifBlank { "Trade on Exchange (USDT)" },
        exchangeRefUrl = prefs.getString(KEY_EXCHANGE_URL, "").orEmpty().trim(),
        autoBroadcastEnabled = prefs.getBoolean(KEY_AUTO_ENABLED, false),
        intervalMinutes = prefs.getInt(KEY_INTERVAL_MIN, 30).coerceIn(15, 120),
        minSignalScore = prefs.getInt(KEY_MIN_SCORE, 65).coerceIn(50, 95)
    )

    fun saveConfig(config: BroadcastConfig): BroadcastConfig {
        val safe = config.copy(
            brandName = config.brandName.trim().ifBlank { "LORVADOR ALPHA" },
            telegramBotToken = config.telegramBotToken.trim(),
            telegramChannelId = normalizeTelegramChannelId(config.telegramChannelId),
            solanaBotLabel = config.solanaBotLabel.trim().ifBlank { "Snipe on Solana Bot (SOL)" },
            solanaBotRefUrl = normalizeWebUrl(config.solanaBotRefUrl),
            exchangeLabel = config.exchangeLabel.trim().ifBlank { "Trade on Exchange (USDT)" },
            exchangeRefUrl = normalizeWebUrl(config.exchangeRefUrl),
            intervalMinutes = config.intervalMinutes.coerceIn(15, 120),
            minSignalScore = config.minSignalScore.coerceIn(50, 95)
        )
        // autoBroadcastEnabled is not touched by copy, so it is stored exactly as passed in.
        prefs.edit()
            .putString(KEY_BRAND_NAME, safe.brandName)
            .putString(KEY_TG_TOKEN, safe.telegramBotToken)
            .putString(KEY_TG_CHANNEL, safe.telegramChannelId)
            .putString(KEY_SOL_BOT_LABEL, safe.solanaBotLabel)
            .putString(KEY_SOL_BOT_URL, safe.solanaBotRefUrl)
            .putString(KEY_EXCHANGE_LABEL, safe.exchangeLabel)
            .putString(KEY_EXCHANGE_URL, safe.exchangeRefUrl)
            .putBoolean(KEY_AUTO_ENABLED, safe.autoBroadcastEnabled)
            .putInt(KEY_INTERVAL_MIN, safe.intervalMinutes)
            .putInt(KEY_MIN_SCORE, safe.minSignalScore)
            .apply()
        return safe
    }

    /**
     * Reads the stored array, which is kept newest-first. Elements that are not objects are
     * skipped, and any parse failure yields an empty list rather than an exception.
     */
    fun loadHistory(): List<BroadcastHistoryEntry> = runCatching {
        val raw = prefs.getString(KEY_HISTORY_JSON, "[]") ?: "[]"
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            // msgId is read only when present and non-null, which matches appendHistory leaving
            // the key out for a null id. A missing ts reads as 0.
            BroadcastHistoryEntry(
                id = obj.optString("id"),
                symbol = obj.optString("symbol"),
                success = obj.optBoolean("success", false),
                detail = obj.optString("detail"),
                telegramMessageId = obj.takeIf { it.has("msgId") && !it.isNull("msgId") }
                    ?.optLong("msgId"),
                timestampMs = obj.optLong("ts", 0L)
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Incremented only by appendHistory, and only for successful posts whose symbol is not TEST.
     */
    fun loadTotalPostsSent(): Int = prefs.getInt(KEY_TOTAL_POSTS, 0)

    fun loadLastPostedSymbol(): String = prefs.getString(KEY_LAST_SYMBOL, "") ?: ""

    fun loadLastPostedAtMs(): Long = prefs.getLong(KEY_LAST_POST_MS, 0L)

    /**
     * Returns only cooldowns still running at nowMs; expired ones are dropped. If the stored JSON
     * is malformed, the result keeps only the keys read before the failure, which is none when the
     * object itself cannot be parsed. Values are end times in epoch ms: a post at t stores t +
     * 21,600,000.
     */
    fun loadCooldownMap(nowMs: Long = System.currentTimeMillis()): MutableMap<String, Long> {
        val cooldowns = mutableMapOf<String, Long>()
        runCatching {
            val raw = prefs.getString(KEY_COOLDOWNS_JSON, "{}") ?: "{}"
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val until = obj.optLong(key, 0L)
                // The strict > means a cooldown ending exactly at nowMs already counts as expired.
                if (until > nowMs) cooldowns[key] = until
            }
        }
        return cooldowns
    }

    /**
     * Read-modify-write of the whole map. Because loadCooldownMap leaves out expired entries,
     * writing the map back also removes them from storage.
     */
    private fun markMintCooldown(mint: String, nowMs: Long = System.currentTimeMillis()) {
        val map = loadCooldownMap(nowMs)
        // Posting the same mint again restarts its window at a full COOLDOWN_MS from now.
        map[mint] = nowMs + COOLDOWN_MS
        val obj = JSONObject()
        map.forEach { (key, value) -> obj.put(key, value) }
        prefs.edit().putString(KEY_COOLDOWNS_JSON, obj.toString()).apply()
    }

    /**
     * Prepends the new entry and keeps the 20 newest, so history stays newest-first and never
     * grows past 20.
     */
    private fun appendHistory(entry: BroadcastHistoryEntry) {
        val history = (listOf(entry) + loadHistory()).take(20)
        val array = JSONArray()
        history.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("symbol", item.symbol)
                put("success", item.success)
                put("detail", item.detail)
                item.telegramMessageId?.let { put("msgId", it) }
                put("ts", item.timestampMs)
            })
        }
        // History and counters go through one editor, so they are committed together.
        prefs.edit()
            .putString(KEY_HISTORY_JSON, array.toString())
            .apply {
                // The inner apply is Kotlin's scope function on the Editor, used to add counter
                // writes conditionally; the outer apply() commits. TEST entries come from
                // sendConnectionTestPost and, like failures, never change the post count or
                // last-post fields.
                if (entry.success && entry.symbol != "TEST") {
                    // Reads the last committed total, so each successful post adds exactly one to
                    // it.
                    putInt(KEY_TOTAL_POSTS, loadTotalPostsSent() + 1)
                    putString(KEY_LAST_SYMBOL, entry.symbol)
                    putLong(KEY_LAST_POST_MS, entry.timestampMs)
                }
            }
            .apply()
    }

    // ─── Signal Detection Engine ───────────────────────────────────────────

    suspend fun discoverLiveSignals(): List<SignalCandidate> = withContext(Dispatchers.IO) {
        // Cooldowns are loaded once, up front. Candidates on cooldown are only flagged, not
        // removed; the caller decides whether to skip them.
        val cooldowns = loadCooldownMap()
        // If the boosts request fails, this list is empty and discovery goes on with the fixed
        // watch list alone.
        val boosted = fetchBoostedSolanaMints()
        // Boosted mints come first, and distinct drops watch-list mints that are already boosted.
        // At most 18 boosted plus 7 fixed is 25, so take(28) never cuts anything here.
        val mints = (boosted + CORE_SOLANA_WATCH_MINTS).distinct().take(28)
        // Only reachable if both the boosted and fixed lists are empty.
        if (mints.isEmpty()) return@withContext emptyList()

        // Every mint goes into one comma-separated path segment, so a single request covers the
        // whole batch.
        val url = "https://api.dexscreener.com/latest/dex/tokens/${mints.joinToString(",")}"
        val request = Request.Builder().url(url)
            .header("User-Agent", "LorvaDor-Signal-Engine/1.2")
            .build()

        // Any network or JSON exception becomes an empty list. A non-2xx status or a missing pairs
        // array also returns an empty list early.
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val json = JSONObject(response.body?.string().orEmpty())
                val pairs = json.optJSONArray("pairs") ?: return@withContext emptyList()
                // Keep only the deepest-liquidity Solana pair per mint
                val bestByMint = mutableMapOf<String, JSONObject>()
                // A mint can appear in several pairs and on other chains. This loop keeps, per
                // Solana base token, the pair with the highest USD liquidity. The first pair for a
                // mint is compared against -1.0, so it is kept even with 0 liquidity; on a tie the
                // earlier pair stays.
                for (index in 0 until pairs.length()) {
                    val pair = pairs.optJSONObject(index) ?: continue
                    if (!pair.optString("chainId").equals("solana", ignoreCase = true)) continue
                    val mint = pair.optJSONObject("baseToken")?.optString("address")
                        ?.trim()
                        .orEmpty()
                    if (mint.isBlank()) continue
                    val liq = pair.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                    val prev = bestByMint[mint]
                    val prevLiq = prev?.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: -1.0
                    if (liq > prevLiq) bestByMint[mint] = pair
                }
                // A set, so the boosted flag can be checked quickly for each candidate.
                val boostedSet = boosted.toSet()
                // Results are sorted by score, highest first, so the caller's firstOrNull finds
                // the best-scored match. Candidates with equal scores keep the map's iteration
                // order.
                bestByMint.values.mapNotNull { pair ->
                    val baseToken = pair.optJSONObject("baseToken") ?: return@mapNotNull null
                    val mint = baseToken.optString("address").trim()
                    val symbol = baseToken.optString("symbol").trim()
                    val name = baseToken.optString("name").trim().ifBlank { symbol }
                    // priceUsd is parsed from a string field. A missing or unparsable price
                    // becomes 0 and is rejected just below.
                    val priceUsd = pair.optString("priceUsd").toDoubleOrNull() ?: 0.0
                    val liquidityUsd = pair.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                    val volume24h = pair.optJSONObject("volume")?.optDouble("h24", 0.0) ?: 0.0
                    // A hard floor applied before any scoring. A pair with $40,000 liquidity but
                    // $45,000 of 24h volume is dropped, however strong its momentum.
                    if (symbol.isBlank() || priceUsd <= 0.0 || liquidityUsd < 35_000 || volume24h < 50_000) {
                        return@mapNotNull null
                    }
                    val priceChange = pair.optJSONObject("priceChange")
                    val change5m = priceChange?.optDouble("m5", 0.0) ?: 0.0
                    val change1h = priceChange?.optDouble("h1", 0.0) ?: 0.0
                    val change24h = priceChange?.optDouble("h24", 0.0) ?: 0.0
                    val txns = pair.optJSONObject("txns")
                    val h1 = txns?.optJSONObject("h1")
                    // Missing txns or h1 data counts as zero buys and zero sells, which
                    // computeSignalScore treats as a neutral 0.5 buy ratio.
                    val buys1h = h1?.optInt("buys", 0) ?: 0
                    val sells1h = h1?.optInt("sells", 0) ?: 0
                    // When the pair carries no url, the chart link is built from the mint instead.
                    val dexUrl = pair.optString("url").ifBlank { "https://dexscreener.com/solana/$mint" }
                    val isBoosted = mint in boostedSet
                    val score = computeSignalScore(
                        change5m = change5m,
                        change1h = change1h,
                        change24h = change24h,
                        liquidityUsd = liquidityUsd,
                        volume24hUsd = volume24h,
                        buys1h = buys1h,
                        sells1h = sells1h,
                        isBoosted = isBoosted
                    )
                    SignalCandidate(
                        mint = mint,
                        symbol = symbol,
                        name = name,
                        priceUsd = priceUsd,
                        change5mPct = change5m,
                        change1hPct = change1h,
                        change24hPct = change24h,
                        liquidityUsd = liquidityUsd,
                        volume24hUsd = volume24h,
                        buys1h = buys1h,
                        sells1h = sells1h,
                        signalScore = score,
                        dexUrl = dexUrl,
                        isBoostedTrending = isBoosted,
                        isOnCooldown = mint in cooldowns
                    )
                }.sortedByDescending { it.signalScore }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns up to 18 Solana token addresses from the boosts endpoint, in response order. A
     * non-2xx status, a body that is not an array, or any exception gives an empty list, and
     * addresses shorter than 32 characters are skipped.
     */
    private fun fetchBoostedSolanaMints(): List<String> = runCatching {
        val request = Request.Builder()
            .url("https://api.dexscreener.com/token-boosts/top/v1")
            .header("User-Agent", "LorvaDor-Signal-Engine/1.2")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use emptyList<String>()
            val array = JSONArray(response.body?.string().orEmpty())
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                if (!item.optString("chainId").equals("solana", ignoreCase = true)) return@mapNotNull null
                // take(18) runs before distinct, so duplicates among the first 18 can leave fewer
                // than 18 mints.
                item.optString("tokenAddress").trim().takeIf { it.length >= 32 }
            }.take(18).distinct()
        }
    }.getOrDefault(emptyList())

    // ─── Broadcast Actions ─────────────────────────────────────────────────

    suspend fun runAutonomousBroadcastCycle(): Result<BroadcastHistoryEntry> = withContext(Dispatchers.IO) {
        // Loaded once and passed on, so selection and publishing use the same config.
        val config = loadConfig()
        if (!config.isTelegramReady) {
            return@withContext Result.failure(
                IllegalStateException("Enter your Telegram Bot Token & Channel ID first.")
            )
        }
        val candidates = discoverLiveSignals()
        // Picks the highest-scoring off-cooldown candidate that meets minSignalScore. If none
        // does, it takes the highest-scoring off-cooldown candidate anyway, so the threshold only
        // sets a preference. With a minimum of 65 and off-cooldown scores of 60 and 58, the 60 is
        // posted. It fails only when no candidate is off cooldown, including when discovery
        // returned nothing.
        val signal = candidates.firstOrNull { !it.isOnCooldown && it.signalScore >= config.minSignalScore }
            ?: candidates.firstOrNull { !it.isOnCooldown }
            ?: return@withContext Result.failure(
                IllegalStateException("All top Solana signals are on 6h anti-spam cooldown. Try again shortly.")
            )
        // The config is passed as configOverride, so it is not reloaded.
        publishSignalToTelegram(signal, config)
    }

    suspend fun publishSignalToTelegram(
        signal: SignalCandidate,
        configOverride: BroadcastConfig? = null
    ): Result<BroadcastHistoryEntry> = withContext(Dispatchers.IO) {
        // Called directly, it uses the stored config.
        val config = configOverride ?: loadConfig()
        if (!config.isTelegramReady) {
            return@withContext Result.failure(
                IllegalStateException("Bot Token and Channel ID are required.")
            )
        }
        // Null when no Groq key is stored or the call fails; the formatter then uses one of its
        // built-in lines.
        val aiLine = fetchOptionalAiTakeaway(signal)
        val html = formatTelegramHtmlAlert(signal, config, aiLine)
        val replyMarkup = buildTelegramInlineKeyboard(signal, config)
        // The mint is passed so that a successful post starts its cooldown.
        sendTelegramMessage(
            botToken = config.telegramBotToken,
            chatId = config.telegramChannelId,
            htmlText = html,
            replyMarkup = replyMarkup,
            symbolForLog = signal.symbol,
            markMintOnSuccess = signal.mint
        )
    }

    suspend fun sendConnectionTestPost(
        configOverride: BroadcastConfig? = null
    ): Result<BroadcastHistoryEntry> = withContext(Dispatchers.IO) {
        // symbolForLog "TEST" below keeps this post out of the counters, and the null mint means
        // no cooldown is set.
        val config = configOverride ?: loadConfig()
        if (!config.isTelegramReady) {
            return@withContext Result.failure(
                IllegalStateException("Enter Bot Token and Channel ID, then save.")
            )
        }
        val html = buildString {
            appendLine("\u2705 <b>${escapeHtml(config.brandName)}</b> — Autonomous Engine Online")
            appendLine()
            appendLine("Your Telegram channel is now linked. The background trading brain will post:")
            appendLine("• Real-time Solana signals (Score \u226590)")
            appendLine("• Live price, liquidity, volume & buy pressure")
            appendLine("• Your Solana Bot & USDT Exchange referral links")
            appendLine("• Premium inline CTA buttons")
            appendLine()
            append("<i>No manual intervention required after clicking Start Autonomous.</i>")
        }
        // The same referral row as buildTelegramInlineKeyboard, followed by a general Solana chart
        // link instead of a token chart. The referral row is left out when neither URL normalizes
        // to a non-blank value.
        val rows = JSONArray()
        val refRow = JSONArray()
        val solUrl = normalizeWebUrl(config.solanaBotRefUrl)
        val exUrl = normalizeWebUrl(config.exchangeRefUrl)
        if (solUrl.isNotBlank()) {
            refRow.put(JSONObject().apply {
                put("text", "\u26A1 ${config.solanaBotLabel}")
                put("url", solUrl)
            })
        }
        if (exUrl.isNotBlank()) {
            refRow.put(JSONObject().apply {
                put("text", "\uD83D\uDCB0 ${config.exchangeLabel}")
                put("url", exUrl)
            })
        }
        if (refRow.length() > 0) rows.put(refRow)
        rows.put(JSONArray().put(JSONObject().apply {
            put("text", "\uD83D\uDCCA Watch Trending Solana")
            put("url", "https://dexscreener.com/solana")
        }))
        sendTelegramMessage(
            botToken = config.telegramBotToken,
            chatId = config.telegramChannelId,
            htmlText = html,
            replyMarkup = JSONObject().apply { put("inline_keyboard", rows) },
            symbolForLog = "TEST",
            markMintOnSuccess = null
        )
    }

    /**
     * Sends one sendMessage request and turns every outcome into a Result. When Telegram rejects
     * the message, a failed history entry is written, and the throw inside runCatching becomes
     * Result.failure. On success, the cooldown is set, history is written, and the entry is
     * returned. An exception before any response, such as a timeout, fails without a history
     * entry.
     */
    internal fun sendTelegramMessage(
        botToken: String,
        chatId: String,
        htmlText: String,
        replyMarkup: JSONObject?,
        symbolForLog: String,
        markMintOnSuccess: String?
    ): Result<BroadcastHistoryEntry> {
        val body = JSONObject().apply {
            put("chat_id", chatId)
            put("text", htmlText)
            put("parse_mode", "HTML")
            put("disable_web_page_preview", true)
            // org.json removes the key when the value is null, so a null replyMarkup sends no
            // keyboard field at all.
            put("reply_markup", replyMarkup)
        }.toString()

        // The bot token travels in the URL path of the request.
        val request = Request.Builder()
            .url("https://api.telegram.org/bot$botToken/sendMessage")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        return runCatching {
            client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(rawBody) }.getOrNull()
                // Both HTTP success and Telegram's own ok flag are required. A 200 with ok false,
                // or a body that does not parse, counts as a failure.
                val ok = response.isSuccessful && json?.optBoolean("ok", false) == true
                if (!ok) {
                    val description = json?.optString("description").orEmpty()
                    // Telegram's description is preferred; without one, the status code is used,
                    // for example "HTTP 502".
                    val detail = description.ifBlank { "HTTP ${response.code}" }
                    appendHistory(
                        BroadcastHistoryEntry(
                            id = "tg_err_${System.currentTimeMillis()}",
                            symbol = symbolForLog,
                            success = false,
                            detail = "Telegram rejected: $detail"
                        )
                    )
                    throw IllegalStateException("Telegram error: $detail")
                }
                // A missing or non-positive message_id becomes null, and the detail text below
                // then shows "msg #null".
                val messageId = json?.optJSONObject("result")
                    ?.optLong("message_id", 0L)
                    ?.takeIf { it > 0L }
                // Only signal posts pass a mint; test posts pass null, so they never start a
                // cooldown.
                if (!markMintOnSuccess.isNullOrBlank()) markMintCooldown(markMintOnSuccess)
                val entry = BroadcastHistoryEntry(
                    id = "tg_${System.currentTimeMillis()}",
                    symbol = symbolForLog,
                    success = true,
                    detail = if (symbolForLog == "TEST") {
                        "Test post delivered to $chatId (msg #$messageId)"
                    } else {
                        "Published \$${symbolForLog} alert to $chatId (msg #$messageId)"
                    },
                    telegramMessageId = messageId
                )
                appendHistory(entry)
                entry
            }
        }
    }

    // ─── AI Layer (Groq, optional) ─────────────────────────────────────────

    internal fun fetchOptionalAiTakeaway(signal: SignalCandidate): String? {
        // With no stored key, this returns at once without any network call.
        val groqKey = aiClient.getKey(ExternalAiProvider.GROQ)
        if (groqKey.isBlank()) return null
        return runCatching {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
            // example, a 5m change of 3.456 is written as "+3.5".
            val prompt = buildString {
                append("Write ONE punchy 14-word max crypto trader takeaway (no hashtags, no financial advice claims) ")
                append("for Solana token ${signal.symbol}: ")
                append("5m ${"%+.1f".format(Locale.US, signal.change5mPct)}%, ")
                append("1h ${"%+.1f".format(Locale.US, signal.change1hPct)}%, ")
                append("Liq \$${formatCompactUsd(signal.liquidityUsd)}, ")
                append("24h Vol \$${formatCompactUsd(signal.volume24hUsd)}, ")
                append("${signal.buyPressurePct}% buy pressure.")
            }
            // max_tokens limits how much the model may generate, and the reply is still truncated
            // below.
            val payload = JSONObject().apply {
                put("model", "llama-3.3-70b-versatile")
                put("temperature", 0.3)
                put("max_tokens", 48)
                put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            }.toString()
            val request = Request.Builder()
                .url("https://api.groq.com/openai/v1/chat/completions")
                .header("Authorization", "Bearer $groqKey")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // Takes the first choice's message content, turns newlines into spaces, cuts it to
                // 140 characters, and returns null if it is blank. A non-2xx response or any
                // exception also gives null.
                JSONObject(response.body?.string().orEmpty())
                    .optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                    ?.optString("content")
                    ?.trim()
                    ?.replace("\n", " ")
                    ?.take(140)
                    ?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms. The L on the last factor makes the product a Long.
         */
        const val COOLDOWN_MS = 6 * 60 * 60 * 1000L
        private const val PREFS_NAME = "lorvador_signal_broadcaster_store"
        private const val KEY_BRAND_NAME = "brand_name"
        private const val KEY_TG_TOKEN = "tg_bot_token"
        private const val KEY_TG_CHANNEL = "tg_channel_id"
        private const val KEY_SOL_BOT_LABEL = "sol_bot_label"
        private const val KEY_SOL_BOT_URL = "sol_bot_url"
        private const val KEY_EXCHANGE_LABEL = "exchange_label"
        private const val KEY_EXCHANGE_URL = "exchange_url"
        private const val KEY_AUTO_ENABLED = "auto_enabled"
        private const val KEY_INTERVAL_MIN = "interval_min"
        private const val KEY_MIN_SCORE = "min_score"
        private const val KEY_HISTORY_JSON = "history_json"
        private const val KEY_COOLDOWNS_JSON = "cooldowns_json"
        private const val KEY_TOTAL_POSTS = "total_posts"
        private const val KEY_LAST_SYMBOL = "last_symbol"
        private const val KEY_LAST_POST_MS = "last_post_ms"

        /**
         * These mints are always added to discovery, after the boosted ones.
         */
        private val CORE_SOLANA_WATCH_MINTS = listOf(
            "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN",
            "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R",
            "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm",
            "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263",
            "HZ1JovNiVvGrGNiiYvEozEVgZ58xaU3RKwX8eACQBCt3",
            "7GCihgDB8fe6KNjn2MYtkzZcRjQy3t9GHdC8uHYmW2hr",
            "J1toso1uCk3RLmjorhTtrVwY9HJ7X8V9yYac6Y7kGCPn"
        )

        fun normalizeTelegramChannelId(raw: String): String {
            val value = raw.trim()
            if (value.isBlank()) return ""
            if (value.startsWith("-100")) return value
            if (value.all { it.isDigit() || it == '-' }) return value
            val cleaned = value
                .removePrefix("https://t.me/")
                .removePrefix("http://t.me/")
                .removePrefix("t.me/")
                .trim('/')
            return if (cleaned.startsWith("@")) cleaned else "@$cleaned"
        }

        fun normalizeWebUrl(raw: String): String {
            val value = raw.trim()
            if (value.isBlank()) return ""
            return if (value.startsWith("https://", ignoreCase = true) ||
                value.startsWith("http://", ignoreCase = true)
            ) {
                value
            } else {
                if (value.contains(".")) "https://$value" else ""
            }
        }

        /**
         * & is replaced first, so the & inside the entities added afterwards is not escaped a
         * second time.
         */
        fun escapeHtml(input: String): String =
            input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * An additive score that starts at 52 and is clamped to 25..99. Example: 70 buys and 30
         * sells (ratio 0.70, +14), 1h +10% (+12), 5m +1% (+8), 24h +20% (+4), $300k liquidity
         * (+8), $600k volume (ratio 2.0, +6) and boosted (+4) give 52 + 56 = 108, clamped to 99.
         * Ratio 0.40 (-10), 1h -10% (-12) and 5m -5% (-8) give 22, raised to 25.
         */
        fun computeSignalScore(
            change5m: Double,
            change1h: Double,
            change24h: Double,
            liquidityUsd: Double,
            volume24hUsd: Double,
            buys1h: Int,
            sells1h: Int,
            isBoosted: Boolean
        ): Int {
            val total = buys1h + sells1h
            // No trades gives a 0.5 ratio, which falls in the gap between 0.45 and 0.53 and adds
            // nothing.
            val buyRatio = if (total > 0) buys1h.toDouble() / total else 0.5
            val volLiqRatio = if (liquidityUsd > 0) volume24hUsd / liquidityUsd else 0.0
            var score = 52
            score += when {
                buyRatio >= 0.60 -> 14
                buyRatio >= 0.53 -> 8
                buyRatio < 0.45 -> -10
                else -> 0
            }
            score += when {
                // The 2..45 range is checked first, so a 1h move above 45% earns 6, less than a
                // moderate move earns. Changes between -8 and 2 add nothing.
                change1h in 2.0..45.0 -> 12
                change1h > 45.0 -> 6
                change1h < -8.0 -> -12
                else -> 0
            }
            score += when {
                change5m in 0.5..12.0 -> 8
                change5m < -4.0 -> -8
                else -> 0
            }
            score += if (change24h > 5.0) 4 else 0
            score += when {
                liquidityUsd >= 250_000 -> 8
                liquidityUsd >= 75_000 -> 4
                else -> 0
            }
            score += if (volLiqRatio >= 1.5) 6 else 0
            score += if (isBoosted) 4 else 0
            return score.coerceIn(25, 99)
        }

        /**
         * Smaller prices get more decimals so their digits still show: 1.5 becomes "$1.5000", and
         * 0.00005 becomes "$0.00005000".
         */
        fun formatPrice(priceUsd: Double): String = when {
            priceUsd >= 1.0 -> "$%.4f".format(Locale.US, priceUsd)
            priceUsd >= 0.01 -> "$%.5f".format(Locale.US, priceUsd)
            priceUsd >= 0.0001 -> "$%.6f".format(Locale.US, priceUsd)
            else -> "$%.8f".format(Locale.US, priceUsd)
        }

        /**
         * For example, 1,234,567 becomes "1.23M", 45,600 becomes "45.6K", and 999 stays "999".
         * Negative amounts fall through to the last branch.
         */
        fun formatCompactUsd(amount: Double): String = when {
            amount >= 1_000_000_000 -> "%.2fB".format(Locale.US, amount / 1_000_000_000)
            amount >= 1_000_000 -> "%.2fM".format(Locale.US, amount / 1_000_000)
            amount >= 1_000 -> "%.1fK".format(Locale.US, amount / 1_000)
            else -> "%.0f".format(Locale.US, amount)
        }

        // ─── Telegram HTML Formatter ───────────────────────────────────────

        fun formatTelegramHtmlAlert(
            signal: SignalCandidate,
            config: BroadcastConfig,
            aiOneLiner: String? = null
        ): String {
            // Brand, ticker, name and the mint below are escaped because they come from config or
            // API data and sit inside HTML markup.
            val brand = escapeHtml(config.brandName)
            val ticker = escapeHtml(signal.symbol)
            val name = escapeHtml(signal.name)
            val signalLabel = if (signal.isBoostedTrending) "\uD83D\uDD25 TRENDING BREAKOUT" else "\u26A1 SOLANA MOMENTUM"
            // AI text is escaped when it is present. Otherwise a built-in line is chosen by buy
            // pressure first, then by the 1h change: buy pressure 55 with a 1h change of +7.2
            // gives the expansion line.
            val ai = aiOneLiner?.let { escapeHtml(it) } ?: if (signal.buyPressurePct >= 60) {
                "Strong ${signal.buyPressurePct}% buyer dominance with \$${formatCompactUsd(signal.volume24hUsd)} 24h flow."
            } else if (signal.change1hPct >= 5.0) {
                "Sustained 1h expansion (+${"%.1f".format(Locale.US, signal.change1hPct)}%) backed by \$${formatCompactUsd(signal.liquidityUsd)} liquidity."
            } else {
                "Active Solana DEX flow detected \u2022 Liq \$${formatCompactUsd(signal.liquidityUsd)} \u2022 Score ${signal.signalScore}/99."
            }

            return buildString {
                appendLine("$signalLabel | <b>$brand</b>")
                appendLine()
                // "\$$ticker" prints a literal dollar sign followed by the escaped ticker.
                appendLine("\uD83E\uDE99 <b>\$$ticker</b> ($name) \u2022 Score <b>${signal.signalScore}/99</b>")
                appendLine("\uD83D\uDCB5 Price: <b>${formatPrice(signal.priceUsd)}</b>")
                // %% in these patterns prints a literal percent sign after the signed number.
                appendLine(
                    "\uD83D\uDCC8 5m: <b>${"%+.2f%%".format(Locale.US, signal.change5mPct)}</b> | " +
                        "1h: <b>${"%+.2f%%".format(Locale.US, signal.change1hPct)}</b> | " +
                        "24h: <b>${"%+.1f%%".format(Locale.US, signal.change24hPct)}</b>"
                )
                appendLine(
                    "\uD83D\uDCA7 Liq: <b>\$${formatCompactUsd(signal.liquidityUsd)}</b> | " +
                        "Vol 24h: <b>\$${formatCompactUsd(signal.volume24hUsd)}</b>"
                )
                appendLine("\u2696\uFE0F 1h Flow: <b>${signal.buyPressurePct}% Buys</b> (${signal.buys1h}B / ${signal.sells1h}S)")
                appendLine("\uD83E\uDDE0 <i>$ai</i>")
                appendLine()
                appendLine("CA: <code>${escapeHtml(signal.mint)}</code>")
                append("\u26A0\uFE0F <i>Automated market data only \u2014 DYOR, not financial advice.</i>")
            }
        }

        /**
         * Both referral buttons share one row, which appears only when at least one URL normalizes
         * to a non-blank value. The chart button always gets its own final row.
         */
        fun buildTelegramInlineKeyboard(
            signal: SignalCandidate,
            config: BroadcastConfig
        ): JSONObject {
            val rows = JSONArray()
            val primaryRow = JSONArray()
            val solUrl = normalizeWebUrl(config.solanaBotRefUrl)
            val exUrl = normalizeWebUrl(config.exchangeRefUrl)
            if (solUrl.isNotBlank()) {
                primaryRow.put(JSONObject().apply {
                    put("text", "\u26A1 ${config.solanaBotLabel}")
                    put("url", solUrl)
                })
            }
            if (exUrl.isNotBlank()) {
                primaryRow.put(JSONObject().apply {
                    put("text", "\uD83D\uDCB0 ${config.exchangeLabel}")
                    put("url", exUrl)
                })
            }
            if (primaryRow.length() > 0) rows.put(primaryRow)

            val chartRow = JSONArray().put(JSONObject().apply {
                put("text", "\uD83D\uDCCA Live Chart (${signal.symbol})")
                // Falls back to the DexScreener URL built from the mint when dexUrl does not
                // normalize to a web URL.
                put("url", normalizeWebUrl(signal.dexUrl).ifBlank { "https://dexscreener.com/solana/${signal.mint}" })
            })
            rows.put(chartRow)

            return JSONObject().apply { put("inline_keyboard", rows) }
        }

        /**
         * A plain-text version with no markup and no escaping. Referral lines appear only when
         * their URL normalizes to a non-blank value, and the chart line uses dexUrl exactly as
         * stored.
         */
        fun formatPlainSharePost(signal: SignalCandidate, config: BroadcastConfig): String {
            return buildString {
                appendLine("\uD83D\uDEA8 ${config.brandName}: \$${signal.symbol} (${signal.signalScore}/99)")
                appendLine(
                    "Price: ${formatPrice(signal.priceUsd)} | " +
                        "1h: ${"%+.2f%%".format(Locale.US, signal.change1hPct)} | " +
                        "24h: ${"%+.1f%%".format(Locale.US, signal.change24hPct)}"
                )
                appendLine(
                    "Liq: \$${formatCompactUsd(signal.liquidityUsd)} | " +
                        "24h Vol: \$${formatCompactUsd(signal.volume24hUsd)} | " +
                        "${signal.buyPressurePct}% Buys"
                )
                appendLine("CA: ${signal.mint}")
                val solUrl = normalizeWebUrl(config.solanaBotRefUrl)
                val exUrl = normalizeWebUrl(config.exchangeRefUrl)
                if (solUrl.isNotBlank()) appendLine("\u26A1 Fast Solana Bot: $solUrl")
                if (exUrl.isNotBlank()) appendLine("\uD83D\uDCB0 Trade USDT: $exUrl")
                append("Chart: ${signal.dexUrl}")
            }
        }
    }
}
