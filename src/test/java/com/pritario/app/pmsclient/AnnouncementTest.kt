/*
 * Goes from the Profile tab into the announcement list and detail of a signed-in MainActivity. It
 * checks read state through row fonts, the bottom-bar badge, refreshing while offline or for a
 * client with no announcements, the detail's WebView, and downloading and opening an attachment.
 * openList must run first in every test and openDetail only after it, because each waits for the
 * fragment the step before it shows. Views are fetched through view<T> on every access, so
 * references stay current after back navigation recreates them. Downloads go to the PMSClient
 * folder in external storage and are opened through the app's FileProvider authority.
 */
package com.pritario.app.pmsclient

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Preference_Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class AnnouncementTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * single() throws when no fragment of type T is attached, or more than one is.
     */
    private inline fun <reified T : Fragment> view() = main.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    private val rows get() = view<AnnouncementList>().findViewById<RecyclerView>(R.id.activity_recycler_view)
    private val files get() = view<AnnouncementDetail>().findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Same badge check as in the notification tests, but on the fifth bottom-bar item, index 4.
     */
    private val badge get() = ((MainActivity.bottomBar.getChildAt(0) as ViewGroup).getChildAt(4) as ViewGroup).let { it.getChildAt(it.childCount - 1).javaClass == View::class.java }

    /**
     * The caller chooses T; because of erasure, a wrong holder type only fails with
     * ClassCastException where the result is used.
     */
    private fun <T> holder(list: RecyclerView, i: Int): T {
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        @Suppress("UNCHECKED_CAST") return list.findViewHolderForAdapterPosition(i) as T
    }

    private fun font(id: Int) = ResourcesCompat.getFont(app, id)
    private fun row(i: Int) = holder<AnnouncementAdapter.ItemHolder>(rows, i)

    // A static flag outlives the previous test's activity.
    private fun openList() {
        main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_profile
        // Waiting for the badge first makes sure the unread count has loaded, so the later read
        // checks start from a badge that is shown.
        waitUntil { badge }
        view<Profile>().findViewById<View>(R.id.announceLay).performClick()
        // Client 5 has two announcements in the stub data.
        waitUntil { main.supportFragmentManager.fragments.any { it is AnnouncementList } && rows.adapter!!.itemCount == 2 }
    }

    private fun openDetail() {
        row(0).lay.performClick()
        // The detail counts as ready once its attachment list holds its one file.
        waitUntil { main.supportFragmentManager.fragments.any { it is AnnouncementDetail } && files.adapter!!.itemCount == 1 }
    }

    @Test
    fun listShowsAnnouncementsRefreshesAndShowsEmptyView() {
        openList()
        assertEquals("Office closed on Friday", row(0).title.text.toString())
        assertEquals("2024-03-10 - 2024-03-15", row(0).date.text.toString())
        // Unread announcements use the semibold font and read ones the regular averta font.
        assertEquals(font(R.font.avertasemibold), row(0).title.typeface)
        assertEquals(View.VISIBLE, row(0).attachImg.visibility)
        assertEquals(font(R.font.averta), row(1).title.typeface)
        val swipe = view<AnnouncementList>().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        NetworkReceiver.isConnected = false // offline, a pull only stops the spinner
        swipe.isRefreshing = true
        refresh.onRefresh()
        // This is checked without running the looper, so going offline must stop the spinner
        // inside onRefresh itself.
        assertFalse(swipe.isRefreshing)
        NetworkReceiver.isConnected = true
        // A client without announcements: the refresh clears the rows and shows the empty view.
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_CLIENT_ID, "6")
        refresh.onRefresh()
        waitUntil { view<AnnouncementList>().findViewById<View>(R.id.no_datalay).visibility == View.VISIBLE }
        // The adapter is emptied, not just hidden behind the empty view.
        assertEquals(0, rows.adapter!!.itemCount)
    }

    @Test
    fun detailShowsAnnouncementAndMarksItRead() {
        openList()
        openDetail()
        val detail = view<AnnouncementDetail>()
        assertEquals("Office closed on Friday", detail.findViewById<TextView>(R.id.titleTxt).text.toString())
        assertEquals("Priya Shah", detail.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("2024-03-10 - 2024-03-15", detail.findViewById<TextView>(R.id.date).text.toString())
        // The description HTML reaches the WebView through loadDataWithBaseURL; the bold markup
        // must come through unchanged, with UTF-8 encoding.
        shadowOf(detail.findViewById<WebView>(R.id.descriptionTxt)).lastLoadDataWithBaseURL.let { assertTrue(it.data.contains("<b>Friday</b>") && it.encoding == "UTF-8") }
        assertEquals("holiday-plan.txt", holder<AnnounceFileAdapter.ItemHolder>(files, 0).filename.text.toString())
        // Opening the only unread announcement clears the bottom-bar badge.
        assertFalse(badge)
        main.onBackPressed()
        waitUntil { rows.adapter!!.itemCount == 2 }
        // Back in the list, the first row uses the regular font, so the detail marked it read.
        assertEquals(font(R.font.averta), row(0).title.typeface)
        main.onBackPressed()
        waitUntil { view<Profile>().findViewById<TextView>(R.id.emailTxt).text.toString() == "anna@example.com" }
        // Back on Profile, the badge next to the announcements entry is gone as well.
        assertEquals(View.GONE, view<Profile>().findViewById<View>(R.id.badge).visibility)
        assertFalse(badge)
    }

    @Test
    fun detailShowsItsTextWhenTheFolderCannotBeListed() {
        File(Environment.getExternalStorageDirectory(), "PMSClient").writeText("") // a plain file: listing it gives null
        openList()
        openDetail()
        // Only the title is checked: the detail must still render when listing the folder returns
        // null.
        assertEquals("Office closed on Friday", view<AnnouncementDetail>().findViewById<TextView>(R.id.titleTxt).text.toString())
    }

    @Test
    fun fileDownloadsThenShowsFullAndOpens() {
        openList()
        openDetail()
        val saved = File(Environment.getExternalStorageDirectory(), "PMSClient/holiday-plan.txt")
        val file = holder<AnnounceFileAdapter.ItemHolder>(files, 0)
        file.downloadImg.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "File downloaded successfully" }
        // The download ring ends at 100.
        assertEquals(100f, file.progressBar.progress)
        assertEquals("Friday: office closed. Monday: back as usual.", saved.readText())
        main.onBackPressed()
        waitUntil { rows.adapter!!.itemCount == 2 }
        openDetail()
        val again = holder<AnnounceFileAdapter.ItemHolder>(files, 0)
        // When the detail is opened again, the file already shows as fully downloaded.
        assertEquals(100f, again.progressBar.progress)
        again.lay.performClick()
        // Tapping a downloaded file starts ACTION_VIEW with a content URI that the FileProvider
        // maps onto the PMSClient folder.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://com.pritario.app.pmsclient.provider/pmsclient/holiday-plan.txt", open.data.toString())
    }
}
