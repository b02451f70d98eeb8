package org.evrebex.link

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.evrebex.link.wallet.Money
import org.evrebex.link.wallet.Net

/**
 * Screen state and actions for the Link wallet.
 */
class LinkViewModel(app: Application) : AndroidViewModel(app) {

    private val wallet = LinkSession.attach(app)

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui

    init {
        // Each request from AskBus replaces the one on screen. answerDoor() sends the reply back.
        viewModelScope.launch {
            AskBus.asks.collect { req ->
                _ui.value = _ui.value.copy(ask = req)
            }
        }
        // Door notes come back here and land on the status line.
        viewModelScope.launch {
            DoorEvents.notes.collect { note ->
                // A paid door changed the balance: reread it and paint it with the note.
                if (note == "S-Phone paid" || note == "Call paid") {
                    val b = try { withContext(Dispatchers.IO) { wallet.balance() } } catch (_: Exception) { null }
                    // If the balance read fails, only the note is shown and the previous balance
                    // stays.
                    if (b != null) paint(status = note, balanceSats = b, wroteBalance = true) else paint(status = note)
                } else _ui.value = _ui.value.copy(busy = false, status = note)
            }
        }
        // Show the installed version, then check the shelf for a newer one.
        val installed = versionName()
        _ui.value = _ui.value.copy(notice = "Version $installed")
        viewModelScope.launch(Dispatchers.IO) {
            val latest = Net.latestAndroidVersion("https://updates.example/link/")
            // Digits only; an installed version without digits counts as 1.
            if (latest > (installed.filter { it.isDigit() }.toIntOrNull() ?: 1)) {
                // This runs on the IO dispatcher alongside the other state writers, so it uses
                // update() rather than a plain read-copy-write of the value.
                _ui.update {
                    it.copy(
                        notice = "Update available\nhttps://updates.example/link/",
                        link = "https://updates.example/link/"
                    )
                }
            }
        }
        // The order matters here. paint() reads wallet fields, and armDoor() needs isOpen(), so
        // open() must run before both. The balance read comes last.
        if (wallet.hasWallet()) { wallet.open(); paint(status = "Link ready"); armDoor(); refresh() }
        else {
            // paint() is skipped here because it would read wallet fields that do not exist yet.
            _ui.value = _ui.value.copy(ready = true, hasWallet = false)
        }
    }

    fun answerDoor(yes: Boolean) { AskBus.answer(yes) }

