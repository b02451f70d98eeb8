package org.evrebex.link.wallet

/** A BIP32 extended private key: 32-byte key + 32-byte chain code. */
data class ExtKey(val priv: ByteArray, val chain: ByteArray)
