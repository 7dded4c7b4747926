/*
 * Robolectric tests that drive the messaging screens through MainActivity against the AppTest
 * server, clicking real views and waiting for asynchronous results. Helpers find the newest
 * fragment of a type that has a view, locate a TextView by its text and climb to its clickable
 * row, and build picker results from files written to the cache. Requests are checked through
 * server.calls, which records each call's name and parameters.
 */
package com.pritario.app.message

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritario.app.helper.CircularSeekBar
import com.pritario.app.pmsclient.AppTest
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.MainActivity
import com.pritario.app.pmsclient.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

class MessageTest : AppTest() {
    private lateinit var main: MainActivity

    /**
     * Waits until some fragment of type T has a view, then returns the last one; detached
     * fragments have no view, so after a push this is the newest attached one.
     */
    private inline fun <reified T : Fragment> top(): T {
        var f: T? = null
        waitUntil { f = main.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.view != null }; f != null }
        return f!!
    }

    /** Signs in and opens the Messages tab; returns its root view. */
    private fun messages(user: String = "1"): View {
        // Replaces main with a fresh activity signed in as the given user, which lets a test check
        // the other party's side afterwards.
        main = startSignedIn(user)
        MainActivity.bottomBar.selectedItemId = R.id.navigation_messages
        return top<MessageFragment>().requireView()
    }

    /**
     * Depth-first search that returns the first matching view, checking a parent before its
     * children.
     */
    private fun find(v: View, p: (View) -> Boolean): View? =
            if (p(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

    /**
     * Only shown TextViews count, so text on hidden tabs and detached screens is ignored.
     */
    private fun text(v: View, t: String) = find(v) { it is TextView && it.isShown && it.text.contains(t) }

    /**
     * Climbs from the matching text to the nearest ancestor that has a click listener, which is
     * the row a user would tap.
     */
    private fun row(v: View, t: String): View { waitUntil { text(v, t) != null }; var r = text(v, t)!!; while (!r.hasOnClickListeners()) r = r.parent as View; return r }

    private fun tap(v: View, t: String) = row(v, t).performClick()

    /**
     * Writes a small file into the cache and returns an Intent carrying its file Uri, in the shape
     * of a picker's result.
     */
    private fun pick(name: String) = Intent().setData(Uri.fromFile(File(app.cacheDir, name).apply { writeText("draft of $name") }))

    /**
     * Shared check for the inbox and sent lists: a first page of 15 rows, a second page appended
     * at the end, pull-to-refresh going back to one page, a search narrowing the list to one
     * subject, and clearing the search restoring the first page.
     */
    private fun pagesRefreshesAndSearches(f: Fragment, rows: () -> List<CommonPojo>) {
        val v = f.requireView()
        val rv = v.findViewById<RecyclerView>(R.id.recycler_view)
        fun nextPage() {
            // Scrolling up first makes the downward scroll a real movement, so the list's scroll
            // listener fires.
            rv.scrollBy(0, -99999); rv.scrollBy(0, 99999)
            // Right after the scroll, a footer row with loaded set is appended while the next page
            // is fetched.
            assertTrue(rows().last().isLoaded)
            // Sixteen rows with no footer means the second page added one row and replaced the
            // footer.
            waitUntil { rows().size == 16 && !rows().last().isLoaded && rows().last().subject == "Weekly report 1" }
        }
        waitUntil { rows().size == 15 }
        nextPage()
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout) // the pull gesture ends in its listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { rows().size == 15 }
        nextPage()
        v.findViewById<View>(R.id.search).performClick()
        // Gives the opened search field time to settle before text is typed into it.
        idleFor(10)
        v.findViewById<EditText>(R.id.search_edit).setText("report 7")
        waitUntil { rows().map { it.subject } == listOf("Weekly report 7") }
        // Clearing the search reloads the first page, and paging works again from there.
        v.findViewById<View>(R.id.clear).performClick()
        waitUntil { rows().size == 15 }
        nextPage()
    }

    @Test
    fun inboxPagesRefreshesAndSearches() {
        messages("3").findViewById<View>(R.id.inboxLay).performClick()
        val f = top<InboxList>()
        pagesRefreshesAndSearches(f) { f.list }
    }

    @Test
    fun sentItemsPageRefreshAndSearch() {
        messages("3").findViewById<View>(R.id.sendLay).performClick()
        val f = top<SentItemList>()
        pagesRefreshesAndSearches(f) { f.list }
    }

    /**
     * Sending is refused first for a missing user, then an empty subject, then an empty message;
     * with two files attached, the first recipient is refused by a toast and the second one
     * succeeds. The sent message appears in sent items, and user 2 receives it with checked and
     * fileStatus set.
     */
    @Test
    fun composeRefusesGapsThenSendsEachFileOnce() {
        messages().findViewById<View>(R.id.fab).performClick()
        val c = top<ComposeMessage>()
        val v = c.requireView()
        fun send() = v.findViewById<View>(R.id.sendLay).performClick()
        send()
        assertEquals("Please select user", ShadowToast.getTextOfLatestToast())
        waitUntil { ComposeMessage.contactList.isNotEmpty() }
        // The contact list request must carry user_id and no other parameter.
        assertEquals(setOf("user_id"), server.calls.first { it.first == "contactlist" }.second.keys)
        // The user picker is a dialog fragment found by the tag Dialog; this returns null once it
        // is dismissed.
        val popup = { main.supportFragmentManager.findFragmentByTag("Dialog") as UsersPopup? }
        v.findViewById<View>(R.id.choose_user).performClick()
        waitUntil { popup()?.view != null }
        popup()!!.requireView().findViewById<View>(R.id.cancel).performClick()
        waitUntil { popup() == null }
        fun choose(name: String) {
            v.findViewById<View>(R.id.choose_user).performClick()
            waitUntil { popup()?.view != null }
            tap(popup()!!.requireView(), name)
            waitUntil { popup() == null && v.findViewById<TextView>(R.id.user_name).text.toString() == name }
        }
        choose("Anna Berg")
        send()
        assertEquals("Please fill subject", v.findViewById<EditText>(R.id.subject).error)
        v.findViewById<EditText>(R.id.subject).setText("Budget")
        send()
        assertEquals("Please fill message", v.findViewById<EditText>(R.id.message).error)
        v.findViewById<EditText>(R.id.message).setText("Figures attached.")
        v.findViewById<View>(R.id.attach).performClick()
        assertNotNull(shadowOf(main).nextStartedActivityForResult)
        // Picker results go straight to the fragment, so the attachment path runs without a real
        // chooser.
        c.onActivityResult(0, Activity.RESULT_OK, pick("budget.txt"))
        c.onActivityResult(0, Activity.RESULT_OK, pick("costs.txt"))
        waitUntil { text(v, "budget.txt") != null && text(v, "costs.txt") != null }
        send()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please choose a recipient" }
        choose("Ben Carter")
        send()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Message sent" && main.supportFragmentManager.fragments.none { it is ComposeMessage } }
        // Each attached file appears exactly once in the message_files JSON array.
        assertEquals(2, JSONArray(server.calls.last { it.first == "sendmessage" }.second["message_files"]).length())
        top<MessageFragment>().requireView().findViewById<View>(R.id.sendLay).performClick()
        row(top<SentItemList>().requireView(), "Budget")
        // Signs in again as user 2, the recipient, to check the inbox side.
        messages("2").findViewById<View>(R.id.inboxLay).performClick()
        val inbox = top<InboxList>()
        waitUntil { inbox.list.any { it.subject == "Budget" && it.isChecked && it.fileStatus } }
    }

    /**
     * Going back while a send is pending, then stopping the server and leaving the inbox before
     * its request returns, must not crash; the only assertion is that sendmessage was called.
     */
    @Test
    fun leavingComposeOrInboxMidRequestKeepsTheAppUp() {
        messages().findViewById<View>(R.id.fab).performClick()
        val c = top<ComposeMessage>()
        settle()
        // onSelectUser is called directly so the picker dialog is skipped.
        c.onSelectUser(CommonPojo().apply { id = "2"; userName = "Ben Carter" })
        c.requireView().findViewById<EditText>(R.id.subject).setText("Budget")
        c.requireView().findViewById<EditText>(R.id.message).setText("Figures attached.")
        c.requireView().findViewById<View>(R.id.sendLay).performClick()
        main.onBackPressed(); main.supportFragmentManager.executePendingTransactions()
        settle()
        assertTrue(server.calls.any { it.first == "sendmessage" })
        server.stop()
        top<MessageFragment>().requireView().findViewById<View>(R.id.inboxLay).performClick()
        main.supportFragmentManager.executePendingTransactions()
        main.onBackPressed(); main.supportFragmentManager.executePendingTransactions()
        settle()
    }

    /**
     * Unread rows use the semibold font and, when they have files, show the attachment icon;
     * opening a thread loads its subject, recipient, replies and files, and on return its row is
     * redrawn in the regular font.
     */
    @Test
    fun unreadThreadShowsBoldOpensWithFilesAndTurnsRead() {
        messages().findViewById<View>(R.id.inboxLay).performClick()
        val inbox = top<InboxList>()
        fun name(t: String) = row(inbox.requireView(), t).findViewById<TextView>(R.id.name_txt)
        fun attach(t: String) = row(inbox.requireView(), t).findViewById<View>(R.id.attach_img).visibility
        val bold = ResourcesCompat.getFont(app, R.font.avertasemibold)
        assertEquals(bold, name("Invoice question").typeface)
        assertEquals(View.VISIBLE, attach("Invoice question"))
        assertNotEquals(bold, name("Logo feedback").typeface)
        assertEquals(View.GONE, attach("Logo feedback"))
        // A read row without files must still give its text a laid-out width.
        assertTrue(row(inbox.requireView(), "Logo feedback").findViewById<View>(R.id.about_txt).width > 0)
        tap(inbox.requireView(), "Invoice question")
        val v = top<MessageDetail>().requireView()
        waitUntil { v.findViewById<TextView>(R.id.subject).text == "Invoice question" }
        assertEquals("Sam Support", v.findViewById<TextView>(R.id.touser).text.toString())
        // Tapping the reply makes its file list appear.
        tap(v, "Attached again.")
        row(v, "invoice-march.txt")
        main.onBackPressed()
        top<InboxList>()
        waitUntil { text(inbox.requireView(), "Logo feedback") != null && name("Invoice question").typeface != bold }
    }

    /**
     * A reply with a file goes first in commentList, carrying its file and with loaded cleared; it
     * shows in the thread, and the thread then reaches user 2's inbox with checked and fileStatus
     * set.
     */
    @Test
    fun replyWithAFileJoinsTheThreadAndReachesTheOtherParty() {
        messages().findViewById<View>(R.id.inboxLay).performClick()
        tap(top<InboxList>().requireView(), "Logo feedback")
        val d = top<MessageDetail>()
        val v = d.requireView()
        waitUntil { v.findViewById<TextView>(R.id.touser).text == "Ben Carter" }
        v.findViewById<View>(R.id.attach).performClick()
        assertNotNull(shadowOf(main).nextStartedActivityForResult)
        d.onActivityResult(0, Activity.RESULT_OK, pick("sketch.txt"))
        waitUntil { text(v, "sketch.txt") != null }
        v.findViewById<EditText>(R.id.comment_edit).setText("Version B it is")
        v.findViewById<View>(R.id.sendLay).performClick()
        waitUntil { d.commentList.size == 2 && !d.commentList[0].isLoaded }
        assertEquals("sketch.txt", d.commentList[0].fileList[0].fileName)
        row(v, "Version B it is")
        messages("2").findViewById<View>(R.id.inboxLay).performClick()
        val inbox = top<InboxList>()
        waitUntil { inbox.list.any { it.subject == "Logo feedback" && it.isChecked && it.fileStatus } }
    }

    /**
     * With the download folder blocked and then the server stopped, the thread must still open
     * from the launching intent, a failed upload must close its dialog and leave uploadedList
     * empty, and a failed reply must add nothing and re-enable the back control.
     */
    @Test
    fun threadWithoutItsFolderOpensAndDropsAFailedUploadAndReply() {
        File(Environment.getExternalStorageDirectory(), "PMSClient").writeText("") // a file where the folder goes
        // The type and id extras make MainActivity push MessageDetail for thread 301 at start.
        main = startSignedIn(intent = Intent().putExtra("type", "message").putExtra("id", "301"))
        val d = top<MessageDetail>()
        val v = d.requireView()
        row(v, "Attached again.")
        val replies = d.commentList.size
        server.stop()
        d.onActivityResult(0, Activity.RESULT_OK, pick("sketch.txt"))
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(MessageDetail.uploadedList.isEmpty())
        v.findViewById<EditText>(R.id.comment_edit).setText("Version B it is")
        v.findViewById<View>(R.id.sendLay).performClick()
        waitUntil { v.findViewById<View>(R.id.back_layout).isEnabled }
        assertEquals(replies, d.commentList.size)
    }

    /**
     * Deleting from the thread's overflow menu must close the thread and leave the sent list
     * showing its empty state.
     */
    @Test
    fun deleteFromTheMenuRemovesTheThreadAndGoesBack() {
        messages().findViewById<View>(R.id.sendLay).performClick()
        val sent = top<SentItemList>()
        tap(sent.requireView(), "Invoice question")
        val v = top<MessageDetail>().requireView()
        waitUntil { v.findViewById<TextView>(R.id.touser).text == "Sam Support" }
        v.findViewById<View>(R.id.moreLay).performClick()
        // The popup list lives in its own window, so it is found through the window manager's
        // views rather than the activity's hierarchy.
        val menu = Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views.firstNotNullOf { find(it) { it is ListView } } as ListView
        menu.performItemClick(null, 0, 0)
        waitUntil { main.supportFragmentManager.fragments.none { it is MessageDetail } && sent.view?.findViewById<View>(R.id.no_datalay)?.visibility == View.VISIBLE }
    }

    /**
     * A download writes the file under PMSClient in external storage, shows a success toast and
     * fills the ring to 100; tapping the file again opens it with an ACTION_VIEW intent for
     * text/plain, through a content Uri under the app's provider authority.
     */
    @Test
    fun pushedThreadDownloadsAFileWithItsRingThenOpensIt() {
        main = startSignedIn(intent = Intent().putExtra("type", "message").putExtra("id", "301"))
        val v = top<MessageDetail>().requireView()
        tap(v, "Attached again.")
        tap(v, "invoice-march.txt")
        val file = File(Environment.getExternalStorageDirectory(), "PMSClient/invoice-march.txt")
        // isClickDownLoad turns false when the download ends, so the content check runs only after
        // it has finished.
        waitUntil { file.exists() && !MessageDetail.isClickDownLoad }
        assertTrue(file.readText().startsWith("Invoice March"))
        assertEquals("File downloaded successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(100f, row(v, "invoice-march.txt").findViewById<CircularSeekBar>(R.id.progress).progress)
        tap(v, "invoice-march.txt")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("text/plain", open.type)
        assertEquals("com.pritario.app.pmsclient.provider", open.data!!.authority)
    }

    /**
     * When the thread request fails, the detail screen must still hide its loading view.
     */
    @Test
    fun failedThreadRequestHidesTheLoadingView() {
        main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_notifications
        val n = top<NotificationList>().requireView()
        row(n, "replied to: Invoice question")
        server.stop()
        tap(n, "replied to: Invoice question")
        val v = top<MessageDetail>().requireView()
        waitUntil { v.findViewById<View>(R.id.progressBarLay).visibility == View.GONE }
    }
}
