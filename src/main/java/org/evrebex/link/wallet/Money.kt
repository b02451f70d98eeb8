package org.evrebex.link.wallet

// ─── sats ⇄ BSV conversion (8 decimals) ────────────────────────────────────
// Exact to the sat: adding and subtracting in SATS (integers), never floating
// point. No thousands separator. 0 ⇒ empty.
object Money {
    private const val SATS = 100_000_000L

    /** 0 ⇒ ""   5_000 ⇒ "0.00005"   100_000_000 ⇒ "1"   123_450_000 ⇒ "1.2345" */
    fun satsToBsv(sats: Long): String {
        // Zero and negative amounts both give "".
        if (sats <= 0) return ""
        val whole = sats / SATS
        // Pad the remainder to 8 digits before trimming, e.g. 5_000 becomes "00005000" and then
        // "00005".
        val frac = (sats % SATS).toString().padStart(8, '0').trimEnd('0')
        return if (frac.isEmpty()) "$whole" else "$whole.$frac"
    }

    /** ""/"0"/"." ⇒ null   ".5" ⇒ 50_000_000   "0.00050000" ⇒ 50_000   null if invalid/<0 */
    fun bsvToSats(raw: String): Long? {
        val s = raw.trim()
        if (s.isEmpty() || s == ".") return null
        val dot = s.indexOf('.')
        // More than one dot is rejected.
        if (dot != s.lastIndexOf('.')) return null
        val ip = if (dot < 0) s else s.substring(0, dot)
        val fp = if (dot < 0) "" else s.substring(dot + 1)
        // More than 8 decimals is rejected, not rounded.
        if (fp.length > 8) return null
        if (!ip.all { it.isDigit() } || !fp.all { it.isDigit() }) return null
        if (ip.isEmpty() && fp.isEmpty()) return null
        // Cap in whole BSV: keeps w × 1e8 under Long.MAX_VALUE.
        val w = if (ip.isEmpty()) 0L else (ip.toLongOrNull() ?: return null)
        if (w > 92_233_720_368L) return null
        var f = 0L
        for (c in fp) f = f * 10 + (c - '0')
        // Scale to 8 places, e.g. ".5" gives 5 × 10^7 = 50_000_000.
        repeat(8 - fp.length) { f *= 10 }
        val sats = w * SATS + f
        return if (sats > 0) sats else null   // 0 ⇒ treated as invalid
    }
}
