/*
 * Tests the Home tab, the Dashboard fragment of a signed-in MainActivity, and the screens it
 * opens: the project sheet, project details, the task list with paging, filter and search, and
 * project files with download, open, upload and the storage permission. Most tests start through
 * open, which waits until home shows the first project and can then tap one view. calls reads the
 * requests the StubServer recorded for one endpoint, so the parameters the app sent can be
 * checked. Some tests hold the server's monitor with synchronized to delay answers until an
 * in-between state has been checked, or stop the server to force failures. FileList.list and the
 * isClickDownLoad flag are static and are read through the class.
 */
package com.pritario.app.pmsclient

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritario.app.message.NotificationAdapter
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.message.NotificationList
import com.pritario.app.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

/** The Home tab and what it opens: project switch and details, tasks, project files. */
class DashboardTest : AppTest() {
    private lateinit var main: MainActivity
    private inline fun <reified T : Fragment> view() = main.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    private inline fun <reified T : Fragment> shown() = main.supportFragmentManager.fragments.any { it is T }
    private fun home(id: Int) = view<Dashboard>().findViewById<View>(id)
    private fun text(id: Int) = (home(id) as TextView).text.toString()
    /**
     * Each recorded call is a pair of endpoint name and parameter map; this returns the maps for
     * one endpoint, in request order.
     */
    private fun calls(n: String) = server.calls.filter { it.first == n }.map { it.second }
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    /**
     * Matches on the holder's simple class name, so a loading row at the same position is skipped
     * until the real row is bound.
     */
    private fun <T> row(list: RecyclerView, i: Int): T {
        waitUntil { list.findViewHolderForAdapterPosition(i)?.javaClass?.simpleName == "ItemHolder" }
        @Suppress("UNCHECKED_CAST") return list.findViewHolderForAdapterPosition(i) as T
    }

    /**
     * The default of 0 means no tap; it is only a sentinel for this helper.
     */
    private fun open(tap: Int = 0) {
        main = startSignedIn()
        waitUntil { text(R.id.projectname) == "Website relaunch" }
        if (tap != 0) home(tap).performClick()
    }

    /** The project sheet and the task filter share the tag and the list id. */
    private fun sheet() = main.supportFragmentManager.let { fm ->
        waitUntil { fm.findFragmentByTag("Dialog")?.view != null }
        fm.findFragmentByTag("Dialog")!!.requireView().findViewById<RecyclerView>(R.id.project_list)
    }

    @Test
    fun homeShowsTheServersProjectAndReloadsOnPull() {
        open()
        // Project 7 is Open, with one new ticket and one open ticket.
        assertEquals(listOf("7", "Open", "1", "1"), listOf(R.id.project_no, R.id.project_status, R.id.ticket_new, R.id.ticket_open).map { text(it) })
        // The Open status uses open_color; the other project's status uses colorPrimary.
        assertEquals(color(R.color.open_color), (home(R.id.project_status) as TextView).currentTextColor)
        assertTrue(listOf(R.id.downarrow, R.id.tasklay, R.id.fileLay, R.id.milestoneLay).all { home(it).visibility == View.VISIBLE })
        val milestones = home(R.id.recyclerView) as RecyclerView
        // The two milestones show progress 100 and 40.
        assertEquals(listOf(100, 40), (0..1).map { row<MilestoneAdapter.ItemHolder>(milestones, it).progressBarHorizontal!!.progress })
        assertTrue(texts(milestones).containsAll(listOf("Design approved", "2024-06-28", "40%")))
        (StubServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(server) as JSONObject).getJSONArray("projects")
                .getJSONObject(0).getJSONArray("milestones").getJSONObject(1).put("statusbar", "62.5")
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(home(R.id.swipe_refreshlayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh sends home a second time. The first call had an empty project_id because no
        // project was chosen yet; the second carries 7 from the loaded project.
        waitUntil { calls("home").size == 2 && home(R.id.progressLay).visibility == View.GONE }
        assertEquals(listOf("", "7"), calls("home").map { it["project_id"] })
        // The server's "62.5" shows as 62, so the fraction is dropped when it becomes the bar's
        // int progress.
        waitUntil { row<MilestoneAdapter.ItemHolder>(milestones, 1).progressBarHorizontal!!.progress == 62 }
    }

    @Test
    fun aHomeAnswerArrivingAfterARotationIsDropped() {
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_ID, "1")
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_CLIENT_ID, "5")
        // Holding the server's monitor keeps the answers waiting until the activity has been
        // recreated. Two Home answers are then logged, one per instance, and the new instance must
        // still show the project.
        synchronized(server) { main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get() }
        waitUntil { ShadowLog.getLogsForTag("jsonResponse").count { it.msg.startsWith("Home") } == 2 }
        waitUntil { text(R.id.projectname) == "Website relaunch" }
    }

