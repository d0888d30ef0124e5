/*
 * Implements Solana wallet cryptography with only JDK and Android classes. It covers Base58 text
 * for keys and blockhashes, SLIP-0010 hardened derivation of a 32-byte Ed25519 seed from a BIP-39
 * seed, and RFC 8032 key generation, signing and verification using BigInteger arithmetic on the
 * Edwards curve. derivePublicKey and sign both hash the seed with SHA-512, clamp the first half
 * and multiply the lazily built base point. The transaction builders decode Base58 inputs, lay out
 * legacy message bytes, sign them and prepend a one-entry signature array before Base64 encoding.
 * The object holds only immutable constants and per-call copies, so its functions can be called in
 * any order.
 */
package com.lorvador.app.data.wallet

import android.util.Base64
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pure-Kotlin Base58, SLIP-0010 Ed25519 (SOL) path derivation, and Solana System Transfer
 * message signing via RFC 8032 Ed25519 (SHA-512 + twisted Edwards curve — no BouncyCastle).
 */
object SolanaCrypto {

    /**
     * Index i of a character is its digit value, so '1' is digit 0; BASE58_INDEX inverts this
     * table for decoding.
     */
    private const val BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** Solana System Program ID = 32 zero bytes. */
    val SYSTEM_PROGRAM_ID: ByteArray = ByteArray(32)

    // ── Base58 ───────────────────────────────────────────────────────────────

    fun encodeBase58(input: ByteArray): String {
        // Leading zero bytes carry no numeric value, so each one is emitted separately as a '1'
        // after the number is converted; for example [0, 0, 1] becomes "112".
        if (input.isEmpty()) return ""
        var zeros = 0
        while (zeros < input.size && input[zeros] == 0.toByte()) zeros++

        val buffer = input.copyOf()
        // A Base58 digit carries less than one byte's information, but two characters per byte is
        // always enough room; digits are written from the end backwards.
        var output = CharArray(buffer.size * 2)
        var outPos = output.size
        var startAt = zeros
        while (startAt < buffer.size) {
            // Repeated division of the big-endian number by 58 yields digits least significant
            // first; the remainder is the next digit.
            val mod = divMod58(buffer, startAt)
            // Once the leading byte becomes zero it is skipped, so later divisions get shorter and
            // the loop ends when every byte is zero.
            if (buffer[startAt] == 0.toByte()) startAt++
            output[--outPos] = BASE58_ALPHABET[mod]
        }
        // Leading '1' digits produced by the division are dropped here, so only the counted input
        // zeros add '1's below.
        while (outPos < output.size && output[outPos] == '1') outPos++
        while (--zeros >= 0) output[--outPos] = '1'
        return String(output, outPos, output.size - outPos)
    }

    /**
     * Divides the big-endian base-256 number in place by 58 and returns the remainder; for [1, 0]
     * (256) the array becomes [0, 4] and 24 is returned, since 256 = 4 * 58 + 24.
     */
    private fun divMod58(number: ByteArray, firstDigit: Int): Int {
        var remainder = 0
        for (i in firstDigit until number.size) {
            val digit = number[i].toInt() and 0xFF
            val temp = remainder * 256 + digit
            number[i] = (temp / 58).toByte()
            remainder = temp % 58
        }
        return remainder
    }

    /**
     * Reverses encodeBase58: maps characters to digits, converts base 58 to base 256 by repeated
     * division, then restores one zero byte per leading '1'. Surrounding whitespace is ignored,
     * and an empty or blank string yields an empty array.
     */
    fun decodeBase58(input: String): ByteArray {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return ByteArray(0)
        val input58 = ByteArray(trimmed.length)
        for (i in trimmed.indices) {
            val c = trimmed[i]
            // Characters at or above 128, or not in the alphabet (such as '0', 'O', 'I', 'l'), map
            // to -1 and make require throw IllegalArgumentException.
            val digit = if (c.code < 128) BASE58_INDEX[c.code] else -1
            require(digit >= 0) { "Invalid Base58 character '$c'" }
            input58[i] = digit.toByte()
        }
        var zeros = 0
        while (zeros < input58.size && input58[zeros] == 0.toByte()) zeros++

        val decoded = ByteArray(trimmed.length)
        var outPos = decoded.size
        var startAt = zeros
        while (startAt < input58.size) {
            val mod = divMod256(input58, startAt)
            if (input58[startAt] == 0.toByte()) startAt++
            decoded[--outPos] = mod.toByte()
        }
        // Skips zeros left over from the division; the copy then steps back by the leading-'1'
        // count, so "112" decodes to [0, 0, 1].
        while (outPos < decoded.size && decoded[outPos] == 0.toByte()) outPos++
        return decoded.copyOfRange(outPos - zeros, decoded.size)
    }

