/*
 * Turns a public key or a 20-byte HASH160 into a mainnet P2PKH address string and back, and builds
 * the matching 25-byte locking script. Encoding runs from p2pkhFromPub or fromHash160 into
 * b58check, which appends the first four bytes of sha256d over version plus payload and passes 25
 * bytes to b58encode. Decoding runs the other way: b58decode rebuilds the bytes, then decodeP2pkh
 * checks version, checksum and length before returning the payload. The object holds no state
 * beyond the alphabet constant, so calls need no order.
 */
package org.evrebex.link.wallet

/**
 * Derives legacy P2PKH (Base58Check, version 0x00) mainnet addresses
 * from pubkeys, and validates such addresses.
 */
object Address {

    /**
     * A character's index in this string is its digit value; b58encode indexes into it and
     * b58decode uses indexOf, so both depend on the same order.
     */
    private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** Mainnet P2PKH from a 33-byte compressed (or 65-byte uncompressed) pubkey. */
    fun p2pkhFromPub(pub: ByteArray): String {
        require(pub.size == 33 || pub.size == 65)
        return b58check(0x00, hash160(pub))
    }

    /** Mainnet P2PKH address from a 20-byte HASH160 payload. */
    fun fromHash160(h160: ByteArray): String {
        require(h160.size == 20)
        return b58check(0x00, h160)
    }

    /**
     * Base58Check-decode a P2PKH address and return its 20-byte HASH160
     * payload, verifying the version byte (0x00 mainnet P2PKH) and the
     * 4-byte sha256d checksum. Returns null for any malformed or non-P2PKH
     * string (bad chars, bad checksum, wrong version, wrong length).
     */
    fun decodeP2pkh(addr: String): ByteArray? {
        // Strings outside 26..35 characters are rejected before any big-number work is done.
        if (addr.length !in 26..35) return null
        val raw = b58decode(addr) ?: return null
        // At least one byte plus four checksum bytes are needed, and the first byte must be the
        // 0x00 version that b58decode restores from a leading '1'.
        if (raw.size < 5 || raw[0] != 0x00.toByte()) return null
        val body = raw.copyOfRange(0, raw.size - 4)
        val checksum = raw.copyOfRange(raw.size - 4, raw.size)
        // The checksum is recomputed exactly as b58check wrote it: the first four bytes of sha256d
        // over version plus payload.
        if (!sha256d(body).copyOfRange(0, 4).contentEquals(checksum)) return null
        // Length is checked after the checksum, so a checksum-valid string with the wrong payload
        // size still returns null; 21 is 1 version byte plus the 20-byte hash.
        if (body.size != 21) return null
        return body.copyOfRange(1, 21)
    }

    /** Standard P2PKH locking script: OP_DUP OP_HASH160 <20> <h160> OP_EQUALVERIFY OP_CHECKSIG. */
    fun p2pkhScript(h160: ByteArray): ByteArray {
        require(h160.size == 20)
        // Layout: bytes 0-2 are OP_DUP, OP_HASH160 and a push of 0x14 (20) bytes, bytes 3-22 hold
        // the hash, and bytes 23-24 are OP_EQUALVERIFY and OP_CHECKSIG.
        val s = ByteArray(25)
        s[0] = 0x76.toByte(); s[1] = 0xa9.toByte(); s[2] = 0x14
        h160.copyInto(s, 3, 0, 20)
        s[23] = 0x88.toByte(); s[24] = 0xac.toByte()
        return s
    }

    /** True if the string is a well-formed, checksum-valid legacy mainnet P2PKH (leading 1). */
    fun isLegacy1(addr: String): Boolean {
        // Surrounding whitespace is tolerated here but not in decodeP2pkh, where a space fails the
        // alphabet lookup.
        return decodeP2pkh(addr.trim()) != null
    }

    private fun b58check(ver: Int, payload: ByteArray): String {
        // For a 20-byte payload this is 25 bytes: version, payload, then the four checksum bytes
        // filled in below.
        val data = ByteArray(1 + payload.size + 4)
        data[0] = ver.toByte()
        payload.copyInto(data, 1, 0, payload.size)
        // The hash covers only version and payload, not the still-zero checksum slots.
        val chk = sha256d(data.copyOfRange(0, 1 + payload.size))
        chk.copyInto(data, 1 + payload.size, 0, 4)
        return b58encode(data)
    }

    private fun b58encode(raw: ByteArray): String {
        // leading-zero bytes -> '1's
        var zeros = 0
        // Each leading 0x00 byte becomes one '1' because the numeric conversion below drops
        // leading zeros; the 0x00 version byte is why these addresses start with '1'.
        while (zeros < raw.size && raw[zeros] == 0.toByte()) zeros++
        // base conversion: treat raw as big-endian int, divide repeatedly by 58
        var num = raw.copyOf()
        val out = ArrayList<Int>()
        while (true) {
            var allZero = true
            for (b in num) if (b != 0.toByte()) { allZero = false; break }
            if (allZero) break
            var carry = 0
            val next = ArrayList<Byte>()
            for (b in num) {
                // Long division of the big-endian number by 58: carry is the remainder so far,
                // always below 58, and each byte brings in 8 more bits.
                val v = (carry and 0xff) * 256 + (b.toInt() and 0xff)
                val q = v / 58; carry = v % 58
                // Leading zero quotient digits are dropped, so num shrinks until it is empty and
                // the all-zero check ends the loop.
                if (next.isNotEmpty() || q != 0) next.add(q.toByte())
            }
            // Remainders come out least significant first and are emitted in reverse below; for
            // example raw [0x00, 0x3A] gives zeros=1, out [0, 1] and the string "121".
            out.add(carry)
            num = next.toByteArray()
        }
        val sb = StringBuilder()
        repeat(zeros) { sb.append('1') }
        for (i in out.size - 1 downTo 0) sb.append(B58[out[i]])
        return sb.toString()
    }

    /**
     * Base58-decode (no checksum). Returns null on any invalid char.
     * Each step computes acc = acc * 58 + digit over the running big-int.
     */
    private fun b58decode(s: String): ByteArray? {
        var acc = byteArrayOf(0) // running big-int, big-endian
        for (c in s) {
            val idx = B58.indexOf(c)
            if (idx < 0) return null
            // acc = acc * 58 + idx
            var carry = idx
            val next = ByteArray(acc.size)
            for (i in acc.size - 1 downTo 0) {
                // Multiplication runs from the least significant byte upward; v is at most
                // 255*58+57 = 14847, so the carry is always below 58.
                val v = (acc[i].toInt() and 0xff) * 58 + carry
                next[i] = (v and 0xff).toByte()
                carry = v ushr 8
            }
            acc = next
            // carry above the byte width (values >= 256) attach as new high bytes
            var hi = carry
            // Because the carry stays below 58, at most one new high byte is prepended per
            // character.
            while (hi != 0) {
                acc = byteArrayOf((hi and 0xff).toByte()) + acc
                hi = hi ushr 8
            }
        }
        // leading '1's -> leading zero bytes
        var zeros = 0
        // Each leading '1' stands for a 0x00 byte that the numeric value cannot hold, mirroring
        // b58encode.
        while (zeros < s.length && s[zeros] == '1') zeros++
        // strip acc's own leading zeros, then prepend the '1'-derived zeros
        var start = 0
        // The initial 0 byte and any zero high bytes are stripped before the '1'-derived zeros are
        // prepended, so "1" decodes to a single 0x00.
        while (start < acc.size && acc[start] == 0.toByte()) start++
        return ByteArray(zeros) + acc.copyOfRange(start, acc.size)
    }
}
