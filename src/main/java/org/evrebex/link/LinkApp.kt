package org.evrebex.link

import android.app.Application
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.evrebex.link.wallet.Bip39

class LinkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Register BouncyCastle under its name if no "BC" provider is there yet.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
        // Application.onCreate runs before any activity, service or receiver of this process is
        // created.
        Bip39.load(this)
    }
}