    /** Installed versionName, for the "Version x" line. */
    private fun versionName(): String = try {
        getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0).versionName ?: "0.001"
    } catch (_: Exception) { "0.001" }

    fun create() {
        work("Creating…") { val words = wallet.create();
            paint(showBackup = words,
            status = "Write these 12 words down. Seed stays on this phone.") ;
            // The wallet is open now, so the door worker can start.
            armDoor()
        }
    }

    fun restore(words: String) {
        work("Restoring…") {
            wallet.restore(words);
            paint(status = "Restored. Seed stays on this phone.");
            // Same as create(): the wallet is open now, so the door worker can start.
            armDoor();
            loadBal()
        }
    }

    fun dismissBackup() {
        // paint() treats a null showBackup as "keep the current value", so it cannot clear the
        // backup. The empty string is written here directly instead.
        _ui.value = _ui.value.copy(showBackup = "")
        paint(status = "Link ready")
        refresh()
    }

    fun refresh() = work("Refreshing…") { loadBal() }

    fun send(dest: String, amountText: String, asBsv: Boolean) {
        // A bad amount reports on the status line instead of sending.
        val sats = if (asBsv) Money.bsvToSats(amountText) else amountText.trim().toLongOrNull()?.takeIf { it > 0 }
        if (sats == null) {
            _ui.value = _ui.value.copy(status = if (asBsv) "Need a BSV amount, up to 8 decimal places" else "Need a sat amount")
            return
        }
        work("Sending…") { val txid = wallet.send(dest, sats);
            paint(status = "Sent", lastTx = txid);
            // The counter changes on every send, so each send gives a new state even when nothing
            // else differs.
            _ui.value = _ui.value.copy(sentTick = _ui.value.sentTick + 1);
            loadBal()
        }
    }

    fun claim(alias: String) = work("Claiming…") {
        val claimed = wallet.claim(alias)
        // One wallet, one address: every name it holds answers to the same sends.
        val held = wallet.syncLabels().size
        paint(status = if (held <= 1) "Claimed $claimed. This name pays the address on this wallet."
                       else "Claimed $claimed. This wallet has $held names. They all pay the same address.")
    }

    /**
     * This wallet's ordinals, pictures and tokens in one list.
     */
    fun loadOrds() {
        // Without a wallet the list is emptied and loading stops, with no network call.
        if (!wallet.hasWallet()) { _ui.value = _ui.value.copy(ords = emptyList(), loadingOrds = false); return }
        _ui.value = _ui.value.copy(loadingOrds = true)
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { wallet.ordinalsHeld() }
                // Drop a saved avatar that is no longer among the pictures held.
                val a = wallet.avatar()
                // An avatar key is "txid_vout", for example "abc_0". Tokens never count as its
                // holder.
                if (a.isNotEmpty() && list.none { !it.token && "${it.txid}_${it.vout}" == a }) { avatarFile().delete(); wallet.saveAvatar("") }
                _ui.value = _ui.value.copy(ords = list, loadingOrds = false, avatar = wallet.avatar())
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(status = e.message ?: "ordinals failed", loadingOrds = false)
            }
        }
    }

    /**
     * Send one of your ordinals, found on the loaded list by txid and vout.
     */
    fun sendOrd(txid: String, vout: Int, dest: String, amount: String) {
        // Only the loaded list is searched, so an ordinal is not found until loadOrds() has run.
        val ord = _ui.value.ords.firstOrNull { it.txid == txid && it.vout == vout }
            ?: return run { _ui.value = _ui.value.copy(status = "that ordinal is not on this list") }
        // The message is built before sending, while the lot is still known. An empty amount reads
        // as the lot's whole amt, and the label falls back from name to sym to title.
        val done = if (ord.token) "Sent ${amount.trim().ifEmpty { ord.amt }} ${ord.name.ifEmpty { ord.sym.ifEmpty { ord.title } }}. Any remainder stays on this phone."
                   else "Sent picture"
        work("Sending ordinal…") {
            val id = wallet.sendOrdinal(ord, dest, amount)
            paint(status = done, lastTx = id)
            _ui.value = _ui.value.copy(sentTick = _ui.value.sentTick + 1)
            // Reload the list; the sent lot is gone from it.
            val held = wallet.ordinalsHeld()
            _ui.value = _ui.value.copy(ords = held)
            loadBal()
        }
    }

    /**
     * Recent on-chain activity, up to `limit` rows.
     */
    fun loadHistory(limit: Int) {
        // The requested limit is recorded even when there is no wallet to read.
        if (!wallet.hasWallet()) { _ui.value = _ui.value.copy(history = emptyList(), historyLimit = limit, loadingHistory = false); return }
        _ui.value = _ui.value.copy(historyLimit = limit, loadingHistory = true)
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { wallet.history(limit) }
                _ui.value = _ui.value.copy(history = list, historyLimit = limit, loadingHistory = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(status = e.message ?: "history failed", loadingHistory = false)
            }
        }
    }

    /** Use a held picture as the avatar; picking the current one clears it. A token is not a picture. */
    fun useAvatar(txid: String, vout: Int) {
        val ord = _ui.value.ords.firstOrNull { it.txid == txid && it.vout == vout } ?: return
        if (ord.token) return
        // The key must match the "txid_vout" form that loadOrds() checks against.
        val key = "${txid}_$vout"
        if (wallet.avatar() == key) {
            avatarFile().delete()
            wallet.saveAvatar("")
            paint(status = "Avatar cleared")
            return
        }
        viewModelScope.launch {
            // The cached thumbnail is tried before a network load. If both return null, nothing is
            // saved.
            val bytes = withContext(Dispatchers.IO) { Net.thumbPeek(ord.icon) ?: Net.thumbLoad(ord.icon) }
            if (bytes == null) {
                _ui.value = _ui.value.copy(status = "that picture is not ready yet")
                return@launch
            }
            // The bytes are written before the key is saved.
            withContext(Dispatchers.IO) { avatarFile().writeBytes(bytes) }
            wallet.saveAvatar(key)
            paint(status = "Avatar set")
        }
    }

    /** Where the avatar picture's bytes are kept. */
    fun avatarFile(): File = File(getApplication<Application>().filesDir, "avatar.bin")

    fun setDisp(unit: String) {
        // Any value other than "bsv" is stored as "sats".
        val u = if (unit == "bsv") "bsv" else "sats"
        wallet.saveDisp(u)
        _ui.value = _ui.value.copy(dispUnit = u)
    }

    fun toggleSeed() { _ui.value = _ui.value.copy(revealSeed = !_ui.value.revealSeed) }

    fun wipe() {
        wallet.wipe()
        // Stop the door worker too; there is no wallet left for it.
        val ctx = getApplication<Application>()
        // The wallet is wiped first, then the door and its service are stopped.
        PhoneDoor.stop()
        ctx.stopService(Intent(ctx, LinkDoorService::class.java))
        // A fresh UiState drops everything shown before, including ords, history and the balance.
        _ui.value = UiState(ready = true, hasWallet = false, status = "Wiped from this phone")
    }

    // ─── door foreground worker ──────────────────────────────
    /**
     * Start the door worker once the wallet exists and is open. Called from every transition that opens the wallet (init-with-wallet, create, restore).
     */
    private fun armDoor() {
        if (!wallet.hasWallet() || !wallet.isOpen) return
        val ctx = getApplication<Application>()
        ContextCompat.startForegroundService(ctx, Intent(ctx, LinkDoorService::class.java))
    }

    private suspend fun loadBal(status: String = "Balance from WhatsOnChain") {
        // Sync the names on this wallet first; a failure there does not stop the balance read.
        try { wallet.syncLabels() } catch (_: Exception) {}
        val balance = try { wallet.balance() }
        catch (e: Exception) { paint(status = e.message ?: "balance failed"); return }
        paint(status = status, balanceSats = balance, wroteBalance = true)
    }

    /** `wroteBalance` says whether `balanceSats` replaces the shown balance, even when it is null. */
    private fun paint(showBackup: String? = null, status: String? = null,
                      lastTx: String? = null, balanceSats: Long? = null,
                      wroteBalance: Boolean = false) {
        val has = wallet.hasWallet()
        // With no wallet, every wallet field resets to empty. busy is always cleared here.
        _ui.update { s -> s.copy(
            ready = true, hasWallet = has,
            showBackup = showBackup ?: s.showBackup,
            paymailLine = if (has) wallet.paymailLine() else "",
            aliases = if (has) wallet.aliases() else emptyList(),
            messengerAddress = if (has) wallet.messenger.address else "",
            identityAddress = if (has) wallet.identity.address else "",
            ordinalsAddress = if (has) wallet.ordinals.address else "",
            balanceSats = if (wroteBalance) balanceSats else s.balanceSats,
            status = status ?: s.status,
            busy = false,
            lastTx = lastTx ?: s.lastTx,
            backupWords = if (has) wallet.backupWords() else "",
            avatar = if (has) wallet.avatar() else "",
            dispUnit = if (has) wallet.disp() else "sats",
            addrIndex = if (has) wallet.addrIndex() else 0,
            messengerAddresses = if (has) wallet.messengerAddresses() else emptyList()
        ) }
    }

    // The same note shows while switching and after the balance read.
    fun prevAddr() = switchAddr("Previous longcode") { wallet.prevAddr() }
    fun nextAddr() = switchAddr("Next longcode") { wallet.nextAddr() }
    fun newAddr() = switchAddr("New longcode") { wallet.newAddr() }
    fun useAddr(index: Int) = switchAddr("Using this longcode") { wallet.selectAddr(index) }

    /**
     * Switch the address, then read the balance on it. Does nothing while the wallet is not open.
     */
    private fun switchAddr(done: String, op: () -> Unit) {
        if (!wallet.isOpen) return
        // The same note stays on the status line after the balance read.
        work(done) { op(); loadBal(done) }
    }

    /**
     * busy is set before launching. On success the op's paint() clears it, and on failure the
     * catch does.
     */
    private fun work(msg: String, op: suspend () -> Unit) {
        // IO dispatcher: the wallet calls block on the network and must not freeze the screen.
        _ui.value = _ui.value.copy(busy = true, status = msg)
        viewModelScope.launch {
            try { withContext(Dispatchers.IO) { op() } }
            catch (e: Exception) { _ui.value = _ui.value.copy(busy = false, status = e.message ?: "failed") }
        }
    }
}
