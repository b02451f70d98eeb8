package org.evrebex.link

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Where a door ask is pending and waiting on the person. There is at most
 * one at a time; a second caller is turned away at once rather than queued.
 */
object AskBus {
    private val lock = Any()
    private var pending: CompletableDeferred<Boolean>? = null

    /** The open ask, if any. */
    val asks = MutableStateFlow<DoorAsk?>(null)

    /**
     * Open an ask and block the calling thread until it is answered, sounding
     * the door to get the person to the prompt. False is the answer when
     * nobody answers in time and when another ask is already open.
     */
    @Throws(InterruptedException::class)
    fun ask(ctx: Context, title: String, body: String): Boolean {
        // Made before taking the lock so the same object is both stored as pending and awaited
        // below.
        val d = CompletableDeferred<Boolean>()
        synchronized(lock) {
            // Checked and set under one lock, so two callers can never both open an ask; the open
            // ask's prompt stays untouched.
            if (pending != null) return false
            pending = d
        }
        asks.value = DoorAsk(title, body)
        PhoneDoor.nudge(ctx, title, body)
        return try {
            runBlocking {
                // No answer within ninety seconds counts as a no.
                withTimeoutOrNull(90_000) { d.await() } ?: false
            }
        } finally {
            // Completing here makes a late answer() a no-op once this call has returned.
            if (!d.isCompleted) d.complete(false)
            asks.value = null
            PhoneDoor.quiet(ctx)
            // Clears the slot only if it still holds this call's ask, and only after its prompt and
            // nudge are gone, so a next ask that takes the slot is neither cleared nor silenced here.
            synchronized(lock) { if (pending === d) pending = null }
        }
    }

    /** Answer the open ask, if there is one that is not answered yet. */
    fun answer(yes: Boolean) {
        // Read under the lock but completed outside it; a second completion of the same deferred
        // is ignored.
        val d = synchronized(lock) { pending }
        if (d != null && !d.isCompleted) d.complete(yes)
    }
}

/** A door ask as the screen shows it. */
data class DoorAsk(val title: String, val body: String)
