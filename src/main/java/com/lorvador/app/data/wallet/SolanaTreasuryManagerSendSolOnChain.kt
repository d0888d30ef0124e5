package com.lorvador.app.data.wallet

/**
 * Sends native SOL via a signed transfer, trying each RPC endpoint in turn.
 */

internal suspend fun SolanaTreasuryManager.sendSolOnChainBody(
    destinationAddress: String,
    amountSol: Double,
): Result<String> {
        return runCatching {
            val destination = destinationAddress.trim()
            require(SolanaCrypto.isValidSolanaAddress(destination)) { "Invalid recipient Solana address." }
            require(amountSol.isFinite() && amountSol >= 0.0001) { "Minimum transfer is 0.0001 SOL." }

            val fromAddress = prefs.getString("pub_addr", null)
                ?: error("Treasury wallet not initialized.")
            require(destination != fromAddress) { "Recipient cannot be your own treasury wallet." }

            // Rounded to the nearest lamport, so 0.0001 SOL becomes 100,000 lamports even where the
            // double product falls just below the whole value.
            val lamports = Math.round(amountSol * 1_000_000_000.0)
            val seed = loadSigningSeed32()

            try {
                var lastFailure: Throwable? = null
                var broadcast = false
                for (rpcUrl in SolanaTreasuryManager.SOLANA_RPC_ENDPOINTS) {
                    try {
                        val balanceLamports = querySolBalanceLamports(rpcUrl, fromAddress)
                        // 2,000,000 lamports (0.002 SOL) must stay in the wallet. A balance of
                        // 0.01 SOL allows at most 0.008 SOL to be sent.
                        val rentReserve = 2_000_000L
                        require(balanceLamports >= lamports + rentReserve) {
                            val sendable = (balanceLamports - rentReserve).coerceAtLeast(0L)
                            "Insufficient SOL balance. Spendable after 0.002 SOL rent reserve: ${"%.4f".format(sendable / 1_000_000_000.0)} SOL."
                        }

                        val recentBlockhash = queryLatestBlockhash(rpcUrl)
                        val signedTx = SolanaCrypto.buildSignedSolTransferBase64(
                            seed,
                            destination,
                            lamports,
                            recentBlockhash
                        )
                        val signature = broadcastSignedTransaction(rpcUrl, signedTx)
                        broadcast = true
                        awaitTransactionConfirmation(rpcUrl, signature, 16000L)
                        return@runCatching signature
                    } catch (failure: IllegalArgumentException) {
                        throw failure
                    } catch (failure: Throwable) {
                        // Once a transfer is broadcast it may still land, so it is never signed and
                        // sent again through the next endpoint.
                        if (broadcast) throw failure
                        lastFailure = failure
                    }
                }
                // lastFailure is null only when the endpoint list is empty.
                throw lastFailure ?: error("All Solana RPC endpoints failed to broadcast transaction.")
            } finally {
                // Wipe the signing seed from memory whatever the outcome.
                seed.fill(0)
            }
        }
    }
