// Stand-in for kotlin-bip39's Mnemonics (that library is not served here): only the members the
// app calls. The English word list and the checksum come from web3j's MnemonicUtils; the seed
// comes from the project's own Pbkdf2Sha512, as BIP-39 defines it.
package cash.z.ecc.android.bip39

import cash.z.ecc.android.crypto.Pbkdf2Sha512
import java.security.SecureRandom
import org.web3j.crypto.MnemonicUtils

object Mnemonics {
    enum class WordCount(val count: Int) {
        COUNT_12(12), COUNT_24(24);

        val bitLength: Int get() = count / 3 * 32
    }

    class MnemonicCode(phrase: String) {
        val words: List<CharArray>

        init {
            require(MnemonicUtils.validateMnemonic(phrase)) { "Invalid BIP-39 recovery phrase." }
            words = phrase.split(" ").map { it.toCharArray() }
        }

        constructor(wordCount: WordCount) : this(
            MnemonicUtils.generateMnemonic(ByteArray(wordCount.bitLength / 8).also { SecureRandom().nextBytes(it) })
        )
    }
}

/** The BIP-39 seed: PBKDF2-HMAC-SHA512 of the phrase, salt "mnemonic" + passphrase, 2048 rounds. */
fun Mnemonics.MnemonicCode.toSeed(passphrase: CharArray = CharArray(0)): ByteArray {
    val phrase = words.joinToString(" ") { String(it) }.toCharArray()
    return Pbkdf2Sha512.derive(phrase, ("mnemonic" + String(passphrase)).toByteArray(Charsets.UTF_8), 2048, 512)
}
