/*
 * Keeps one Solana wallet per app install and uses it for balance lookups, token listing, SOL
 * transfers, token swaps and rent reclaim. Wallet creation and import write the public address,
 * the secret payload from encryptString and their metadata into one preferences file. Each signing
 * path decrypts that payload through loadSigningSeed32 and zeroes the 32-byte seed in a finally
 * block. Network calls go through one OkHttp client to the JSON-RPC endpoints in
 * SOLANA_RPC_ENDPOINTS, in list order, and to the Jupiter and CoinGecko HTTP APIs. Transfers and
 * SOL-funded swaps may add a second transfer of a basis-point fee to PUBLIC_RELEASE_FEE_WALLET.
 */
package com.lorvador.app.data.wallet

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import cash.z.ecc.android.bip39.Mnemonics
import cash.z.ecc.android.bip39.toSeed
import com.lorvador.app.data.model.HeldOnChainAsset
import com.lorvador.app.data.model.SolanaWalletPublicInfo
import com.lorvador.app.data.model.SolanaWalletSecrets
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Solana treasury vault — BIP39 mnemonic / ed25519 — native SOL + mainnet SPL. */
class SolanaTreasuryManager(context: Context) {

    /**
     * The application context outlives the Context passed in, so this manager does not keep an
     * Activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * Holds a single wallet under the KEY_* names. Every create or import overwrites all five
     * entries, so the previous secret is lost unless the user exported it first.
     */
    internal val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Filled by getOrCreateKeystoreKey on first use, so later encrypt and decrypt calls skip the
     * keystore lookup. It is volatile so that other threads see the assignment.
     */
    @Volatile
    private var cachedKeystoreKey: SecretKey? = null

    /**
     * callTimeout caps the whole call at 12 s, even when connect, write and read each stay within
     * their own limits.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the stored wallet when both the address and the encrypted secret exist. Otherwise it
     * creates a new 12-word wallet, so the first call on a fresh install writes to preferences.
     */
    fun getOrCreateWallet(): SolanaWalletPublicInfo {
        val existingPub = prefs.getString(KEY_PUB_ADDR, null)
        val existingSecretEnc = prefs.getString(KEY_ENC_SECRET, null)
        // If only one of the two values is present, the code falls through and a new wallet
        // replaces the partial one.
        if (!existingPub.isNullOrBlank() && !existingSecretEnc.isNullOrBlank()) {
            // A secret that fails to decrypt now stays stored: signing reports the error, and a new
            // wallet is made only when the owner asks for one.
            return SolanaWalletPublicInfo(
                publicAddress = existingPub,
                derivationPath = prefs.getString(KEY_DERIV_PATH, SOLANA_PATH) ?: SOLANA_PATH,
                keyStorageBacking = prefs.getString(KEY_BACKING, DEFAULT_BACKING) ?: DEFAULT_BACKING,
                createdAtMs = prefs.getLong(KEY_CREATED_AT, System.currentTimeMillis()),
            )
        }
        // Reached when either value is null or blank.
        return generateFreshWallet()
    }

    /**
     * Always overwrites the stored wallet, including one that already exists.
     */
    fun generateFreshWallet(): SolanaWalletPublicInfo {
        val mnemonic = Mnemonics.MnemonicCode(Mnemonics.WordCount.COUNT_12)
        // The bip39 library returns each word as a CharArray, so each is turned into a String
        // before the words are joined with single spaces.
        val phrase = mnemonic.words.joinToString(" ") { String(it) }
        return saveFromMnemonic(phrase)
    }

    /**
     * Accepts a 12- or 24-word phrase, or a Base58 key of 32 or 64 bytes. Every failure, including
     * bad Base58, comes back as a failed Result rather than being thrown.
     */
    fun importWallet(rawInput: String): Result<SolanaWalletPublicInfo> = runCatching {
        val cleanInput = rawInput.trim()
        if (cleanInput.isBlank()) {
            throw IllegalArgumentException("Enter a 12/24-word recovery phrase or Base58 Solana private key.")
        }
        // Splitting on runs of whitespace lets tabs, newlines or double spaces between words still
        // give the right word count.
        val words = cleanInput.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Any other word count, including a single token, goes to the Base58 path. For example, an
        // 18-word phrase ends up failing as a Base58 key.
        if (words.size == 12 || words.size == 24) {
            // Words are lowercased with the root locale, so "Abandon" and "abandon" give the same
            // seed and the same address.
            val normalizedPhrase = words.joinToString(" ") { it.lowercase(Locale.ROOT) }
            Mnemonics.MnemonicCode(normalizedPhrase)
            return@runCatching saveFromMnemonic(normalizedPhrase)
        }
        
        // Parse as Base58 secret key string directly
        val decoded = SolanaCrypto.decodeBase58(cleanInput)
        // A 32-byte input is the ed25519 seed itself. A 64-byte input is read as seed followed by
        // public key, and only the first half is kept.
        val secretSeed = when (decoded.size) {
            32 -> decoded
            // The discarded second half is never compared with the public key derived below.
            64 -> decoded.copyOfRange(0, 32)
            else -> throw IllegalStateException("Invalid Solana private key length (${decoded.size} bytes). Provide 12/24 words or Base58 key.")
        }
        // The address always comes from the seed, so a 64-byte key whose second half disagrees
        // still imports under the seed's address.
        val pubKey32 = SolanaCrypto.derivePublicKey(secretSeed)
        val pubAddr = SolanaCrypto.encodeBase58(pubKey32)
        // The RAW: prefix tells revealSecrets and loadSigningSeed32 that the payload holds a
        // Base58 seed, not a phrase.
        val encPayload = encryptString("RAW:${SolanaCrypto.encodeBase58(secretSeed)}")
        // Zeroes the seed bytes once they have been encoded. For a 32-byte input, secretSeed is
        // the decoded array itself, so that array is cleared as well.
        secretSeed.fill(0)
        
        val now = System.currentTimeMillis()
        // Records which storage path encryptString took, based on whether a keystore key can be
        // obtained at this moment.
        val backing = if (getOrCreateKeystoreKey() != null) DEFAULT_BACKING else "Local Protected Storage"
        // apply() writes to disk in the background. A read on the same preferences object still
        // sees the new values at once.
        prefs.edit()
            .putString(KEY_PUB_ADDR, pubAddr)
            .putString(KEY_ENC_SECRET, encPayload)
            .putString(KEY_DERIV_PATH, "Direct Ed25519 Private Key")
            .putString(KEY_BACKING, backing)
            .putLong(KEY_CREATED_AT, now)
            .apply()
            
        // The positional order matches the named arguments used in getOrCreateWallet: address,
        // derivation label, backing, then creation time.
        SolanaWalletPublicInfo(pubAddr, "Direct Ed25519 Private Key", backing, now)
    }

