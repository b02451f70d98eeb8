/*
 * Robolectric tests of the door service, the boot receiver, AskBus and the door's three paths,
 * driven the way another app would drive them. HTTP posts run on background futures while the main
 * thread answers asks through the view model's UiState. until() idles the main looper, so the view
 * model's collectors advance while the tests wait.
 */
package org.evrebex.link

import android.app.NotificationManager
import android.content.Intent
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.CompletableFuture
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.evrebex.link.wallet.Secp
import org.evrebex.link.wallet.hexToBytes
import org.evrebex.link.wallet.sha256d
import org.evrebex.link.wallet.sha512
import org.evrebex.link.wallet.toHex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.math.BigInteger
import java.util.Base64

/** Jobs 13 and 16-21: the door service, boot, asks and the door's three requests. */
class DoorJobsTest : LinkTestBase() {
    /**
     * nextStartedService removes what it returns, so each call sees the next start.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService
    /**
     * A connect succeeds only while the door's server socket is bound.
     */
    private fun doorOpen() = try { Socket("127.0.0.1", PhoneDoor.PORT).close(); true } catch (_: ConnectException) { false }

    /** A request to the door from another app, answered on its own thread. */
    private fun door(path: String, json: JSONObject) =
        CompletableFuture.supplyAsync { post("http://127.0.0.1:${PhoneDoor.PORT}$path", json.toString()) }

    /** The person answers the ask the screen shows. */
    private fun answer(vm: LinkViewModel, yes: Boolean): DoorAsk {
        until("an ask on the screen") { vm.ui.value.ask != null }
        // Returns the ask as shown, then answers it.
        return vm.ui.value.ask!!.also { vm.answerDoor(yes) }
    }

