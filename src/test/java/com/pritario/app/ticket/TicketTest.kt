/*
 * Tests the ticket list, filter and search, ticket creation, the detail and its comments, status
 * changes and attachment download and upload. Everything is reached through MainActivity's bottom
 * bar and checked against the test server's recorded calls. Small extension helpers find the last
 * fragment of a type, wait for a RecyclerView row to be bound, click, and read text and visibility
 * inside a view. The pick helper writes a small cache file and passes its URI to a fragment's
 * onActivityResult as if it came from a picker. ticketsTab waits for the first page of ten
 * tickets, and open clicks a row and waits until a TicketDetail has loaded comments.
 */
package com.pritario.app.ticket

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritario.app.helper.CircularSeekBar
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.message.NotificationList
import com.pritario.app.pmsclient.AppTest
import com.pritario.app.pmsclient.MainActivity
import com.pritario.app.pmsclient.R
import com.pritario.app.pmsclient.TicketProjectPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Fixes the emulated screen size with a Robolectric qualifier, so how many rows are laid out and
 * what the scrolls below reach do not depend on the default device.
 */
@Config(qualifiers = "w411dp-h891dp")
class TicketTest : AppTest() {

    /**
     * Takes the last matching fragment in the fragment manager's list when several of one type
     * exist.
     */
    inline fun <reified T : Fragment> MainActivity.frag() = supportFragmentManager.fragments.filterIsInstance<T>().last()
    /**
     * RecyclerView binds only rows that are laid out, so this waits for a holder at that adapter
     * position before returning its view.
     */
    fun RecyclerView.row(i: Int): View { waitUntil { findViewHolderForAdapterPosition(i) != null }; return findViewHolderForAdapterPosition(i)!!.itemView }
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun View.list(id: Int) = findViewById<RecyclerView>(id)
    fun ids(f: TicketFragment) = f.list.map { it.id }
    /**
     * A detail counts as shown only once its comment list is filled, not merely once the fragment
     * is added.
     */
    fun hasDetail(main: MainActivity) = main.supportFragmentManager.fragments.any { it is TicketDetail && it.commentList.isNotEmpty() }
    /**
     * Uses request code 0. The file holds "text of " plus its name, so b.txt is 13 bytes, which
     * matches the file_size sent later.
     */
    fun pick(f: Fragment, name: String) = f.onActivityResult(0, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, name).apply { writeText("text of $name") })))

    fun ticketsTab(): Pair<MainActivity, TicketFragment> {
        val main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_tickets
        val f = main.frag<TicketFragment>()
        // Ten items is the first page the list loads.
        waitUntil { f.view != null && f.list.size == 10 }
        return main to f
    }

    fun open(main: MainActivity, f: TicketFragment, row: Int): View {
        f.requireView().list(R.id.recycler_view).row(row).click(R.id.lay)
        waitUntil { hasDetail(main) }
        return main.frag<TicketDetail>().requireView()
    }

    /**
     * The first page lists tickets newest first, with a status colour per row. Scrolling to the
     * end fetches a second page of two tickets. A refresh and a return from a detail each reload
     * from offset 0, as the recorded offsets 0, 10, 0, 10, 0 show.
     */
    @Test
    fun listShowsStatusColoursPagesAndRefreshesFromTheFirstPage() {
        val (main, f) = ticketsTab()
        val rv = f.requireView().list(R.id.recycler_view)
        assertEquals(listOf("44", "43", "42"), ids(f).take(3))
        listOf(R.color.close_color, R.color.new_color, R.color.open_color).forEachIndexed { i, c ->
            assertEquals(ContextCompat.getColor(app, c), rv.row(i).findViewById<TextView>(R.id.status).currentTextColor)
        }
        rv.scrollBy(0, 3000)
        // Right after the scroll the last entry is flagged isLoaded while the next page is
        // requested; once the two tickets arrive no entry is.
        assertTrue(f.list.last().isLoaded)
        waitUntil { f.list.size == 12 && f.list.none { it.isLoaded } }
        assertEquals(listOf("32", "31"), ids(f).takeLast(2))
        // The refresh listener is private, so it is read by reflection and called as a pull would
        // call it.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(f.requireView().findViewById(R.id.swipe_refreshlayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { f.list.size == 10 }
        rv.scrollBy(0, 3000)
        waitUntil { f.list.size == 12 && f.list.none { it.isLoaded } }
        rv.scrollBy(0, -3000)
        open(main, f, 2)
        // Back recreates the list view, which reloads the first page and records the final offset
        // 0.
        main.onBackPressed()
        waitUntil { f.view != null && f.list.size == 10 }
        assertEquals(listOf("0", "10", "0", "10", "0"), server.calls.filter { it.first == "ticketlist" }.map { it.second["offset"] })
    }

    /**
     * Tapping the open filter in the popup narrows the list to one ticket, and tapping it again
     * restores all ten. A search and then clearing it do the same.
     */
    @Test
    fun filterAndSearchReloadTheList() {
        val (main, f) = ticketsTab()
        f.requireView().click(R.id.filter)
        idleFor(100)
        // The filter popup is found by the tag it was shown with.
        val popup = main.supportFragmentManager.findFragmentByTag("Dialog") as TicketFilterPopup
        popup.requireView().click(R.id.open_lay)
        waitUntil { ids(f) == listOf("42") }
        popup.requireView().click(R.id.open_lay)
        waitUntil { f.list.size == 10 }
        popup.dismiss()
        f.requireView().click(R.id.search)
        idleFor(100)
        f.search_edit!!.setText("crash")
        waitUntil { ids(f) == listOf("44") }
        f.requireView().click(R.id.clear)
        waitUntil { f.list.size == 10 }
    }

    /**
     * Creating a ticket checks the required fields in order, title first and then project. The
     * test adds two files, removes one and sends. The new ticket must top the reloaded list, and
     * the home counter of new tickets must read 2.
     */
    @Test
    fun newTicketWithAFileShowsInTheListAndTheDashboard() {
        val (main, list) = ticketsTab()
        list.requireView().click(R.id.fab)
        idleFor(100)
        val c = main.frag<CreateTicket>()
        val v = c.requireView()
        v.click(R.id.ticket_spin)
        idleFor(100)
        main.frag<TicketTypePopup>().requireView().list(R.id.recycler_view).row(1).performClick()
        assertEquals("Feature request", v.text(R.id.ticket_type))
        v.click(R.id.send)
        assertEquals("Please fill title", v.findViewById<EditText>(R.id.title).error)
        v.findViewById<EditText>(R.id.title).setText("Broken link")
        v.click(R.id.send)
        assertEquals("Please select project", ShadowToast.getTextOfLatestToast())
        v.click(R.id.project_spin)
        idleFor(100)
        main.frag<TicketProjectPopup>().recyclerView.row(0).click(R.id.radio_Lay)
        assertEquals("Website relaunch", v.text(R.id.project_name))
        listOf("a.txt", "b.txt").forEachIndexed { i, name ->
            v.click(R.id.attach)
            pick(c, name)
            // fileList is static on CreateTicket; waiting for its size to grow makes each pick
            // finish before the next one starts.
            waitUntil { CreateTicket.fileList.size == i + 1 }
        }
        val files = v.list(R.id.recycler_view)
        // The remaining row is b.txt, so the newest file is listed first and row 1 held a.txt.
        files.row(1).click(R.id.delete)
        waitUntil { files.childCount == 1 }
        assertEquals("b.txt", files.row(0).text(R.id.filename))
        v.findViewById<EditText>(R.id.comment).setText("The footer link is dead")
        v.click(R.id.send)
        waitUntil { main.supportFragmentManager.fragments.none { it is CreateTicket } && list.list.size == 10 && list.list[0].title == "Broken link" }
        val sent = server.calls.last { it.first == "createticket" }.second
        // Sends the server ids of the chosen type and project. ticket_files is a JSON array that
        // holds only the remaining file, whose 13 B comes from pick's text.
        assertEquals(listOf("2", "7", "[{\"file_name\":\"b.txt\",\"file_size\":\"13 B\"}]"), listOf("ticket_type_id", "project_id", "ticket_files").map { sent[it] })
        MainActivity.bottomBar.selectedItemId = R.id.navigation_home
        waitUntil { main.findViewById<TextView>(R.id.ticket_new)?.text == "2" }
    }

    /**
     * The detail shows id, title, status and project, and expand_lay toggles the extra fields and
     * its More or Less label. The first comment starts collapsed with a down arrow and shows its
     * description when tapped. The ticket at row 3 has a first comment with no arrow.
     */
    @Test
    fun detailShowsTheTicketAndExpandsLongComments() {
        val (main, list) = ticketsTab()
        val v = open(main, list, 2)
        assertEquals(listOf("Ticket #42", "Contact form does not send", " Open", "Website relaunch"),
            listOf(R.id.idTxt, R.id.title, R.id.ticket_status, R.id.project_name).map { v.text(it) })
        v.click(R.id.expand_lay)
        assertEquals(listOf("Bug", "Sam Support", "Less"), listOf(R.id.ticket_type, R.id.assignto, R.id.txt).map { v.text(it) })
        v.click(R.id.expand_lay)
        assertTrue(!v.shown(R.id.assignlay) && v.text(R.id.txt) == "More")
        val comments = v.list(R.id.recycler_comment)
        // Each comment row holds its own nested list of files.
        assertEquals("error-log.txt", comments.row(1).list(R.id.recycler_file).row(0).text(R.id.filename))
        val reply = comments.row(0)
        assertTrue(!reply.shown(R.id.description) && reply.shown(R.id.downarrow))
        reply.click(R.id.lay)
        assertTrue(reply.shown(R.id.description) && !reply.shown(R.id.comment))
        main.onBackPressed()
        waitUntil { list.view != null && list.list.size == 10 }
        assertTrue(!open(main, list, 3).list(R.id.recycler_comment).row(0).shown(R.id.downarrow))
    }

    /**
     * A detail opened from the notification list refuses a blank comment and then sends a comment
     * with an attached file. While the comment is sent the newest entry is flagged isLoaded. The
     * answer leaves three comments, with the new one and its file at the top.
     */
    @Test
    fun commentWithAFileIsAddedToTheThread() {
        val main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_notifications
        val n = main.frag<NotificationList>().requireView().list(R.id.recycler_view)
        // Row 2 can be opened only once more than two notifications are in the adapter.
        waitUntil { n.adapter!!.itemCount > 2 }
        n.row(2).click(R.id.lay)
        waitUntil { hasDetail(main) }
        val d = main.frag<TicketDetail>()
        val v = d.requireView()
        val edit = v.findViewById<EditText>(R.id.comment_edit)
        edit.setText("  ")
        v.click(R.id.sendLay)
        assertEquals("Enter message to send", ShadowToast.getTextOfLatestToast())
        v.click(R.id.attach)
        pick(d, "shot.txt")
        waitUntil { TicketDetail.uploadedList.size == 1 }
        assertEquals("shot.txt", v.list(R.id.recycler_uploaded).row(0).text(R.id.filename))
        edit.setText("Here is the screenshot")
        v.click(R.id.sendLay)
        assertTrue(d.commentList[0].isLoaded)
        waitUntil { d.commentList.size == 3 && !d.commentList[0].isLoaded }
        val row = v.list(R.id.recycler_comment).row(0)
        row.click(R.id.lay)
        assertEquals("Here is the screenshot", row.text(R.id.description))
        assertEquals("shot.txt", row.list(R.id.recycler_file).row(0).text(R.id.filename))
    }

    /**
     * The first status menu entry closes the ticket and leaves the detail. The list reloads with
     * that ticket Closed and in the closed colour, and the home open count drops to 0.
     */
    @Test
    fun statusMenuClosesTheTicketInTheListAndTheDashboard() {
        val (main, list) = ticketsTab()
        // The menu is a popup window whose content is a ListView, so the item click is fired on
        // that list directly.
        open(main, list, 2).click(R.id.moreLay)
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        waitUntil { !hasDetail(main) && list.list.size == 10 && list.list[2].status == "Closed" }
        val status = list.requireView().list(R.id.recycler_view).row(2).findViewById<TextView>(R.id.status)
        assertEquals(ContextCompat.getColor(app, R.color.close_color), status.currentTextColor)
        MainActivity.bottomBar.selectedItemId = R.id.navigation_home
        waitUntil { main.findViewById<TextView>(R.id.ticket_open)?.text == "0" }
    }

    /**
     * A detail opened from push extras downloads the second comment's file into the PMSClient
     * folder on external storage. The download shows full progress on the ring and a toast.
     * Tapping the row then opens the file through a content URI from the app's provider, as plain
     * text.
     */
    @Test
    fun attachmentDownloadsWithItsRingAndOpens() {
        val main = startSignedIn(intent = Intent().putExtra("type", "ticket").putExtra("id", "42"))
        waitUntil { hasDetail(main) }
        val row = main.frag<TicketDetail>().requireView().list(R.id.recycler_comment).row(1).list(R.id.recycler_file).row(0)
        row.click(R.id.download)
        val saved = File(Environment.getExternalStorageDirectory(), "PMSClient/error-log.txt")
        // isClickDownLoad is static on TicketDetail; waiting for the file and for the flag to
        // clear marks the download as finished.
        waitUntil { saved.exists() && !TicketDetail.isClickDownLoad }
        assertEquals(100f, row.findViewById<CircularSeekBar>(R.id.progress).progress)
        assertEquals("File downloaded successfully", ShadowToast.getTextOfLatestToast())
        row.click(R.id.lay)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.pritario.app.pmsclient.provider/pmsclient/error-log.txt", "text/plain"),
            listOf(opened.action, opened.data.toString(), opened.type))
    }

    /**
     * Creates a plain file where the PMSClient folder would go. An offline send must do nothing,
     * and a send to the stopped server must fail yet keep the typed text and the attached file.
     * Later picks in the detail and in CreateTicket must still close their progress dialogs.
     */
    @Test
    fun failedUploadsAndCommentsKeepWhatWasTyped() {
        File(Environment.getExternalStorageDirectory(), "PMSClient").writeText("")
        val (main, list) = ticketsTab()
        val v = open(main, list, 2)
        val d = main.frag<TicketDetail>()
        pick(d, "a.txt")
        waitUntil { TicketDetail.uploadedList.size == 1 }
        val edit = v.findViewById<EditText>(R.id.comment_edit)
        edit.setText("Still broken")
        NetworkReceiver.isConnected = false
        v.click(R.id.sendLay)
        // While offline, the send flags no comment as loading and keeps the attached file.
        assertTrue(d.commentList.none { it.isLoaded } && TicketDetail.uploadedList.size == 1)
        NetworkReceiver.isConnected = true
        server.stop()
        v.click(R.id.sendLay)
        // With the flag back on but the server stopped, the send starts and flags the newest
        // comment before its failure comes back.
        assertTrue(d.commentList[0].isLoaded)
        waitUntil { d.commentList.none { it.isLoaded } && edit.text.toString() == "Still broken" && TicketDetail.uploadedList.size == 1 }
        pick(d, "b.txt")
        // A pick after the failures opens a progress dialog that must close again.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        main.onBackPressed()
        waitUntil { list.view != null }
        list.requireView().click(R.id.fab)
        idleFor(100)
        pick(main.frag<CreateTicket>(), "c.txt")
        // The same holds for a pick made on the create-ticket screen.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * With the server stopped before a row is opened, the detail's loading layout must be hidden
     * once the request fails.
     */
    @Test
    fun failedDetailHidesTheLoadingView() {
        val (main, list) = ticketsTab()
        server.stop()
        list.requireView().list(R.id.recycler_view).row(2).click(R.id.lay)
        idleFor(100)
        val v = main.frag<TicketDetail>().requireView()
        waitUntil { !v.shown(R.id.progressBarLay) }
    }
}