    @Test
    fun pickingAnotherProjectReloadsTheDashboardForIt() {
        open(R.id.myproject)
        val sheet = sheet()
        // The sheet lists both projects.
        assertEquals(listOf("Website relaunch", "Mobile app"), texts(sheet))
        row<ProjectListAdapter.ItemHolder>(sheet, 1).radio_lay.performClick()
        waitUntil { text(R.id.projectname) == "Mobile app" }
        // Project 8 shows its own number and status and zero tickets.
        assertEquals(listOf("8", "Client review", "0", "0"), listOf(R.id.project_no, R.id.project_status, R.id.ticket_new, R.id.ticket_open).map { text(it) })
        assertEquals(color(R.color.colorPrimary), (home(R.id.project_status) as TextView).currentTextColor)
        // The milestone section is hidden for this project.
        assertEquals(View.GONE, home(R.id.milestoneLay).visibility)
        // Picking a project also dismisses the sheet.
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("Dialog"))
    }

    @Test
    fun detailsShowDatesAndDescriptionAndTicketsSwitchTab() {
        open(R.id.detailLay)
        waitUntil { shown<ProjectDetail>() && view<ProjectDetail>().findViewById<View>(R.id.progressLay).visibility == View.GONE }
        val detail = view<ProjectDetail>()
        assertEquals(listOf("2024-01-08", "2024-06-28"), listOf(R.id.start_dateTxt, R.id.end_dateTxt).map { detail.findViewById<TextView>(it).text.toString() })
        // The project description reaches the WebView as UTF-8 HTML with its bold markup intact.
        shadowOf(detail.findViewById<WebView>(R.id.detail)).lastLoadDataWithBaseURL.let { assertTrue(it.data.contains("<b>responsive</b>") && it.encoding == "UTF-8") }
        main.onBackPressed()
        waitUntil { !shown<ProjectDetail>() && text(R.id.projectname) != "" }
        home(R.id.ticket_lay).performClick()
        // The ticket box switches the bottom tab as soon as it is clicked, before any looper run.
        assertEquals(R.id.navigation_tickets, MainActivity.bottomBar.selectedItemId)
        waitUntil { shows(main, "Contact form does not send") }
    }

    // Tasks
    private val tasks get() = view<TaskList>().findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Reads the adapter's backing list instead of the views, so rows that are off screen count
     * too.
     */
    private fun taskNames() = (tasks.adapter as TaskListAdapter).list!!.map { it.taskName }
    private fun task(i: Int) = row<TaskListAdapter.ItemHolder>(tasks, i)

    private fun openTasks() {
        open(R.id.tasklay)
        // The first task page holds 10 tasks.
        waitUntil { shown<TaskList>() && tasks.adapter!!.itemCount == 10 }
    }

    @Test
    fun firstTaskPageShowsAndScrollingLoadsTheNextPageOnce() {
        openTasks()
        assertEquals(listOf("Wireframes", "2024-01-08", "2024-01-26", "Done"), task(0).let { listOf(it.task_name, it.start_date, it.end_date, it.statusTxt) }.map { it.text.toString() })
        // The first task's end date is drawn in this fixed green.
        assertEquals(Color.parseColor("#4CAF50"), task(0).end_date.currentTextColor)
        assertEquals(listOf(color(R.color.done_color), color(R.color.colorPrimary)), (0..1).map { task(it).statusTxt.currentTextColor })
        synchronized(server) { // the server holds the next page until the loading row is checked
            tasks.scrollToPosition(9)
            idleFor(100)
            // 11 items means the 10 tasks plus a loading row, whose view type is -1.
            assertEquals(11, tasks.adapter!!.itemCount)
            assertEquals(-1, tasks.adapter!!.getItemViewType(10))
        }
        // Once the answer arrives, the loading row is gone and three tasks are added: 10 + 3 = 13.
        waitUntil { tasks.adapter!!.itemCount == 13 }
        assertEquals("Page 10", taskNames().last())
        // Exactly one next-page call was made, with offset 10, the number of tasks already loaded.
        assertEquals(listOf("0", "10"), calls("tasklist").map { it["offset"] })
    }

    @Test
    fun taskFilterAndSearchReloadThroughSearchtask() {
        // A Wi-Fi-only device: the filter's connectivity check finds no mobile network.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
            setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        }
        openTasks()
        view<TaskList>().findViewById<View>(R.id.filter).performClick()
        val sheet = sheet()
        // The filter sheet offers three statuses.
        assertEquals(listOf("Open", "In progress", "Done"), texts(sheet))
        // Tapping Done leaves the four done tasks; tapping it again removes the filter and brings
        // back all 13.
        row<FilterListAdapter.ItemHolder>(sheet, 2).itemLay.performClick()
        waitUntil { taskNames() == listOf("Wireframes", "Page 2", "Page 5", "Page 8") }
        row<FilterListAdapter.ItemHolder>(sheet, 2).itemLay.performClick()
        waitUntil { taskNames().size == 13 }
        view<TaskList>().findViewById<View>(R.id.search).performClick()
        val search = view<TaskList>().findViewById<EditText>(R.id.search_edit)
        // Typing alone starts the search; there is no submit step.
        search.setText("design")
        waitUntil { taskNames() == listOf("Visual design") }
        search.setText("zzz")
        // A search with no match shows the empty view.
        waitUntil { view<TaskList>().findViewById<View>(R.id.no_datalay).visibility == View.VISIBLE }
        // Clearing the search restores the full list and hides the empty view.
        view<TaskList>().findViewById<View>(R.id.clear).performClick()
        waitUntil { taskNames().size == 13 && view<TaskList>().findViewById<View>(R.id.no_datalay).visibility == View.GONE }
        server.stop() // a failed filter search shows the list again
        row<FilterListAdapter.ItemHolder>(sheet, 2).itemLay.performClick()
        waitUntil { tasks.visibility == View.VISIBLE && view<TaskList>().findViewById<View>(R.id.progressLay).visibility == View.GONE }
    }

    @Test
    fun taskNotificationOpensTheProjectsTasks() {
        main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_notifications
        // Row 1 is the task notification. Its tasklist request carries both the project id and the
        // notification id.
        row<NotificationAdapter.ItemHolder>(view<NotificationList>().findViewById(R.id.recycler_view), 1).lay.performClick()
        waitUntil { shown<TaskList>() && taskNames().contains("Visual design") }
        assertEquals(listOf("7", "502"), calls("tasklist").single().let { listOf(it["project_id"], it["notification_id"]) })
    }

    // Files
    private val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val folder get() = File(Environment.getExternalStorageDirectory(), "PMSClient")
    private val files get() = view<FileList>().findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * FileList.list is static, so it is read through the class.
     */
    private fun fileNames() = FileList.list.map { it.fileName }
    private fun file(i: Int) = row<FileListAdapter.ItemHolder>(files, i)
    /**
     * The ring's progress and colour show whether a file is on disk: 0 with bgcolor means missing,
     * 100 with colorPrimary means present.
     */
    private fun ring(i: Int) = file(i).progressBar.let { it.progress to it.circleProgressColor }
    /**
     * getBoolean(null) works only because the field is static.
     */
    private fun downloading() = FileList::class.java.getDeclaredField("isClickDownLoad").apply { isAccessible = true }.getBoolean(null)

    private fun openFiles() {
        open(R.id.fileLay)
        waitUntil { shown<FileList>() && fileNames().size == 2 }
    }

    @Test
    fun filesShowTheirRingAndATapDownloadsThenOpens() {
        // A copy of spec.txt already on disk makes its ring full before any download.
        File(folder, "spec.txt").apply { parentFile!!.mkdirs() }.writeText("old copy")
        openFiles()
        assertEquals(listOf("sitemap.txt", "spec.txt"), fileNames())
        // The first filelist request asks for project 7 from offset 0 with a limit of 30.
        assertEquals(mapOf("project_id" to "7", "offset" to "0", "limit" to "30"), calls("filelist").first())
        assertEquals(listOf(0f to color(R.color.bgcolor), 100f to color(R.color.colorPrimary)), (0..1).map { ring(it) })
        file(0).lay.performClick()
        // The download is finished when the list entry is checked, the success toast shows and the
        // download flag is cleared.
        waitUntil { FileList.list[0].isChecked && ShadowToast.getTextOfLatestToast() == "File downloaded successfully" && !downloading() }
        assertEquals(100f to color(R.color.colorPrimary), ring(0))
        assertEquals("Home, About, Blog, Contact", File(folder, "sitemap.txt").readText())
        // A second tap on the downloaded file opens it instead of downloading it again.
        file(0).lay.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "text/plain", FileProvider.getUriForFile(app, "com.pritario.app.pmsclient.provider", File(folder, "sitemap.txt"))),
                listOf(opened.action, opened.type, opened.data))
        // The viewer gets read permission on the content URI.
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun filesOpenWhenTheFolderCannotBeListedAndAFailedUploadAddsNoRow() {
        folder.apply { parentFile!!.mkdirs() }.writeText("") // a plain file: listing it gives null
        openFiles()
        // When the folder cannot be listed, the ring for spec.txt stays empty.
        assertEquals(0f to color(R.color.bgcolor), ring(1))
        server.stop()
        // With the server stopped the upload fails, and the list keeps its two files.
        pick("notes.txt", 12)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong" }
        assertEquals(listOf("sitemap.txt", "spec.txt"), fileNames())
    }

    /**
     * Creates a sparse file of the given size in filesDir and passes its provider URI straight to
     * FileList.onActivityResult with request code 0, skipping the chooser.
     */
    private fun pick(name: String, size: Long) {
        val picked = File(app.filesDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }
        main.supportFragmentManager.fragments.filterIsInstance<FileList>().single()
                .onActivityResult(0, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "com.pritario.app.pmsclient.provider", picked)))
    }

    @Test
    fun uploadRefusesOver10MbAndPutsTheSentFileOnTop() {
        openFiles()
        // The upload button starts a chooser for a result.
        view<FileList>().findViewById<View>(R.id.floatbtn).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivityForResult.intent.action)
        // 10241 KiB is one KiB over 10 MiB (10240 KiB), so the size check refuses the file with
        // the sizevalidation toast and sends no upload request.
        pick("big.bin", 10241L * 1024)
        assertEquals(app.getString(R.string.sizevalidation), ShadowToast.getTextOfLatestToast())
        assertTrue(calls("projectfileupload").isEmpty())
        pick("notes.txt", 12)
        // The uploaded file is put at the top of the list.
        waitUntil { fileNames() == listOf("notes.txt", "sitemap.txt", "spec.txt") && ShadowToast.getTextOfLatestToast() == "File uploaded successfully" }
        assertEquals("notes.txt", file(0).filename.text.toString())
        // The upload sends the user id, project 7 and the extension taken from the file name.
        assertEquals(listOf("1", "7", "txt"), calls("projectfileupload").single().let { f -> listOf(f["user_id"], f["project_id"], f["file_ext"]) })
    }

    /** Answers the storage request the app made, as the system dialog does. */
    private fun answer(granted: Boolean) {
        // The app asks with request code 1.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(1, asked.requestCode)
        // Permissions are granted before the result is delivered, so the app sees them when it
        // checks after the callback.
        if (granted) shadowOf(app).grantPermissions(*perms)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer comes back as the result of the permission request activity, with the
        // permission names and results as extras.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
    }

    @Test
    fun storagePermissionIsAskedAndAGrantContinuesTheUpload() {
        // Denying the permission keeps the file list closed. Once the permission is granted, the
        // list opens directly. With the permission denied again, the upload button asks for it,
        // and granting it goes on to the chooser.
        shadowOf(app).denyPermissions(*perms)
        open(R.id.fileLay)
        answer(false)
        assertTrue(!shown<FileList>())
        shadowOf(app).grantPermissions(*perms)
        home(R.id.fileLay).performClick()
        waitUntil { shown<FileList>() && fileNames().size == 2 }
        shadowOf(app).denyPermissions(*perms)
        view<FileList>().findViewById<View>(R.id.floatbtn).performClick()
        answer(true)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivityForResult.intent.action)
    }
}
