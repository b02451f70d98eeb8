package org.evrebex.link

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2-14, each through LinkViewModel as the screen holds it, against the stand-ins. */
class WalletJobsTest : LinkTestBase() {

    @Test fun createShowsWordsThenAddressesAndBalance() {
        val vm = newVm()
        assertFalse(vm.ui.value.hasWallet)
        vm.create()
        until("backup words") { vm.ui.value.showBackup.isNotEmpty() }
        assertEquals(12, vm.ui.value.showBackup.split(" ").size)
        vm.dismissBackup()
        settled(vm)
        with(vm.ui.value) {
            assertEquals("", showBackup)
            assertTrue(hasWallet)
            assertTrue(messengerAddress.startsWith("1") && identityAddress.startsWith("1") && ordinalsAddress.startsWith("1"))
            assertEquals(0L, balanceSats)
            assertEquals("Balance from WhatsOnChain", status)
        }
    }

    @Test fun restoreGivesTheSameWalletAndRefusesAMistypedWord() {
        val vm = created()
        val words = vm.ui.value.backupWords
        val before = vm.ui.value
        vm.wipe()
        vm.restore(words.replaceBefore(' ', "abandn"))
        settled(vm)
        assertEquals("that seed is not a valid 12-word backup", vm.ui.value.status)
        assertFalse(vm.ui.value.hasWallet)
        vm.restore(words.uppercase())
        settled(vm)
        with(vm.ui.value) {
            assertEquals(before.messengerAddress, messengerAddress)
            assertEquals(before.identityAddress, identityAddress)
            assertEquals(before.ordinalsAddress, ordinalsAddress)
        }
    }

    @Test fun balanceCountsConfirmedAndMempoolCoins() {
        val vm = created()
        val addr = vm.ui.value.messengerAddress
        control("pay", "address" to addr, "sats" to 7000)
        control("mine")
        control("pay", "address" to addr, "sats" to 5000)
        vm.refresh(); settled(vm)
        assertEquals(12_000L, vm.ui.value.balanceSats)
    }

    @Test fun sendBroadcastsAndTakesAmountAndFee() {
        val vm = created()
        control("pay", "address" to vm.ui.value.messengerAddress, "sats" to 10_000)
        val bob = stranger()
        vm.send(bob.address, "3000", false); settled(vm)
        assertEquals("Balance from WhatsOnChain", vm.ui.value.status)
        assertTrue(vm.ui.value.lastTx.matches(Regex("[0-9a-f]{64}")))
        assertEquals(10_000L - 3000 - 23, vm.ui.value.balanceSats)
        assertEquals(listOf(3000L), coinsOf(bob.address).map { it.getLong("value") })
        // A second phone restored from the same words, which read the coins before that send:
        // its send of the coin already spent is refused as a conflict, not shown as sent.
        forgetWallet()
        with(newVm()) { settled(this); send(bob.address, "1000", false); settled(this)
            assertEquals(" 400 258: txn-mempool-conflict", ui.value.status) }
        // BSV amounts, and a paymail name resolved through the relay.
        post("https://relay.example/api/paymail/claim", """{"alias":"bob${bob.address.takeLast(6).lowercase()}",
            "pubkey":"${bob.pubHex}","address":"${bob.address}","":"sig"}""")
        vm.send("bob${bob.address.takeLast(6)}@relay.example", "0.00001", true); settled(vm)
        assertEquals(listOf(3000L, 1000L), coinsOf(bob.address).map { it.getLong("value") })
        vm.send(bob.address, "12x", false)
        assertEquals("Need a sat amount", vm.ui.value.status)
        vm.send(bob.address, "0.000000001", true)
        assertEquals("Need a BSV amount, up to 8 decimal places", vm.ui.value.status)
        vm.send(bob.address, "1000000", false); settled(vm)
        assertEquals("not enough funds", vm.ui.value.status)
    }

    @Test fun sendChoosesConfirmedCoinsFirstAndMakesNoDustChange() {
        val vm = created()
        val addr = vm.ui.value.messengerAddress
        val confirmed = control("pay", "address" to addr, "sats" to 1020).getString("txid")
        control("mine")
        control("pay", "address" to addr, "sats" to 50_000)
        vm.send(stranger().address, "1000", false); settled(vm)
        // The confirmed coin alone covers 1000 and a one-output fee of 20 exactly: no change.
        val sent = tx(vm.ui.value.lastTx)
        assertEquals(confirmed, sent.getJSONArray("").getJSONObject(0).getString("txid"))
        assertEquals(1, sent.getJSONArray("vout").length())
        // Refusals of a destination that is neither an address nor a paymail, or an unknown name.
        vm.send("not an address!", "1000", false); settled(vm)
        assertEquals("use a 1-address or an @paymail.example paymail", vm.ui.value.status)
        vm.send("nobody-here", "1000", false); settled(vm)
        assertEquals("unknown paymail", vm.ui.value.status)
    }

    @Test fun payPhoneClampsTollAndFeeRate() {
        val vm = created()
        control("pay", "address" to vm.ui.value.messengerAddress, "sats" to 10_000)
        val dest = stranger().address
        val txid = wallet.payPhone(dest, "note", 5000, "", 5000)
        // tag 1, toll clamped to 1000, the note, change: 276 bytes at the clamped 1000 sat/kb is 276 sats.
        val outs = tx(txid).getJSONArray("vout")
        assertEquals(listOf("0.00000001", "0.00001", "0", "0.00008723"),
            (0 until outs.length()).map { outs.getJSONObject(it).getString("value") })
    }

