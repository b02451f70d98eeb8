package org.evrebex.link

import android.widget.ImageView
import android.widget.TextView
import org.junit.Test

/**
 * The app's start under Robolectric, its host here: LinkApp and the launcher activity from the
 * manifest, the keystore stand-in registered (LinkTestBase) and the server stand-in running.
 * Prints what the screen shows once start-up is done. Not a test, and not in the test run:
 * bash stubs/with-standin mvn -B -q test -Dtest=LinkStart
 */
class LinkStart : LinkTestBase() {
    @Test fun start() {
        val screen = launch()
        settled(LinkActivity::class.java.getDeclaredField("vm").apply { isAccessible = true }.get(screen) as LinkViewModel)
        println("Link started (${screen.javaClass.name}). The screen shows:")
        for (v in screen.views().filter { it.isShown }) when (v) {
            is TextView -> (v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" }).takeIf { it.isNotEmpty() }
                ?.let { println("  " + it.replace("\n", "\n  ")) }
            is ImageView -> println("  [picture${v.contentDescription?.let { ": $it" } ?: ""}]")
        }
    }
}
