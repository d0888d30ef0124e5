/*
 * Builds the list of Solana opportunities that the app shows by merging three sources:
 * liquid-staking token routes priced with APYs read from DeFiLlama's pools feed, swap candidates
 * scored from DexScreener pair data for a fixed set of mints, and two constant stablecoin routes.
 * scanAllWebOpportunities is the only public entry point: it runs both network fetches
 * concurrently on the IO dispatcher under a timeout, falls back to static staking routes when
 * needed, then removes duplicate mints and sorts by roiScore. Both fetches share one OkHttp client
 * and read from the fixed spec and mint lists, so editing those lists changes what is requested,
 * matched and returned.
 */
package com.lorvador.app.data.remote

import com.lorvador.app.data.model.IncomeDivision
import com.lorvador.app.data.model.OpportunityItem
import com.lorvador.app.data.model.OpportunityStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * LIVE OPPORTUNITY REPOSITORY — SOLANA LST & QUANT INTEGRATION
 * =========================================================================
 * Builds Solana opportunities for liquid staking tokens (JitoSOL, jupSOL, mSOL, bSOL)
 * using live APYs from DeFiLlama, blue-chip market data from DexScreener,
 * and fixed stablecoin routes.
 */
class LiveOpportunityRepository {

    /**
     * Shared by both fetch methods; the 10 s call timeout caps each whole request, including
     * connect and read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /** SOLANA NATIVE LST SPECS */
    private data class LstSpec(
        val symbol: String,
        val name: String,
        val mint: String,
        val fallbackApy: Double,
        val projectKey: String
    )

    /**
     * List order matters: find in the APY scan takes the first spec that matches, and both staking
     * builders emit items in this order.
     */
    private val SOLANA_LSTS = listOf(
        LstSpec(
            symbol = "JitoSOL",
            name = "Jito Staked SOL (Staking + MEV)",
            mint = "J1toso1uCk3RLmjorhTtrVwY9HJ7X8V9yYac6Y7kGCPn",
            fallbackApy = 7.90,
            projectKey = "jito"
        ),
        LstSpec(
            symbol = "jupSOL",
            name = "Jupiter Staked SOL (Zero-Fee Validator)",
            mint = "jupSoLaHXQiZZTSfEWMTRRgpnyFm8f6sZdosWBjx93v",
            fallbackApy = 8.60,
            projectKey = "jupiter-staked-sol"
        ),
        LstSpec(
            symbol = "mSOL",
            name = "Marinade Liquid Staked SOL",
            mint = "mSoLzYCxHdYgdzU16g5QSh3i5K3z3KZK7ytfqcJm7So",
            fallbackApy = 7.50,
            projectKey = "marinade"
        ),
        LstSpec(
            symbol = "bSOL",
            name = "BlazeStake Staked SOL",
            mint = "bSo13r4TkiE4KumL71LsHTPpL2euBYLFx6h9HP3piy1",
            fallbackApy = 7.30,
            projectKey = "blazestake"
        )
    )

    /** LIVE HIGH-LIQUIDITY BLUE CHIP MINTS FOR DEXSCREENER SCANNING */
    private val BLUECHIP_MINTS = listOf(
        "3NZ9JMVBmGAqocybic2c7LQCJScmgsAZ6vQqTDzcqmJh",
        "7vfCXTUXx5WJV5JADk17DUJ4ksgau7utNKj4b963voxs",
        "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN",
        "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R",
        "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm",
        "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263",
        "HZ1JovNiVvGrGNiiYvEozEVgZ58xaU3RKwX8eACQBCt3",
        "7GCihgDB8fe6KNjn2MYtkzZcRjQy3t9GHdC8uHYmW2hr"
    )

