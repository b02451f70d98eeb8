package org.evrebex.link

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * The door kept open in the background as a foreground service, with a
 * notice shown while it runs.
 */
class LinkDoorService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            // Built first because startForeground needs the notice.
            val note = PhoneDoor.readyNote(this)
            // From API 34 a foreground service must give its type.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTE_ID, note)
            }
            // The door opens only once the service is in the foreground.
            PhoneDoor.start(this)
            // If the system kills the service, it restarts it with a null intent.
            START_STICKY
        } catch (e: Exception) {
            // The door could not be started; stop and do not ask to be restarted.
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onDestroy() {
        PhoneDoor.stop()
        super.onDestroy()
    }

    /** The id of the notice that keeps this running. */
    private companion object {
        const val NOTE_ID = 41
    }
}
