package org.evrebex.link.wallet

import android.util.Base64
import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Holds the HD keys for one seed and builds, signs and broadcasts its transactions.
 */
class Wallet(private val store: Store) {

    /**
     * Volatile because isOpen reads master without taking payLock.
     */
    @Volatile private var master: ExtKey? = null
    private var seed: ByteArray? = null
    private val payLock = Any()

    val isOpen: Boolean get() = master != null
    fun hasWallet(): Boolean = store.mnemonic().isNotEmpty()


    fun open() {
        synchronized(payLock) {
            val m = store.mnemonic()
            if (m.isEmpty()) error("no wallet")
            loadPhrase(m)
        }
    }

    fun create(): String {
        synchronized(payLock) {
            val m = Bip39.create12()
            store.saveMnemonic(m)
            loadPhrase(m)
            return m
        }
    }

    fun restore(words: String) {
        synchronized(payLock) {
            val m = Bip39.normalize(words)
            if (!Bip39.checksumOk(m)) error("that seed is not a valid 12-word backup")
            store.saveMnemonic(m)
            loadPhrase(m)
        }
    }

    /** Delete the seed from this device. Irreversible without the seed. */
    fun wipe() {
        synchronized(payLock) {
            // The seed bytes are zeroed before the reference is dropped, so the array no longer
            // holds the seed.
            seed?.fill(0)
            seed = null; master = null; phrase = ""
            store.wipe()
        }
    }

    fun alias(): String = store.alias()

    fun aliases(): List<String> = store.aliases()

    /** The signed profile picture reference. */
    fun avatar(): String = store.avatar()
    fun saveAvatar(key: String) = store.saveAvatar(key)

    /** The user's display-currency pick. */
    fun disp(): String = store.disp()
    fun saveDisp(unit: String) = store.saveDisp(unit)

