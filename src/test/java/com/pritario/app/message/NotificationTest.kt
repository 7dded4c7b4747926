/*
 * Checks the notification tab of a signed-in MainActivity against the StubServer set up by
 * AppTest: rows, paging, pull-to-refresh, read marking and the bottom-bar badge. It also feeds
 * push messages straight into MyFirebaseMessagingService and checks the notifications it posts.
 * Every test except the push one starts with openTab. The getters look up the fragment's view
 * again on each read, so they stay valid after back navigation rebuilds the list. Rows are always
 * read through row, which runs the looper until the RecyclerView has bound a holder at that
 * position.
 */
package com.pritario.app.message

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.MyFirebaseMessagingService
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.pmsclient.AppTest
import com.pritario.app.pmsclient.MainActivity
import com.pritario.app.pmsclient.R
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * single() throws if the tab is not showing or two NotificationList fragments are attached, so
     * a wrong screen fails at once.
     */
    private val list get() = main.supportFragmentManager.fragments.filterIsInstance<NotificationList>().single().requireView()
    private val rows get() = list.findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Counts the badge as shown when the last child of the fourth bottom-bar item is a plain View
     * rather than a subclass; index 3 ties this check to the tab order.
     */
    private val badge get() = ((MainActivity.bottomBar.getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup).let { it.getChildAt(it.childCount - 1).javaClass == View::class.java }

    /**
     * Binding only happens in layout passes that the looper drives, so this polls until a holder
     * exists at adapter position i, and fails when waitUntil times out.
     */
    private fun row(i: Int): NotificationAdapter.ItemHolder {
        waitUntil { rows.findViewHolderForAdapterPosition(i) is NotificationAdapter.ItemHolder }
        return rows.findViewHolderForAdapterPosition(i) as NotificationAdapter.ItemHolder
    }

    /**
     * An unread row shows its name line in the semibold font; the check compares the Typeface
     * objects that ResourcesCompat returns.
     */
    private fun bold(i: Int) = row(i).userName.typeface == ResourcesCompat.getFont(app, R.font.avertasemibold)

    private fun openTab() {
        main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_notifications
        // A non-empty adapter means the first page request has answered.
        waitUntil { rows.adapter!!.itemCount > 0 }
    }

    @Test
    fun listShowsNotificationsBadgePagesAndRefreshes() {
        openTab()
        assertEquals("Sam Support - replied to: Invoice question.", row(0).userName.text.toString())
        // Robolectric counts a character as a pixel, about an eighth of 16sp text, and wraps no
        // line: the lines the row shows must hold its "name - event" text at that scale.
        val line = row(0).userName
        assertTrue(line.paint.measureText(line.text.toString()) * 8 <= line.maxLines * line.width)
        assertEquals("2024-03-11 12:30:00", row(0).dateTxt.text.toString())
        // The stub data has the first two rows unread and the third read.
        assertTrue(bold(0) && bold(1) && !bold(2))
        assertEquals("Status : In progress", row(1).content.text.toString())
        assertTrue(badge)
        // The first page holds 15 rows.
        assertEquals(15, rows.adapter!!.itemCount)
        // Scrolling far past the end asks for the next page. The last item's start date changing
        // shows it arrived, and the count going from 15 to 16 means that page held one row.
        rows.scrollBy(0, 100000)
        val adapter = rows.adapter as NotificationAdapter
        waitUntil { adapter.list!!.last().startDate == "2024-02-01 09:00:00" }
        assertEquals(16, adapter.itemCount)
        // Ben comments on ticket 43: after the refresh his notification is on top, the task row one lower.
        ApiClient.client!!.create(ApiInterface::class.java).savecomment("43", "[]", "Done", "5").execute()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(list.findViewById(R.id.swipe_refreshlayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh the list is back to 15 rows, so the refresh replaced the paged list
        // instead of appending to it. The commenter's row is now first.
        waitUntil { adapter.list!!.size == 15 && adapter.list!![0].userName == "Ben Carter" }
        // The task row moved from position 1 to position 2 and still shows its status line after
        // being rebound.
        assertEquals(View.VISIBLE, row(2).content.visibility)
        assertEquals("Status : In progress", row(2).content.text.toString())
    }

    @Test
    fun aPageThatFailsAfterARowIsOpenedKeepsTheAppUp() {
        openTab()
        val first = row(0)
        // With the server stopped, the next page request fails while the first row's item is
        // opening. The test has no assertion: it passes as long as running the transactions and
        // settle throws nothing.
        server.stop()
        rows.scrollBy(0, 100000)
        first.lay.performClick()
        main.supportFragmentManager.executePendingTransactions()
        settle()
    }

    @Test
    fun tapsOpenTicketTaskAndMessageAndMarkThemRead() {
        openTab()
        // Row 2 opens a ticket, so the detail's id text must contain its number. Row 1 opens a
        // task and row 0 a message.
        row(2).lay.performClick()
        waitUntil { main.findViewById<TextView>(R.id.idTxt)?.text?.contains("42") == true }
        main.onBackPressed()
        row(1).lay.performClick()
        waitUntil { shows(main, "Visual design") }
        // The badge still shows after the task opens, because row 0 is still unread.
        assertTrue(badge)
        main.onBackPressed()
        // After going back, row 1 is in the regular font, so opening it marked it read.
        assertFalse(bold(1))
        row(0).lay.performClick()
        // Opening the last unread row clears the badge while the message screen is still showing.
        waitUntil { shows(main, "Attached again.") && !badge }
        main.onBackPressed()
        // Going back rebuilds the list, so the test waits for the reload before checking the
        // fonts.
        waitUntil { rows.adapter!!.itemCount > 0 }
        assertFalse(bold(0) || badge)
    }

    @Test
    fun pushesPostNotificationsThatOpenTheirOwnItems() {
        // The service is built directly and given data-only messages of three types; the task
        // message has no message field, yet it still posts a notification.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("to").addData("type", "ticket").addData("id", "42")
                .addData("username", "Sam Support").addData("message", "New comment").build())
        service.onMessageReceived(RemoteMessage.Builder("to").addData("type", "message").addData("id", "302")
                .addData("username", "Ben Carter").addData("message", "Venue shortlist").build())
        service.onMessageReceived(RemoteMessage.Builder("to").addData("type", "task").addData("id", "7")
                .addData("username", "Cara Diaz").build())
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Maps each notification's title to the Intent inside its content PendingIntent; two
        // notifications with the same title would collapse into one entry.
        val taps = posted.associate { it.extras.getString("android.title") to shadowOf(it.contentIntent).savedIntent }
        // Each tap intent carries the push's own type and id as extras.
        assertEquals(mapOf("Sam Support" to "ticket/42", "Ben Carter" to "message/302", "Cara Diaz" to "task/7"),
                taps.mapValues { it.value.getStringExtra("type") + "/" + it.value.getStringExtra("id") })
        val ticket = posted.single { it.extras.getString("android.title") == "Sam Support" }
        assertEquals("Ticket #42 - New comment", ticket.extras.getCharSequence("android.text").toString())
        // The ticket notification is posted on the channel with the id shown here.
        assertEquals("Android4Dev", ticket.channelId)
        val tap = taps["Sam Support"]!!
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // This test skipped startSignedIn, so it stores the user and client itself before
        // MainActivity is built from the tap intent. The intent must then open the ticket screen.
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_ID, "1")
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_CLIENT_ID, "5")
        main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitUntil { main.findViewById<TextView>(R.id.idTxt)?.text?.contains("42") == true }
    }
}
