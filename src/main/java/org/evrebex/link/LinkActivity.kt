/*
 * Builds the wallet's whole screen in code inside one ScrollView and wires each control to a
 * LinkViewModel call. It redraws the screen from every UiState it collects from vm.ui on a
 * main-thread scope. show() sets the plain views on each state, but rebuilds the address buttons,
 * avatar, ordinals and history only when their inputs change, which the shown* fields track. The
 * view model comes from sharedModel, so re-creating the activity in the same Application reuses
 * it. The collector runs until onDestroy cancels the scope.
 */
package org.evrebex.link

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.evrebex.link.wallet.Money
import org.evrebex.link.wallet.Net

/**
 * The app's one screen: shows each UiState that LinkViewModel emits, and hands every control to
 * the LinkViewModel member of the same purpose. Views are built in code.
 */
class LinkActivity : Activity() {
    /**
     * MainScope dispatches on the main thread, so show() can touch views directly.
     */
    private val scope = MainScope()
    /**
     * Set first in onCreate, before any listener that calls it can fire.
     */
    private lateinit var vm: LinkViewModel

    private lateinit var status: TextView
    private lateinit var busy: ProgressBar
    private lateinit var notice: TextView
    private lateinit var settings: LinearLayout
    private lateinit var ask: LinearLayout
    private lateinit var askText: TextView
    private lateinit var start: LinearLayout
    private lateinit var held: LinearLayout
    private lateinit var backup: LinearLayout
    private lateinit var backupText: TextView
    private lateinit var balance: TextView
    private lateinit var longcode: TextView
    private lateinit var longcodes: LinearLayout
    private lateinit var keys: TextView
    private lateinit var names: TextView
    private lateinit var seedButton: Button
    private lateinit var seed: TextView
    private lateinit var lastTx: TextView
    private lateinit var avatar: ImageView
    private lateinit var ords: LinearLayout
    private lateinit var history: LinearLayout

