package org.evrebex.link

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start under Robolectric, its host here: LinkApp and the launcher activity from the
 * manifest, the keystore stand-in registered (LinkTestBase) and the server stand-in running.
 * Prints what the screen shows once start-up is done. Not a test, and not in the test run:
 * bash stubs/with-standin mvn -B -q test -Dtest=LinkStart
 */
class LinkStart : LinkTestBase() {
    @Test fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screen = Robolectric.buildActivity(LinkActivity::class.java, launch).setup().get()
        settled(LinkActivity::class.java.getDeclaredField("vm").apply { isAccessible = true }.get(screen) as LinkViewModel)
        fun show(v: View): List<String> = if (!v.isShown) emptyList() else when (v) {
            is ViewGroup -> (0 until v.childCount).flatMap { show(v.getChildAt(it)) }
            is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
            is ImageView -> listOf("[picture${v.contentDescription?.let { ": $it" } ?: ""}]")
            else -> emptyList()
        }
        println("Link started (${launch!!.component!!.className}). The screen shows:")
        show(screen.window.decorView).forEach { println("  " + it.replace("\n", "\n  ")) }
    }
}
