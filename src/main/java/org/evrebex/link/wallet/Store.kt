/*
 * Keeps the mnemonic and wallet settings in an EncryptedSharedPreferences file. Every getter reads
 * a key with a fallback and normalises the value, and every setter writes through apply. Aliases
 * are stored newline-separated, and the last one is also stored under a separate key that
 * aliases() merges back in.
 */
package org.evrebex.link.wallet

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.io.IOException
import java.security.GeneralSecurityException

// ─── Mnemonic and settings — EncryptedSharedPreferences ─────────────────────
// Mnemonic, aliases, avatar, display unit, address index.
class Store @Throws(IOException::class, GeneralSecurityException::class) constructor(ctx: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        ctx, "link_wallet",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Returns an empty string when no mnemonic is saved. Saved phrases pass through
     * Bip39.normalize first.
     */
    fun mnemonic(): String = prefs.getString("mnemonic", "").orEmpty()
    fun saveMnemonic(phrase: String) {
        prefs.edit().putString("mnemonic", Bip39.normalize(phrase)).apply()
    }

    fun alias(): String = aliases().lastOrNull().orEmpty()

    fun aliases(): List<String> {
        val list = prefs.getString("aliases", "").orEmpty()
            .split('\n').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // The single alias key is merged in, then the list is deduplicated and sorted, so alias()
        // returns the alphabetically last name.
        val legacy = prefs.getString("alias", "").orEmpty().trim().lowercase()
        return (list + legacy).filter { it.isNotEmpty() }.distinct().sorted()
    }

    fun saveAliases(names: List<String>) {
        val n = names.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            .distinct().sorted()
        prefs.edit().putString("aliases", n.joinToString("\n"))
            .putString("alias", n.lastOrNull().orEmpty()).apply()
    }

    /** Adds an alias (normalized, deduplicated). */
    fun addAlias(name: String) { saveAliases(aliases() + name) }
    fun avatar(): String = prefs.getString("avatar", "").orEmpty()
    fun saveAvatar(key: String) { prefs.edit().putString("avatar", key).apply() }
    /**
     * Any stored value other than bsv, including no value at all, reads as sats.
     */
    fun disp(): String =
        if (prefs.getString("disp", "sats") == "bsv") "bsv" else "sats"
    fun saveDisp(unit: String) {
        prefs.edit().putString("disp", if (unit == "bsv") "bsv" else "sats").apply()
    }
    fun addrIndex(): Int = prefs.getInt("addr_show", 0).coerceAtLeast(0)
    /**
     * addrMax never reports less than the shown index, even when the stored max is lower or
     * missing.
     */
    fun addrMax(): Int =
        maxOf(prefs.getInt("addr_max", 0).coerceAtLeast(0), addrIndex())

    fun saveAddr(show: Int, max: Int) {
        val m = max.coerceAtLeast(0)
        // show is clamped to 0..max, so saveAddr(7, 3) stores a show of 3 and a max of 3.
        prefs.edit().putInt("addr_show", show.coerceIn(0, m)).putInt("addr_max", m).apply()
    }
    fun wipe() { prefs.edit().clear().apply() }
}
