/*
 * Robolectric tests of LinkActivity that find views by their text through views() and tap them.
 * Each tap goes through the real click listeners to LinkPrefs, the view model, AskBus or an
 * outgoing intent.
 */
package org.evrebex.link

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The screen: start, settings, a door ask answered on it, and a control reaching LinkViewModel. */
class LinkActivityTest : LinkTestBase() {
    /**
     * Only shown views count, so texts in hidden columns are not seen.
     */
    private fun Activity.texts() = views().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Taps the first view with exactly this text; throws if there is none.
     */
    private fun Activity.tap(text: String) = views().first { (it as? TextView)?.text == text }.performClick()

    @Test fun startShowsTheVersionAndTheUpdateLink() {
        // Checks the version name before launching the screen.
        assertEquals("0.001", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        val screen = launch()
        until("the update notice") { "Update available\nhttps://updates.example/link/" in screen.texts() }
        assertTrue("Create" in screen.texts())
        // Tapping the notice starts ACTION_VIEW with the state's link.
        screen.views().first { (it as? TextView)?.text?.startsWith("Update available") == true }.performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://updates.example/link/", opened.action to opened.dataString)
    }

    @Test fun createFromItsButtonShowsTheBackupWords() {
        val screen = launch()
        until("the start") { "Create" in screen.texts() }
        screen.tap("Create")
        // The backup words are found as a text of 12 space-separated words.
        until("the backup words") { screen.texts().any { it.split(" ").size == 12 } }
        assertTrue("I wrote them down" in screen.texts())
        // The address is the last word of the "Longcode 1 of N" line.
        val address = screen.texts().first { it.startsWith("Longcode 1 of ") }.substringAfterLast(" ")
        val pick = screen.views().filterIsInstance<Button>().first { it.text.startsWith("1: ") }
        // Applies the button's transformation so the test sees the text as drawn; with isAllCaps
        // off, it equals the raw address.
        assertEquals("1: $address", (pick.transformationMethod?.getTransformation(pick.text, pick) ?: pick.text).toString())
    }

    @Test fun settingsAreSavedInLinkPrefs() {
        var screen = launch()
        screen.views().first { it.contentDescription == "Settings" }.performClick()
        screen.tap("Open the door at boot")
        assertTrue(LinkPrefs.autoOn(app))
        screen.tap("Auto S-Phone")
        assertTrue(LinkPrefs.autoSphone(app))
        // A new launch reads both checkboxes back from LinkPrefs; the send form's checkbox is left
        // out.
        screen = launch()
        assertEquals(listOf(true, true), screen.views().filterIsInstance<CheckBox>().filter { it.text != "Amount in BSV" }.map { it.isChecked })
    }

    @Test fun aDoorAskIsAnsweredYesOnTheScreen() {
        val screen = launch()
        val asked = CompletableFuture.supplyAsync { AskBus.ask(app, "Sign a message?", "Sign with your identity key: hi") }
        until("the ask") { "Sign a message?\nSign with your identity key: hi" in screen.texts() }
        screen.tap("Yes")
        assertTrue(asked.get())
        // Once the ask clears, the ask column is hidden and "Yes" no longer counts as shown.
        until("the ask to close") { "Yes" !in screen.texts() }
    }
}