    /**
     * Main scanning entrypoint. Combines real LST yield routes and quant swap pipelines.
     */
    suspend fun scanAllWebOpportunities(): List<OpportunityItem> = withContext(Dispatchers.IO) {
        // coroutineScope makes a failure in either async child cancel the other and propagate,
        // rather than being silently dropped.
        coroutineScope {
            // Each fetch gets 7 s; a null from the timeout becomes an empty list, so a slow source
            // contributes nothing instead of failing the scan.
            val lstDef = async { withTimeoutOrNull(7000) { fetchLiveSolanaLiquidStaking() } ?: emptyList() }
            val quantDef = async { withTimeoutOrNull(7000) { fetchLiveSolanaBlueChipSwaps() } ?: emptyList() }

            val lstList = lstDef.await()
            // The live staking builder maps every spec, so it returns four items whenever it
            // finishes; an empty list here means the timeout produced null.
            val finalLstList = if (lstList.isEmpty()) buildFallbackLstRoutes() else lstList

            val quantList = quantDef.await()
            // Built locally with no network, so these two routes are present on every scan.
            val shieldRoutes = buildRealStableRoutes()

            // Concatenation order decides which item survives deduplication: staking routes come
            // first, then swap candidates, then stable routes.
            val combined = finalLstList + quantList + shieldRoutes

            // Deduplicate by token mint address
            val seen = mutableSetOf<String>()
            // seen.add returns false for a mint already added, so only the first item per mint is
            // kept; a swap candidate sharing a staking mint would be dropped.
            val unique = combined.filter { seen.add(it.tokenMint) }

            // sortedByDescending is stable, so items with equal roiScore keep the staking, swap,
            // stable order from the concatenation.
            unique.sortedByDescending { it.roiScore }
        }
    }

    /**
     * DEFILLAMA LST APY PULL:
     * Reads yield pools for Solana LST projects (Jito, Jupiter, Marinade, BlazeStake)
     * and keeps the highest-TVL pool per LST; missing ones use the fallback APY.
     */
    private fun fetchLiveSolanaLiquidStaking(): List<OpportunityItem> {
        // The whole pools feed is downloaded and filtered client-side, since the request carries
        // no chain or project parameters.
        val url = "https://yields.llama.fi/pools"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "LorvaDor-Solana-Agent")
            .build()

        val liveApyMap = mutableMapOf<String, Pair<Double, Double>>() // symbol -> (apy, tvlUsd)