    /**
     * The ordinals list and loading flag last drawn. Rebuilding a lot's rows makes new EditTexts
     * and drops what was typed in them, so show() redraws only when this pair changes.
     */
    private var shownOrds: Pair<List<Net.OrdLot>, Boolean>? = null
    private var shownAddresses: List<String>? = null
    private var shownHistory: Pair<List<Net.HistRow>, Boolean>? = null
    /**
     * Null at start, so the first show() always reads the avatar file.
     */
    private var shownAvatar: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = sharedModel(application)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(root) })

        root.addView(row(
            ImageView(this).apply { setImageResource(R.drawable.link_logo) },
            TextView(this).apply { setText(R.string.app_name); textSize = 22f },
            ImageButton(this).apply {
                setImageResource(R.drawable.link_cog); contentDescription = "Settings"
                // Shows or hides the settings column, which starts hidden.
                setOnClickListener { settings.visibility = if (settings.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
            }))
        settings = column(
            CheckBox(this).apply {
                // isChecked is set before the listener is attached, so the initial value is not
                // written back to LinkPrefs.
                text = "Open the door at boot"; isChecked = LinkPrefs.autoOn(this@LinkActivity)
                setOnCheckedChangeListener { _, on -> LinkPrefs.setAutoOn(this@LinkActivity, on) }
            },
            CheckBox(this).apply {
                text = "Auto S-Phone"; isChecked = LinkPrefs.autoSphone(this@LinkActivity)
                setOnCheckedChangeListener { _, on -> LinkPrefs.setAutoSphone(this@LinkActivity, on) }
            }).apply { visibility = View.GONE }
        busy = ProgressBar(this).apply { isIndeterminate = true }
        status = TextView(this)
        notice = TextView(this).apply {
            // Reads the link from the current state at tap time. An empty link makes the tap do
            // nothing.
            setOnClickListener { vm.ui.value.link.takeIf { it.isNotEmpty() }?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
        }
        askText = TextView(this)
        // The two answers go to answerDoor. show() hides this column whenever ui.ask is null.
        ask = column(askText, row(button("Yes") { vm.answerDoor(true) }, button("No") { vm.answerDoor(false) }))
        root.addView(column(settings, busy, status, notice, ask))

        val words = edit("12 backup words")
        // Restore reads the words field when tapped, not when built.
        start = column(button("Create") { vm.create() }, words, button("Restore") { vm.restore(words.text.toString()) })
        root.addView(start)

        backupText = TextView(this)
        backup = column(TextView(this).apply { text = "Write these words down:" }, backupText,
            button("I wrote them down") { vm.dismissBackup() })
        balance = TextView(this).apply { textSize = 18f }
        longcode = TextView(this)
        longcodes = column()
        keys = TextView(this)
        names = TextView(this)
        seedButton = button("Show seed") { vm.toggleSeed() }
        seed = TextView(this)
        lastTx = TextView(this)
        avatar = ImageView(this)
        val dest = edit("Destination: 1-address or paymail")
        val amount = edit("Amount")
        val inBsv = CheckBox(this).apply { text = "Amount in BSV" }
        val name = edit("Name to claim")
        // The History button falls back to 25 when this field is blank or not a number.
        val limit = edit("How many rows").apply { inputType = InputType.TYPE_CLASS_NUMBER; setText("25") }
        ords = column()
        history = column()
        // Everything for an existing wallet. show() makes it visible only when hasWallet is true.
        held = column(
            backup, avatar, balance,
            row(button("Refresh") { vm.refresh() }, button("sats") { vm.setDisp("sats") }, button("BSV") { vm.setDisp("bsv") }),
            longcode,
            row(button("Previous") { vm.prevAddr() }, button("Next") { vm.nextAddr() }, button("New") { vm.newAddr() }),
            longcodes, keys, names,
            dest, amount, inBsv,
            button("Send") { vm.send(dest.text.toString(), amount.text.toString(), inBsv.isChecked) },
            lastTx,
            name, button("Claim") { vm.claim(name.text.toString()) },
            button("Ordinals") { vm.loadOrds() }, ords,
            limit, button("History") { vm.loadHistory(limit.text.toString().toIntOrNull() ?: 25) }, history,
            seedButton, seed,
            button("Wipe") { vm.wipe() })
        root.addView(held)

        // Each emission runs show() on the main thread for as long as scope lives.
        scope.launch { vm.ui.collect { show(it) } }
    }

    override fun onDestroy() {
        // Cancelled before super so no show() runs against a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun show(ui: UiState) {
        busy.visibility = if (ui.busy) View.VISIBLE else View.GONE
        status.text = ui.status
        notice.text = ui.notice
        ask.visibility = if (ui.ask != null) View.VISIBLE else View.GONE
        askText.text = ui.ask?.let { "${it.title}\n${it.body}" } ?: ""
        // Create and Restore wait for ready, so they are not offered before the model knows
        // whether a wallet exists.
        start.visibility = if (ui.ready && !ui.hasWallet) View.VISIBLE else View.GONE
        held.visibility = if (ui.hasWallet) View.VISIBLE else View.GONE
        // Without a wallet, held's children keep their old values but stay hidden.
        if (!ui.hasWallet) return

        backup.visibility = if (ui.showBackup.isNotEmpty()) View.VISIBLE else View.GONE
        backupText.text = ui.showBackup
        // A null balance reads as "not read yet", not as zero.
        balance.text = "Balance: " + (ui.balanceSats?.let { amount(it, ui.dispUnit) } ?: "not read yet")
        // addrIndex is zero-based: index 0 of three addresses shows "Longcode 1 of 3".
        longcode.text = "Longcode ${ui.addrIndex + 1} of ${ui.messengerAddresses.size}: ${ui.messengerAddress}"
        // Compared by list equality. Each rebuilt button calls useAddr with its own index.
        if (ui.messengerAddresses != shownAddresses) {
            shownAddresses = ui.messengerAddresses
            longcodes.removeAllViews()
            // Without isAllCaps = false, the Button would draw the address in capitals.
            ui.messengerAddresses.forEachIndexed { i, a -> longcodes.addView(button("${i + 1}: $a") { vm.useAddr(i) }.apply { isAllCaps = false }) }
        }
        keys.text = "Identity: ${ui.identityAddress}\nOrdinals: ${ui.ordinalsAddress}"
        names.text = "Paymail: ${ui.paymailLine}"
        seedButton.text = if (ui.revealSeed) "Hide seed" else "Show seed"
        seed.text = if (ui.revealSeed) ui.backupWords else ""
        lastTx.text = if (ui.lastTx.isNotEmpty()) "Last txid: ${ui.lastTx}" else ""
        if (ui.avatar != shownAvatar) {
            shownAvatar = ui.avatar
            val picture = vm.avatarFile()
            // An empty avatar or a missing file clears the picture.
            avatar.setImageBitmap(if (ui.avatar.isNotEmpty() && picture.exists()) BitmapFactory.decodeFile(picture.path) else null)
        }
        // The pair equals only when both the list contents and the loading flag match.
        if (ui.ords to ui.loadingOrds != shownOrds) {
            shownOrds = ui.ords to ui.loadingOrds
            ords.removeAllViews()
            if (ui.loadingOrds) ords.addView(TextView(this).apply { text = "Loading ordinals…" })
            for (lot in ui.ords) ords.addView(lotRow(lot))
        }
        if (ui.history to ui.loadingHistory != shownHistory) {
            shownHistory = ui.history to ui.loadingHistory
            history.removeAllViews()
            if (ui.loadingHistory) history.addView(TextView(this).apply { text = "Loading history…" })
            for (h in ui.history) history.addView(TextView(this).apply {
                // A null sent flag means neither direction, shown as "Moved".
                val what = when (h.sent) { true -> "Sent to"; false -> "Received from"; null -> "Moved" }
                // time is in seconds, and Date takes milliseconds: 1_700_000_000 becomes
                // 1_700_000_000_000. Zero or below reads as "pending".
                val time = if (h.time > 0) DateFormat.getDateTimeInstance().format(Date(h.time * 1000)) else "pending"
                text = "$what ${h.peer.ifEmpty { "?" }}, $time\n${h.txid}"
            })
        }
    }

    /** One lot of the ordinals list: send it, and for a picture use it as the avatar. */
    private fun lotRow(lot: Net.OrdLot): View {
        val dest = edit("Send to")
        val amount = edit("How many (blank: all)")
        // Only token lots pass the typed amount; other lots always pass an empty amount.
        val send = button("Send") { vm.sendOrd(lot.txid, lot.vout, dest.text.toString(), if (lot.token) amount.text.toString() else "") }
        val label = TextView(this).apply { text = if (lot.token) "${lot.title}: ${lot.amt}" else lot.title }
        // Token lots get the amount field; other lots get "Use as avatar" instead.
        return if (lot.token) column(label, dest, amount, send)
        else column(label, dest, send, button("Use as avatar") { vm.useAvatar(lot.txid, lot.vout) })
    }

    /**
     * Only "bsv" converts. An empty result from satsToBsv shows as "0 BSV", and any other unit
     * shows raw sats.
     */
    private fun amount(sats: Long, unit: String) =
        if (unit == "bsv") "${Money.satsToBsv(sats).ifEmpty { "0" }} BSV" else "$sats sats"

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun edit(hint: String) = EditText(this).apply { this.hint = hint }

    private fun row(vararg views: View) = group(LinearLayout.HORIZONTAL, views)

    private fun column(vararg views: View) = group(LinearLayout.VERTICAL, views)

    private fun group(orientation: Int, views: Array<out View>) = LinearLayout(this).apply {
        this.orientation = orientation
        // Every child gets WRAP_CONTENT in both directions.
        views.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }

    private companion object {
        /**
         * The model cached with the Application it was made for. sharedModel reuses it only for
         * that same instance.
         */
        private var shared: Pair<Application, LinkViewModel>? = null

        /** One LinkViewModel for the application, kept across the activity's restarts. */
        fun sharedModel(app: Application): LinkViewModel =
            shared?.takeIf { it.first === app }?.second ?: LinkViewModel(app).also { shared = app to it }
    }
}
