package org.evrebex.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Brings the phone door back after the phone restarts, if that was turned
 * on. It only starts the service.
 */
class LinkBoot : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        // Any other intent, or none, does nothing.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!LinkPrefs.autoOn(ctx)) return
        // A service started this way must call startForeground soon, which onStartCommand does
        // first.
        ContextCompat.startForegroundService(ctx, Intent(ctx, LinkDoorService::class.java))
    }
}
