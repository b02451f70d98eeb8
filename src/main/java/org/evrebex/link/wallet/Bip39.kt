/*
 * Turns 16 bytes of entropy into a 12-word mnemonic, checks a typed mnemonic's checksum, and
 * stretches a mnemonic into a 64-byte seed. The wordlist is shared mutable state filled by load;
 * fromEntropy, create12 and checksumOk index into it, so load must run first, or fromEntropy
 * throws and checksumOk returns false. checksumOk and toSeed both apply normalize, so case and
 * spacing do not change their results.
 */
package org.evrebex.link.wallet

import android.content.Context
import java.security.SecureRandom

/**
 * BIP0039 12-word seed: entropy -> mnemonic (generate) and mnemonic -> seed (derive).
 */
object Bip39 {

    private var words: List<String> = emptyList()

    /** Loads the bundled English wordlist once (assets/bip39_en.txt). */
    fun load(ctx: Context) {
        // A full list means an earlier call succeeded, so later calls skip the asset read.
        if (words.size == 2048) return
        ctx.assets.open("bip39_en.txt").bufferedReader().use { r ->
            words = r.readLines().map { it.trim() }.filter { it.isNotEmpty() }
        }
        // Blank lines are dropped before this count; a wrong count throws, and the next load call
        // tries again because the size check above fails.
        require(words.size == 2048) { "bip39 word list" }
    }

    /** Generates a fresh 12-word mnemonic from 16 random bytes. */
    fun create12(): String {
        val ent = ByteArray(16)
        SecureRandom().nextBytes(ent)
        return fromEntropy(ent)
    }

    /** 16 bytes of entropy -> 12 words (append sha256(ent)[0] high nibble as 4-bit csum). */
    fun fromEntropy(ent: ByteArray): String {
        require(ent.size == 16)
        val csumByte = sha256(ent)[0]
        // 132-bit stream: ent (128) || top 4 bits of csum byte; then 12 x 11-bit groups
        val bits = ByteArray(17)
        ent.copyInto(bits, 0, 0, 16)
        // Only the top 4 bits are kept; the low nibble stays zero because the twelfth word reads
        // only bits 121..131.
        bits[16] = (csumByte.toInt() and 0xf0).toByte()
        val out = ArrayList<String>(12)
        for (i in 0 until 12) {
            // Word i starts at bit 11*i; the last one (i=11, offset 121) takes the final 7 entropy
            // bits plus the 4 checksum bits.
            out.add(words[bit11(bits, i * 11)])
        }
        return out.joinToString(" ")
    }

    /** Lowercase-trim-collapse normalization. */
    fun normalize(phrase: String): String =
        phrase.lowercase().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    /** Validates the 12 words + BIP0039 4-bit checksum (rejects a mistyped word). */
    fun checksumOk(phrase: String): Boolean {
        val ws = normalize(phrase).split(' ')
        val idxs = ArrayList<Int>(12)
        for (w in ws) {
            val i = words.indexOf(w)
            // Any word not in the list fails at once; with the list not loaded, every word fails.
            if (i < 0) return false
            idxs.add(i)
        }
        // The count check comes before packing, which keeps 12*11 = 132 bits inside the 17-byte
        // buffer.
        if (idxs.size != 12) return false
        // re-pack 12 x 11 bits back into 16 entropy bytes + 1 csum byte, then verify
        val bits = ByteArray(17)
        var bitPos = 0
        for (v in idxs) {
            for (b in 10 downTo 0) {
                // Bits are packed MSB first: stream bit p sets bit 7 - p%8 of byte p/8, the
                // inverse of bit11.
                if (((v ushr b) and 1) != 0) bits[bitPos / 8] = (bits[bitPos / 8].toInt() or (1 shl (7 - bitPos % 8))).toByte()
                bitPos++
            }
        }
        val ent = bits.copyOfRange(0, 16)
        val csumByte = sha256(ent)[0].toInt() and 0xf0
        // Only the high nibble of the 17th byte is compared; its low four bits are always zero
        // after packing 132 bits.
        return (bits[16].toInt() and 0xf0) == csumByte
    }

    /** mnemonic -> 64-byte seed: PBKDF2-HMAC-SHA512(mnemonic, "mnemonic", 2048, 64). */
    fun toSeed(phrase: String): ByteArray {
        // The phrase is normalized but not checksum-checked, so any text yields a seed; the salt
        // is the bare string "mnemonic".
        val norm = normalize(phrase).toByteArray(Charsets.UTF_8)
        val salt = "mnemonic".toByteArray(Charsets.UTF_8)
        return pbkdf2Sha512(norm, salt, 2048, 64)
    }

    // reads 11 bits MSB-first starting at bit offset `bit` of the packed stream
    private fun bit11(b: ByteArray, bit: Int): Int {
        var v = 0
        for (k in 0 until 11) {
            val p = bit + k
            // Example: bit offset 8 with k=0 reads the top bit of byte 1, which ends up as the
            // most significant of the 11 bits.
            v = (v shl 1) or ((b[p / 8].toInt() ushr (7 - p % 8)) and 1)
        }
        return v
    }
}