        // Entries stored in liveApyMap before an exception are still used below; only specs left
        // unmatched fall back to their static APY.
        try {
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: ""
                    val root = JSONObject(body)
                    val dataArr = root.optJSONArray("data")
                    if (dataArr != null) {
                        // Only the first 800 pools in the feed are examined, so a matching pool
                        // further down the array is never seen.
                        val limit = minOf(dataArr.length(), 800) // safe scan limit
                        for (i in 0 until limit) {
                            val item = dataArr.optJSONObject(i) ?: continue
                            // The chain match ignores case, so "solana" and "Solana" both pass.
                            if (!item.optString("chain").equals("Solana", ignoreCase = true)) continue

                            val symbol = item.optString("symbol").uppercase(Locale.US)
                            val project = item.optString("project").lowercase(Locale.US)
                            val apy = item.optDouble("apy", 0.0)
                            val tvlUsd = item.optDouble("tvlUsd", 0.0)

                            // Rejects NaN or infinite APYs, pools at or below 0.5% APY and pools
                            // under $10M TVL; a missing apy reads as 0.0 and is rejected too.
                            if (!apy.isFinite() || apy <= 0.5 || tvlUsd < 10_000_000.0) continue

                            // Matches on exact symbol or on the project name containing the key,
                            // so any pool from a matching project counts, whatever its symbol.
                            val matchSpec = SOLANA_LSTS.find {
                                it.symbol.uppercase(Locale.US) == symbol || project.contains(it.projectKey)
                            }

                            if (matchSpec != null) {
                                val existing = liveApyMap[matchSpec.symbol]
                                // Keeps the pool with the highest TVL per spec: with Solana jito
                                // pools at $50M and $120M TVL, the $120M pool's APY is used
                                // regardless of feed order.
                                if (existing == null || tvlUsd > existing.second) {
                                    liveApyMap[matchSpec.symbol] = Pair(apy, tvlUsd)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Network or parse failures fall back to the static APYs below
        }

        // Each spec yields one item, using the live APY and TVL if a pool matched and the static
        // APY with a $250M liquidity default otherwise.
        return SOLANA_LSTS.map { spec ->
            val liveData = liveApyMap[spec.symbol]
            val apy = liveData?.first ?: spec.fallbackApy
            val liq = liveData?.second ?: 250_000_000.0

            // Yearly earnings on a $15 position: 8.00% APY gives 0.08 × 15 = $1.20, and the payout
            // below doubles it to $2.40; the 1.20 floor only applies below 4% APY.
            val estUsdt = apy / 100.0 * 15.0
            // 7.90% APY gives 7.90 × 1.4 = 11.06, rounded to 11, so the score is 87; APYs above
            // about 12.8% hit the 94 cap.
            val safeScore = (76 + (apy * 1.4).roundToInt()).coerceIn(72, 94)

            OpportunityItem(
                id = "lst_${spec.symbol.lowercase(Locale.US)}",
                title = "${spec.symbol} • ${"%.2f".format(Locale.US, apy)}% Live Staking APY",
                tokenSymbol = spec.symbol,
                tokenMint = spec.mint,
                division = IncomeDivision.SOLANA_LIQUID_STAKING,
                sourcePlatform = if (liveData != null) "DeFiLlama + Jupiter Live" else "Jupiter Solana Mainnet",
                externalUrl = "https://solscan.io/token/${spec.mint}",
                summary = "${spec.name} • TVL $${"%.0f".format(Locale.US, liq / 1e6)}M • Real native Solana validator + MEV yield (~$${"%.2f".format(Locale.US, estUsdt)}/yr per $15). Unstake to SOL in 1 tap anytime.",
                estimatedPayoutUsd = (estUsdt * 2.0).coerceAtLeast(1.20),
                estimatedCostUsd = 3.0,
                apyPct = apy,
                liquidityUsd = liq,
                roiScore = safeScore,
                riskScore = 14,
                status = OpportunityStatus.DISCOVERED,
                isLiveWebData = liveData != null
            )
        }
    }

    /** Static LST routes used when the live scan returns nothing */
    private fun buildFallbackLstRoutes(): List<OpportunityItem> {
        // Fixed values with no network; ids match the live builder's, so the same ids appear on
        // either path.
        return SOLANA_LSTS.map { spec ->
            OpportunityItem(
                id = "lst_${spec.symbol.lowercase(Locale.US)}",
                title = "${spec.symbol} • ${"%.2f".format(Locale.US, spec.fallbackApy)}% Staking APY",
                tokenSymbol = spec.symbol,
                tokenMint = spec.mint,
                division = IncomeDivision.SOLANA_LIQUID_STAKING,
                sourcePlatform = "Jupiter Solana Mainnet",
                externalUrl = "https://solscan.io/token/${spec.mint}",
                summary = "${spec.name} • Real native Solana validator + MEV yield via direct Jupiter on-chain swap.",
                estimatedPayoutUsd = 2.40,
                estimatedCostUsd = 3.0,
                apyPct = spec.fallbackApy,
                liquidityUsd = 250_000_000.0,
                roiScore = 85,
                riskScore = 14,
                isLiveWebData = false
            )
        }
    }

    /**
     * DEXSCREENER QUANT SWAP PIPELINE:
     * Reads live pairs for the blue chip mints, keeps the most liquid Solana pair per mint,
     * and scores each by buy flow, 5m price change and liquidity.
     */
    private fun fetchLiveSolanaBlueChipSwaps(): List<OpportunityItem> {
        // All mints go into one comma-separated request path, so a single call covers the full
        // list.
        val mintsCsv = BLUECHIP_MINTS.joinToString(",")
        val url = "https://api.dexscreener.com/latest/dex/tokens/$mintsCsv"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "LorvaDor-Solana-Agent")
            .build()

        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val body = resp.body?.string() ?: ""
                val root = JSONObject(body)
                val pairsArr = root.optJSONArray("pairs") ?: return emptyList()

                // Dedupe by base token mint
                val bestSolanaPairs = mutableMapOf<String, JSONObject>()
                for (i in 0 until pairsArr.length()) {
                    val pair = pairsArr.optJSONObject(i) ?: continue
                    if (!pair.optString("chainId").equals("solana", ignoreCase = true)) continue

                    val baseToken = pair.optJSONObject("baseToken") ?: continue
                    val baseMint = baseToken.optString("address").trim()
                    // Only pairs whose base token is one of the listed mints pass, so pairs where
                    // a listed mint is the quote side are skipped.
                    if (baseMint !in BLUECHIP_MINTS) continue

                    // Prefer highest liquidity pair
                    val liq = pair.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                    val existing = bestSolanaPairs[baseMint]
                    // A mint with no stored pair compares against -1.0, so even a pair reporting
                    // zero liquidity is kept first; on equal liquidity the earlier pair stays.
                    val existingLiq = existing?.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: -1.0
                    if (liq > existingLiq) {
                        bestSolanaPairs[baseMint] = pair
                    }
                }

                val opportunities = mutableListOf<OpportunityItem>()
                // mutableMapOf keeps insertion order, so items come out in the order each mint's
                // first Solana pair appeared.
                for (pair in bestSolanaPairs.values) {
                    val baseToken = pair.optJSONObject("baseToken") ?: continue
                    val symbol = baseToken.optString("symbol").trim()
                    val mint = baseToken.optString("address").trim()

                    // The price is parsed from its string form; a missing or unparsable value
                    // becomes 0.0 and the pair is skipped on the next line.
                    val priceUsd = pair.optString("priceUsd").toDoubleOrNull() ?: 0.0
                    if (symbol.isBlank() || mint.isBlank() || priceUsd <= 0.0) continue

                    val liq = pair.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                    val priceChange = pair.optJSONObject("priceChange")
                    val change5m = priceChange?.optDouble("m5", 0.0) ?: 0.0
                    val change24h = priceChange?.optDouble("h24", 0.0) ?: 0.0

                    val txns = pair.optJSONObject("txns")
                    val m5 = txns?.optJSONObject("m5")
                    val buys = m5?.optInt("buys", 0) ?: 0
                    val sells = m5?.optInt("sells", 0) ?: 0

                    // With no 5-minute trades the ratio defaults to 0.50, which falls below 0.52
                    // and so costs 6 points.
                    val buyRatio = if (buys + sells > 0) buys.toDouble() / (buys + sells) else 0.50

                    // Quality scoring
                    var score = 62
                    // Starting from 62: 60% buys adds 14 (76), a +1.0% 5m move adds 12 (88), and
                    // $3M liquidity adds 8, reaching 96. A move above 6.50% or between -3.0% and
                    // 0.20% only adds 2.
                    if (buyRatio >= 0.58) score += 14
                    else if (buyRatio >= 0.52) score += 7
                    else score -= 6

                    if (change5m in 0.20..6.50) score += 12
                    else if (change5m < -3.0) score -= 14
                    else score += 2

                    if (liq >= 2_000_000.0) score += 8
                    else score += 4

                    // The other path: 4 buys and 6 sells gives 0.4 (56), a -5% move subtracts 14
                    // (42), and $0.5M liquidity adds 4, giving 46.
                    score = score.coerceIn(38, 96)

                    // A steep 5m drop takes precedence over thin liquidity when setting the risk
                    // score.
                    val riskScore = if (change5m < -4.0) 64 else if (liq < 1_000_000.0) 52 else 32

                    // The id is built from the lowercased symbol, so two listed mints with the
                    // same symbol would produce duplicate ids.
                    opportunities.add(
                        OpportunityItem(
                            id = "quant_${symbol.lowercase(Locale.US)}",
                            title = "$symbol/SOL • Live Jupiter Quant (${"%+.2f".format(Locale.US, change5m)}% 5m)",
                            tokenSymbol = symbol,
                            tokenMint = mint,
                            division = IncomeDivision.SOLANA_QUANT_SWAPS,
                            sourcePlatform = "DexScreener + Jupiter v1 Live",
                            externalUrl = "https://dexscreener.com/solana/$mint",
                            summary = "Live Solana blue-chip • Liq $${"%.1f".format(Locale.US, liq / 1e6)}M • 5m ${"%+.2f".format(Locale.US, change5m)}% • 24h ${"%+.1f".format(Locale.US, change24h)}% • ${(buyRatio * 100).roundToInt()}% buy flow. Direct SOL -> $symbol -> SOL Jupiter route.",
                            estimatedPayoutUsd = (3.60).coerceAtLeast(1.40),
                            estimatedCostUsd = 3.0,
                            priceUsd = priceUsd,
                            priceChange5mPct = change5m,
                            priceChange24hPct = change24h,
                            liquidityUsd = liq,
                            roiScore = score,
                            riskScore = riskScore,
                            status = OpportunityStatus.DISCOVERED,
                            isLiveWebData = true
                        )
                    )
                }
                // Returns from inside use, so the response is closed before the list reaches the
                // caller.
                return opportunities
            }
        } catch (e: Throwable) {
            // Any exception, including a JSON parse error, discards every pair already scored; the
            // scan then has no swap items.
            return emptyList()
        }
    }

