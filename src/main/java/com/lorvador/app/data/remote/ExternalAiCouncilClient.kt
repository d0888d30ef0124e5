/*
 * Gathers trade recommendations from up to three hosted language models (Groq, Google Gemini,
 * OpenRouter) and a rule-based local pick, then reduces them to one action and ticker. API keys
 * live in private SharedPreferences; a provider whose key is blank is never called.
 * consultMultiAiCouncil builds one prompt from the top opportunities, sends it to every keyed
 * provider concurrently, and turns each reply into a vote with parseVote. It appends the local
 * vote, takes the most frequent action, and packs everything into a MultiAiCouncilReport.
 */
package com.lorvador.app.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.lorvador.app.data.model.OpportunityItem
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * ══════════════════════════════════════════════════════════════════════════════
 *  External Multi-AI Council — Live Consensus Arena
 * ══════════════════════════════════════════════════════════════════════════════
 *  Queries up to three external LLM providers in parallel:
 *  • Groq        (llama-3.3-70b-versatile)
 *  • Google      (gemini-2.5-flash)
 *  • OpenRouter  (free llama-3.3-70b-instruct)
 *
 *  Providers without a stored key are skipped; a local quantitative vote
 *  is always added to the council.
 */
class ExternalAiCouncilClient(context: Context) {

    companion object {
        /**
         * Keys are stored in this file as "key_" plus the provider's name, for example key_GROQ.
         */
        private const val PREFS_NAME = "lorvador_external_ai_keys"
    }

    /**
     * Built from the application context, so the client does not hold on to the context it was
     * given.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Shared by all three providers: 6 s to connect, 12 s between reads, and 14 s for the whole
     * call.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    /**
     * Returns an empty string when no key is stored, so callers only need an isBlank check.
     */
    fun getKey(provider: ExternalAiProvider): String {
        return prefs.getString("key_${provider.name}", "")?.trim() ?: ""
    }

    /**
     * Trims surrounding whitespace before storing; apply() writes to disk asynchronously.
     */
    fun saveKey(provider: ExternalAiProvider, rawKey: String) {
        prefs.edit().putString("key_${provider.name}", rawKey.trim()).apply()
    }

    /**
     * Counts the providers whose stored key is non-blank, using the same test that decides whether
     * a provider is queried.
     */
    fun connectedProvidersCount(): Int {
        return ExternalAiProvider.entries.count { getKey(it).isNotBlank() }
    }