    fun isValidSolanaAddress(address: String): Boolean {
        val trimmed = address.trim()
        // The length check rejects most wrong input cheaply; the decode must then give exactly 32
        // bytes, and a bad character's exception becomes false.
        if (trimmed.length !in 32..44) return false
        return runCatching { decodeBase58(trimmed).size == 32 }.getOrDefault(false)
    }

    /**
     * Built once from BASE58_ALPHABET; entries for characters outside it stay -1.
     */
    private val BASE58_INDEX = IntArray(128) { -1 }.also { idx ->
        BASE58_ALPHABET.forEachIndexed { i, c -> idx[c.code] = i }
    }

    /**
     * Same as divMod58 with the bases swapped: divides a base-58 digit array in place by 256 and
     * returns the low byte.
     */
    private fun divMod256(number58: ByteArray, firstDigit: Int): Int {
        var remainder = 0
        for (i in firstDigit until number58.size) {
            val digit = number58[i].toInt() and 0xFF
            val temp = remainder * 58 + digit
            number58[i] = (temp / 256).toByte()
            remainder = temp % 256
        }
        return remainder
    }

    // ── SLIP-0010 Ed25519 (SOL) ──────────────────────────────────────────────

    /** Solana SLIP-0010 path: m/44'/501'/0'/0' (all hardened). */
    fun deriveSolanaPath(
        bip39Seed: ByteArray,
        hardenedIndices: IntArray = intArrayOf(44, 501, 0, 0)
    ): ByteArray {
        // Master key derivation for Ed25519
        val hmacKey = "ed25519 seed".toByteArray(Charsets.UTF_8)
        // The master step keys HMAC-SHA512 with the fixed text "ed25519 seed"; the output's first
        // 32 bytes are the key and the last 32 the chain code.
        var current = hmacSha512(hmacKey, bip39Seed)
        for (index in hardenedIndices) {
            // Every index is forced hardened by setting the top bit, so 44 becomes 0x8000002C.
            val hardened = index or 0x80000000.toInt()
            // Child data is 37 bytes: a 0x00 byte, the 32-byte parent key and the 4-byte
            // big-endian index, keyed with the parent chain code.
            val data = ByteBuffer.allocate(37).order(ByteOrder.BIG_ENDIAN)
                .put(0x00)
                .put(current.key32)
                .putInt(hardened)
            current = hmacSha512(current.chainCode32, data.array())
        }
        return current.key32
    }

    /**
     * Holds the two halves of one HMAC-SHA512 output.
     */
    private data class Slip10Key(val key32: ByteArray, val chainCode32: ByteArray)

    private fun hmacSha512(key: ByteArray, data: ByteArray): Slip10Key {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        val out = mac.doFinal(data)
        /**
         * The split relies on the 64-byte length of HmacSHA512 output.
         */
        return Slip10Key(out.copyOfRange(0, 32), out.copyOfRange(32, 64))
    }

    // ── Ed25519 RFC 8032 (twisted Edwards, curve25519) ───────────────────────

    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * Signature scalars and hash-derived scalars are all reduced modulo L.
     */
    private val L: BigInteger = BigInteger.ONE.shiftLeft(252)
        .add(BigInteger("27742317777372353535851937790883648493"))

    /**
     * The curve constant d = -121665 / 121666 mod P, computed with a modular inverse.
     */
    private val D: BigInteger = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
    /**
     * Precomputed 2d, used by addPoints on every addition.
     */
    private val TWO_D: BigInteger = D.shiftLeft(1).mod(P)

