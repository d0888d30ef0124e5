/*
 * Answers a support question on the IO dispatcher in stages. Blank input gets a fixed prompt, and
 * questions naming seed, mnemonic, private key or recovery phrase get a fixed warning before any
 * network use. Next, a Groq chat completion is tried if a Groq key is stored. With no key, or on
 * any failure, a keyword-matched canned reply is built instead. One OkHttp client with fixed
 * timeouts is reused for every call.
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

/**
 * 24/7 LorvaDor AI Support Bot.
 * Uses Groq when a key is configured; falls back to a deterministic support knowledge base.
 */
class CapitalAiSupportBot(context: Context) {

    /**
     * In this class it is only used to look up the stored Groq key.
     */
    private val aiClient = ExternalAiCouncilClient(context.applicationContext)
    /**
     * With a 14 s cap on the whole call, a stalled Groq reply throws, and the question falls back
     * to the canned answer within that bound.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    /**
     * Always returns a non-empty reply. It runs on the IO dispatcher because the Groq call blocks
     * on execute().
     */
    suspend fun answerUserQuestion(
        question: String,
        walletAddressShort: String,
        modeBadge: String
    ): String = withContext(Dispatchers.IO) {
        val q = question.trim()
        // Whitespace-only input counts as blank because the text was trimmed first. The trimmed
        // form is also what Groq receives.
        if (q.isBlank()) {
            return@withContext "Ask me anything about funding SOL, live Jupiter swaps, withdrawing funds, fees, or security!"
        }

        // Locale.US keeps lower-casing independent of the device locale, so keyword matching
        // behaves the same on every device.
        val lowerQ = q.lowercase(Locale.US)

        // This check runs before any network call, so these questions are never sent to Groq and
        // always get the same warning.
        if (lowerQ.contains("seed") || lowerQ.contains("mnemonic") || lowerQ.contains(
                "private key"
            ) || lowerQ.contains("recovery phrase")
        ) {
            return@withContext "Security Alert: LorvaDor is 100% non-custodial. Your 12-word recovery phrase & private key are encrypted inside Android Keystore on YOUR device only. NEVER share them with anyone (not even support). To back them up safely, open WALLET -> Unlock Owner PIN -> Reveal Backup."
        }

        val groqKey = aiClient.getKey(ExternalAiProvider.GROQ)
        if (!groqKey.isBlank()) {
            // runCatching turns any thrown error (timeout, I/O, malformed JSON) into null. A null
            // or blank answer falls through to the canned reply.
            val aiAnswer = runCatching {
                queryGroqSupport(groqKey, q, modeBadge)
            }.getOrNull()
            if (!aiAnswer.isNullOrBlank()) return@withContext aiAnswer
        }

        return@withContext buildDeterministicSupportAnswer(lowerQ, walletAddressShort, modeBadge)
    }

    /**
     * Returns the first choice's trimmed text. It returns null for a non-2xx status or missing
     * content, and throws network and JSON errors to the caller.
     */
    private fun queryGroqSupport(apiKey: String, question: String, modeBadge: String): String? {
        val sys = "You are LorvaDor 24/7 AI Support Bot for a non-custodial Solana trading & yield Android app " +
            "(current mode: $modeBadge). Be concise (max 70 words), helpful, and honest. " +
            "Key facts: uses Jupiter v1 Solana Mainnet swaps; reserves 0.005 SOL for Solana rent/gas; " +
            "includes 1-tap Reclaim Empty ATA SOL Rent; public release builds include a transparent " +
            "0.75% SOL routing fee (0% on owner builds); official Telegram radar is t.me/example_radar. " +
            "NEVER ask for seed phrases or private keys; never promise guaranteed profits."

        // Low temperature favours consistent answers, and max_tokens bounds reply length. The
        // system prompt goes before the user question.
        val body = JSONObject().apply {
            put("model", "llama-3.3-70b-versatile")
            put("temperature", 0.25)
            put("max_tokens", 140)
            put(
                "messages", JSONArray().put(JSONObject().put("role", "system").put("content", sys))
                    .put(JSONObject().put("role", "user").put("content", question))
            )
        }
        val request = Request.Builder()
            .url("https://api.groq.com/openai/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // An empty body makes the JSONObject constructor throw, which the caller's runCatching
            // absorbs.
            val text = response.body?.string().orEmpty()
            // A missing level gives null, except optString, which gives "". takeIf maps blank
            // content to null. Example: {"choices":[]} stops at optJSONObject(0).
            return JSONObject(text).optJSONArray("choices")
                ?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        }
    }