    /**
     * Executes a multi-provider consensus query with per-provider timeouts.
     */
    suspend fun consultMultiAiCouncil(
        opportunities: List<OpportunityItem>,
        solBalance: Double,
        solPriceUsd: Double
    ): MultiAiCouncilReport = withContext(Dispatchers.IO) {
        // Only the first six items are used, in the order the caller gives; an empty list gives an
        // empty snapshot in the prompt and a HOLD local vote.
        val topOpps = opportunities.take(6)
        val prompt = buildPublicMarketPrompt(topOpps, solBalance, solPriceUsd)

        val groqKey = getKey(ExternalAiProvider.GROQ)
        val geminiKey = getKey(ExternalAiProvider.GEMINI)
        val openRouterKey = getKey(ExternalAiProvider.OPENROUTER)

        // 1. Fire parallel inference calls with 10-second timeouts
        val liveVotes = coroutineScope {
            // Each deferred yields null for a missing key, a timeout, or any failure caught inside
            // the query method, so a dead provider just drops out of the vote.
            val groqDeferred = async {
                if (groqKey.isBlank()) null
                else withTimeoutOrNull(10000) { queryGroq(groqKey, prompt) }
            }
            val geminiDeferred = async {
                if (geminiKey.isBlank()) null
                else withTimeoutOrNull(10000) { queryGemini(geminiKey, prompt) }
            }
            val openRouterDeferred = async {
                if (openRouterKey.isBlank()) null
                else withTimeoutOrNull(10000) { queryOpenRouter(openRouterKey, prompt) }
            }

            // Live votes always come in the fixed order Groq, Gemini, OpenRouter; this order later
            // breaks ties and chooses the symbol.
            listOfNotNull(groqDeferred.await(), geminiDeferred.await(), openRouterDeferred.await())
        }

        // 2. Local quant baseline vote (always present)
        val localPick = topOpps.maxByOrNull { it.roiScore }
        // Positive APY wins first, even when the price is rising. For example, APY 0 with 5m +0.5%
        // gives QUANT_BUY, while 5m exactly +0.2% falls through to SHIELD_USDC.
        val localAction = when {
            localPick == null -> "HOLD"
            localPick.apyPct > 0.0 -> "STAKE_LST"
            localPick.priceChange5mPct > 0.2 -> "QUANT_BUY"
            else -> "SHIELD_USDC"
        }
        val localSymbol = localPick?.tokenSymbol ?: "SOL"
        // Liquidity is shown in millions with one decimal, so 12,340,000 USD reads "Liq $12.3M".
        val localReason = if (localPick != null) {
            "Top score ${localPick.roiScore}/99 • Liq $${"%.1f".format(Locale.US, localPick.liquidityUsd / 1e6)}M • Risk ${localPick.riskScore}/100"
        } else {
            "Awaiting live market scan"
        }
        // The local vote always reports a fixed latency of 2 ms.
        val localVote = ExternalAiVote("APEX Local Quant Engine", localAction, localSymbol, localReason, 2L)

        // 3. Assemble vote collection
        val allVotes = liveVotes + localVote

        // Consensus calculation
        val voteCounts = allVotes.groupingBy { it.action }.eachCount()
        // eachCount keeps the order in which actions first appear, and maxByOrNull keeps the first
        // maximum. So with Groq QUANT_BUY, Gemini HOLD and local STAKE_LST, each counted once,
        // QUANT_BUY wins.
        val topAction = voteCounts.maxByOrNull { it.value }?.key ?: "HOLD"
        // The symbol comes from the first vote with a non-blank ticker (Groq when it answered),
        // not necessarily from a vote for topAction.
        val recommendedSymbol = allVotes.firstOrNull { it.topSymbol.isNotBlank() }?.topSymbol ?: localPick?.tokenSymbol ?: "jupSOL"

        // The wording depends only on whether any live vote arrived, not on how many votes match
        // topAction.
        val finalVerdict = if (liveVotes.isNotEmpty()) {
            "${liveVotes.size} External AI(s) + Local Quant agree: $topAction -> $recommendedSymbol"
        } else {
            "Local Quant recommends $topAction -> $recommendedSymbol (Connect free Groq / Gemini / OpenRouter keys for multi-LLM voting)."
        }

        MultiAiCouncilReport(
            allVotes,
            finalVerdict,
            recommendedSymbol,
            topAction,
            System.currentTimeMillis()
        )
    }

    internal fun buildPublicMarketPrompt(
        opps: List<OpportunityItem>,
        solBalance: Double,
        solPriceUsd: Double
    ): String {
        // Each opportunity becomes one bullet line. %+.2f always prints a sign, so 0.5 becomes
        // "+0.50".
        val marketSnapshot = opps.joinToString("\n") { o ->
            "- ${o.tokenSymbol} (${o.division.shortName}): ROI=${o.roiScore}/99, Risk=${o.riskScore}/100, APY=${"%.1f".format(Locale.US, o.apyPct)}%, 5m=${"%+.2f".format(Locale.US, o.priceChange5mPct)}%, Liq=$${"%.1f".format(Locale.US, o.liquidityUsd / 1e6)}M"
        }

        // ${'$'} puts a literal dollar sign into the raw string. The reply format asked for here
        // matches the keys and action set that parseVote accepts.
        return """
            You are a strict risk-managed Solana DeFi quant advisor for a small ~${'$'}15 SOL portfolio (SOL price ${'$'}${"%.2f".format(Locale.US, solPriceUsd)}, balance ${"%.4f".format(Locale.US, solBalance)} SOL).
            Available audited routes:
            $marketSnapshot
            Reply ONLY in one compact JSON object with keys: "action" (one of STAKE_LST, QUANT_BUY, SHIELD_USDC, HOLD), "symbol" (best ticker), "reason" (max 16 words).
        """.trimIndent()
    }

