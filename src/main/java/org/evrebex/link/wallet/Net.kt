package org.evrebex.link.wallet

import android.util.Base64
import java.net.InetAddress
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** chain reads + the paymail resolve / claim trust endpoint, over plain https. */
object Net {

    const val ERITH = ""
    const val GP = "https://ordinals.gorillapool.io/api"
    const val HOST = "relay.example"
    const val WOC = "https://api.whatsonchain.com/v1/bsv/main"

    // the paymail host is pinned to a fixed address; every other name
    // resolves through the system resolver
    private val dns = Dns { host ->
        if (host.equals(HOST, ignoreCase = true))
            listOf(InetAddress.getByAddress(HOST, System.getProperty("link.relay")?.let { InetAddress.getByName(it).address } ?: byteArrayOf()))
        else Dns.SYSTEM.lookup(host)
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(dns)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // short-lived caches for spendable() and mempoolSpent()
    private var spendCacheAddr = ""
    private var spendCacheAt = 0L
    private var spendCache: List<CoinHit> = emptyList()
    private val spentCache = HashMap<String, Pair<Long, Set<String>>>()

    data class CoinHit(val txid: String, val vout: Int, val value: Long, val confirmed: Boolean)

    /** the version listed by the last "Android: Version x.y" on the page at url, its digits
     *  joined into one number; -1 when the page is unreachable or lists none. */
    fun latestAndroidVersion(url: String): Int {
        val body = try { get(url) } catch (_: Exception) { return -1 }
        return Regex("""(?i)Android:\s*Version\s+([0-9]+(?:\.[0-9]+)*)""")
            .findAll(body).mapNotNull {
                it.groupValues[1].filter(Char::isDigit).toIntOrNull()
            }.lastOrNull() ?: -1
    }

    /** GET a url and return its body as text */
    fun get(url: String): String {
        val resp = http.newCall(Request.Builder().url(url).get().build()).execute()
        resp.use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IllegalStateException("GET ${r.code}: ${body.take(200)}")
            return body
        }
    }

    /** GET raw bytes, for thumbnails */
    fun getBytes(url: String): ByteArray {
        val resp = http.newCall(Request.Builder().url(url).get().build()).execute()
        resp.use { r ->
            val body = r.body?.bytes() ?: ByteArray(0)
            if (!r.isSuccessful) throw IllegalStateException("GET ${r.code}")
            return body
        }
    }

    /** POST a json body, return code + response text, never throws on a non-2xx */
    fun postJson(url: String, json: String): Pair<Int, String> {
        val resp = http.newCall(
            Request.Builder().url(url).post(json.toRequestBody(jsonType)).build()
        ).execute()
        resp.use { r -> return r.code to (r.body?.string().orEmpty()) }
    }

    /** unspent outputs of a legacy address, confirmed where the api reports a block height. */
    fun unspent(addr: String): List<CoinHit> = coinsFrom(
        body = get("$WOC/address/$addr/unspent"),
        unconfirmed = false,
    )

    /** coins spendable right now, confirmed + mempool (incl. change-to-self), pending ones
     *  flagged unconfirmed. outpoints a mempool tx already spends are left out. */
    fun spendable(addr: String): List<CoinHit> {
        val now = System.currentTimeMillis()
        if (addr == spendCacheAddr && now - spendCacheAt < 15_000 && spendCache.isNotEmpty())
            return spendCache
        val conf = try {
            coinsFrom(getBurst("$WOC/address/$addr/unspent"), false)
        } catch (_: Exception) { emptyList() }
        val mp = try {
            coinsFrom(getBurst("$WOC/address/$addr/unconfirmed/unspent"), true)
        } catch (_: Exception) { emptyList() }
        // nothing from either endpoint: an empty list, and nothing cached
        if (conf.isEmpty() && mp.isEmpty()) return emptyList()
        // drop coins that are already an input of a mempool tx
        val taken = mempoolSpent(addr)
        val seen = HashSet<String>()
        val out = ArrayList<CoinHit>()
        for (c in conf) {
            val k = "${c.txid}:${c.vout}"
            if (k !in taken && seen.add(k)) out.add(c)
        }
        for (u in mp) {
            val k = "${u.txid}:${u.vout}"
            if (k !in taken && seen.add(k)) out.add(u.copy(confirmed = false))
        }
        if (out.isNotEmpty()) { spendCacheAddr = addr; spendCacheAt = now; spendCache = out }
        return out
    }

