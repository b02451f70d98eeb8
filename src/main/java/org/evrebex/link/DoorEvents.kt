package org.evrebex.link

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * One shot notes from the door for the screen to show. A note sent while
 * nobody is collecting is dropped.
 */
object DoorEvents {
    /** One shot notes, buffered up to four beyond the collectors. */
    val notes = MutableSharedFlow<String>(extraBufferCapacity = 4)
}