    /**
     * Merges the relay's labels for this identity with the saved aliases, trimmed, lower-cased and sorted.
     */
    fun syncLabels(): List<String> {
        // If the relay fails, only the saved aliases are merged.
        val onFile = try { Net.labelsFor(identity.pubHex) } catch (_: Exception) { emptyList() }
        val merged = (store.aliases() + onFile).map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }.distinct().sorted()
        store.saveAliases(merged); return merged
    }

    /**
     * The stored index is clamped to 0..addrMax, so a stale value never points past the last
     * address.
     */
    fun addrIndex(): Int = store.addrIndex().coerceIn(0, store.addrMax()) // clamped into 0..addrMax
    fun addrMax(): Int = store.addrMax()

    /** Every address currently on this wallet, in order, for a picker. */
    fun messengerAddresses(): List<String> = (0..addrMax()).map { derive(Hd.ACCT_MESSENGER, it).address }

    /** Make [index] the live send/receive address; it must exist already. */
    fun selectAddr(index: Int) = synchronized(payLock) {
        val max = addrMax()
        if (index !in 0..max) error("that longcode is not on this wallet")
        store.saveAddr(index, max)
    }

    /** Step the live longcode back or forward; the keys themselves stay as they are. */
    fun prevAddr() = synchronized(payLock) {
        val i = addrIndex()
        if (i == 0) error("no previous longcode")
        store.saveAddr(i - 1, addrMax())
    }

    fun nextAddr() = synchronized(payLock) {
        val i = addrIndex(); val max = addrMax()
        if (i >= max) error("no next longcode")
        store.saveAddr(i + 1, max)
    }

    /** Mint the next longcode (up to 101) and make it the live address. */
    fun newAddr() = synchronized(payLock) {
        val max = addrMax()
        // Indices run 0..100, so 101 addresses at most.
        if (max >= 100) error("this wallet already has 101 longcodes")
        store.saveAddr(max + 1, max + 1)
    }

    fun paymailLine(): String =
        store.aliases().takeIf { it.isNotEmpty() }
            ?.joinToString("\n") { "$it@paymail.example" } ?: "(none claimed)"

    private var phrase = ""
    fun backupWords(): String = store.mnemonic()

    // ---- phrase and restore ----  
    private fun loadPhrase(m: String) {
        phrase = m; seed = Bip39.toSeed(m); master = Hd.master(seed!!)
    }

    private fun derive(account: Int, index: Int): KeyAddr =
        Hd.derive(master ?: error("wallet not open"), account, index)


    val messenger: KeyAddr get() = derive(Hd.ACCT_MESSENGER, addrIndex())

    val identity: KeyAddr get() = derive(Hd.ACCT_IDENTITY, 0)
    val ordinals: KeyAddr get() = derive(Hd.ACCT_ORDINALS, 0)

    val greet: KeyAddr get() = derive(Hd.ACCT_PHONE_GREET, 0)

    // ---- Ordinals, held on the ordinals key at 1 sat each ----

    fun history(limit: Int): List<Net.HistRow> = Net.addressHistory(messenger.address, limit)

    /** Lots held on the ordinals key. */
    fun ordinalsHeld(): List<Net.OrdLot> = Net.listOrdinals(ordinals.address)

    /** Send a held lot on chain to [destRaw]. A picture goes whole; a token sends [amountRaw] of its balance from
     * this lot with the remainder handed back to the ordinals key, and "" or "all" sends the whole lot. */
    fun sendOrdinal(lot: Net.OrdLot, destRaw: String, amountRaw: String): String = synchronized(payLock) {
        val dest = Net.ordinalDest(destRaw)
        val outputs = ArrayList<TxOut>()
        if (!lot.token) {
            if (amountRaw.isNotBlank() && !amountRaw.equals("all", true))
                error("a picture is sent whole")
            outputs.add(Tx.p2pkhOut(dest, 1L))                    // 1 goes to dest
        } else {
            val balance = whole(lot.amt)                          // what this lot holds
            val send = if (amountRaw.isBlank() || amountRaw.equals("all", true)) balance else whole(amountRaw)
            if (send.signum() <= 0) error("enter how many tokens to send")
            if (send > balance) error("this lot has ${lot.amt}")
            // Example: a lot holding 100 with amountRaw "40" yields 40 to dest and a second
            // envelope of 60 back to the ordinals address.
            outputs.add(TxOut(1, Tx.ordEnvelope(dest, transferJson(lot, send))))
            val change = balance - send                           // the remainder of this balance, where it was
            if (change.signum() > 0) outputs.add(TxOut(1, Tx.ordEnvelope(ordinals.address, transferJson(lot, change))))
        }
        val feeCarrier = outputs.size - 1
        val envBytes = outputs.map { it.script }
        // fund the miner fee from messenger coins, largest first
        val fuel = coins().sortedByDescending { it.value }
        if (fuel.isEmpty()) error("not enough funds for the miner fee")
        var picked = ArrayList<Utxo>()
        var fuelTotal = 0L
        run {
            var covered = false
            for (u in fuel) {
                picked.add(u); fuelTotal += u.value
                // The ordinal input brings 1 sat, which pays output 0; every further 1-sat output
                // must come from fuel, so feeCarrier adds that many sats. Example: a token send
                // with change has 2 outputs, so feeCarrier is 1.
                val need = Tx.minerFee(picked.size + 1, envBytes, true) + feeCarrier
                val needNoChg = Tx.minerFee(picked.size + 1, envBytes, false) + feeCarrier
                // Accept the picked coins once they exceed the fee with a change output, or equal
                // exactly the fee without one, in which case nothing is left over.
                if (fuelTotal > need || fuelTotal == needNoChg) { covered = true; break }
            }
            if (!covered) error("not enough funds for the miner fee")
            val need = Tx.minerFee(picked.size + 1, envBytes, true) + feeCarrier
            val needNoChg = Tx.minerFee(picked.size + 1, envBytes, false) + feeCarrier
            if (fuelTotal > need) outputs.add(Tx.p2pkhOut(messenger.address, fuelTotal - need))
            else if (fuelTotal != needNoChg) error("not enough funds for the miner fee")
        }
        val ordIn = Utxo(lot.txid, lot.vout, 1, ordinals)
        // The 1-sat lot goes in as input 0 so that, under ordinal first-in-first-out ordering, its
        // sat lines up with output 0, the destination.
        val inputs = ArrayList<TxIn>()
        inputs.add(TxIn(ordIn))
        picked.forEach { inputs.add(TxIn(it)) }
        val raw = Tx.signAndSerialize(inputs, outputs)
        val err = Net.broadcast(raw.toHex(), false)
        if (err.isNotEmpty()) error(err)
        val txidHex = Tx.txidHex(raw)
        noteSpend(picked, txidHex, outputs)
        txidHex
    }

    /** Whole-number amount from a money field: digits only. */
    private fun whole(raw: String): BigInteger {
        // Only plain digits pass, so signs, decimals and blanks are refused; BigInteger keeps
        // large token supplies from overflowing.
        val t = raw.trim()
        if (t.isEmpty() || t.any { !it.isDigit() }) error("amount must be a whole number")
        return BigInteger(t)
    }
    /** bsv-20 transfer document for [amt] of this lot's token. */
    private fun transferJson(lot: Net.OrdLot, amt: BigInteger): ByteArray {
        val o = JSONObject()
        o.put("p", "bsv-20"); o.put("op", "transfer"); o.put("id", lot.tokenId)
        // The amount is written as a decimal string, not a JSON number.
        o.put("amt", amt.toString())
        if (lot.name.isNotEmpty()) o.put("name", lot.name)
        if (lot.icon.isNotEmpty()) o.put("icon", lot.icon)
        if (lot.sym.isNotEmpty()) o.put("sym", lot.sym)
        if (lot.dec.isNotEmpty()) o.put("dec", lot.dec)
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    // ---- spend book and coins ----

    // Coins we spent ourselves are marked spent as soon as the send is accepted, and our own change is usable
    // the instant its txid is known, so sends can chain without waiting for a block.
    private val spent = HashSet<String>()
    private val held = HashSet<String>()
    private val born = ArrayList<Utxo>()
    private val lanes = ArrayList<Utxo>()
    // Lane pool: pieces made by our own splits, each able to fund one call alone.
    private val piece = 6000L
    private val pieceTop = 18000L        // largest value still used as a lane
    // Outputs of our own splits, kept out of the ordinary coin list
    private val reserved = HashSet<String>()
    // What the relay said about the last refused split
    private var poolNote = ""
    private class SignedPhone(val raw: ByteArray, val coin: Utxo, val outs: List<TxOut>)

    /** Spendable balance of the messenger, summed over exactly the coins sends draw from. */
    fun balance(): Long = coins().sumOf { it.value }

    fun send(destRaw: String, sats: Long): String = synchronized(payLock) {
        if (sats < 1) error("amount must be at least 1 sat")
        val dest = resolveDest(destRaw)
        // Confirmed coins go first, then the largest
        val pool = coins().sortedWith(compareBy<Utxo> { if (it.confirmed) 0 else 1 }.thenByDescending { it.value })
        if (pool.isEmpty()) error("not enough funds")
        val chosen = ArrayList<Utxo>()
        var total = 0L
        for (u in pool) { chosen.add(u); total += u.value
            // Stop once the inputs cover the amount plus a fee for two outputs, or match the
            // amount plus a one-output fee exactly, so no dust change is made.
            if (total >= sats + Tx.feeFor(chosen.size, 2) || total == sats + Tx.feeFor(chosen.size, 1)) break }
        val fee = if (total >= sats + Tx.feeFor(chosen.size, 2)) Tx.feeFor(chosen.size, 2) else Tx.feeFor(chosen.size, 1)
        if (total < sats + fee) error("not enough funds")
        val change = total - sats - fee
        val outs = ArrayList<TxOut>()
        outs.add(Tx.p2pkhOut(dest, sats))
        // Change below 1 sat makes no output; the leftover goes to the fee.
        if (change >= 1) outs.add(Tx.p2pkhOut(messenger.address, change))
        val inputs = chosen.map { TxIn(it) }
        val raw = Tx.signAndSerialize(inputs, outs)
        val err = Net.broadcast(raw.toHex(), false)
        if (err.isNotEmpty()) error(err)
        val txidHex = Tx.txidHex(raw)
        // Book the spend and our new change before we return
        noteSpend(chosen, txidHex, outs)
        txidHex
    }

    /*
     payPhone sends a call note: a 1-sat tag to the destination, an optional toll and oracle leg, and the payload
     in an OP_RETURN, all funded from a single lane or coin. The coin is picked and marked held under payLock,
     then the signed transaction is broadcast outside the lock.
     */
    fun payPhone(destRaw: String, payload: String, feePerKb: Int, oracleRaw: String, toll: Long = 0L): String {
        val payBytes = payload.toByteArray(Charsets.UTF_8)
        if (payBytes.size > 180_000) error("that call note is too long")
        val dest = resolveDest(destRaw)
        // no oracle leg when it is blank
        val oracleAddress = oracleRaw.trim().let { if (it.isEmpty()) "" else resolveDest(it) }
        // The toll is clamped to 0..1000 sats and the fee rate to 1..1000. Example: tag 1 + toll
        // 500 + oracle 1 gives need = 502 sats, plus the fee.
        val clamped = toll.coerceIn(0L, 1000L)
        val outs = ArrayList<TxOut>()
        outs.add(Tx.p2pkhOut(dest, 1L))                                           // the tag
        if (clamped > 0) outs.add(Tx.p2pkhOut(dest, clamped))                     // the toll
        if (oracleAddress.isNotEmpty()) outs.add(Tx.p2pkhOut(oracleAddress, 1L))  // the oracle target
        outs.add(TxOut(0L, Tx.opreturn(payload)))                                 // the envelope
        val scripts = outs.map { it.script }
        val need = outs.sumOf { it.value }
        val rate = feePerKb.coerceIn(1, 1000)
        val skipped = HashSet<String>()
        var note = poolNote.ifBlank { "waiting on a block" }
        // up to 8 broadcast attempts; short waits for a held lane do not count as attempts
        var lap = 0
        var waits = 0
        while (lap < 8) {
            // The coin is picked, marked held and signed under payLock; the broadcast below runs
            // outside it, so a slow relay does not block other sends.
            val signed = synchronized(payLock) {
                var hit: SignedPhone? = null
                // Up to 6 picks per pass, since each coin found too small is added to skipped and
                // the next pick moves on.
                repeat(6) {
                    if (hit != null) return@repeat
                    val coin = phoneCoin(rate, scripts, need, skipped) ?: return@repeat
                    val key = "${coin.txid}:${coin.vout}"
                    val later = ArrayList(outs)
                    val ownFee = Tx.minerFeeAt(rate, 1, scripts, true)
                    if (coin.value < ownFee + need) {
                        // too small to carry this call; leave it out of further picks
                        skipped.add(key); note = "waiting on a block"; return@repeat
                    }
                    val back = coin.value - ownFee - need
                    if (back > 0) later.add(Tx.p2pkhOut(coin.key.address, back))
                    // held before the lock opens, so a parallel call cannot pick the same coin
                    held.add(key)
                    hit = SignedPhone(Tx.signAndSerialize(listOf(TxIn(coin)), later), coin, later)
                }
                hit
            }
            if (signed == null) {
                // Nothing free: wait only while another call still holds a lane
                val live = synchronized(payLock) { held.isNotEmpty() }
                // Waiting happens only while some other call holds a coin that could come free; 30
                // waits of 40 ms allow about 1.2 s per gap between broadcasts.
                if (!live || waits >= 30) error(note)
                waits++
                try { Thread.sleep(40) } catch (_: InterruptedException) {}
                continue
            }
            // Only real broadcasts count toward the 8 attempts.
            lap++
            val err = Net.broadcast(signed.raw.toHex(), true)
            note = err
            val key = "${signed.coin.txid}:${signed.coin.vout}"
            if (err.isEmpty()) {
                val txidHex = Tx.txidHex(signed.raw)
                synchronized(payLock) {
                    held.remove(key); noteSpend(listOf(signed.coin), txidHex, signed.outs)
                    lanes.removeAll { it.txid == signed.coin.txid && it.vout == signed.coin.vout }
                }
                return txidHex
            }
            // Broadcast refused. An input that is gone is never tried again; a busy relay is retried after a pause.
            val mooted = err.contains("Missing inputs", true) || err.contains("missingorspent", true)
            val hiccup = err.contains("429") || err.contains("503") || err.contains("down")
            synchronized(payLock) {
                held.remove(key)
                if (mooted) { skipped.add(key)
                    if (signed.coin.confirmed) spent.add(key) }
            }
            if (!mooted) {
                // Any refusal that is neither a gone input nor a busy relay ends the call with the
                // relay's message.
                if (!hiccup) error(err)
                try { Thread.sleep(400) } catch (_: InterruptedException) {}
            }
            // Reset after each broadcast so every retry gets its own waiting allowance.
            waits = 0
        }
        error(note)
    }

    /** Opens a BIE1 seal addressed to the identity key. */
    fun openSeal(blobHex: String): String = synchronized(payLock) {
        val blob = blobHex.trim().hexToBytes()
        // Minimum size: 4-byte "BIE1" magic, 33-byte compressed ephemeral key, at least one
        // 16-byte AES block and a 32-byte HMAC, 85 bytes in all.
        val min = 4 + 33 + 16 + 32
        if (blob.size < min || blob[0] != 'B'.code.toByte() || blob[1] != 'I'.code.toByte()
            || blob[2] != 'E'.code.toByte() || blob[3] != '1'.code.toByte()) error("could not open")
        val eph = blob.copyOfRange(4, 37)
        val macAt = blob.size - 32
        // The SHA-512 of the shared secret is split three ways: bytes 0..16 are the IV, 16..32 the
        // AES key and 32..64 the HMAC key.
        val km = sha512(Secp.ecdhCompressed(identity.priv, eph))
        // The MAC covers everything before the tag, magic and ephemeral key included, and is
        // checked before any decryption.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(km.copyOfRange(32, 64), "HmacSHA256")) }.doFinal(blob.copyOfRange(0, macAt))
        if (!java.util.Arrays.equals(mac, blob.copyOfRange(macAt, blob.size))) error("could not open")
        val plain = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(km.copyOfRange(16, 32), "AES"), IvParameterSpec(km.copyOfRange(0, 16))) }.doFinal(blob.copyOfRange(37, macAt))
        String(plain, Charsets.UTF_8)
    }

    /** Sign [message] the way a BSV client does (Bitcoin Signed Message, Base64), with the IDENTITY key. */
    fun signUtf8(message: String): Pair<String, String> = synchronized(payLock) {
        val blob = try {
            // If the signed-message format throws, the plain SHA-256 of the UTF-8 bytes is signed
            // instead, so the result may rest on either digest.
            signCompact(message)
        } catch (_: Exception) {
            Secp.signCompact64(identity.priv, sha256(message.toByteArray(Charsets.UTF_8)))
        }
        identity.pubHex to Base64.encodeToString(blob, Base64.NO_WRAP)
    }

    fun claim(aliasRaw: String): String = synchronized(payLock) {
        val name = Net.aliasOnly(aliasRaw)
        if (name.isEmpty()) error("need a name")
        val livePub = identity.pubHex
        val liveAddr = messenger.address
        val ordAddr = ordinals.address
        val ts = System.currentTimeMillis() / 1000
        // Claim message, char for char, that must match what the relay verifies
        val msg = "NN-PAYMAIL-CLAIM|$name|$livePub|$liveAddr||$ordAddr|$ts"
        val sig = signMessage(msg)
        val err = Net.claimPaymail(name, livePub, liveAddr, ordAddr, sig, ts)
        if (err.isNotEmpty()) error(err)
        store.addAlias(name)          // keep alongside any other the network gave us
        "$name@paymail.example"
    }
    private fun signMessage(message: String): String {
        val blob = signCompact(message)
        return Base64.encodeToString(blob, Base64.NO_WRAP)
    }
    // Bitcoin Signed Message digest of [message], signed with the identity key
    private fun signCompact(message: String): ByteArray {
        val serial = ArrayList<Byte>()
        // 24 is the byte length of the "Bitcoin Signed Message:\n" prefix that follows, written as
        // a one-byte length.
        serial.add(24)
        serial.addAll("Bitcoin Signed Message:\n".toByteArray(Charsets.US_ASCII).toList())
        val body = message.toByteArray(Charsets.UTF_8)
        // Message length as a Bitcoin varint: one byte below 253, 0xfd followed by a 2-byte
        // little-endian length up to 65535, otherwise 0xfe followed by a 4-byte one.
        serial.pushVarint(body.size.toLong())
        serial.addAll(body.toList())
        return Secp.signCompact64(identity.priv, sha256d(serial.toByteArray()))
    }

    private fun resolveDest(raw: String): String {
        val trimmed = raw.trim()
        if (Address.isLegacy1(trimmed)) return trimmed                       // a 1-address
        // Input is refused only when it has a character outside letters, digits, '_', '-' and '.',
        // contains no '@' and does not start with '$'; anything else goes to paymail resolution.
        if (trimmed.any { ch -> !ch.isLetterOrDigit() && ch != '_' && ch != '-' && ch != '.' }
            && '@' !in trimmed && !trimmed.startsWith("\$")) {
            error("use a 1-address or an @paymail.example paymail")
        }
        return Net.resolvePaymail(trimmed)
    }

    private fun ensurePool(rate: Int) {
        lanes.removeAll { spent.contains("${it.txid}:${it.vout}") }
        // Refill from the largest confirmed coin, else an oversized lane, else the largest unconfirmed coin.
        repeat(4) {
            val live = lanes.count { piece <= it.value && it.value <= pieceTop && "${it.txid}:${it.vout}" !in spent }
            if (live >= 8) return
            val spend = messengerCoins()
            val confirmed = spend.filter { it.confirmed && "${it.txid}:${it.vout}" !in spent }.maxByOrNull { it.value }
            val coin = confirmed
                ?: lanes.filter { it.value > pieceTop && "${it.txid}:${it.vout}" !in spent }.maxByOrNull { it.value }
                ?: spend.filter { !it.confirmed && it.value >= piece && "${it.txid}:${it.vout}" !in spent }.maxByOrNull { it.value }
                ?: return
            if (splitPool(rate, coin)) return
        }
    }

    /** Splits [src] into pieces of [piece] sats for the lane pool, at most 120; false if it cannot. */
    private fun splitPool(rate: Int, src: Utxo): Boolean {
        val key = "${src.txid}:${src.vout}"
        val flat = Tx.p2pkhOut(src.key.address, piece).script
        // size the fee for the widest split first
        val wide = List(120) { flat }
        val fuel = Tx.minerFeeAt(rate, 1, wide, true)
        val spare = src.value - fuel - 50          // 50 sats of slack
        if (spare < piece) return false
        val n = (spare / piece).toInt().let { if (it > 120) 120 else it }
        if (n < 1) return false
        val outs = ArrayList<TxOut>()
        repeat(n) { outs.add(Tx.p2pkhOut(src.key.address, piece)) }
        // The real fee then falls out of the actual output set we built
        val feeReal = Tx.minerFeeAt(rate, 1, outs.map { it.script }, true)
        val change = src.value - n * piece - feeReal
        if (change < 0) return false
        if (change > 0) outs.add(Tx.p2pkhOut(src.key.address, change))
        val inputs = listOf(TxIn(src))
        val raw = Tx.signAndSerialize(inputs, outs)
        val err = Net.broadcast(raw.toHex(), false)
        if (err.isNotEmpty()) {
            poolNote = err
            // The input is definitively gone, so it must not be picked again
            if (err.contains("Missing inputs", true) || err.contains("missingorspent", true)) {
                spent.add(key); lanes.removeAll { it.txid == src.txid && it.vout == src.vout }
            }
            return false
        }
        poolNote = ""
        val txid = Tx.txidHex(raw)
        noteSpend(listOf(src), txid, outs)
        lanes.removeAll { it.txid == src.txid && it.vout == src.vout }
        outs.forEachIndexed { vout, out ->
            if (out.value >= piece) { reserved.add("$txid:$vout")
                lanes.add(Utxo(txid, vout, out.value, src.key, false)) }
        }
        return true
    }

    private fun phoneCoin(rate: Int, scripts: List<ByteArray>, need: Long, skip: Set<String>): Utxo? {
        // A coin is free when it is not spent, not held by a call in flight and not already refused by this call
        fun free(u: Utxo): Boolean {
            val key = "${u.txid}:${u.vout}"
            return key !in spent && key !in held && key !in skip
        }
        val pool = ArrayList<Utxo>()
        // Lanes first, then confirmed coins, then unconfirmed ones, each smallest first
        pool.addAll(lanes.filter { piece <= it.value && it.value <= pieceTop && free(it) }.sortedBy { it.value })
        val spend = messengerCoins()
        pool.addAll(spend.filter { it.confirmed && free(it) }.sortedBy { it.value })
        pool.addAll(spend.filter { !it.confirmed && free(it) }.sortedBy { it.value })
        val needExact = Tx.minerFeeAt(rate, 1, scripts, true) + need
        val exactNoChg = Tx.minerFeeAt(rate, 1, scripts, false) + need
        // A coin qualifies when it exceeds the fee with a change output plus need, or equals
        // exactly the fee without change plus need.
        return pool.firstOrNull { it.value > needExact || it.value == exactNoChg }
    }

    /** Book a sent transaction the instant its txid is known: mark inputs spent, remember our change as spendable. */
    private fun noteSpend(used: List<Utxo>, txid: String, outs: List<TxOut>) {
        for (u in used) spent.add("${u.txid}:${u.vout}")
        // Change that a later send has already spent is dropped from born.
        born.removeAll { spent.contains("${it.txid}:${it.vout}") }
        val mine = messenger.address
        for (i in outs.indices) {
            val v = outs[i].value
            // v > 1 leaves out the 1-sat tags and ordinal outputs; only a script byte-identical to
            // a payment to the messenger address counts as our change.
            if (v > 1 && outs[i].script.contentEquals(Tx.p2pkhOut(mine, v).script)) // an output paying our messenger address is our change
                born.add(Utxo(txid, i, v, messenger, false))
        }
    }

    // The messenger's own coins alone.
    private fun messengerCoins(): List<Utxo> = coinsOn(listOf(messenger))

    /** Coins that sends draw from: the messenger's. */
    private fun coins(): List<Utxo> = messengerCoins()

    /** Spendable coins on [keys]: what the indexer reports plus our own unconfirmed change, minus anything we have
     * spent or reserved and minus 1-sat outputs. */
    private fun coinsOn(keys: List<KeyAddr>): List<Utxo> {
        // Copied under payLock so the network calls below run on a snapshot; JVM monitors are
        // reentrant, so callers already holding payLock do not deadlock here.
        val (poolSpent, poolReserved, poolBorn) = synchronized(payLock) { Triple(spent.toSet(), reserved.toSet(), born.toList()) }
        val pool = ArrayList<Utxo>()
        val seen = HashSet<String>()
        for (k in keys) {
            // A failed lookup counts as no coins on that key, not as an error.
            val rows = try { Net.spendable(k.address) } catch (_: Exception) { emptyList() }
            for (r in rows) {
                val key = "${r.txid}:${r.vout}"
                // 1-sat outputs hold tags and ordinals and are never used as fuel; seen also keeps
                // an indexer row from being listed twice.
                if (r.value == 1L || key in poolSpent || key in poolReserved || !seen.add(key)) continue
                pool.add(Utxo(r.txid, r.vout, r.value, k, r.confirmed))
            }
        }
        // Own change is added only when the indexer did not already report it, and only for keys
        // asked about.
        for (b in poolBorn) {
            val key = "${b.txid}:${b.vout}"
            if (key in poolSpent || key in poolReserved || !seen.add(key) || b.value == 1L) continue
            if (keys.any { it.address == b.key.address }) pool.add(b)
        }
        return pool
    }

}