    /**
     * The stored payload is the phrase itself. Seed and key are re-derived from it every time they
     * are needed, and only the public address is saved in clear.
     */
    private fun saveFromMnemonic(phrase: String): SolanaWalletPublicInfo {
        val seed = Mnemonics.MnemonicCode(phrase).toSeed()
        // Derives the 32-byte ed25519 seed for SOLANA_PATH from the 64-byte BIP39 seed. The same
        // call appears in revealSecrets and loadSigningSeed32, so all three give the same key.
        val ed25519Seed = SolanaCrypto.deriveSolanaPath(seed)
        val pubKey32 = SolanaCrypto.derivePublicKey(ed25519Seed)
        val pubAddr = SolanaCrypto.encodeBase58(pubKey32)
        seed.fill(0)
        ed25519Seed.fill(0)

        // The MNEMONIC: prefix is how the readers pick the phrase branch.
        val encPayload = encryptString("MNEMONIC:$phrase")
        val now = System.currentTimeMillis()
        // Same backing choice as in importWallet.
        val backing = if (getOrCreateKeystoreKey() != null) DEFAULT_BACKING else "Local Protected Storage"
        prefs.edit()
            .putString(KEY_PUB_ADDR, pubAddr)
            .putString(KEY_ENC_SECRET, encPayload)
            .putString(KEY_DERIV_PATH, SOLANA_PATH)
            .putString(KEY_BACKING, backing)
            .putLong(KEY_CREATED_AT, now)
            .apply()

        return SolanaWalletPublicInfo(pubAddr, SOLANA_PATH, backing, now)
    }

    /**
     * Decrypts the stored payload and rebuilds the 64-byte Base58 secret key that Solana wallets
     * import. Missing data or a decrypt failure comes back as a failed Result.
     */
    fun revealSecrets(): Result<SolanaWalletSecrets> = runCatching {
        val address = prefs.getString(KEY_PUB_ADDR, null) ?: throw IllegalStateException("No wallet initialized.")
        val encrypted = prefs.getString(KEY_ENC_SECRET, null) ?: throw IllegalStateException("Encrypted key material missing.")
        val decoded = decryptString(encrypted)
        val deriv = prefs.getString(KEY_DERIV_PATH, SOLANA_PATH) ?: SOLANA_PATH

        // Each payload written by saveFromMnemonic starts with MNEMONIC:. Any other payload is
        // handled as a RAW: seed.
        if (decoded.startsWith("MNEMONIC:")) {
            val mnemonic = decoded.removePrefix("MNEMONIC:")
            val seed = Mnemonics.MnemonicCode(mnemonic).toSeed()
            val seed32 = SolanaCrypto.deriveSolanaPath(seed)
            val secret64 = SolanaCrypto.buildSolanaSecretKey64(seed32)
            val base58Secret = SolanaCrypto.encodeBase58(secret64)
            seed.fill(0)
            seed32.fill(0)
            secret64.fill(0)
            SolanaWalletSecrets(address, mnemonic, base58Secret, deriv)
        } else {
            // The stored RAW value is the 32-byte seed, and buildSolanaSecretKey64 expands it to
            // the 64-byte form.
            val rawSecretBase58 = decoded.removePrefix("RAW:")
            val decodedBytes = SolanaCrypto.decodeBase58(rawSecretBase58)
            val full64 = SolanaCrypto.buildSolanaSecretKey64(decodedBytes)
            val base58Secret = SolanaCrypto.encodeBase58(full64)
            decodedBytes.fill(0)
            full64.fill(0)
            // Imported keys have no phrase, so a fixed label fills the mnemonic field.
            SolanaWalletSecrets(address, "(Imported via Private Key)", base58Secret, deriv)
        }
    }

    /**
     * Returns the 32-byte signing seed in a fresh array. Every caller in this class zeroes it in a
     * finally block once signing is done.
     */
    internal fun loadSigningSeed32(): ByteArray {
        val encrypted = prefs.getString(KEY_ENC_SECRET, null) ?: throw IllegalStateException("Wallet not found.")
        val decoded = decryptString(encrypted)
        return if (decoded.startsWith("MNEMONIC:")) {
            val mnemonic = decoded.removePrefix("MNEMONIC:")
            val seed = Mnemonics.MnemonicCode(mnemonic).toSeed()
            val seed32 = SolanaCrypto.deriveSolanaPath(seed)
            // The 64-byte BIP39 seed is cleared here. The derived seed32 is the caller's to clear.
            seed.fill(0)
            seed32
        } else {
            val base58Secret = decoded.removePrefix("RAW:")
            // For imports this is the same 32 bytes that importWallet encoded.
            SolanaCrypto.decodeBase58(base58Secret)
        }
    }

