/*
 * Shared wallet helpers: hex conversion, SHA-256, double SHA-256, SHA-512, HASH160 and HMAC-SHA512
 * built on BouncyCastle digests, a PBKDF2-HMAC-SHA512 loop, and little-endian and CompactSize
 * writers that append to a growing byte list. Each hash helper creates a fresh digest on every
 * call, so calls share no state. sha256d supplies Base58Check checksums and pbkdf2Sha512 supplies
 * the mnemonic seed, while the push helpers append bytes in the order they are called.
 */
package org.evrebex.link.wallet

import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

// ---- hex + byte conversions --------------------------------------------------------

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun String.hexToBytes(): ByteArray {
    // The input is trimmed and lowercased, and an optional 0x prefix is removed, so " 0xAB" gives
    // [0xAB]; a non-hex pair makes toInt(16) throw.
    val s = trim().lowercase().removePrefix("0x")
    require(s.length % 2 == 0) { "odd hex" }
    return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

// ---- hashes + KDF (BouncyCastle) ---------------------------------------------------

fun sha256(data: ByteArray): ByteArray {
    val d = SHA256Digest(); d.update(data, 0, data.size)
    return ByteArray(32).also { d.doFinal(it, 0) }
}

fun sha256d(data: ByteArray): ByteArray = sha256(sha256(data))

fun sha512(data: ByteArray): ByteArray {
    val d = SHA512Digest(); d.update(data, 0, data.size)
    return ByteArray(64).also { d.doFinal(it, 0) }
}

fun hash160(data: ByteArray): ByteArray {
    // HASH160 is RIPEMD-160 over the SHA-256 digest, giving 20 bytes.
    val sh = sha256(data)
    val d = RIPEMD160Digest(); d.update(sh, 0, sh.size)
    return ByteArray(20).also { d.doFinal(it, 0) }
}

fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray {
    val m = HMac(SHA512Digest()); m.init(KeyParameter(key))
    m.update(data, 0, data.size)
    return ByteArray(64).also { m.doFinal(it, 0) }
}

// ---- PBKDF2-HMAC-SHA512 (BIP0039 seed) ----------------------------------------------

fun pbkdf2Sha512(password: ByteArray, salt: ByteArray, rounds: Int, outLen: Int): ByteArray {
    val mac = HMac(SHA512Digest())
    val out = ByteArray(outLen)
    // macSize is 64 for SHA-512, so the 64-byte BIP0039 seed needs a single block with i = 1.
    val hLen = mac.macSize
    val block = ByteArray(hLen)
    var written = 0
    var i = 1
    while (written < outLen) {
        // U1 = HMAC(password, salt || INT(i))
        mac.init(KeyParameter(password))
        mac.update(salt, 0, salt.size)
        // The block index is appended as four big-endian bytes.
        mac.update(byteArrayOf((i shr 24).toByte(), (i shr 16).toByte(), (i shr 8).toByte(), i.toByte()), 0, 4)
        mac.doFinal(block, 0)
        val t = block.copyOf()
        var u = block.copyOf()
        for (j in 1 until rounds) {
            mac.init(KeyParameter(password))
            mac.update(u, 0, u.size)
            // Each U_j = HMAC(password, U_j-1) overwrites u in place and is XORed into t, so t
            // ends as U1 xor ... xor U_rounds.
            mac.doFinal(u, 0)
            for (k in 0 until hLen) t[k] = (t[k].toInt() xor u[k].toInt()).toByte()
        }
        // The last block is cut to the bytes still needed.
        val n = minOf(hLen, outLen - written)
        t.copyInto(out, written, 0, n)
        written += n
        i++
    }
    return out
}

// ---- little-endian / CompactSize encoders -------------------------------------------

fun MutableList<Byte>.pushU32(v: Long) {
    // Bytes are written least significant first, and only the low 32 bits of v are written.
    add((v and 0xFF).toByte()); add(((v shr 8) and 0xFF).toByte())
    add(((v shr 16) and 0xFF).toByte()); add(((v shr 24) and 0xFF).toByte())
}

fun MutableList<Byte>.pushU64(v: Long) { var x = v; repeat(8) { add((x and 0xFF).toByte()); x = x ushr 8 } }

fun MutableList<Byte>.pushVarint(v: Long) {
    // Values below 0xFD are a single byte; values up to 0xFFFF are 0xFD plus two little-endian
    // bytes (300 gives FD 2C 01); larger values are 0xFE plus four bytes.
    if (v < 0xFD) add(v.toByte())
    else if (v <= 0xFFFF) { add(0xFD.toByte()); add((v and 0xFF).toByte()); add(((v shr 8) and 0xFF).toByte()) }
    else { add(0xFE.toByte()); pushU32(v) }
}

/**
 * The length prefix is written first, then the raw bytes.
 */
fun MutableList<Byte>.pushSlice(s: ByteArray) { pushVarint(s.size.toLong()); addAll(s.toList()) }

// ---- the same helpers in function form, list or bytes first, as Tx and Net call them ----

@JvmName("toHexOf") fun toHex(b: ByteArray): String = b.toHex()
@JvmName("hexToBytesOf") fun hexToBytes(s: String): ByteArray = s.hexToBytes()
@JvmName("pushU32To") fun pushU32(l: MutableList<Byte>, v: Long) = l.pushU32(v)
@JvmName("pushU64To") fun pushU64(l: MutableList<Byte>, v: Long) = l.pushU64(v)
@JvmName("pushVarintTo") fun pushVarint(l: MutableList<Byte>, v: Int) = l.pushVarint(v.toLong())
@JvmName("pushSliceTo") fun pushSlice(l: MutableList<Byte>, s: ByteArray) = l.pushSlice(s)