    /**
     * 2^((P-1)/4) mod P, a square root of -1; recoverX multiplies by it when the first root
     * candidate squares to -u instead of u.
     */
    private val SQRT_M1: BigInteger =
        BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    /**
     * Extended coordinates: affine x = X/Z, y = Y/Z and T = XY/Z, which lets addition avoid
     * inversions.
     */
    private data class ExtPoint(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    /**
     * The identity point (0, 1), the starting accumulator for scalarMul.
     */
    private val NEUTRAL = ExtPoint(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * Built on first use from y = 4/5 mod P with the even x root (sign bit 0).
     */
    private val BASE_POINT: ExtPoint by lazy {
        val baseY = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)
        val baseX = recoverX(baseY, 0) ?: error("Invalid Ed25519 base point")
        return@lazy ExtPoint(baseX, baseY, BigInteger.ONE, baseX.multiply(baseY).mod(P))
    }

    /**
     * Solves x^2 = (y^2 - 1) / (d*y^2 + 1) mod P. It takes the candidate u*v^3 *
     * (u*v^7)^((P-5)/8), corrects it with SQRT_M1 if needed, and returns null if no root exists or
     * if x = 0 while sign bit 1 is requested.
     */
    private fun recoverX(y: BigInteger, signBit: Int): BigInteger? {
        val y2 = y.multiply(y).mod(P)
        val u = y2.subtract(BigInteger.ONE).mod(P)
        val v = D.multiply(y2).add(BigInteger.ONE).mod(P)
        val v3 = v.pow(3).mod(P)
        val v7 = v3.multiply(v3).multiply(v).mod(P)
        val uv3 = u.multiply(v3).mod(P)
        val uv7 = u.multiply(v7).mod(P)
        val exp = P.subtract(BigInteger.valueOf(5)).shiftRight(3)
        var x = uv3.multiply(uv7.modPow(exp, P)).mod(P)
        val vx2 = v.multiply(x.multiply(x)).mod(P)
        if (vx2 != u) {
            if (vx2 != P.subtract(u).mod(P)) return null
            x = x.multiply(SQRT_M1).mod(P)
        }
        if (x == BigInteger.ZERO && signBit == 1) return null
        // The sign bit selects the root by parity: if the low bit of x differs, x is replaced by P
        // - x.
        if ((if (x.testBit(0)) 1 else 0) != signBit) x = P.subtract(x).mod(P)
        return x
    }

    /**
     * Adds two points in extended coordinates with the formulas used in RFC 8032. The same code
     * handles doubling when both arguments are equal, as scalarMul relies on.
     */
    private fun addPoints(p1: ExtPoint, p2: ExtPoint): ExtPoint {
        val a = p1.y.subtract(p1.x).multiply(p2.y.subtract(p2.x)).mod(P)
        val b = p1.y.add(p1.x).multiply(p2.y.add(p2.x)).mod(P)
        val c = p1.t.multiply(TWO_D).multiply(p2.t).mod(P)
        val d = p1.z.multiply(BigInteger.valueOf(2)).multiply(p2.z).mod(P)
        val e = b.subtract(a).mod(P)
        val f = d.subtract(c).mod(P)
        val g = d.add(c).mod(P)
        val h = b.add(a).mod(P)
        return ExtPoint(
            x = e.multiply(f).mod(P),
            y = g.multiply(h).mod(P),
            z = f.multiply(g).mod(P),
            t = e.multiply(h).mod(P)
        )
    }

    /**
     * Double-and-add from the low bit: for scalar 5 (binary 101), acc gets P and then 4P, giving
     * 5P. A zero scalar returns NEUTRAL.
     */
    private fun scalarMul(point: ExtPoint, scalar: BigInteger): ExtPoint {
        var acc = NEUTRAL
        var addend = point
        var k = scalar
        while (k > BigInteger.ZERO) {
            if (k.testBit(0)) acc = addPoints(acc, addend)
            addend = addPoints(addend, addend)
            k = k.shiftRight(1)
        }
        return acc
    }

    /**
     * Converts to affine coordinates, then writes y as 32 little-endian bytes with the low bit of
     * x stored in the top bit of the last byte.
     */
    private fun encodePoint(pt: ExtPoint): ByteArray {
        val zInv = pt.z.modInverse(P)
        val x = pt.x.multiply(zInv).mod(P)
        val y = pt.y.multiply(zInv).mod(P)
        val out = bigIntToLeBytes32(y)
        if (x.testBit(0)) {
            out[31] = (out[31].toInt() or 0x80).toByte()
        }
        return out
    }

    /**
     * Inverse of encodePoint. It returns null for a wrong length, for y not below P, or when no x
     * fits, which makes verify return false.
     */
    private fun decodePoint(enc: ByteArray): ExtPoint? {
        if (enc.size != 32) return null
        val yBytes = enc.copyOf()
        val signBit = (yBytes[31].toInt() ushr 7) and 1
        yBytes[31] = (yBytes[31].toInt() and 0x7F).toByte()
        val y = leBytesToBigInt(yBytes)
        if (y >= P) return null
        val x = recoverX(y, signBit) ?: return null
        return ExtPoint(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    /** Solana public key (32-byte) from 32-byte Ed25519 seed. */
    fun derivePublicKey(seed32: ByteArray): ByteArray {
        // Expands the seed with SHA-512; the clamped first 32 bytes are the secret scalar s, and
        // the key is the encoding of s times the base point.
        require(seed32.size == 32) { "Ed25519 private seed must be 32 bytes" }
        val h = sha512(seed32)
        val s = clampScalar(h.copyOfRange(0, 32))
        return encodePoint(scalarMul(BASE_POINT, s))
    }

    /** Solana ed25519 keypair layout (64 bytes: seed || pubkey). */
    fun buildSolanaSecretKey64(seed32: ByteArray): ByteArray {
        val pub = derivePublicKey(seed32)
        // 64 bytes: the seed followed by the 32-byte public key.
        return seed32 + pub
    }

    /** RFC 8032 Ed25519 sign — no external crypto libraries. */
    fun sign(seed32: ByteArray, message: ByteArray): ByteArray {
        // Deterministic: the nonce r comes from hashing the second half of the expanded seed with
        // the message, so the same seed and message always give the same signature.
        require(seed32.size == 32) { "Ed25519 private seed must be 32 bytes" }
        val h = sha512(seed32)
        val s = clampScalar(h.copyOfRange(0, 32))
        val prefix = h.copyOfRange(32, 64)
        val pub = encodePoint(scalarMul(BASE_POINT, s))
        val r = leBytesToBigInt(sha512(prefix + message)).mod(L)
        val bigR = encodePoint(scalarMul(BASE_POINT, r))
        // The challenge k hashes R, the public key and the message, in that order, matching
        // verify.
        val k = leBytesToBigInt(sha512(bigR + pub + message)).mod(L)
        val sSig = r.add(k.multiply(s)).mod(L)
        // Result is R (32 bytes) followed by S = r + k*s mod L in little-endian.
        return bigR + bigIntToLeBytes32(sSig)
    }

    /** RFC 8032 verification — used for local self-test of unsigned Solana messages. */
    fun verify(pubKey32: ByteArray, message: ByteArray, signature64: ByteArray): Boolean {
        if (pubKey32.size != 32 || signature64.size != 64) return false
        val bigR = signature64.copyOfRange(0, 32)
        val sSig = leBytesToBigInt(signature64.copyOfRange(32, 64))
        // S must be below L; a value equal to or above L is rejected before any curve work.
        if (sSig >= L) return false
        val a = decodePoint(pubKey32) ?: return false
        val r = decodePoint(bigR) ?: return false
        val k = leBytesToBigInt(sha512(bigR + pubKey32 + message)).mod(L)
        val lhs = scalarMul(BASE_POINT, sSig)
        val rhs = addPoints(r, scalarMul(a, k))
        // Checks [S]B = R + [k]A by comparing the encoded points, since extended coordinates for
        // one point are not unique.
        return encodePoint(lhs).contentEquals(encodePoint(rhs))
    }

    /**
     * Changes the passed array in place: clears the low 3 bits, clears bit 255 and sets bit 254.
     * Callers pass fresh copies.
     */
    private fun clampScalar(bytes32: ByteArray): BigInteger {
        bytes32[0] = (bytes32[0].toInt() and 0xF8).toByte()
        bytes32[31] = ((bytes32[31].toInt() and 0x7F) or 0x40).toByte()
        return leBytesToBigInt(bytes32)
    }

    private fun sha512(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(data)

    /**
     * Reverses the bytes and reads them as an unsigned big-endian number.
     */
    private fun leBytesToBigInt(le: ByteArray): BigInteger {
        val be = ByteArray(le.size)
        for (i in le.indices) be[le.size - 1 - i] = le[i]
        return BigInteger(1, be)
    }

    /**
     * Copies the low 32 bytes in little-endian order; any extra leading sign byte from toByteArray
     * is dropped, and short values are zero-padded.
     */
    private fun bigIntToLeBytes32(value: BigInteger): ByteArray {
        val be = value.toByteArray()
        val padded = ByteArray(32)
        var outIdx = 0
        for (i in be.size - 1 downTo 0) {
            if (outIdx >= 32) break
            padded[outIdx++] = be[i]
        }
        return padded
    }

    /** Legacy single-recipient SystemProgram.transfer message. */
    fun buildSolTransferMessage(
        fromPubKey32: ByteArray,
        toPubKey32: ByteArray,
        lamports: Long,
        recentBlockhashBase58: String
    ): ByteArray {
        // Input checks come first, so an invalid key, a zero or negative amount, or a
        // self-transfer throws IllegalArgumentException before any signing.
        require(fromPubKey32.size == 32) { "Sender public key must be 32 bytes" }
        require(toPubKey32.size == 32) { "Recipient public key must be 32 bytes" }
        require(lamports > 0) { "Transfer amount must be > 0 lamports" }
        require(!fromPubKey32.contentEquals(toPubKey32)) {
            "Destination cannot match treasury wallet address"
        }
        val blockhash = decodeBase58(recentBlockhashBase58)
        require(blockhash.size == 32) { "Invalid Solana blockhash length" }
        // Instruction data is 12 bytes: a little-endian 4-byte value 2 followed by the 8-byte
        // lamport amount.
        val instructionData = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(2).putLong(lamports).array()
        // 150 bytes: a 4-byte header and key count, 3 keys and the blockhash (128 bytes), and 18
        // instruction bytes.
        return ByteBuffer.allocate(150).apply {
            // Header: 1 required signature, 0 read-only signed accounts, 1 read-only unsigned
            // account, then a key count of 3.
            put(1); put(0); put(1); put(3)
            put(fromPubKey32); put(toPubKey32); put(SYSTEM_PROGRAM_ID); put(blockhash)
            // One instruction: program at key index 2, two accounts (indices 0 and 1), and a data
            // length of 12.
            put(1); put(2); put(2); put(0); put(1); put(12)
            put(instructionData)
        }.array()
    }

    /** Builds, signs and Base64-encodes a legacy SOL transfer transaction. */
    fun buildSignedSolTransferBase64(
        fromSeed32: ByteArray,
        toAddressBase58: String,
        lamports: Long,
        recentBlockhashBase58: String
    ): String {
        val fromPub = derivePublicKey(fromSeed32)
        val toPub = decodeBase58(toAddressBase58)
        val message = buildSolTransferMessage(fromPub, toPub, lamports, recentBlockhashBase58)
        val signature = sign(fromSeed32, message)
        // A transaction is a short-vec count of 1, the 64-byte signature, then the message.
        return Base64.encodeToString(byteArrayOf(1) + signature + message, Base64.NO_WRAP)
    }

    /**
     * Signs the serialized message bytes of an unsigned transaction with Ed25519,
     * overwrites the first 64-byte signature slot, and returns the transaction as Base64.
     */
    fun signSerializedTransactionBase64(
        unsignedTxBase64: String,
        signerSeed32: ByteArray
    ): String {
        // Android Base64.DEFAULT decoding; NO_WRAP on output keeps the result on one line.
        val unsignedTxBytes = Base64.decode(unsignedTxBase64.trim(), Base64.DEFAULT)

        // Parse Solana compact array header (signature count is a short-vec)
        var headerLen = 0
        var sigCount = 0
        var shift = 0

        // A transaction needs at least a count byte, one 64-byte signature and a message, so 66
        // bytes or fewer is rejected.
        if (unsignedTxBytes.size <= 66) {
            throw IllegalArgumentException("Serialized Solana transaction is malformed or too short.")
        }

        // Decodes the short-vec count, 7 bits per byte, low bits first, with at most 3 bytes. Byte
        // 0x01 gives 1, while 0x80 0x01 gives 128, which the range check rejects.
        while (headerLen < unsignedTxBytes.size && headerLen < 3) {
            val b = unsignedTxBytes[headerLen].toInt() and 0xFF
            sigCount = sigCount or ((b and 0x7F) shl shift)
            headerLen++
            if ((b and 0x80) == 0) break
            shift += 7
        }
        require(sigCount in 1..16) { "Unexpected Solana signature count: $sigCount" }

        // The message starts after the header and every signature slot; with one signature it
        // starts at byte 65.
        val messageStart = headerLen + sigCount * 64
        if (unsignedTxBytes.size <= messageStart) {
            throw IllegalArgumentException("Serialized transaction missing message body.")
        }

        val messageBytes = unsignedTxBytes.copyOfRange(messageStart, unsignedTxBytes.size)

        // Sign the exact serialized message bytes
        val signature64 = sign(signerSeed32, messageBytes)
        val pub32 = derivePublicKey(signerSeed32)
        // Verifying the new signature locally lets a bad signing result throw instead of producing
        // an invalid transaction.
        if (!verify(pub32, messageBytes, signature64)) {
            throw IllegalArgumentException("Local Ed25519 self-check failed.")
        }

        // Insert signature in signatures[0] slot
        val signedOut = unsignedTxBytes.copyOf()
        // Only slot 0 is replaced; any other signature slots and the message are copied unchanged.
        System.arraycopy(signature64, 0, signedOut, headerLen, 64)
        return Base64.encodeToString(signedOut, Base64.NO_WRAP)
    }

    /**
     * SPL Token CloseAccount — reclaims rent from an empty token account to the owner wallet.
     *
     * Message account keys:
     * [0] owner wallet (signer, writable)
     * [1] token account to close (writable)
     * [2] Token program (readonly)
     *
     * Instruction accounts: token account, destination (owner), authority (owner).
     */
    fun buildSignedSplCloseAccountBase64(
        ownerSeed32: ByteArray,
        tokenAccountBase58: String,
        tokenProgramIdBase58: String,
        recentBlockhashBase58: String
    ): String {
        val ownerPub = derivePublicKey(ownerSeed32)
        val tokenAcctPub = decodeBase58(tokenAccountBase58)
        val programIdPub = decodeBase58(tokenProgramIdBase58)
        val blockhash = decodeBase58(recentBlockhashBase58)

        // All three decoded values must be 32 bytes, otherwise the message layout below would be
        // wrong.
        require(tokenAcctPub.size == 32 && programIdPub.size == 32 && blockhash.size == 32) {
            "Invalid Solana key or blockhash length for CloseAccount."
        }
        require(!ownerPub.contentEquals(tokenAcctPub)) { "Token account cannot equal owner wallet." }

        // 140 bytes: the same 132-byte header, keys and blockhash as the transfer, then one 8-byte
        // instruction.
        val message = ByteBuffer.allocate(140).apply {
            put(1); put(0); put(1); put(3)
            put(ownerPub)
            put(tokenAcctPub)
            put(programIdPub)
            put(blockhash)
            // One instruction with program index 2 and accounts at indices 1, 0, 0 (token account,
            // destination, authority).
            put(1); put(2)
            put(3)
            put(1); put(0); put(0)
            // Instruction data is a single byte with value 9.
            put(1)
            put(9)
        }.array()

        val signature = sign(ownerSeed32, message)
        return Base64.encodeToString(
            byteArrayOf(1) + signature + message,
            Base64.NO_WRAP
        )
    }
}
