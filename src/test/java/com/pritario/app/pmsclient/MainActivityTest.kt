/*
 * Drives the signed-in main screen through its bottom navigation, a launch intent that carries
 * push extras, and an offline start. Tabs are switched through the static bottom bar on
 * MainActivity, and each step waits for the text or view that marks its data as bound. The tests
 * check that a tab keeps its own fragment stack, that type and id extras open that ticket, and
 * that every new main screen shows the network warning while the connectivity flag is off.
 */
package com.pritario.app.pmsclient

import android.content.Intent
import android.widget.TextView
import com.pritario.app.helper.NetworkReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    @Test
    fun signedInStartShowsHomeAndTabsKeepTheirStacks() {
        val main = startSignedIn()
        waitUntil { shows(main, "Website relaunch") }
        // The bottom bar is reached through a static on MainActivity rather than through the
        // activity instance.
        assertEquals(5, MainActivity.bottomBar.menu.size())
        MainActivity.bottomBar.selectedItemId = R.id.navigation_profile
        waitUntil { main.findViewById<TextView>(R.id.emailTxt)?.text.toString() == "anna@example.com" }
        MainActivity.bottomBar.selectedItemId = R.id.navigation_home
        // The progress layout turning gone marks the home data as loaded, so the detail row exists
        // before it is clicked.
        waitUntil { main.findViewById<android.view.View>(R.id.progressLay).visibility == android.view.View.GONE }
        main.findViewById<android.view.View>(R.id.detailLay).performClick()
        waitUntil { main.findViewById<TextView>(R.id.start_dateTxt)?.text?.isNotEmpty() == true }
        // Back must pop only the detail opened inside the home tab, leaving the home list in place
        // rather than closing the screen.
        main.onBackPressed()
        waitUntil { main.findViewById<android.view.View>(R.id.start_dateTxt) == null && shows(main, "Website relaunch") }
    }

    @Test
    fun pushIntentOpensThatTicket() {
        val main = startSignedIn(intent = Intent().putExtra("type", "ticket").putExtra("id", "42"))
        waitUntil { main.findViewById<TextView>(R.id.idTxt)?.text?.contains("42") == true }
        assertTrue(shows(main, "Ticket"))
    }

    @Test
    fun offlineWarningShowsOnEachNewMainScreen() {
        // The static connectivity flag is set before either activity starts.
        NetworkReceiver.isConnected = false
        val warning = app.getString(R.string.network_failure)
        val first = startSignedIn()
        waitUntil { shows(first, warning) }
        // A second instance built from the first one's intent must show the warning again, so it
        // is not shown just once.
        val second = Robolectric.buildActivity(MainActivity::class.java, first.intent).setup().get()
        waitUntil { shows(second, warning) }
    }
}
