/*
 * Holds UI state as one immutable value, built from defaults and replaced through the data class's
 * generated copy.
 */
package org.evrebex.link

import org.evrebex.link.wallet.Net

/**
 * Every field has a default, so UiState() is a valid starting state; balanceSats defaults to null
 * rather than 0, which keeps an unset balance distinct from a zero one.
 */
data class UiState(
  val ready: Boolean = false,
  val hasWallet: Boolean = false,
  val showBackup: String = "",
  val paymailLine: String = "",
  val aliases: List<String> = emptyList(),
  val messengerAddress: String = "",
  val identityAddress: String = "",
  val ordinalsAddress: String = "",
  val balanceSats: Long? = null,
  val status: String = "",
  val busy: Boolean = false,
  val lastTx: String = "",
  val sentTick: Int = 0,
  val history: List<Net.HistRow> = emptyList(),
  val historyLimit: Int = 25,
  val loadingHistory: Boolean = false,
  val ords: List<Net.OrdLot> = emptyList(),
  val loadingOrds: Boolean = false,
  val revealSeed: Boolean = false,
  val backupWords: String = "",
  val avatar: String = "",
  val dispUnit: String = "sats",
  val addrIndex: Int = 0,
  val messengerAddresses: List<String> = emptyList(),
  val ask: DoorAsk? = null,
  val notice: String = "Version 0.001",
  val link: String = "",
)
