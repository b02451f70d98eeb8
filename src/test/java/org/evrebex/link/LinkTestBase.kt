package org.evrebex.link

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Job
import org.evrebex.link.stubs.StandInKeyStore
import org.evrebex.link.wallet.Hd
import org.evrebex.link.wallet.KeyAddr
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric against the running stand-ins of stubs/: the keystore is
 * registered and the process's one wallet is let go before each test, so each test's wallet is new.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LinkTestBase {
    val app get() = RuntimeEnvironment.getApplication() as LinkApp
    val wallet get() = LinkSession.attach(app)

    @Before fun freshWallet() {
        StandInKeyStore.install()
        forgetWallet()
    }

    @After fun closeDoor() { PhoneDoor.stop() }

    /** As after a restart of the app: the next attach makes the wallet anew from its Store. */
    fun forgetWallet() {
        LinkSession::class.java.getDeclaredField("held").apply { isAccessible = true }.set(LinkSession, null)
    }

    /** Runs the main looper until [cond] holds, failing after [seconds]. */
    fun until(what: String, seconds: Int = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The launcher activity, started from the manifest's launch intent. */
    fun launch(): Activity = Robolectric.buildActivity(LinkActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /** Every view of the screen, in layout order. */
    fun Activity.views(): List<View> {
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window.decorView)
    }

    fun newVm() = LinkViewModel(app).also { vm -> until("ready") { vm.ui.value.ready } }

    /** A new wallet made through Create, its backup words dismissed and its balance read. */
    fun created(): LinkViewModel = newVm().apply {
        create(); until("backup words") { ui.value.showBackup.isNotEmpty() }
        dismissBackup(); settled(this)
    }

    /** Waits for the screen's work to end: only its two collectors of door asks and notes still run. */
    fun settled(vm: LinkViewModel) =
        until("work to end") { vm.viewModelScope.coroutineContext[Job]!!.children.count { it.isActive } == 2 }

    /** Someone else's key, with no wallet of its own here. */
    fun stranger(): KeyAddr = Hd.derive(Hd.master(ByteArray(64).also { SecureRandom().nextBytes(it) }), Hd.ACCT_MESSENGER, 0)

    /** A control of the server stand-in: pay, picture, token or mine. */
    fun control(what: String, vararg args: Pair<String, Any>): JSONObject =
        post("https://api.whatsonchain.com/control/$what", JSONObject(args.toMap()).toString()).second

    /** The coins the chain stand-in holds for [address], confirmed and in the mempool. */
    fun coinsOf(address: String): List<JSONObject> = listOf("unspent", "unconfirmed/unspent").flatMap {
        val rows = JSONArray(get("https://api.whatsonchain.com/v1/bsv/main/address/$address/$it"))
        (0 until rows.length()).map { i -> rows.getJSONObject(i) }
    }

    fun tx(txid: String) = JSONObject(get("https://api.whatsonchain.com/v1/bsv/main/tx/$txid"))

    fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

    /** POSTs JSON and returns the answer's code and JSON body. */
    fun post(url: String, json: String): Pair<Int, JSONObject> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.readTimeout = 120_000
        c.outputStream.use { it.write(json.toByteArray()) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to JSONObject(body)
    }
}
