package org.evrebex.link

import android.content.Context
import android.content.SharedPreferences

/**
 * Start-up settings of the phone door, kept in their own preferences file.
 * Both are off by default.
 */
object LinkPrefs {
    /**
     * Renaming this file would reset both settings to off.
     */
    private const val FILE = "link_boot"

    fun autoOn(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_on", false)

    fun autoSphone(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_sphone", false)

    fun setAutoOn(ctx: Context, on: Boolean) {
        // apply writes in the background; the new value reads back at once.
        prefs(ctx).edit().putBoolean("auto_on", on).apply()
    }

    fun setAutoSphone(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("auto_sphone", on).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