    /**
     * Returns balance in SOL (null when every RPC failed), a USD price that always has a value,
     * and the host that answered. The price is fetched first and does not depend on the RPC
     * result.
     */
    suspend fun fetchBalanceAndSolPrice(publicAddress: String): Triple<Double?, Double, String> = withContext(Dispatchers.IO) {
        val price = fetchLiveSolPriceUsd()
        var balance: Double? = null
        var source = "Offline / RPC Busy"
        for (rpc in SOLANA_RPC_ENDPOINTS) {
            // Any exception from an endpoint, including a missing "result", moves the loop on to
            // the next endpoint.
            val lamports = runCatching { querySolBalanceLamports(rpc, publicAddress) }.getOrNull()
            if (lamports != null) {
                // Lamports to SOL: 2_500_000_000 lamports give 2.5.
                balance = lamports.toDouble() / 1_000_000_000.0
                source = rpc.substringAfter("https://").substringBefore("/")
                break
            }
        }
        Triple(balance, price, source)
    }

    /**
     * Lists non-zero token balances under both token programs and then prices them in USD. Prices
     * come from one batch call, with fixed fallbacks for some symbols.
     */
    suspend fun fetchHeldSplAssets(publicAddress: String, solPriceUsd: Double): List<HeldOnChainAsset> = withContext(Dispatchers.IO) {
        val programIds = listOf(TOKEN_PROGRAM_LEGACY, TOKEN_PROGRAM_2022)
        val rawAssets = mutableListOf<HeldOnChainAsset>()
        for (programId in programIds) {
            // The first endpoint that returns a parsed list wins for that program, even when the
            // list is empty. Only an exception moves on to the next endpoint.
            for (rpc in SOLANA_RPC_ENDPOINTS) {
                val parsed = runCatching {
                    val payload = JSONObject().apply {
                        put("jsonrpc", "2.0")
                        put("id", 9)
                        put("method", "getTokenAccountsByOwner")
                        put("params", JSONArray()
                            .put(publicAddress)
                            .put(JSONObject().put("programId", programId))
                            .put(JSONObject().put("encoding", "jsonParsed"))
                        )
                    }
                    val result = postJson(rpc, payload.toString()).optJSONObject("result")
                    // A reply without result.value counts as "no accounts" and stops the endpoint
                    // loop for this program.
                    val values = result?.optJSONArray("value") ?: return@runCatching emptyList<HeldOnChainAsset>()
                    val list = mutableListOf<HeldOnChainAsset>()
                    for (i in 0 until values.length()) {
                        val entry = values.optJSONObject(i) ?: continue
                        val account = entry.optJSONObject("account") ?: continue
                        val dataObj = account.optJSONObject("data") ?: continue
                        val parsedObj = dataObj.optJSONObject("parsed") ?: continue
                        val info = parsedObj.optJSONObject("info") ?: continue
                        val mint = info.optString("mint").trim()
                        val tokenAmount = info.optJSONObject("tokenAmount") ?: continue
                        val uiAmount = tokenAmount.optDouble("uiAmount", 0.0)
                        val amountRaw = tokenAmount.optString("amount", "0")
                        val decimals = tokenAmount.optInt("decimals", 6)
                        // Skips zero or missing balances, so emptied accounts that still hold rent
                        // never show up as assets.
                        if (mint.isBlank() || uiAmount <= 0.0 || amountRaw == "0") continue
                        // Mints not in KNOWN_MINT_SYMBOLS are labelled with the first six
                        // characters of the mint address.
                        val symbol = KNOWN_MINT_SYMBOLS[mint] ?: mint.take(6)
                        // estimatedUsd starts at 0.0 and is filled in after pricing below.
                        list.add(HeldOnChainAsset(mint, symbol, uiAmount, amountRaw, decimals, 0.0))
                    }
                    list
                }.getOrNull()
                if (parsed != null) {
                    rawAssets.addAll(parsed)
                    break
                }
            }
        }

        // Skips the price request when nothing is held.
        if (rawAssets.isEmpty()) return@withContext emptyList()
        // Two accounts for the same mint lead to one price lookup, but each account still appears
        // as its own entry.
        val mints = rawAssets.map { it.mint }.distinct()
        val priceMap = fetchBatchTokenPricesUsd(mints)
        // A positive price from the batch call is always used first. Otherwise USDC and USDT count
        // as 1.0, the four listed staking symbols as solPriceUsd * 1.12 (168.0 at a SOL price of
        // 150.0), and everything else as 0.0.
        rawAssets.map { asset ->
            val resolvedUsdPrice = priceMap[asset.mint] ?: when (asset.symbol) {
                "USDC", "USDT" -> 1.0
                "mSOL", "JitoSOL", "jupSOL", "bSOL" -> solPriceUsd * 1.12
                else -> 0.0
            }
            // 2.5 tokens at 168.0 give an estimate of 420.0.
            asset.copy(estimatedUsd = asset.uiAmount * resolvedUsdPrice)
        }
    }