    companion object {
        /**
         * Once lower-cased, each prompt hits a specific keyword branch below rather than the
         * fallback.
         */
        val QUICK_FAQ_PROMPTS = listOf(
            "How do I deposit SOL?",
            "How do I withdraw to my bank / wallet?",
            "Why did a swap get vetoed or fail?",
            "What are the app fees?",
            "How does 24/7 Auto-Pilot work?"
        )

        /**
         * Expects an already lower-cased question, since every keyword is lower case. Branches are
         * tried in order and the first substring match wins, so "withdraw fee" gets the withdrawal
         * answer, not the fee one. "fund", "funded" and "funding" match as whole words, so
         * "withdraw my funds" is not taken for a deposit.
         */
        fun buildDeterministicSupportAnswer(lowerQuestion: String, walletAddressShort: String, modeBadge: String): String {
            return when {
                // The word boundaries also keep "refund" from matching.
                lowerQuestion.contains("deposit") || Regex("\\bfund(ed|ing)?\\b").containsMatchIn(lowerQuestion) || lowerQuestion.contains("receive") ->
                    "To deposit SOL: open the WALLET tab -> tap Receive SOL QR -> copy your Solana address " +
                        "($walletAddressShort) and send SOL on the Solana network (SPL/Mainnet) from Phantom, " +
                        "Bybit, Binance, or OKX. Balance updates within seconds."
                // Example: "how do i send sol to my bank" stops here.
                lowerQuestion.contains("withdraw") || lowerQuestion.contains("send") || lowerQuestion.contains("cash out") || lowerQuestion.contains("bank") ->
                    "To withdraw anytime: open the WALLET tab -> tap 'Convert All -> SOL' if you hold tokens -> " +
                        "tap 'Withdraw SOL' -> enter your destination Solana address (e.g., Phantom or exchange " +
                        "deposit address for P2P cash-out). Your funds are 100% under your control."
                // This branch is checked before the failure branch, so "what does a failed swap
                // cost" gets the fee answer.
                lowerQuestion.contains("fee") || lowerQuestion.contains("cost") || lowerQuestion.contains("charge") ->
                    "Fees are 100% transparent: Solana network gas is capped at <=0.00015 SOL (~$0.025) per swap, " +
                        "plus a 0.75% routing fee on public release builds (lower than Phantom's 0.85% and " +
                        "Trojan's 1%). You can also reclaim ~0.002 SOL rent per empty token account in 1 tap under WALLET."
                // Example: "insufficient balance error" lands here if no earlier keyword appears.
                lowerQuestion.contains("fail") || lowerQuestion.contains("veto") || lowerQuestion.contains("error") || lowerQuestion.contains("insufficient") ->
                    "Common swap checks: (1) Keep at least 0.005 SOL extra for Solana rent & gas reserve; " +
                        "(2) Our Profit Shield vetoes swaps whose round-trip spread exceeds 1.4% to protect " +
                        "your capital; (3) Tap 'Reclaim Empty ATA SOL Rent' in WALLET to recover locked rent SOL."
                // This is the only branch that inserts modeBadge.
                lowerQuestion.contains("autopilot") || lowerQuestion.contains("auto-pilot") || lowerQuestion.contains("live") || lowerQuestion.contains("paper") ->
                    "You are currently in $modeBadge mode. Paper Simulation lets you test strategies risk-free " +
                        "first. Switch to Live SOL Vault in the HUD tab after funding SOL to execute real " +
                        "Jupiter Mainnet routes with trailing profit protection & stop-loss."
                lowerQuestion.contains("telegram") || lowerQuestion.contains("signal") || lowerQuestion.contains("channel") || lowerQuestion.contains("monitor") ->
                    "Open the SIGNALS tab to view the Live Empire Command Monitor (Telegram subscribers, GitHub Cloud bots #2/#5, and Solana fee wallet earnings) or join live 24/7 breakout alerts at t.me/example_radar."
                else ->
                    "LorvaDor 24/7 AI Support is here! You can ask about: depositing SOL, withdrawing funds, " +
                        "swap fees (0.75% public routing), failed/vetoed swaps, reclaiming SOL rent, or " +
                        "connecting Telegram alerts (t.me/example_radar). Note: crypto markets are volatile — " +
                        "never invest money you can't afford to lose."
            }
        }
    }
}
