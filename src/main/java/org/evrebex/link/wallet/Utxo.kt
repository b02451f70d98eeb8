/*
 * Spendable output: its outpoint, value, owning key and confirmation flag.
 */
package org.evrebex.link.wallet

data class Utxo(val txid: String, val vout: Int, val value: Long, val key: KeyAddr, val confirmed: Boolean = true)
