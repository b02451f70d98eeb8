/*
 * Derives BIP32-style secp256k1 keys. master splits an HMAC-SHA512 of the seed into a key and a
 * chain code. ckd makes one child per index, and path folds ckd over a list of indices. derive
 * walks the path 44'/236'/account'/0/index to a KeyAddr.
 */
package org.evrebex.link.wallet

import java.math.BigInteger

object Hd {
    /**
     * Hardened indices are negative Ints: or-ing a number with HARD sets the top bit, and ckd
     * detects that with i < 0.
     */
    const val HARD = Int.MIN_VALUE              // 0x80000000
    const val COIN_BSV = HARD + 236
    const val PURPOSE = HARD + 44

    fun master(seed64: ByteArray): ExtKey {
        val i = hmacSha512("Bitcoin seed".toByteArray(Charsets.US_ASCII), seed64)
        return ExtKey(
            i.copyOfRange(0, 32),
            i.copyOfRange(32, 64),
        )
    }

    fun ckd(par: ExtKey, i: Int): ExtKey {
        val data = ByteArray(37)
        if (i < 0) {
            data[0] = 0                           // hardened: 0x00 ∥ priv ∥ i
            par.priv.copyInto(data, 1)
        } else {
            Secp.pubCompressed(par.priv).copyInto(data, 0)  // normal: pub ∥ i
        }
        // The index is written big-endian after the 33 key bytes, so PURPOSE (0x8000002C) becomes
        // 80 00 00 2C.
        data[33] = (i ushr 24 and 0xFF).toByte()
        data[34] = (i ushr 16 and 0xFF).toByte()
        data[35] = (i ushr 8 and 0xFF).toByte()
        data[36] = (i and 0xFF).toByte()

        val l = hmacSha512(par.chain, data)
        val il = BigInteger(1, l.copyOfRange(0, 32))
        check(il < Secp.n) { "CKD IL" }
        // The child key is (IL + parent key) mod n. An IL at or above n, or a zero result, throws
        // instead of moving to another index.
        val ki = il.add(BigInteger(1, par.priv)).mod(Secp.n)
        check(ki != BigInteger.ZERO) { "CKD zero" }

        return ExtKey(ki.to32(), l.copyOfRange(32, 64))
    }

    fun path(master: ExtKey, indices: IntArray): ExtKey =
        indices.fold(master) { k, idx -> ckd(k, idx) }

    /** Path 44'/236'/account'/0/index → P2PKH address */
    fun derive(master: ExtKey, account: Int, index: Int): KeyAddr {
        val k = path(master, intArrayOf(PURPOSE, COIN_BSV, account or HARD, 0, index))
        val pub = Secp.pubCompressed(k.priv)
        return KeyAddr(k.priv, pub, Address.p2pkhFromPub(pub))
    }

    /**
     * Left-pads short values and drops BigInteger's sign byte, so a 33-byte array starting with
     * 0x00 becomes 32 bytes.
     */
    private fun BigInteger.to32(): ByteArray {
        var b = toByteArray()
        b = when {
            b.size == 32 -> b
            b.size == 33 && b[0].toInt() == 0 -> b.copyOfRange(1, 33)
            b.size < 32 -> ByteArray(32 - b.size) + b
            else -> b.copyOfRange(b.size - 32, b.size)
        }
        return b
    }

    // Fixed accounts (Identity is DERIVED from the mnemonic, which is the whole secret)
    const val ACCT_MESSENGER = 1
    const val ACCT_ORDINALS = 5
    const val ACCT_IDENTITY = 100
    const val ACCT_PHONE_GREET = 103
}
