/*
 * Derives a key with PBKDF2 over HMAC-SHA512: derive turns the password into bytes, has
 * computeBlock produce numbered blocks, concatenates them in order and keeps the first dkLen / 8
 * bytes. Each block builds its own Mac, so calls share no state.
 */
package cash.z.ecc.android.crypto

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil

/**
 * PBKDF2WithHmacSHA512 implemented manually using Java's Mac.
 */
object Pbkdf2Sha512 {

    fun derive(p: CharArray, s: ByteArray, c: Int, dkLen: Int): ByteArray {
        ByteArrayOutputStream().use { baos ->
            val dkLenBytes = dkLen / 8
            val pBytes = ByteArray(p.size)
            // Each char keeps only its low eight bits.
            p.forEachIndexed { i, ch -> pBytes[i] = ch.code.toByte() }

            val hLen = 20.0
            val l = ceil(dkLenBytes.toDouble() / hLen).toInt()

            for (i in 1..l) {
                val ti = computeBlock(pBytes, s, c, i)
                baos.write(ti)
            }
            val out = ByteArray(dkLenBytes)
            System.arraycopy(baos.toByteArray(), 0, out, 0, out.size)
            return out
        }
    }

    private fun computeBlock(p: ByteArray, s: ByteArray, c: Int, i: Int): ByteArray {
        val keySpec = SecretKeySpec(p, "HmacSHA512")
        val mac = Mac.getInstance(keySpec.algorithm)
        mac.init(keySpec)

        // U_1 = PRF(P, S || INT_32_BE(i))
        val saltAndIndex = ByteArray(s.size + 4)
        System.arraycopy(s, 0, saltAndIndex, 0, s.size)
        for (j in 0 until 4) {
            // Writes i big-endian after the salt: i = 1 gives the bytes 0, 0, 0, 1.
            saltAndIndex[s.size + j] = (i shr (24 - j * 8)).toByte()
        }
        var uXor = mac.doFinal(saltAndIndex)
        // uLast starts as the same array as uXor; each round hashes it before the XOR changes that
        // array.
        var uLast = uXor
        mac.reset()

        // With c of 1 or less the loop is skipped and U_1 alone is returned.
        for (ci in 1 until c) {
            val uNext = mac.doFinal(uLast)
            mac.reset()
            for (q in uXor.indices) {
                uXor[q] = (uXor[q].toInt() xor uNext[q].toInt()).toByte()
            }
            uLast = uNext
        }
        return uXor
    }
}
