/*
 * Spent output plus its scriptSig, which stays empty until signing.
 */
package org.evrebex.link.wallet

data class TxIn(val u: Utxo, var scriptSig: ByteArray = ByteArray(0))
