package org.evrebex.link

import org.evrebex.link.wallet.Net

/**
 * Every field has a default, so UiState() gives the starting state. balanceSats defaults to null
 * rather than 0, so having no balance stays distinct from a zero balance.
 */
data class UiState(
  val ready: Boolean = false,
  val hasWallet: Boolean = false,
  val showBackup: String = "",
  val paymail: String = "",
  val names: List<String> = emptyList(),
  val messenger: String = "",
  val identity: String = "",
  val ordinals: String = "",
  val balanceSats: Long? = null,
  val status: String = "",
  val busy: Boolean = false,
  val lastTx: String = "",
  val sentTick: Int = 0,
  val history: List<Net.HistRow> = emptyList(),
  val historyLimit: Int = 25,
  val historyBusy: Boolean = false,
  val ords: List<Net.OrdLot> = emptyList(),
  val ordsBusy: Boolean = false,
  val revealSeed: Boolean = false,
  val seed: String = "",
  val avatarKey: String = "",
  val disp: String = "sats",
  val addrIndex: Int = 0,
  val addresses: List<String> = emptyList(),
  val ask: org.evrebex.link.DoorAsk? = null,
  val versionLine: String = "Version 0.001",
  val updateUrl: String = "",
)