    @Test fun doorServiceRunsWithAWalletAndWipeStopsIt() {
        val vm = created()
        // Creating a wallet starts LinkDoorService.
        assertEquals(LinkDoorService::class.java.name, startedService()!!.component!!.className)
        val service = Robolectric.buildService(LinkDoorService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertTrue(doorOpen())
        // Started again with the wallet there, as after a restart of the app.
        forgetWallet(); PhoneDoor.stop()
        // The stored wallet alone should start the service again from a new view model.
        newVm()
        assertEquals(LinkDoorService::class.java.name, startedService()!!.component!!.className)
        // Job 13: wipe.
        PhoneDoor.start(app)
        vm.wipe()
        assertEquals("Wiped from this phone", vm.ui.value.status)
        assertFalse(vm.ui.value.hasWallet || wallet.hasWallet())
        until("the door to close", 5) { !doorOpen() }
        assertEquals(LinkDoorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun bootStartsTheDoorOnlyWhenAskedTo() {
        // autoOn is off by default, so boot starts nothing.
        LinkBoot().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(startedService())
        LinkPrefs.setAutoOn(app, true)
        // Even with autoOn set, an action other than boot completed is ignored.
        LinkBoot().onReceive(app, Intent(Intent.ACTION_MAIN))
        assertNull(startedService())
        LinkBoot().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LinkDoorService::class.java.name, startedService()!!.component!!.className)
    }

    @Test fun anAskIsShownNudgedAndAnsweredOnceAtATime() {
        val vm = created()
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val asked = CompletableFuture.supplyAsync { AskBus.ask(app, "Sign a message?", "hello") }
        until("the nudge") { notes.allNotifications.isNotEmpty() }
        // A second ask while one is pending returns false at once.
        assertFalse(AskBus.ask(app, "Another", "at once"))
        assertEquals(DoorAsk("Sign a message?", "hello"), answer(vm, true))
        assertTrue(asked.get())
        until("the ask to close") { vm.ui.value.ask == null }
        // Answering also cancels the nudge.
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test fun payACallNoteAskedOrAutomatic() {
        val vm = created()
        // Funds the messenger address with 10000 sats through the server control.
        control("pay", "address" to vm.ui.value.messengerAddress, "sats" to 10_000)
        PhoneDoor.start(app)
        val dest = stranger().address
        // Toll 0 and no oracle, so the door names 1 sat, matching the single 1-sat coin checked
        // below.
        val call = JSONObject().put("dest", dest).put("payload", "ring").put("feePerKb", 100).put("oracle", "").put("toll", 0)
        val refused = door("/pay", call)
        answer(vm, false)
        assertEquals(403 to "refused", refused.get().let { it.first to it.second.getString("error") })
        val paid = door("/pay", call)
        assertTrue(answer(vm, true).body.contains(dest))
        val (code, body) = paid.get()
        assertEquals(200, code)
        assertEquals(listOf(1L), coinsOf(dest).filter { it.getString("tx_hash") == body.getString("txid") }.map { it.getLong("value") })
        until("the note") { vm.ui.value.status == "Call paid" }
        assertEquals(10_000L - 1 - 25, vm.ui.value.balanceSats)          // the tag, 242 bytes at 100 sat/kb
        LinkPrefs.setAutoSphone(app, true)
        // With auto S-Phone on, no ask appears and the status becomes "S-Phone paid".
        assertEquals(200, door("/pay", call).get().first)
        until("the note") { vm.ui.value.status == "S-Phone paid" }
    }

    @Test fun signAnswersTheIdentityKeyAndAVerifyingSignature() {
        val vm = created()
        PhoneDoor.start(app)
        val signed = door("/sign", JSONObject().put("message", "héllo door"))
        assertTrue(answer(vm, true).body.contains("héllo door"))
        val (code, body) = signed.get()
        assertEquals(200, code)
        val pub = body.getString("pubkey")
        assertEquals(wallet.identity.pubHex, pub)
        val sig = Base64.getDecoder().decode(body.getString("sig"))
        val msg = "héllo door".toByteArray()
        // Signed-message digest: the byte 24 (prefix length), the prefix, one length byte (11 for
        // these UTF-8 bytes), the message, then double SHA-256.
        val digest = sha256d(byteArrayOf(24) + "Bitcoin Signed Message:\n".toByteArray() + msg.size.toByte() + msg)
        val v = ECDSASigner().apply { init(false, ECPublicKeyParameters(Secp.domain.curve.decodePoint(pub.hexToBytes()), Secp.domain)) }
        // The first 32 bytes are read as r and the next 32 as s.
        assertTrue(v.verifySignature(digest, BigInteger(1, sig.copyOf(32)), BigInteger(1, sig.copyOfRange(32, 64))))
    }

    @Test fun openASealMadeForTheIdentityKey() {
        val vm = created()
        PhoneDoor.start(app)
        // A BIE1 seal: magic, ephemeral key, AES-CBC body, HMAC over all before it.
        val eph = ByteArray(32) { (it + 7).toByte() }
        // Of km's 64 bytes, 0..16 is the IV, 16..32 the AES key and 32..64 the HMAC key.
        val km = sha512(Secp.ecdhCompressed(eph, wallet.identity.pub))
        val body = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(km.copyOfRange(16, 32), "AES"), IvParameterSpec(km.copyOf(16)))
        }.doFinal("meet at noon".toByteArray())
        val blob = "BIE1".toByteArray() + Secp.pubCompressed(eph) + body
        val seal = blob + Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(km.copyOfRange(32, 64), "HmacSHA256")) }.doFinal(blob)
        val opened = door("/open", JSONObject().put("seal", seal.toHex()))
        answer(vm, true)
        assertEquals(200 to "meet at noon", opened.get().let { it.first to it.second.getString("text") })
        // Changing the last MAC byte must make opening fail with 400.
        seal[seal.size - 1] = (seal.last() + 1).toByte()
        val broken = door("/open", JSONObject().put("seal", seal.toHex()))
        answer(vm, true)
        assertEquals(400 to "could not open", broken.get().let { it.first to it.second.getString("error") })
    }
}