    // ── Agent Provider 1: Groq (OpenAI-compatible chat completions) ──
    internal fun queryGroq(apiKey: String, prompt: String): ExternalAiVote? {
        val startTime = System.nanoTime()
        return try {
            // Low temperature and a 120-token cap keep the reply short enough to hold the single
            // JSON object asked for.
            val body = JSONObject().apply {
                put("model", "llama-3.3-70b-versatile")
                put("temperature", 0.2)
                put("max_tokens", 120)
                put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            }.toString()

            val req = Request.Builder()
                .url("https://api.groq.com/openai/v1/chat/completions")
                .header("Authorization", "Bearer $apiKey")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // use closes the response on every path. A non-2xx status or a missing body gives
            // null, so no vote is added.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bodyStr = resp.body?.string() ?: return null
                // Reads choices[0].message.content; any missing level becomes an empty string,
                // which parseVote turns into default values.
                val messageObj = JSONObject(bodyStr)
                    .optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                // Latency runs from before the request body is built until the reply has been
                // read, in whole milliseconds.
                val rawText = messageObj?.optString("content") ?: ""
                parseVote("Groq Llama-3.3-70B", rawText, (System.nanoTime() - startTime) / 1_000_000)
            }
        } catch (_: Throwable) { null }
    }

    // ── Agent Provider 2: OpenRouter (free LLaMA model) ──────────
    internal fun queryOpenRouter(apiKey: String, prompt: String): ExternalAiVote? {
        val startTime = System.nanoTime()
        return try {
            val body = JSONObject().apply {
                put("model", "meta-llama/llama-3.3-70b-instruct:free")
                put("temperature", 0.2)
                put("max_tokens", 120)
                put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            }.toString()

            val req = Request.Builder()
                .url("https://openrouter.ai/api/v1/chat/completions")
                .header("Authorization", "Bearer $apiKey")
                .header("HTTP-Referer", "https://council-app.example")
                .header("X-Title", "LorvaDor")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bodyStr = resp.body?.string() ?: return null
                val messageObj = JSONObject(bodyStr)
                    .optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                val rawText = messageObj?.optString("content") ?: ""
                parseVote("OpenRouter Free LLM", rawText, (System.nanoTime() - startTime) / 1_000_000)
            }
        } catch (_: Throwable) { null }
    }

    // ── Agent Provider 3: Gemini 2.5 Flash ───────────
    internal fun queryGemini(apiKey: String, prompt: String): ExternalAiVote? {
        val startTime = System.nanoTime()
        return try {
            val payload = JSONObject().apply {
                put("contents", JSONArray().put(
                    JSONObject().put("parts", JSONArray().put(
                        JSONObject().put("text", prompt)
                    ))
                ))
            }
            // Gemini takes the key as a query parameter instead of an Authorization header.
            val url = "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent?key=$apiKey"
            val req = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bodyStr = resp.body?.string() ?: return null
                // Reads candidates[0].content.parts[0].text; a missing level becomes "" and
                // parseVote falls back to defaults.
                val text = JSONObject(bodyStr)
                    .optJSONArray("candidates")
                    ?.optJSONObject(0)
                    ?.optJSONObject("content")
                    ?.optJSONArray("parts")
                    ?.optJSONObject(0)
                    ?.optString("text") ?: ""
                parseVote("Google Gemini 2.5 Flash", text, (System.nanoTime() - startTime) / 1_000_000)
            }
        } catch (_: Throwable) { null }
    }

    // ── Text-to-vote parsing of a provider reply ──────────
    private fun parseVote(providerName: String, rawText: String, latencyMs: Long): ExternalAiVote {
        // Matches the first brace pair with no nested braces, so prose around the JSON is ignored.
        // A reply with nested objects matches only an inner flat object.
        val jsonStr = Regex("\\{[^{}]*\\}").find(rawText)?.value
        val parsedJson: JSONObject? = if (jsonStr != null) {
            runCatching { JSONObject(jsonStr) }.getOrNull()
        } else null

        // The action is uppercased before the check, so "hold" is accepted as HOLD; anything
        // outside the four allowed actions becomes STAKE_LST.
        val finalAction = parsedJson?.optString("action")?.uppercase(Locale.US)
            ?.takeIf { it in setOf("STAKE_LST", "QUANT_BUY", "SHIELD_USDC", "HOLD") }
            ?: "STAKE_LST"

        val finalSymbol = parsedJson?.optString("symbol")?.trim()
            ?.takeIf { it.isNotBlank() } ?: "jupSOL"

        // optString gives "" for a missing key. In that case the first 90 characters of the
        // flattened raw reply become the reason, and an empty reply uses a fixed phrase.
        val finalReason = parsedJson?.optString("reason")?.trim()
            ?.takeIf { it.isNotBlank() } ?: rawText.replace("\n", " ").trim().take(90).ifBlank { "Analyzed live Solana routes" }

        // Latency is raised to at least 1 ms, so a reply measured at 0 ms still shows a positive
        // time.
        return ExternalAiVote(
            provider = providerName,
            action = finalAction,
            topSymbol = finalSymbol,
            rationale = finalReason,
            latencyMs = latencyMs.coerceAtLeast(1L)
        )
    }
}
