/*
 * Builds a live status snapshot for the app owner from three public services: the Telegram member
 * count of a channel, recent GitHub Actions workflow runs for a repository, and the SOL balance
 * and recent signature count of a Solana payout wallet. The repo slug and payout wallet are saved
 * in private SharedPreferences by saveMonitorTargets and read back by fetchLiveSnapshot.
 * fetchLiveSnapshot runs the three blocking fetches concurrently on the IO dispatcher, then joins
 * their results into a one-line summary. Each fetcher catches its own failures and returns null,
 * zero or an empty list, so one failing service still leaves the others in the snapshot.
 */
package com.lorvador.app.data.remote

import android.content.Context
import com.lorvador.app.data.wallet.SolanaCrypto
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OwnerNetworkMonitor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The 14-second call timeout bounds each whole request, connect and read included, so one
     * request never blocks for longer than that.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    /**
     * A missing value, or one that is blank after trimming, falls back to DEFAULT_REPO.
     */
    fun loadRepoSlug(): String = prefs.getString(KEY_GH_REPO, DEFAULT_REPO).orEmpty().trim().ifBlank { DEFAULT_REPO }

    /**
     * An empty result means no payout wallet is saved, and fetchLiveSnapshot then queries the
     * caller's fallback address instead.
     */
    fun loadFeePayoutWallet(): String = prefs.getString(KEY_FEE_WALLET, "").orEmpty().trim()

    fun saveMonitorTargets(repoSlug: String, feeWallet: String): Pair<String, String> {
        val normalizedRepo = repoSlug.trim()
            .removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .trim('/')
            .ifBlank { DEFAULT_REPO }
        val normalizedWallet = feeWallet.trim()
        // apply writes to disk in the background, but the in-memory values update at once, so a
        // following load already sees them; the returned pair gives the caller the normalized
        // forms.
        prefs.edit()
            .putString(KEY_GH_REPO, normalizedRepo)
            .putString(KEY_FEE_WALLET, normalizedWallet)
            .apply()
        return normalizedRepo to normalizedWallet
    }

    suspend fun fetchLiveSnapshot(
        botToken: String,
        channelId: String,
        fallbackWalletAddress: String,
    ): OwnerNetworkSnapshot = withContext(Dispatchers.IO) {
        val repo = loadRepoSlug()
        val payoutWallet = loadFeePayoutWallet()
        // The snapshot keeps the stored wallet, possibly blank, while the fallback is used only
        // for the Solana query.
        val targetWallet = payoutWallet.ifBlank { fallbackWalletAddress }

        // All three requests start before any await, so the total wait is roughly the slowest
        // service rather than the sum.
        coroutineScope {
            val telegramDeferred = async { fetchTelegramMemberCount(botToken, channelId) }
            val githubDeferred = async { fetchGithubWorkflowRuns(repo) }
            val solDeferred = async { fetchSolanaFeeWalletStats(targetWallet) }

            val telegramCount = telegramDeferred.await()
            val githubRuns = githubDeferred.await()
            val (solBalance, solRecentTx) = solDeferred.await()

            val greenRuns = githubRuns.count { it.conclusion == "success" }
            val status = buildString {
                append("Cloud: ${githubRuns.size} runs (${greenRuns} green)")
                if (telegramCount != null) append(" • TG: $telegramCount members")
                // The cloud part is always present, even with zero runs; the other parts appear
                // only when their values are non-null, and Locale.US keeps a dot separator, so
                // 1.23456 prints as "1.2346 SOL".
                if (solBalance != null) append(" • Payout Wallet: ${"%.4f".format(Locale.US, solBalance)} SOL (${solRecentTx} recent tx)")
            }

            OwnerNetworkSnapshot(
                repo,
                payoutWallet,
                telegramCount,
                githubRuns,
                solBalance,
                solRecentTx,
                false,
                System.currentTimeMillis(),
                status,
            )
        }
    }

    private fun fetchTelegramMemberCount(tokenInput: String, channelInput: String): Int? {
        // Blank inputs skip the network entirely and report no count.
        if (tokenInput.isBlank() || channelInput.isBlank()) return null
        return runCatching {
            // The channel is URL-encoded, so "@name" is sent as "%40name"; the token goes into the
            // path as given.
            val encodedChannel = URLEncoder.encode(channelInput, "UTF-8")
            val url = "https://api.telegram.org/bot$tokenInput/getChatMemberCount?chat_id=$encodedChannel"
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty()
                val root = JSONObject(body)
                // A non-2xx status or "ok": false yields null, while a missing "result" yields 0.
                if (!root.optBoolean("ok", false)) return null
                root.optInt("result", 0)
            }
        }.getOrNull()
    }

    private fun fetchGithubWorkflowRuns(repoSlug: String): List<CloudWorkflowStatus> {
        // saveMonitorTargets does not check for a slash, so a slug without one produces an empty
        // list here.
        if (!repoSlug.contains("/")) return emptyList()
        return runCatching {
            // At most 8 runs are requested, so the result has at most 8 entries, fewer after
            // duplicate names are dropped.
            val url = "https://api.github.com/repos/$repoSlug/actions/runs?per_page=8"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "LorvaDor-Monitor/1.3")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body?.string().orEmpty()
                val runs = JSONObject(body).optJSONArray("workflow_runs") ?: return emptyList()
                // Keep only the latest run of each workflow name
                val seen = linkedSetOf<String>()
                buildList {
                    for (i in 0 until runs.length()) {
                        val run = runs.optJSONObject(i) ?: continue
                        val workflowName = run.optString("name").trim()
                        // seen.add returns false for a name already present, so only the first
                        // occurrence in response order is kept; any exception from network or JSON
                        // parsing ends in an empty list.
                        if (workflowName.isBlank() || !seen.add(workflowName)) continue
                        add(
                            CloudWorkflowStatus(
                                workflowName = workflowName,
                                status = run.optString("status", "unknown"),
                                conclusion = run.optString("conclusion", ""),
                                updatedAtIso = run.optString("updated_at", ""),
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun fetchSolanaFeeWalletStats(address: String): Pair<Double?, Int> {
        // An invalid address returns (null, 0) without any request.
        if (!SolanaCrypto.isValidSolanaAddress(address)) return null to 0
        val rpcUrl = "https://solana-rpc.publicnode.com"
        val balance = runCatching {
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 41)
                put("method", "getBalance")
                put("params", JSONArray().put(address))
            }.toString()
            val request = Request.Builder()
                .url(rpcUrl)
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body?.string().orEmpty()
                // A missing "result" gives -1 and thus null; 2_500_000_000 lamports becomes 2.5
                // SOL.
                val lamports = JSONObject(body).optJSONObject("result")?.optLong("value", -1L) ?: -1L
                // Lamports to SOL
                if (lamports < 0L) null else lamports / 1_000_000_000.0
            }
        }.getOrNull()

        val recentTx = runCatching {
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 42)
                put("method", "getSignaturesForAddress")
                // The limit of 15 caps recentTx at 15.
                put("params", JSONArray().put(address).put(JSONObject().put("limit", 15)))
            }.toString()
            val request = Request.Builder()
                .url(rpcUrl)
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use 0
                val body = response.body?.string().orEmpty()
                // An error reply without a "result" array counts as 0.
                JSONObject(body).optJSONArray("result")?.length() ?: 0
            }
        }.getOrDefault(0)

        return balance to recentTx
    }

    companion object {
        private const val PREFS_NAME = "lorvador_owner_monitor_store"
        private const val KEY_GH_REPO = "gh_repo_slug"
        private const val KEY_FEE_WALLET = "owner_fee_wallet"
        /**
         * The fallback slug used whenever no usable repo is stored.
         */
        const val DEFAULT_REPO = "example-owner/example-cloud"
    }
}
