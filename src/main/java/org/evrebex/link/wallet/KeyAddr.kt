/*
 * Bundles a key pair with its address. h160 decodes the address on every read and throws if
 * decoding fails.
 */
package org.evrebex.link.wallet

data class KeyAddr(val priv: ByteArray, val pub: ByteArray, val address: String) {
    /** Hash160 of the pubkey (20 bytes). */
    val h160: ByteArray get() = Address.decodeP2pkh(address) ?: error("addr")
    val pubHex get() = pub.toHex()
    val privHex get() = priv.toHex()
}