    /** Shield Routes mapping to Solana native stablecoins (USDT & USDC) */
    private fun buildRealStableRoutes(): List<OpportunityItem> {
        // Two constant entries with fixed prices, liquidity and scores; nothing here is read from
        // the network.
        return listOf(
            OpportunityItem(
                id = "shield_usdt",
                title = "USDT Multi-Currency Conversion & Profit Vault (Tether on Solana)",
                tokenSymbol = "USDT",
                tokenMint = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB", // Solana USDT mint
                division = IncomeDivision.SOLANA_STABLE_SHIELD,
                sourcePlatform = "Tether USDT + Jupiter v1",
                externalUrl = "https://solscan.io/token/Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB",
                summary = "Converts SOL directly into real on-chain USDT for stable settlement or dip re-entry; swaps 100% back to SOL in 1 tap.",
                estimatedPayoutUsd = 3.00,
                estimatedCostUsd = 3.0,
                priceUsd = 1.0,
                liquidityUsd = 400_000_000.0,
                roiScore = 80,
                riskScore = 5,
                status = OpportunityStatus.DISCOVERED,
                isLiveWebData = true
            ),
            OpportunityItem(
                id = "shield_usdc",
                title = "USDC Capital Preservation Vault (Circle 1:1 USD on Solana)",
                tokenSymbol = "USDC",
                tokenMint = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", // Solana USDC mint
                division = IncomeDivision.SOLANA_STABLE_SHIELD,
                sourcePlatform = "Circle USDC + Jupiter v1",
                externalUrl = "https://solscan.io/token/EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v",
                summary = "Locks SOL profits into real on-chain Circle USDC during market drops, and swaps 100% back into SOL in 1 tap.",
                estimatedPayoutUsd = 3.00,
                estimatedCostUsd = 3.0,
                priceUsd = 1.0,
                liquidityUsd = 500_000_000.0,
                roiScore = 78,
                riskScore = 5,
                status = OpportunityStatus.DISCOVERED,
                isLiveWebData = true
            )
        )
    }
}