    @Test fun claimRegistersANameAndMergesTheRelaysLabels() {
        val vm = created()
        val name = "ann" + vm.ui.value.identityAddress.takeLast(8).lowercase()
        vm.claim(" "); settled(vm)
        assertEquals("need a name", vm.ui.value.status)
        vm.claim(name.uppercase()); settled(vm)
        assertEquals("Claimed $name@paymail.example. This name pays the address on this wallet.", vm.ui.value.status)
        assertEquals(listOf(name), vm.ui.value.aliases)
        // The same words on a new phone: the names come back from the relay with the balance read.
        val words = vm.ui.value.backupWords
        vm.wipe(); vm.restore(words); settled(vm)
        until("names") { vm.ui.value.aliases == listOf(name) }
        assertEquals("$name@paymail.example", vm.ui.value.paymailLine)
        // Another wallet can't take it.
        vm.wipe(); vm.create(); settled(vm)
        vm.claim(name); settled(vm)
        assertEquals("that name is taken", vm.ui.value.status)
    }

    @Test fun ordinalsListSendAndAvatar() {
        val vm = created()
        val ords = vm.ui.value.ordinalsAddress
        control("pay", "address" to vm.ui.value.messengerAddress, "sats" to 10_000)
        control("token", "address" to ords, "amt" to "100", "name" to "Gold")
        val png = ByteArray(40) { it.toByte() }
        val bare = control("picture", "address" to ords, "type" to "image/png", "hex" to png.joinToString("") { "%02x".format(it) })
        val listed = control("picture", "address" to ords, "type" to "image/png", "hex" to "00", "indexed" to true)
        control("mine")
        vm.loadOrds(); settled(vm)
        val token = vm.ui.value.ords.single { it.token }
        assertEquals("100" to "Gold", token.amt to token.name)
        val picture = vm.ui.value.ords.single { it.txid == bare.getString("txid") }
        assertFalse(picture.token)
        assertEquals(3, vm.ui.value.ords.size)

        // Job 10: the bare picture's bytes are ready; the indexed one's are not.
        vm.useAvatar(picture.txid, 0)
        until("avatar") { vm.ui.value.avatar.isNotEmpty() }
        assertEquals("${picture.txid}_0", vm.ui.value.avatar)
        assertArrayEquals(png, File(app.filesDir, "avatar.bin").readBytes())
        vm.useAvatar(picture.txid, 0)
        assertEquals("Avatar cleared", vm.ui.value.status)
        assertFalse(File(app.filesDir, "avatar.bin").exists())
        vm.useAvatar(listed.getString("txid"), 0)
        until("not ready") { vm.ui.value.status == "that picture is not ready yet" }

        // Job 8: part of the token, then the picture whole.
        val bob = stranger()
        vm.sendOrd(token.txid, token.vout, bob.address, "40"); settled(vm)
        assertEquals(listOf("60"), vm.ui.value.ords.filter { it.token }.map { it.amt })
        vm.sendOrd(picture.txid, picture.vout, bob.address, ""); settled(vm)
        assertEquals("Balance from WhatsOnChain", vm.ui.value.status)
        assertTrue(vm.ui.value.ords.none { it.txid == picture.txid })
        assertEquals(2, coinsOf(bob.address).size)
    }

    @Test fun historyListsRecentRowsUpToTheLimit() {
        val vm = created()
        control("pay", "address" to vm.ui.value.messengerAddress, "sats" to 10_000)
        control("mine")
        val bob = stranger().address
        vm.send(bob, "2000", false); settled(vm)
        vm.loadHistory(1); settled(vm)
        assertEquals(1, vm.ui.value.history.size)
        vm.loadHistory(25); settled(vm)
        val (sent, received) = vm.ui.value.history
        assertEquals(listOf(true, false), listOf(sent.sent, received.sent))
        assertEquals(bob, sent.peer)
        assertTrue(sent.time > 0 && received.time > 0)
    }

    @Test fun displayUnitIsSavedAndRevealShowsTheSeed() {
        val vm = created()
        vm.setDisp("bsv")
        assertEquals("bsv", vm.ui.value.dispUnit)
        forgetWallet()
        assertEquals("bsv", newVm().ui.value.dispUnit)
        vm.setDisp("anything")
        assertEquals("sats", vm.ui.value.dispUnit)
        // Job 12
        assertFalse(vm.ui.value.revealSeed)
        vm.toggleSeed()
        assertTrue(vm.ui.value.revealSeed)
        assertEquals(12, vm.ui.value.backupWords.split(" ").size)
        vm.toggleSeed()
        assertFalse(vm.ui.value.revealSeed)
    }

    @Test fun longcodesStepWithinTheirLimits() {
        val vm = created()
        val first = vm.ui.value.messengerAddress
        vm.prevAddr(); settled(vm)
        assertEquals("no previous longcode", vm.ui.value.status)
        vm.nextAddr(); settled(vm)
        assertEquals("no next longcode", vm.ui.value.status)
        vm.newAddr(); settled(vm)
        assertEquals("New longcode", vm.ui.value.status)
        assertEquals(1, vm.ui.value.addrIndex)
        assertEquals(2, vm.ui.value.messengerAddresses.size)
        assertNotEquals(first, vm.ui.value.messengerAddress)
        vm.prevAddr(); settled(vm)
        assertEquals(first, vm.ui.value.messengerAddress)
        vm.useAddr(1); settled(vm)
        assertEquals(vm.ui.value.messengerAddresses[1], vm.ui.value.messengerAddress)
        vm.useAddr(2); settled(vm)
        assertEquals("that longcode is not on this wallet", vm.ui.value.status)
        repeat(99) { wallet.newAddr() }
        vm.newAddr(); settled(vm)
        assertEquals("this wallet already has 101 longcodes", vm.ui.value.status)
    }
}
