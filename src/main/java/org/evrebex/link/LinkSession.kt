package org.evrebex.link

import android.app.Application
import java.io.IOException
import java.security.GeneralSecurityException
import org.evrebex.link.wallet.Store
import org.evrebex.link.wallet.Wallet

/**
 * The one wallet this process has, shared by everything that attaches.
 */
object LinkSession {
    private val lock = Any()
    private var held: Wallet? = null

    /** The wallet, made the first time anything asks for it. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun attach(app: Application): Wallet = synchronized(lock) {
        // If making the wallet throws, nothing is kept and the next attach tries again.
        held ?: Wallet(Store(app)).also { held = it }
    }
}
