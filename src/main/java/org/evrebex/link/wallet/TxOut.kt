/*
 * Transaction output: a value in satoshis and its locking script.
 */
package org.evrebex.link.wallet

data class TxOut(val value: Long, val script: ByteArray)