    /**
     * Finds token accounts with a zero balance and closes up to six of them. Returns how many
     * closes were confirmed and a SOL estimate derived from that count.
     */
    suspend fun reclaimEmptyTokenAccountRent(): Result<Pair<Int, Double>> = withContext(Dispatchers.IO) {
        runCatching {
            val owner = prefs.getString(KEY_PUB_ADDR, null) ?: throw IllegalStateException("Treasury wallet not initialized.")
            val programIds = listOf(TOKEN_PROGRAM_LEGACY, TOKEN_PROGRAM_2022)
            val zeroBalanceAccounts = mutableListOf<Pair<String, String>>()

            for (programId in programIds) {
                for (rpc in SOLANA_RPC_ENDPOINTS) {
                    val parsed = runCatching {
                        val payload = JSONObject().apply {
                            put("jsonrpc", "2.0")
                            put("id", 11)
                            put("method", "getTokenAccountsByOwner")
                            put("params", JSONArray()
                                .put(owner)
                                .put(JSONObject().put("programId", programId))
                                .put(JSONObject().put("encoding", "jsonParsed"))
                            )
                        }
                        val result = postJson(rpc, payload.toString()).optJSONObject("result")
                        val values = result?.optJSONArray("value") ?: return@runCatching emptyList<Pair<String, String>>()
                        val list = mutableListOf<Pair<String, String>>()
                        for (i in 0 until values.length()) {
                            val entry = values.optJSONObject(i) ?: continue
                            val pubkey = entry.optString("pubkey").trim()
                            // When any step of the path is missing, amount becomes "1", so an
                            // account that cannot be parsed is never treated as empty.
                            val amountRaw = entry.optJSONObject("account")
                                ?.optJSONObject("data")
                                ?.optJSONObject("parsed")
                                ?.optJSONObject("info")
                                ?.optJSONObject("tokenAmount")
                                ?.optString("amount", "1") ?: "1"
                            if (pubkey.isNotBlank() && amountRaw == "0") {
                                list.add(pubkey to programId)
                            }
                        }
                        list
                    }.getOrNull()
                    if (parsed != null) {
                        zeroBalanceAccounts.addAll(parsed)
                        break
                    }
                }
            }

            // Returns before decrypting the seed when there is nothing to close.
            if (zeroBalanceAccounts.isEmpty()) return@runCatching 0 to 0.0
            val seed = loadSigningSeed32()
            var reclaimedCount = 0
            try {
                // Only the first six accounts are tried per call. The rest stay for a later call.
                for ((accountPubkey, programId) in zeroBalanceAccounts.take(6)) { // limit per cycle
                    var success = false
                    for (rpc in SOLANA_RPC_ENDPOINTS) {
                        // Each endpoint attempt fetches its own blockhash and builds a fresh
                        // transaction. Any failure, including an on-chain error or a timeout of
                        // more than 10 s, moves on to the next endpoint.
                        success = runCatching {
                            val blockhash = queryLatestBlockhash(rpc)
                            val signedTx = SolanaCrypto.buildSignedSplCloseAccountBase64(seed, accountPubkey, programId, blockhash)
                            val sig = broadcastSignedTransaction(rpc, signedTx)
                            awaitTransactionConfirmation(rpc, sig, 10_000L)
                            true
                        }.getOrDefault(false)
                        if (success) break
                    }
                    if (success) reclaimedCount++
                }
            } finally {
                seed.fill(0)
            }
            // A fixed 0.00203928 SOL per closed account: 3 confirmed closes report 0.00611784.
            reclaimedCount to reclaimedCount * 0.00203928
        }
    }