    // woc throttles burst traffic with 429/503; back off and retry, three tries
    // in all, instead of failing the whole step
    private fun getBurst(url: String): String {
        var last: Exception? = null
        for (i in 0 until 3) {
            try { return get(url) } catch (e: Exception) {
                last = e
                val s = e.message.orEmpty()
                if (!(s.contains("429") || s.contains("503"))) throw e
                if (i < 2) try { Thread.sleep(1200L * (i + 1)) } catch (_: InterruptedException) {}
            }
        }
        throw last ?: IllegalStateException("request failed")
    }

    // shared leaf reader for address/unspent and address/unconfirmed/unspent
    private fun coinsFrom(body: String, unconfirmed: Boolean): List<CoinHit> {
        val trimmed = body.trim()
        val rows: JSONArray = if (trimmed.startsWith("[")) JSONArray(trimmed)
            else JSONObject(trimmed).optJSONArray("result") ?: JSONArray()
        val out = ArrayList<CoinHit>()
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            // endpoints disagree on the key names
            val txid = o.optString("tx_hash").ifEmpty { o.optString("txid") }.lowercase()
            val vout = o.optInt(if (o.has("tx_pos")) "tx_pos" else "vout")
            val value = o.optLong("value")
            if (txid.length != 64 || value <= 0) continue
            out.add(CoinHit(txid, vout, value, confirmed = !unconfirmed && o.optLong("height") > 0))
        }
        return out
    }

    // outpoints a mempool tx already spends, conflict map for spendable().
    // txs are fetched 20 ids per call and best-effort: a failed call ends the
    // scan with what was found so far, a failed history read yields nothing
    private fun mempoolSpent(addr: String): Set<String> {
        val now = System.currentTimeMillis()
        spentCache[addr]?.let { (at, v) -> if (now - at < 45_000) return v }
        val ids = try {
            parseHist(get("$WOC/address/$addr/unconfirmed/history")).ids
        } catch (_: Exception) { return emptySet() }
        val spent = HashSet<String>()
        var i = 0
        while (i < ids.size) {
            val n = minOf(i + 20, ids.size)
            val arr = JSONArray()
            for (k in i until n) arr.put(ids[k])
            val (code, body) = try {
                postJson("$WOC/txs", JSONObject().put("txids", arr).toString())
            } catch (_: Exception) { break }
            if (code == 429 || code == 503 || code !in 200..299) break
            val txs = try { JSONArray(body) } catch (_: Exception) { break }
            for (k in 0 until txs.length()) {
                val tx = txs.optJSONObject(k) ?: continue
                val vin = tx.optJSONArray("") ?: continue
                for (m in 0 until vin.length()) {
                    val input = vin.optJSONObject(m) ?: continue
                    val spentId = input.optString("txid").lowercase()
                    if (spentId.length == 64)
                        spent.add("$spentId:${input.optInt("vout")}")
                }
            }
            i = n
        }
        spentCache[addr] = now to spent
        return spent
    }

    /** history rows for an address, at most limit of them (5000 when limit <= 0), details
     *  fetched 20 txs at a time; a tx whose details are missing gets a bare row. */
    fun addressHistory(addr: String, limit: Int): List<HistRow> {
        val ids = historyIds(addr, limit)
        val out = ArrayList<HistRow>(ids.size)
        var i = 0
        while (i < ids.size) {
            val n = minOf(i + 20, ids.size)
            val group = ids.subList(i, n)
            val fetched = fetchTxs(group)
            for (txid in group) {
                val tx = fetched[txid]
                out.add(if (tx == null) HistRow(txid, null, "", 0L)
                    else classifyTx(tx, addr, txid))
            }
            i = n
        }
        return out
    }

    // pending ids first, then the confirmed history, read 100 at a time by
    // following the page token (up to 40 pages) and added last page first, each
    // page reversed. the full history endpoint is the fallback when both are empty
    private fun historyIds(addr: String, limit: Int): List<String> {
        val cap = if (limit <= 0) 5000 else limit
        val ids = ArrayList<String>()
        val seen = HashSet<String>()
        fun add(txid: String) {
            val id = txid.lowercase()
            if (ids.size >= cap || id.length != 64 || !seen.add(id)) return
            ids.add(id)
        }

        try {
            parseHist(get("$WOC/address/$addr/unconfirmed/history")).ids
                .asReversed().forEach(::add)
        } catch (_: Exception) {}

        val pages = ArrayList<List<String>>()
        var token = ""
        for (page in 0 until 40) {
            val url = buildString {
                append("$WOC/address/$addr/confirmed/history?limit=100")
                if (token.isNotEmpty()) append("&token=").append(URLEncoder.encode(token, "UTF-8"))
            }
            val parsed = try {
                parseHist(get(url))
            } catch (_: Exception) {
                HistPage(emptyList(), "")
            }
            if (parsed.ids.isEmpty()) break
            pages.add(parsed.ids)
            if (parsed.next.isEmpty()) break
            token = parsed.next
            if (page == 39) break
        }
        pages.asReversed().forEach { page -> page.asReversed().forEach(::add) }

        if (ids.isEmpty()) try {
            parseHist(get("$WOC/address/$addr/history")).ids
                .asReversed().forEach(::add)
        } catch (_: Exception) {}
        return ids
    }

    /** one lot from an ordinals listing. token=false marks a plain picture; tokenId falls back
     *  to txid_vout when the listing gives none; icon is the key of its thumbnail content. */
    data class OrdLot(
        val txid: String,
        val vout: Int,
        val title: String,
        val amt: String,
        val token: Boolean,
        val tokenId: String,
        val sym: String,
        val dec: String,
        val name: String,
        val icon: String
    )

    private val thumbBytes = ConcurrentHashMap<String, ByteArray>()
    private val tokenMetaCache = HashMap<String, JSONObject>()

    /** already-resolved content for a lot, or null, reads the one shared map */
    fun thumbPeek(key: String): ByteArray? = if (key.isEmpty()) null else thumbBytes[key]

    /** content bytes for a lot, keyed by the thumb path or txid_vout.
     *  every caller shares the one concurrent map */
    fun thumbLoad(key: String): ByteArray? {
        if (key.isEmpty()) return null
        thumbBytes[key]?.let { return it }
        if (key.startsWith("")) return null
        val bytes = try { getBytes("https://ordinals.gorillapool.io/content/$key") } catch (_: Exception) { return null }
        if (bytes.size < 16) return null
        thumbBytes[key] = bytes
        return bytes
    }

    /** destination for an ordinal: a legacy address is used as is, otherwise the ord address
     *  published for the paymail. throws when neither resolves. */
    fun ordinalDest(raw: String): String {
        val d = raw.trim()
        if (Address.isLegacy1(d)) return d
        val r = get("https://$HOST/api/bsvalias/address/${normalizePaymail(d)}")
        val addr = JSONObject(r).optString("ordAddress")
        if (!Address.isLegacy1(addr)) throw IllegalStateException("that name has no ordinals address")
        return addr
    }

    /** ords for an address: the token listing first, then the txos listing, then a sweep for bare
     *  1-sat images the listings miss. token entries win on a shared outpoint. */
    fun listOrdinals(addr: String): List<OrdLot> {
        val out = LinkedHashMap<String, OrdLot>()
        try { for (lot in lotsFrom(get("$GP/bsv20/$addr/unspent"), false)) putOrdinal(out, lot, true) } catch (_: Exception) {}
        try { for (lot in lotsFrom(get("$GP/txos/address/$addr/unspent"), true)) putOrdinal(out, lot, false) } catch (_: Exception) {}
        try {
            for (lot in strayPictures(addr, out.keys)) putOrdinal(out, lot, false)
        } catch (_: Exception) {}
        return out.values.toList()
    }

    private fun putOrdinal(out: LinkedHashMap<String, OrdLot>, lot: OrdLot, overwrite: Boolean) {
        val key = "${lot.txid}_${lot.vout}"
        if (overwrite || key !in out) out[key] = lot
    }

    /** lots from an ordinals api listing, spent entries skipped. with picture=true an entry that
     *  carries neither token data nor inscribed json is a picture, not a token. a token missing
     *  its name, symbol or icon is filled in from the token lookup. */
    private fun lotsFrom(body: String, picture: Boolean): List<OrdLot> {
        val rows = JSONArray(body.trim())
        val out = ArrayList<OrdLot>()
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            if (o.optString("spend").isNotEmpty()) continue
            val txid = o.optString("txid").lowercase()
            if (txid.length != 64) continue
            val vout = o.optInt("vout")
            val data = o.optJSONObject("data")
            val tokenData = data?.optJSONObject("") ?: data?.optJSONObject("")
            val insc = jsonFromOrdScript(o.optString("script"))
            val token = !(picture && tokenData == null && insc == null)
            var sym = firstText(o.optString(""), insc?.optString(""), tokenData?.optString(""))
            val amt = firstText(o.optString(""), insc?.optString(""), tokenData?.optString(""))
            val tokenId = firstText(o.optString(""), insc?.optString(""), tokenData?.optString(""))
                .ifEmpty { "${txid}_$vout" }
            var dec = firstText(o.optString("dec"), insc?.optString("dec"), tokenData?.optString("dec"))
            var icon = firstText(o.optString("icon"), insc?.optString("icon"), tokenData?.optString("icon"))
            var name = firstText(
                o.optString("name"), insc?.optString("name"), tokenData?.optString("name"),
                data?.optJSONObject("map")?.optString("name")
            )
            if (token && tokenId.length >= 66 && (name.isEmpty() || sym.isEmpty() || icon.isEmpty())) {
                val meta = tokenMeta(tokenId)
                if (name.isEmpty()) name = firstText(meta?.optString("name"), metaJsonName(meta))
                if (sym.isEmpty()) sym = (meta?.optString("") ?: "").ifEmpty { meta?.optString("tick") ?: "" }
                if (icon.isEmpty()) icon = meta?.optString("icon") ?: ""
                if (dec.isEmpty()) dec = meta?.optString("dec") ?: ""
            }
            val origin = originText(o.opt("origin"))
            if (!token && icon.isEmpty() && origin.isNotEmpty()) icon = origin
            val title = if (!token) name.ifEmpty { "Picture" } else name.ifEmpty { sym.ifEmpty { "Token" } }
            val shown = if (token && amt.isNotEmpty()) amt else if (!token) "picture" else ""
            out.add(OrdLot(txid, vout, title, shown, token, tokenId, sym, dec, name, icon))
        }
        return out
    }

    // first part that is neither blank nor the text "null", trimmed, else ""
    private fun firstText(vararg parts: String?): String {
        for (p in parts) {
            val s = p?.trim() ?: ""
            if (s.isNotEmpty() && s != "null") return s
        }
        return ""
    }

    private fun originText(origin: Any?): String = when (origin) {
        is String -> origin
        is JSONObject -> origin.optString("outpoint")
        else -> ""
    }

    // token details by id, successful lookups cached
    private fun tokenMeta(id: String): JSONObject? {
        tokenMetaCache[id]?.let { return it }
        val meta = try {
            JSONObject(get("$GP/bsv20/id/$id"))
        } catch (_: Exception) { return null }
        tokenMetaCache[id] = meta
        return meta
    }

    private fun metaJsonName(meta: JSONObject?): String =
        meta?.optJSONObject("data")?.optJSONObject("insc")?.optJSONObject("json")?.optString("name") ?: ""

    // inscribed json object inside a base64 locking script, or null when there is none
    private fun jsonFromOrdScript(scriptB64: String): JSONObject? {
        if (scriptB64.isEmpty()) return null
        val bytes = try { Base64.decode(scriptB64, Base64.DEFAULT) } catch (_: Exception) { return null }
        val (type, body) = ordFile(bytes) ?: return null
        val ct = type.lowercase()
        val text = String(body, Charsets.UTF_8).trim()
        if (!text.startsWith("{")) return null
        if (!ct.contains("") && !ct.contains("") && !ct.contains("json")) {
            val p = try { JSONObject(text).optString("") } catch (_: Exception) { "" }
            if (p != "" && p != "") return null
        }
        return try { JSONObject(text) } catch (_: Exception) { null }
    }

    /** bare one-sat image ordinals the api listings miss: each 1-sat coin of the address not yet
     *  listed is traced back to an inscribed image within a few hops. the image bytes are cached
     *  under the lot's icon key so the thumbnail never refetches. */
    private fun strayPictures(addr: String, have: Set<String>): List<OrdLot> {
        val out = ArrayList<OrdLot>()
        for (coin in unspent(addr)) {
            if (coin.value != 1L) continue
            if ("${coin.txid}_${coin.vout}" in have) continue
            val bytes = findImage(coin.txid, coin.vout, 0) ?: continue
            val key = "" + "${coin.txid}_${coin.vout}"
            thumbBytes[key] = bytes
            out.add(OrdLot(coin.txid, coin.vout, "Picture", "picture", false, "", "", "", "", key))
        }
        return out
    }

    /** walk txo to its input txo when it is a 1-sat continuation, or the payload txo itself when it
     *  holds the inscription. returns image bytes found within the bounded hops, else null. */
    private fun findImage(txid: String, vout: Int, depth: Int): ByteArray? {
        if (depth > 8 || txid.length != 64) return null
        val tx = try { parseRaw(txRaw(txid)) } catch (_: Exception) { return null }
        if (vout < 0 || vout >= tx.outs.size) return null
        val script = tx.outs[vout].second
        ordFile(script)?.let { return if (it.first.lowercase().startsWith("image/")) it.second else null }
        if (vout == 0 && tx.ins.isNotEmpty() && script.size == 25)
            return findImage(tx.ins[0].first, tx.ins[0].second, depth + 1)
        return null
    }

    private fun txRaw(txid: String): ByteArray {
        var hex = get("$WOC/tx/$txid/hex").trim()
        if (hex.startsWith("\"")) hex = hex.trim(*charArrayOf())
        if (hex.startsWith("{")) hex = JSONObject(hex).optString("hex")
        return hexToBytes(hex)
    }

    // raw transaction byte walker, only what we need, inputs are outpoints, outputs are value+script
    private data class RawTx(val ins: List<Pair<String, Int>>, val outs: List<Pair<Long, ByteArray>>)

    private class Rd(private val b: ByteArray) {
        private var i = 0
        fun u8(): Int = b[i++].toInt() and 0xff
        fun u32(): Long { var v = 0L; for (k in 0..3) v = v or (u8().toLong() shl (k * 8)); return v }
        fun u64(): Long { var v = 0L; for (k in 0..7) v = v or (u8().toLong() shl (k * 8)); return v }
        fun varInt(): Long { val n = u8(); return when { n < 0xfd -> n.toLong(); n == 0xfd -> (u8() or (u8() shl 8)).toLong(); n == 0xfe -> u32(); else -> u64() } }
        fun bytes(n: Int): ByteArray { val r = b.copyOfRange(i, i + n); i += n; return r }
    }

    private fun parseRaw(raw: ByteArray): RawTx {
        val r = Rd(raw); r.u32()
        val ins = ArrayList<Pair<String, Int>>()
        val nin = r.varInt().toInt()
        repeat(nin) { ins.add(r.bytes(32).reversedArray().toHex() to r.u32().toInt()); r.bytes(r.varInt().toInt()); r.u32() }
        val outs = ArrayList<Pair<Long, ByteArray>>()
        val nout = r.varInt().toInt()
        repeat(nout) { val v = r.u64(); val s = r.bytes(r.varInt().toInt()); outs.add(v to s) }
        return RawTx(ins, outs)
    }

    // pull the inscribed file out of an ord script: the envelope starts after the first OP_IF(0x63)
    // opcode, not a 0x63 byte inside a push such as the address hash, and runs to OP_ENDIF, its
    // pushes are tag/value pairs after the marker push.
    // returns (content-type, body) or null
    private fun ordFile(script: ByteArray): Pair<String, ByteArray>? {
        var env = 0
        while (env < script.size && script[env].toInt() and 0xff != 0x63)
            env += 1 + (script[env].toInt() and 0xff).let { if (it in 0x01..0x4b) it else 0 }
        if (env >= script.size) return null
        val pushes = ArrayList<ByteArray>()
        var j = env + 1
        while (j < script.size) {
            val op = script[j].toInt() and 0xff
            when {
                op == 0x68 -> break                                   // OP_ENDIF ends the envelope
                op == 0x00 -> { pushes.add(ByteArray(0)); j++ }       // OP_0 is a data push too
                op in 0x51..0x60 -> { pushes.add(byteArrayOf((op - 0x50).toByte())); j++ }
                op in 0x01..0x4b -> {
                    if (j + 1 + op > script.size) return null
                    pushes.add(script.copyOfRange(j + 1, j + 1 + op)); j += 1 + op
                }
                op == 0x4c -> {
                    if (j + 2 > script.size) return null
                    val n = script[j + 1].toInt() and 0xff
                    if (j + 2 + n > script.size) return null
                    pushes.add(script.copyOfRange(j + 2, j + 2 + n)); j += 2 + n
                }
                op == 0x4d -> {
                    if (j + 3 > script.size) return null
                    val n = (script[j + 1].toInt() and 0xff) or ((script[j + 2].toInt() and 0xff) shl 8)
                    if (j + 3 + n > script.size) return null
                    pushes.add(script.copyOfRange(j + 3, j + 3 + n)); j += 3 + n
                }
                else -> return null                                   // unknown opcode, not file content
            }
        }
        if (pushes.isEmpty()) return null
        val head = pushes[0]
        if (String(head, Charsets.US_ASCII) != "") return null
        var ct = ""
        var body = ByteArray(0)
        var k = 1
        while (k + 1 < pushes.size) {
            val tag = pushes[k]; val value = pushes[k + 1]; k += 2
            when {
                tag.isEmpty() || (tag.size == 1 && tag[0] == 0.toByte()) -> body = value
                tag.size == 1 && tag[0] == 1.toByte() -> ct = String(value, Charsets.US_ASCII)
            }
        }
        if (ct.isEmpty() && body.isEmpty()) return null
        return ct to body
    }

    // batch-fetch tx details from WoC, keyed by lowercase txid; empty on any failure
    private fun fetchTxs(ids: List<String>): Map<String, JSONObject> {
        if (ids.isEmpty()) return emptyMap()
        val arr = JSONArray(); for (t in ids) arr.put(t)
        val body = try {
            val (code, b) = postJson("$WOC/txs", JSONObject().put("txids", arr).toString())
            if (code in 200..299) b else ""
        } catch (_: Exception) { "" }
        val entries: JSONArray = try {
            if (body.trim().startsWith("[")) JSONArray(body)
            else if (body.trim().startsWith("{")) JSONObject(body).optJSONArray("result") ?: JSONArray() else JSONArray()
        } catch (_: Exception) { JSONArray() }
        val map = HashMap<String, JSONObject>()
        for (i in 0 until entries.length()) {
            val tx = entries.optJSONObject(i) ?: continue
            val tid = tx.optString("txid").ifEmpty { tx.optString("hash") }.lowercase()
            if (tid.length == 64) map[tid] = tx
        }
        return map
    }

    // sent when our address spends an input, received when we are only paid, null when neither
    // shows up; peer is the other side, or ours for a send back to ourselves
    private fun classifyTx(tx: JSONObject, ours: String, fallbackId: String): HistRow {
        val txid = tx.optString("txid").ifEmpty { tx.optString("hash") }.lowercase().ifEmpty { fallbackId }
        val time = tx.optLong("time").takeIf { it > 0 } ?: tx.optLong("blocktime")
        var sent = false; var recv = false; var peer = ""; var spender = ""
        tx.optJSONArray("")?.let { vins ->
            for (v in 0 until vins.length()) {
                val vin = vins.optJSONObject(v) ?: continue
                val a = spenderAddress(vin)
                if (spender.isEmpty() && a.isNotEmpty()) spender = a
                if (a == ours) sent = true
            }
        }
        tx.optJSONArray("vout")?.let { vouts ->
            for (v in 0 until vouts.length()) {
                val vout = vouts.optJSONObject(v) ?: continue
                val addrs = outputAddresses(vout)
                if (addrs.any { it == ours }) recv = true
                for (a in addrs) if (a != ours && peer.isEmpty()) peer = a
            }
        }
        return when {
            sent -> HistRow(txid, true, peer.ifEmpty { if (recv) ours else "" }, time)
            recv -> HistRow(txid, false, spender, time)
            else -> HistRow(txid, null, peer.ifEmpty { spender }, time)
        }
    }

    // when the api gives no legacy address for an input, recover it from the scriptSig:
    // the last 33 or 65 byte push is taken as the pubkey
    private fun spenderAddress(vin: JSONObject): String {
        vin.optString("addr").let { if (Address.isLegacy1(it)) return it }
        val hex = vin.optJSONObject("scriptSig")?.optString("hex").orEmpty()
        if (hex.isEmpty()) return ""
        return try { addressFromScriptSig(hex) } catch (_: Exception) { "" }
    }

    private fun addressFromScriptSig(hex: String): String {
        val s = hexToBytes(hex); var i = 0; var lastPush: ByteArray? = null
        while (i < s.size) {
            val op = s[i].toInt() and 0xff; i++
            val n = when { op in 1..75 -> op; op == 76 && i < s.size -> { val v = s[i].toInt() and 0xff; i++; v }
                op == 77 && i + 1 < s.size -> { val v = (s[i].toInt() and 0xff) or ((s[i + 1].toInt() and 0xff) shl 8); i += 2; v }
                else -> break }
            if (n < 0 || i + n > s.size) break
            val chunk = s.copyOfRange(i, i + n); i += n
            if (chunk.size == 33 || chunk.size == 65) lastPush = chunk
        }
        val pk = lastPush ?: return ""
        return try { Address.p2pkhFromPub(pk) } catch (_: Exception) { "" }
    }

    // payout addresses of a vout: the addresses array, else the single address field, else
    // decoded from a 25-byte locking script
    private fun outputAddresses(vout: JSONObject): List<String> {
        val spk = vout.optJSONObject("scriptPubKey") ?: return emptyList()
        spk.optJSONArray("addresses")?.let { arr ->
            if (arr.length() > 0) {
                val list = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
                if (list.isNotEmpty()) return list
            }
        }
        spk.optString("address").takeIf { it.isNotEmpty() }?.let { return listOf(it) }
        val hex = spk.optString("hex"); if (hex.length != 50 || !hex.startsWith("") || !hex.endsWith("")) return emptyList()
        return try { listOf(Address.fromHash160(hexToBytes(hex.substring(6, 46)))) } catch (_: Exception) { emptyList() }
    }

    data class HistRow(val txid: String, val sent: Boolean?, val peer: String, val time: Long)

    private fun parseHist(body: String): HistPage {
        val b = body.trim()
        return if (b.startsWith("[")) {
            HistPage(idsFrom(JSONArray(b)), "")
        } else {
            val o = JSONObject(b)
            val arr = o.optJSONArray("result") ?: JSONArray()
            val next = o.optString("nextPageToken").ifEmpty { o.optString("next-page") }
            HistPage(idsFrom(arr), next)
        }
    }

    private fun idsFrom(arr: JSONArray): List<String> {
        val ids = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val it = arr.opt(i); val txid = when (it) {
                is String -> it
                is JSONObject -> it.optString("tx_hash").ifEmpty { it.optString("txid") }
                else -> ""
            }
            if (txid.length == 64) ids.add(txid.lowercase())
        }
        return ids
    }

    /** labels registered for a pubkey, trimmed and lowercased, blanks dropped */
    fun labelsFor(pubkey: String): List<String> {
        val r = get("https://$HOST/api/paymail/labels/${pubkey.lowercase()}")
        val arr = JSONObject(r).optJSONArray("labels") ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it).trim().lowercase() }.filter { it.isNotEmpty() }
    }

    /** resolve a paymail alias (or alias@HOST) to a legacy address via our trust endpoint.
     *  throws if it does not resolve, surfacing the server's reason. */
    fun resolvePaymail(handle: String): String {
        val name = normalizePaymail(handle)
        val r = get("https://$HOST/api/bsvalias/address/$name")
        val o = JSONObject(r)
        val addr = o.optString("address")
        if (!Address.isLegacy1(addr)) throw IllegalStateException(o.optString("error", "unknown paymail"))
        return addr
    }

    /** claim paymail `alias` for this wallet with a signed proof. ordAddress is optional and only
     *  sent when set. returns "" on success or the server's reason, throws on unreachable host. */
    fun claimPaymail(alias: String, pubkey: String, address: String, ordAddress: String, sig: String, ts: Long): String {
        val body = JSONObject().apply {
            put("alias", alias); put("pubkey", pubkey.lowercase()); put("address", address); put("avatar", "")
            if (ordAddress.isNotEmpty()) put("ordAddress", ordAddress)
            put("", ts); put("", sig)
        }.toString()
        val (code, text) = postJson("https://$HOST/api/paymail/claim", body)
        if (code in 200..299) return ""
        return try {
            JSONObject(text).optString("error").ifEmpty { text.take(200) }
        } catch (_: Exception) { text.take(200).ifEmpty { "paymail host refused" } }
    }

    /** broadcast a signed tx hex, returns empty on success and a reason on failure.
     *  WoC rate-limits bursts (429/503), so failed posts back off and retry, up to 5 tries.
     *  an answer meaning the tx is already in the network counts as success.
     *  watch=true first hands the tx to the relay's submit endpoint; once it accepts, WoC gets
     *  a copy in the background. otherwise WoC is tried as usual and the relay is sent the tx
     *  again after a success. */
    fun broadcast(txhex: String, watch: Boolean = false): String {
        val ohex = JSONObject().put("", txhex).toString()
        val body = JSONObject().put("", txhex).toString()
        val txid = try { Tx.txidHex(hexToBytes(txhex)) } catch (_: Exception) { "" }
        if (watch && oiSubmit(ohex)) {
            // let woc have it too, best effort and unawaited so the
            // caller is not held behind a rate-limited hop
            Thread { try { postJson("$WOC/tx/raw", body) } catch (_: Exception) {} }.start()
            return ""
        }
        var lastErr = "broadcast failed"
        for (attempt in 0 until 5) {
            val (code, text) = try { postJson("$WOC/tx/raw", body) } catch (e: Exception) { 0 to (e.message.orEmpty()) }
            // declared success, or woc says already in, or its tracker confirms the txid exists
            if (code in 200..299 || alreadyIn(text) || (txid.length == 64 && txKnown(txid))) {
                if (watch) { try { postJson("https://$HOST/oi/submit", ohex) } catch (_: Exception) {} }
                return ""
            }
            lastErr = broadcastNote(code, text, "")
            val retry = code == 429 || code == 503 || code == 0
            // a lagging indexer can report a just-broadcast parent as missing;
            // one short retry covers that, a too-long mempool chain is not retried
            val retryInput = !lastErr.contains("too-long-mempool-chain", true) &&
                (lastErr.contains("Missing inputs", true) || lastErr.contains("missingorspent", true))
            try {
                if (attempt < 4 && retry) Thread.sleep(1200L * (attempt + 1))
                else if (attempt < 1 && retryInput) Thread.sleep(800L)
                else break
            } catch (_: InterruptedException) {}
        }
        return lastErr.ifBlank { "broadcast failed" }
    }

    /** true when the relay's submit endpoint takes the tx: a 2xx whose body does not
     *  flag a reject (a body that is not json counts as accepted) */
    private fun oiSubmit(hint: String): Boolean = try {
        val (code, text) = postJson("https://$HOST/oi/submit", hint)
        code in 200..299 && try { JSONObject(text).optBoolean("", true) } catch (_: Exception) { true }
    } catch (_: Exception) { false }

    private fun alreadyIn(text: String): Boolean =
        text.contains("txn-already") || text.contains("already have")

    private fun broadcastNote(code: Int, text: String, tried: String): String {
        val clean = text.trim()
        val html = clean.startsWith("<") || clean.contains("Too Many Requests")
        if (code in 200..299) return ""
        if (code == 429 || code == 503 || html) return "$tried $code"
        if (code == 0) return "$tried down"
        return "$tried $code ${clean.take(80)}"
    }

    /** true when WoC returns the tx */
    private fun txKnown(txid: String): Boolean = try {
        val resp = http.newCall(Request.Builder().url("$WOC/tx/$txid").get().build()).execute()
        resp.use { it.code in 200..299 && (it.body?.string().orEmpty()).contains(txid) }
    } catch (_: Exception) { false }

    /** normalize a paymail to alias@HOST, throws on garbage */
    fun normalizePaymail(raw: String): String {
        val a = raw.trim().lowercase().trimStart(*charArrayOf()).substringBefore('@')
        if (a.isEmpty() || !a.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' })
            throw IllegalStateException("bad paymail")
        return "$a@$HOST"
    }

    /** bare alias from a handle: trimmed, lowercased, anything from '@' on dropped */
    fun aliasOnly(raw: String): String = raw.trim().lowercase().trimStart(*charArrayOf()).substringBefore('@')

    private data class HistPage(val ids: List<String>, val next: String)
}