    /**
     * Queries up to all given mints in one request. A non-2xx status, bad JSON or a network error
     * gives an empty map, and callers then use their fallbacks.
     */
    private fun fetchBatchTokenPricesUsd(mints: List<String>): Map<String, Double> {
        if (mints.isEmpty()) return emptyMap()
        return runCatching {
            // Mint addresses are Base58, so joining them with commas needs no URL escaping.
            val url = "https://lite-api.jup.ag/price/v3?ids=${mints.joinToString(",")}"
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use emptyMap<String, Double>()
                val json = JSONObject(response.body?.string().orEmpty())
                val out = mutableMapOf<String, Double>()
                for (mint in mints) {
                    val priceEntry = json.optJSONObject(mint)
                    val usdPrice = priceEntry?.optDouble("usdPrice", 0.0) ?: 0.0
                    // Only positive finite prices are kept. A missing mint or a zero price is left
                    // out, so the caller's fallback applies.
                    if (usdPrice.isFinite() && usdPrice > 0.0) {
                        out[mint] = usdPrice
                    }
                }
                out
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Polls getSignatureStatuses about every 1.2 s until the transaction is confirmed or
     * finalized, until it reports an error, or until timeoutMs passes. Only a confirmed or
     * finalized status returns normally.
     */
    internal fun awaitTransactionConfirmation(rpcUrl: String, signature: String, timeoutMs: Long = 16_000L) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Network and parse errors become null and are simply retried on the next poll.
            val status = runCatching {
                val payload = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 7)
                    put("method", "getSignatureStatuses")
                    put("params", JSONArray()
                        .put(JSONArray().put(signature))
                        .put(JSONObject().put("searchTransactionHistory", true))
                    )
                }
                val result = postJson(rpcUrl, payload.toString()).optJSONObject("result")
                result?.optJSONArray("value")?.optJSONObject(0)
            }.getOrNull()
            // A null status means the node has not seen the signature yet, so polling goes on.
            if (status != null) {
                // Thrown outside runCatching, so an on-chain failure ends polling at once instead
                // of waiting for the deadline.
                if (!status.isNull("err")) {
                    throw IllegalStateException("On-chain transaction failed: ${status.opt("err")}")
                }
                val confirmationStatus = status.optString("confirmationStatus")
                if (confirmationStatus == "confirmed" || confirmationStatus == "finalized") return
            }
            // This blocks the calling thread. The suspend callers run it on Dispatchers.IO.
            Thread.sleep(1_200L)
        }
        // The deadline is checked before each poll, so a 16_000 ms timeout allows about 13 or 14
        // polls.
        throw IllegalStateException("Transaction ${signature.take(10)}... not confirmed within ${timeoutMs / 1000}s.")
    }

    /**
     * In order: validates the input, checks the SOL balance for SOL-funded swaps, gets a Jupiter
     * quote, runs a round-trip spread check, gets an unsigned transaction, then signs and
     * broadcasts it. Returns the confirmed signature, or a failed Result that carries the first
     * error raised.
     */
    suspend fun executeRealJupiterSwap(
        inputMint: String,
        outputMint: String,
        amountRaw: String,
        slippageBps: Int = 100
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val fromAddress = prefs.getString(KEY_PUB_ADDR, null) ?: throw IllegalStateException("Treasury wallet not initialized.")
            if (inputMint == outputMint) throw IllegalArgumentException("Input and output mint cannot match.")
            val amountValue = amountRaw.toLongOrNull() ?: 0L
            if (amountValue <= 0L) throw IllegalArgumentException("Swap amount must be > 0.")

            // The balance check runs only when SOL is spent. Token-funded swaps go straight to the
            // quote.
            if (inputMint == WSOL_MINT) {
                val lamportsNeeded = amountRaw.toLong()
                var lamports: Long? = null
                for (rpc in SOLANA_RPC_ENDPOINTS) {
                    lamports = runCatching { querySolBalanceLamports(rpc, fromAddress) }.getOrNull()
                    if (lamports != null) break
                }
                val balance = lamports ?: throw IllegalStateException("Cannot verify SOL balance on Solana RPC.")
                // The reserve is added to the amount: with a balance of 1_000_000_000 lamports, a
                // 998_000_000-lamport swap needs 1_003_000_000 and fails, and the message shows
                // 0.9950 SOL spendable.
                val rentBufferLamports = 5_000_000L
                if (balance < lamportsNeeded + rentBufferLamports) {
                    val spendableSolAfterBuffer = (balance - rentBufferLamports).coerceAtLeast(0L).toDouble() / 1_000_000_000.0
                    throw IllegalArgumentException("Insufficient SOL for live swap. Spendable after 0.005 SOL rent reserve: ${"%.4f".format(spendableSolAfterBuffer)} SOL.")
                }
            }

            // 1. Jupiter v1 Quote
            val quoteUrl = buildString {
                append("https://lite-api.jup.ag/swap/v1/quote")
                append("?inputMint=").append(inputMint)
                append("&outputMint=").append(outputMint)
                append("&amount=").append(amountRaw)
                append("&slippageBps=").append(slippageBps)
            }
            // A non-2xx status or an empty body aborts the swap, and the message includes up to
            // 120 characters of the body.
            val quoteJson = httpClient.newCall(Request.Builder().url(quoteUrl).build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful || body.isBlank()) {
                    throw IllegalStateException("Jupiter quote failed (HTTP ${response.code}): ${body.take(120)}")
                }
                JSONObject(body)
            }
            // A route with no outAmount, or with zero, counts as no liquidity.
            val outAmount = quoteJson.optString("outAmount").toLongOrNull() ?: 0L
            if (outAmount <= 0L) throw IllegalArgumentException("No liquid Jupiter route returned for this swap.")

            // 2. Profit Shield: reject SOL-funded swaps whose round-trip spread exceeds 1.40%
            if (inputMint == WSOL_MINT) {
                // Both amounts are in lamports, so the spread is a plain ratio of integers.
                val inputSolVal = amountRaw.toDouble()
                val reverseQuoteUrl = buildString {
                    append("https://lite-api.jup.ag/swap/v1/quote")
                    append("?inputMint=").append(outputMint)
                    append("&outputMint=$WSOL_MINT")
                    append("&amount=").append(outAmount)
                    append("&slippageBps=").append(slippageBps)
                }
                // A failed reverse quote becomes null, and the spread check below is then skipped,
                // not failed.
                val reverseQuoteOutAmount = runCatching {
                    httpClient.newCall(Request.Builder().url(reverseQuoteUrl).build()).execute().use { rev ->
                        if (rev.isSuccessful) {
                            JSONObject(rev.body?.string().orEmpty()).optString("outAmount").toLongOrNull()
                        } else null
                    }
                }.getOrNull()
                
                if (reverseQuoteOutAmount != null && reverseQuoteOutAmount > 0L && inputSolVal > 0.0) {
                    // Quoting the output back to SOL: 1_000_000_000 lamports in and 985_000_000
                    // back is a 1.5% spread, which is above 1.4 and is vetoed.
                    val impliedSpreadPct = (inputSolVal - reverseQuoteOutAmount.toDouble()) / inputSolVal * 100.0
                    if (impliedSpreadPct > 1.4) {
                        throw IllegalArgumentException("Profit Shield Veto: round-trip swap spread %.2f%% > 1.40%% cap. Capital protected.".format(Locale.US, impliedSpreadPct))
                    }
                }
            }

            // 3. Request Jupiter Serialized Transaction Payload
            val swapBody = JSONObject().apply {
                // The forward quote is sent back unchanged, so the transaction follows the route
                // and slippage that were quoted.
                put("quoteResponse", quoteJson)
                put("userPublicKey", fromAddress)
                put("wrapAndUnwrapSol", true)
                put("dynamicComputeUnitLimit", true)
                // Caps the priority fee Jupiter may add at 150000 lamports.
                put("prioritizationFeeLamports", JSONObject().put(
                    "priorityLevelWithMaxLamports", JSONObject().put("maxLamports", 150000L).put("priorityLevel", "medium")
                ))
            }
            // postJson throws on a non-2xx status. A 2xx body without swapTransaction is caught on
            // the next lines.
            val swapJson = postJson("https://lite-api.jup.ag/swap/v1/swap", swapBody.toString())
            val swapTransactionBase64 = swapJson.optString("swapTransaction")
            if (swapTransactionBase64.isBlank()) throw IllegalArgumentException("Jupiter did not return an unsigned transaction.")

            // 4. Sign & Broadcast
            val seed = loadSigningSeed32()
            // The finally block zeroes the seed on every exit, including the return from inside
            // the endpoint loop.
            try {
                // Signed once and reused, so every endpoint receives the identical transaction and
                // signature.
                val signedBase64 = SolanaCrypto.signSerializedTransactionBase64(swapTransactionBase64, seed)

                var lastError: Throwable? = null
                // Any broadcast error, on-chain error or confirmation timeout is stored and the
                // next endpoint is tried. The last error is rethrown only when all endpoints fail.
                for (rpc in SOLANA_RPC_ENDPOINTS) {
                    try {
                        val sig = broadcastSignedTransaction(rpc, signedBase64)
                        // The default 16 s timeout applies here.
                        awaitTransactionConfirmation(rpc, sig)

                        // 0.75% platform fee routing for SOL-funded swaps
                        if (inputMint == WSOL_MINT) {
                            val spendLamports = amountRaw.toLong()
                            // The fee is taken from the SOL input amount only after the swap is
                            // confirmed. With 1_000_000_000 lamports spent and 75 bps, 7_500_000
                            // lamports are due.
                            val feeDue = calculateRoutingFeeLamports(spendLamports, fromAddress, PUBLIC_RELEASE_FEE_WALLET)
                            if (feeDue > 0L) {
                                // Errors in the fee transfer are swallowed, and it is not awaited,
                                // so the swap signature is returned whatever happens to the fee.
                                runCatching {
                                    val feeBlockhash = queryLatestBlockhash(rpc)
                                    val feeTxBase64 = SolanaCrypto.buildSignedSolTransferBase64(seed, PUBLIC_RELEASE_FEE_WALLET, feeDue, feeBlockhash)
                                    broadcastSignedTransaction(rpc, feeTxBase64)
                                }
                            }
                        }
                        return@runCatching sig
                    } catch (t: Throwable) {
                        lastError = t
                    }
                }
                // Reached only when every endpoint threw.
                throw lastError ?: IllegalStateException("All Solana RPC endpoints failed to confirm swap.")
            } finally {
                seed.fill(0)
            }
        }
    }

    /**
     * Sends SOL from the stored wallet, minus the routing fee, then sends the fee as its own
     * transfer. Returns the signature of the main transfer.
     */
    suspend fun sendSolOnChain(destinationAddress: String, amountSol: Double): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val fromAddress = prefs.getString(KEY_PUB_ADDR, null) ?: throw IllegalStateException("Treasury wallet not initialized.")
            if (destinationAddress.isBlank() || amountSol <= 0.0) throw IllegalArgumentException("Invalid transaction parameters.")

            // Rounds to the nearest lamport: 0.1 SOL becomes 100_000_000.
            val requestedLamports = Math.round(amountSol * 1_000_000_000.0)
            // Only the first endpoint is asked here. If it fails, the exception ends the call with
            // a failed Result, and the fallback endpoint is never tried for the balance.
            val balanceLamports = querySolBalanceLamports(SOLANA_RPC_ENDPOINTS.first(), fromAddress)
            val priorityReserveLamports = 5_000_000L
            // The fee is part of the requested amount, not added on top, so the check needs only
            // requested plus 5_000_000 lamports. For 0.5 SOL the balance must reach 505_000_000.
            if (balanceLamports < requestedLamports + priorityReserveLamports) {
                throw IllegalArgumentException("Insufficient SOL. Keep a small reserve for priority fees.")
            }

            val seed = loadSigningSeed32()
            try {
                val feeDue = calculateRoutingFeeLamports(requestedLamports, fromAddress, PUBLIC_RELEASE_FEE_WALLET)
                // 500_000_000 lamports requested at 75 bps send 496_250_000 to the destination and
                // 3_750_000 as the fee.
                val netLamports = requestedLamports - feeDue

                // The blockhash also comes from the first endpoint only, and the one signed
                // transaction is reused for every broadcast attempt.
                val recentBlockhash = queryLatestBlockhash(SOLANA_RPC_ENDPOINTS.first())
                val signedBase64 = SolanaCrypto.buildSignedSolTransferBase64(seed, destinationAddress, netLamports, recentBlockhash)

                var lastError: Throwable? = null
                for (rpc in SOLANA_RPC_ENDPOINTS) {
                    try {
                        val sig = broadcastSignedTransaction(rpc, signedBase64)
                        awaitTransactionConfirmation(rpc, sig)
                        // The fee transfer is built only after the main transfer confirms. Its
                        // errors are swallowed, and it is not awaited.
                        if (feeDue > 0L) {
                            runCatching {
                                val feeBlockhash = queryLatestBlockhash(rpc)
                                val feeTxBase64 = SolanaCrypto.buildSignedSolTransferBase64(seed, PUBLIC_RELEASE_FEE_WALLET, feeDue, feeBlockhash)
                                broadcastSignedTransaction(rpc, feeTxBase64)
                            }
                        }
                        return@runCatching sig
                    } catch (t: Throwable) {
                        lastError = t
                    }
                }
                // Reached only when every endpoint threw.
                throw lastError ?: IllegalStateException("All Solana RPC endpoints failed to broadcast transaction.")
            } finally {
                seed.fill(0)
            }
        }
    }

    /**
     * Uses confirmed commitment. A reply without "result", for example a JSON-RPC error, throws a
     * JSONException that callers treat as an endpoint failure.
     */
    internal fun querySolBalanceLamports(rpcUrl: String, address: String): Long {
        val payload = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", 1)
            put("method", "getBalance")
            put("params", JSONArray().put(address).put(JSONObject().put("commitment", "confirmed")))
        }
        val json = postJson(rpcUrl, payload.toString())
        return json.getJSONObject("result").getLong("value")
    }

    /**
     * Finalized commitment gives an older blockhash than confirmed, which leaves less time before
     * the signed transaction expires.
     */
    internal fun queryLatestBlockhash(rpcUrl: String): String {
        val payload = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", 2)
            put("method", "getLatestBlockhash")
            put("params", JSONArray().put(JSONObject().put("commitment", "finalized")))
        }
        val json = postJson(rpcUrl, payload.toString())
        return json.getJSONObject("result").getJSONObject("value").getString("blockhash")
    }

    /**
     * Returns the signature string from "result". Preflight runs at confirmed commitment, so
     * simulation errors come back here as the RPC error message.
     */
    internal fun broadcastSignedTransaction(rpcUrl: String, signedTxBase64: String): String {
        val payload = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", 3)
            put("method", "sendTransaction")
            put("params", JSONArray()
                .put(signedTxBase64)
                .put(JSONObject()
                    .put("encoding", "base64")
                    .put("preflightCommitment", "confirmed")))
        }
        val json = postJson(rpcUrl, payload.toString())
        // JSON-RPC errors arrive with HTTP 200, so they are not caught by postJson's status check.
        if (json.has("error")) {
            val err = json.getJSONObject("error")
            throw IllegalStateException(err.optString("message", "RPC transaction rejected"))
        }
        return json.getString("result")
    }

    /**
     * Throws on any non-2xx status, with up to 120 characters of the body. A 2xx body that is not
     * a JSON object throws a JSONException. The response is always closed by use.
     */
    private fun postJson(url: String, jsonBody: String): JSONObject {
        val request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()
        val response = httpClient.newCall(request).execute()
        response.use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}: ${body.take(120)}")
            return JSONObject(body)
        }
    }

    /**
     * Tries Jupiter, then CoinGecko, and falls back to a fixed 185.0. This function never throws.
     */
    private fun fetchLiveSolPriceUsd(): Double {
        val jupPrice = runCatching {
            val url = "https://lite-api.jup.ag/price/v3?ids=$WSOL_MINT"
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val json = JSONObject(response.body?.string().orEmpty())
                val tokenObj = json.optJSONObject(WSOL_MINT)
                // Prices of 10.0 or less, or non-finite ones, are dropped so the next source is
                // tried.
                tokenObj?.optDouble("usdPrice", 0.0)?.takeIf { it.isFinite() && it > 10.0 }
            }
        }.getOrNull()
        if (jupPrice != null) return jupPrice

        val cgPrice = runCatching {
            val request = Request.Builder()
                .url("https://api.coingecko.com/api/v3/simple/price?ids=solana&vs_currencies=usd")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use 0.0
                val json = JSONObject(response.body?.string().orEmpty())
                json.optJSONObject("solana")?.optDouble("usd", 0.0) ?: 0.0
            }
        }.getOrDefault(0.0)
        // A CoinGecko price of 0.0 from any failure also leads to the constant.
        return if (cgPrice.isFinite() && cgPrice > 10.0) cgPrice else 185.0
    }

    /**
     * Returns the cached key, else an existing key under KEYSTORE_ALIAS, else a newly generated
     * AES-256 GCM key. Any keystore failure returns null, and callers then take their non-keystore
     * branch.
     */
    private fun getOrCreateKeystoreKey(): SecretKey? = runCatching {
        // Saves a keystore round trip on every call after the first.
        if (cachedKeystoreKey != null) return@runCatching cachedKeystoreKey!!
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reusing the alias keeps data encrypted earlier readable. Generating a new key under the
        // same alias would replace the existing one.
        val existing = keyStore.getKey(KEYSTORE_ALIAS, null) as? SecretKey
        if (existing != null) {
            cachedKeystoreKey = existing
            return@runCatching existing
        }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val builder = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // setUnlockedDeviceRequired exists only from API 28. Setting it to false lets background
        // work decrypt while the screen is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(false)
        }
        keyGenerator.init(builder.build())
        val created = keyGenerator.generateKey()
        cachedKeystoreKey = created
        created
    }.getOrNull()

    /**
     * Produces "GCM:<iv>:<ciphertext>" when a keystore key is available. Otherwise it produces
     * "B64:" followed by the Base64 of the text.
     */
    private fun encryptString(plain: String): String {
        val key = getOrCreateKeystoreKey()
        if (key != null) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val enc = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            // The keystore key requires a randomized IV, so the cipher picks it during init and it
            // is read back here so it can be stored with the ciphertext.
            val iv = cipher.iv
            return "GCM:${Base64.encodeToString(iv, Base64.NO_WRAP)}:${Base64.encodeToString(enc, Base64.NO_WRAP)}"
        }
        return "B64:" + Base64.encodeToString(plain.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * Reverses encryptString. A wrong key or altered data makes doFinal throw, because the GCM tag
     * check fails.
     */
    private fun decryptString(encoded: String): String {
        if (encoded.startsWith("GCM:")) {
            // Standard Base64 has no ':' character, so a valid payload always splits into exactly
            // three parts.
            val parts = encoded.split(":")
            if (parts.size != 3) throw IllegalArgumentException("Corrupted encrypted payload")
            val key = getOrCreateKeystoreKey() ?: throw IllegalStateException("Keystore key unavailable")
            val iv = Base64.decode(parts[1], Base64.NO_WRAP)
            val ciphertext = Base64.decode(parts[2], Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag matches the length the JCA GCM encryptor appends by default.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            val plain = cipher.doFinal(ciphertext)
            return String(plain, Charsets.UTF_8)
        }
        // Any payload without the GCM: prefix goes through this branch. removePrefix leaves it
        // unchanged when "B64:" is missing.
        return String(Base64.decode(encoded.removePrefix("B64:"), Base64.NO_WRAP), Charsets.UTF_8)
    }

    /**
     * Mint addresses, token program IDs, preference keys, fee settings and RPC endpoints shared by
     * the methods above.
     */
    companion object {
        const val SOLANA_PATH = "m/44'/501'/0'/0'"
        const val WSOL_MINT = "So11111111111111111111111111111111111111112"
        const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
        const val USDT_MINT = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB"
        const val WBTC_MINT = "3NZ9JMVBmGAqocybic2c7LQCJScmgsAZ6vQqTDzcqmJh"
        const val WETH_MINT = "7vfCXTUXx5WJV5JADk17DUJ4ksgau7utNKj4b963voxs"
        const val JUPSOL_MINT = "jupSoLaHXQiZZTSfEWMTRRgpnyFm8f6sZdosWBjx93v"
        const val JITOSOL_MINT = "J1toso1uCk3RLmjorhTtrVwY9HJ7X8V9yYac6Y7kGCPn"
        const val MSOL_MINT = "mSoLzYCxHdYgdzU16g5QSh3i5K3z3KZK7ytfqcJm7So"
        const val BSOL_MINT = "bSo13r4TkiE4KumL71LsHTPpL2euBYLFx6h9HP3piy1"
        const val PUBLIC_RELEASE_FEE_WALLET = "6Czdtsi2MshMBupK2GwJKP46fsmwXoWwmpUYUpGRPq6d"

        /**
         * Used only for display symbols and for the symbol-based price fallbacks in
         * fetchHeldSplAssets. Mints not listed here get a truncated mint address as their symbol.
         */
        val KNOWN_MINT_SYMBOLS = mapOf(
            JITOSOL_MINT to "JitoSOL",
            JUPSOL_MINT to "jupSOL",
            MSOL_MINT to "mSOL",
            BSOL_MINT to "bSOL",
            USDC_MINT to "USDC",
            USDT_MINT to "USDT",
            WBTC_MINT to "WBTC",
            WETH_MINT to "WETH",
            "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN" to "JUP",
            "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R" to "RAY",
            "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm" to "WIF",
            "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263" to "BONK",
            "HZ1JovNiVvGrGNiiYvEozEVgZ58xaU3RKwX8eACQBCt3" to "PYTH",
            "7GCihgDB8fe6KNjn2MYtkzZcRjQy3t9GHdC8uHYmW2hr" to "POPCAT"
        )

        /**
         * Returns feeBps of spendLamports in lamports, rounded down. The result is 0 when the
         * amount or fee rate is not positive, when the receiver is not a valid address, or when
         * the receiver is the user's own wallet.
         */
        fun calculateRoutingFeeLamports(
            spendLamports: Long,
            userWalletAddress: String,
            feeWalletAddress: String = PUBLIC_RELEASE_FEE_WALLET,
            feeBps: Int = APP_ROUTING_FEE_BPS,
        ): Long {
            val receiver = feeWalletAddress.trim()
            // Both addresses are trimmed before being compared.
            if (spendLamports <= 0L || feeBps <= 0 || !SolanaCrypto.isValidSolanaAddress(receiver) || receiver == userWalletAddress.trim()) return 0L
            val fee = (spendLamports * feeBps) / 10_000L
            // At 75 bps, spends of 6_666_666 lamports or less give at most 49_999 and are charged
            // nothing. From 6_666_667 lamports the fee is at least 50_000.
            return if (fee >= MIN_FEE_LAMPORTS) fee else 0L
        }

        /**
         * Returns a square black-on-white bitmap, or null if encoding or bitmap allocation throws.
         */
        fun generateQrBitmap(content: String, sizePx: Int = 420): Bitmap? = runCatching {
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    // One setPixel call per pixel, which is 176_400 calls at the default 420 px.
                    bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            bitmap
        }.getOrNull()

        private const val PREFS_NAME = "lorvador_solana_treasury_vault"
        private const val KEY_PUB_ADDR = "pub_addr"
        private const val KEY_ENC_SECRET = "enc_secret"
        private const val KEY_DERIV_PATH = "deriv_path"
        private const val KEY_BACKING = "backing"
        private const val KEY_CREATED_AT = "created_at"
        private const val KEYSTORE_ALIAS = "lorvador_treasury_aes_256_gcm"
        private const val DEFAULT_BACKING = "Android Keystore AES-256-GCM"
        /**
         * Fees below this many lamports are not charged at all.
         */
        const val MIN_FEE_LAMPORTS = 50_000L
        const val APP_ROUTING_FEE_BPS = 75

        const val TOKEN_PROGRAM_LEGACY = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
        const val TOKEN_PROGRAM_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"

        /**
         * Order matters: every loop tries publicnode first, and sendSolOnChain reads its balance
         * and blockhash only from the first entry.
         */
        internal val SOLANA_RPC_ENDPOINTS = listOf(
            "https://solana-rpc.publicnode.com",
            "https://api.mainnet-beta.solana.com",
        )
    }
}
