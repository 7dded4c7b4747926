/*
 * Shows one project's files from the server in a paged RecyclerView, uploads a file the user
 * picks, and downloads or opens a listed file in a PMSClient folder on external storage.
 * onCreateView binds views and reads the project id. onActivityCreated takes a snapshot of the
 * local folder, builds the adapter over the shared list, requests the first page and installs the
 * scroll listener that requests later pages. Uploads run from the picker through onActivityResult
 * into UploadFileTask, and downloads run from a row tap through onClickevent into downloadUrl. The
 * nested task classes reach the fragment's state only through the companion object, so that state
 * is shared and is reset at creation.
 */
package com.pritario.app.pmsclient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.CircularSeekBar
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Being a FileListAdapter.clickListen lets row taps reach onClickevent, and registering with Utils
 * in onActivityCreated lets Utils call allowAction on this fragment.
 */
class FileList : BaseFragment(), View.OnClickListener, FileListAdapter.clickListen, Utils.PermissionListener {
    /**
     * Built at construction, so ApiClient.client must already be non-null when the fragment is
     * created, or the !! throws.
     */
    internal var apiService: ApiInterface
    lateinit var recyclerView: RecyclerView
    lateinit var backLayout: RelativeLayout
    lateinit var titleTxt: TextView
    internal lateinit var progressLay: RelativeLayout
    internal lateinit var parentLay: LinearLayout
    internal lateinit var floatBtn: FloatingActionButton
    /**
     * Snapshot of the download folder taken by localFiles; LoadFileList dereferences it with !!,
     * so localFiles has to run before the first page response arrives.
     */
    var files: Array<File>? = null
    var handler: Handler? = null
    /**
     * Paging state: loading is true while a page request is outstanding, and it also stays true
     * after an empty page or a refused status, which stops any further requests; offset counts the
     * pages requested after the first.
     */
    internal var lastVisibleItem: Int = 0
    internal var loading: Boolean = false
    internal var offset: Int = 0
    internal var totalItemCount: Int = 0

    init {
        apiService = ApiClient.client!!.create(ApiInterface::class.java)
    }

    /**
     * The next page is requested when the last visible row is within this many rows of the end,
     * e.g. 30 items with row 25 visible gives 30 <= 25 + 5.
     */
    internal val visibleThreshold = 5
    /**
     * Only the first page response swaps the full-screen progress layout for the content;
     * onFailure does not clear it.
     */
    internal var isFirstTime = true
    internal var limit = 30

    /**
     * project_id goes into the companion so UploadFileTask can send it; arguments!! requires the
     * fragment to be created with arguments, as newInstance does.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.file_list, container, false)
        if (view != null) {
            project_id = arguments!!.getString("project_id")
            recyclerView = view!!.findViewById(R.id.recycler_view)
            backLayout = view!!.findViewById(R.id.back_layout)
            titleTxt = view!!.findViewById(R.id.title)
            progressLay = view!!.findViewById(R.id.progress_layout)
            parentLay = view!!.findViewById(R.id.parentLayout)
            floatBtn = view!!.findViewById(R.id.floatbtn)
            // Companion fields outlive a fragment instance, so the download lock and the row
            // holders are cleared here for a fresh screen.
            isClickDownLoad = false
            viewList.clear()
            globalContext = activity!!.applicationContext
            // The add button shows only when this stored preference is non-empty; a null from the
            // store throws on the !!.
            if (AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_ADDPROJECT)!!.isEmpty()) {
                floatBtn.visibility = View.GONE
            } else {
                floatBtn.visibility = View.VISIBLE
            }
        } else {
            return null
        }

        return view
    }

    /**
     * Order matters here: localFiles fills the snapshot before the request is sent, and list is
     * replaced before the adapter wraps it. Retrofit delivers the callback on the main thread
     * after this method returns, so listAdapter is set by the time the response uses it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Utils.instance.setPermissionListener(this)
        titleTxt.text = resources.getString(R.string.file)
        val noDataTxt = view!!.findViewById<TextView>(R.id.no_data)
        noDataTxt.text = resources.getString(R.string.nofile)
        val noDataImg = view!!.findViewById<ImageView>(R.id.nodata_icon)
        noDataImg.setBackgroundResource(R.drawable.nofiles)
        localFiles()
        Log.e("api", "FileList")
        handler = Handler()
        list = ArrayList<CommonPojo>()
        // Reset because uploads counted on an earlier screen would otherwise skew the paging
        // offsets.
        uploadCount = 0
        // Content stays hidden behind the progress layout until the first response or failure;
        // with no connection no request is made and the progress layout remains.
        progressLay!!.visibility = View.VISIBLE
        parentLay!!.visibility = View.GONE
        if (NetworkReceiver.isConnected) {
            LoadFileList(offset)
            Utils.showSnack(activity!!.applicationContext, view!!, true)
        } else {
            Utils.showSnack(activity!!.applicationContext, view!!, false)
        }
        recyclerView.setLayoutManager(LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false))
        val drawable = ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider) as Drawable
        val dividerItemDecoration = DividerItemDecorator(drawable)
        recyclerView.addItemDecoration(dividerItemDecoration)
        listAdapter = FileListAdapter(activity!!.applicationContext, list)
        recyclerView.adapter = listAdapter
        listAdapter.setListen(this)
        floatBtn.setOnClickListener(this)
        backLayout.setOnClickListener(this)
        // The shared dialog must exist before any UploadFileTask shows it.
        setDialog()

        ScrollMethod()


    }

    /**
     * Each trigger appends a footer row (a CommonPojo marked loaded) as a loading indicator, then
     * asks for the next page. Setting loading afterwards blocks repeated triggers until
     * LoadFileList clears it.
     */
    fun ScrollMethod() {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = layoutManager.itemCount
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    Log.e("api", "isloading")

                    val obj = CommonPojo()
                    obj.setLoaded(true)
                    list!!.add(obj)
                    listAdapter.notifyItemInserted(list.size - 1)
                    offset++
                    // Uploaded files were inserted at the top, so the server offset shifts by their count
                    val offsetCnt = offset * limit + uploadCount
                    if (NetworkReceiver.isConnected) {
                        LoadFileList(offsetCnt)
                        if (view != null)
                            Utils.showSnack(activity!!.applicationContext, view!!, true)
                    } else {
                        if (view != null)
                            Utils.showSnack(activity!!.applicationContext, view!!, false)
                    }

                    loading = true
                }
            }
        })

    }

    /**
     * offsetCnt is the server-side row index to start from and limit is the page size. The
     * callback removes the footer row, appends the page, ticks rows whose names exist locally, and
     * decides whether paging may continue.
     */
    fun LoadFileList(offsetCnt: Int) {
        Log.e("load", "apiresponce$offsetCnt")
        val call = apiService!!.filelist(project_id, offsetCnt.toString(), limit.toString())
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                // loading is true only for pages requested by the scroll listener, so this removes
                // the footer row they added; the first page has no footer to remove.
                if (loading) {
                    list!!.removeAt(list.size - 1)
                    listAdapter.notifyItemRemoved(list.size)
                }
                if (isFirstTime && view != null) {
                    progressLay!!.visibility = View.GONE
                    parentLay!!.visibility = View.VISIBLE
                }
                // Cleared even on a non-2xx response, so later responses never touch the progress
                // layout again.
                isFirstTime = false
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!
                        Log.e("jsonResponse", "FileList$jsonResponse")
                        val jsonobject = JSONObject(jsonResponse)
                        val status = jsonobject.getString("status")
                        // Compared case-sensitively here, unlike the upload response check.
                        if (status == "true") {
                            val jsonArray = jsonobject.getJSONArray("result")
                            // Taken after the footer removal, so the range notification below
                            // starts exactly at the first new row.
                            val curSize = list.size
                            for (i in 0 until jsonArray.length()) {
                                val dto = CommonPojo()
                                dto.setId(jsonArray.getJSONObject(i).getString("id"))
                                dto.setFileName(jsonArray.getJSONObject(i).getString("file_name"))
                                dto.setFilePath(jsonArray.getJSONObject(i).getString("file_url"))
                                list.add(dto)
                            }

                            // Every row is rechecked on each page, not only the new ones, and
                            // matching is by file name alone against the snapshot, so a local file
                            // with the same name marks the row as downloaded.
                            for (i in 0 until list.size) {
                                for (file in files!!) {
                                    Log.e("check", "-" + file.name)
                                    Log.e("check", "-" + file.absolutePath)
                                    if (list[i].getFileName() == file.name) {
                                        list[i].setChecked(true)
                                    }
                                }
                            }
                            recyclerView.adapter!!.notifyItemRangeInserted(curSize, jsonArray.length())
                            if (view != null) {
                                if (list.size == 0) {
                                    val noData = view!!.findViewById<LinearLayout>(R.id.no_datalay)
                                    noData.visibility = View.VISIBLE
                                } else {
                                    val noData = view!!.findViewById<LinearLayout>(R.id.no_datalay)
                                    noData.visibility = View.GONE
                                }
                            }
                            // An empty page leaves loading true, so the scroll listener never
                            // requests past the end; a non-empty page re-enables it.
                            if (jsonArray.length() == 0) {
                                loading = true
                            } else {
                                loading = false
                            }
                        } else {
                            // A refused status also stops paging and shows the empty-state layout.
                            loading = true
                            val noData = view!!.findViewById<LinearLayout>(R.id.no_datalay)
                            noData.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // Parse errors are only logged, and loading keeps whatever value it had
                        // before the response; for a scroll-triggered page that is true, so paging
                        // stops.
                        Log.e("exception", "-$e")
                    }

                }

            }

            // loading is left as it was, so after a failed scroll-triggered page no further page
            // is requested.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                // A failed later page drops its footer row, as a response does.
                if (loading) {
                    list!!.removeAt(list.size - 1)
                    listAdapter.notifyItemRemoved(list.size)
                }
                if (isFirstTime && view != null) {
                    progressLay!!.visibility = View.GONE
                    parentLay!!.visibility = View.VISIBLE
                }
            }
        })
    }

    internal val VERIFY_PERMISSIONS_REQUEST = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            FILE_SELECT_CODE -> if (resultCode == Activity.RESULT_OK) {
                val uri = data!!.data
                val uriString = uri!!.toString()
                var size: Long = 0
                var fileName = ""
                val myFile = File(uri.toString())
                if (uriString.startsWith("content://")) {
                    var cursor: Cursor? = null
                    try {
                        cursor = activity!!.contentResolver.query(uri, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                            size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                            Log.e("size", "content-$size")
                        }
                    } finally {
                        cursor!!.close()
                    }
                } else if (uriString.startsWith("file://")) {
                    fileName = myFile.name
                    size = myFile.length()
                    Log.e("size", "file-$size")
                }

                // Integer division to KB happens before the float conversion, so 10,486,783 bytes
                // gives 10240 and passes, while 10,486,784 gives 10241 and is rejected.
                val fileSize = (size / 1024).toFloat()
                if (fileSize <= 10240) {
                    var fileStream: InputStream? = null
                    try {
                        // The whole file is read into memory by getBytes before the task starts,
                        // and the upload runs only when connected.
                        fileStream = activity!!.contentResolver.openInputStream(data.data)

                        if (NetworkReceiver.isConnected) {
                            UploadFileTask(activity as Activity, getBytes(fileStream!!), fileName, recyclerView, view!!.findViewById<TextView>(R.id.no_data)).execute()
                            Utils.showSnack(activity!!.applicationContext, view!!, true)
                        } else {
                            Utils.showSnack(activity!!.applicationContext, view!!, false)
                        }
                        Log.e("uriPath", "-" + fileName + "file " + myFile.length())
                    } catch (fileException: FileNotFoundException) {
                        Toast.makeText(activity!!.applicationContext, resources.getString(R.string.filenot) + "", Toast.LENGTH_SHORT).show()
                    }

                } else {
                    Toast.makeText(activity!!.applicationContext, resources.getString(R.string.sizevalidation) + "", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Storage permission is checked first, and without it the tap only requests permission. The
     * folder is scanned for a file of the same name: a match is opened, otherwise the file is
     * downloaded. isClickDownLoad is set here and cleared in downloadUrl.onPostExecute, so only
     * one download runs at a time, and opening is refused while one runs.
     */
    override fun onClickevent(pojo: CommonPojo, posit: Int, download: Boolean) {
        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity as Activity)) {
            if (NetworkReceiver.isConnected) {
                val currentFileName = pojo.getFileName()
                // Same folder that localFiles and downloadUrl use, so a finished download is found
                // here on the next tap.
                val folder = Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/"
                val sd = File(folder)
                var isFileDownload = false
                if (!sd.exists()) {
                    sd.mkdirs()
                }
                val files = sd.listFiles()
                var downloadPath = ""
                for (i in files!!.indices) {
                    Log.e("check", "-" + files[i].name)
                    Log.e("check", "-" + files[i].absolutePath)
                    if (currentFileName == files[i].name) {
                        downloadPath = files[i].absolutePath
                        isFileDownload = true
                    }
                }
                if (!isFileDownload) {
                    if (!isClickDownLoad) {
                        isClickDownLoad = true
                        downloadUrl(posit, currentFileName).execute(pojo.getFilePath())
                    } else {
                        Toast.makeText(activity!!.applicationContext, resources.getString(R.string.waitdownload) + "", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (!isClickDownLoad) {
                        val file = File(downloadPath)
                        Utils.openFile(activity!!.applicationContext, file)
                    } else {
                        Toast.makeText(activity!!.applicationContext, resources.getString(R.string.waitdownload) + "", Toast.LENGTH_SHORT).show()
                    }
                }

                Utils.showSnack(activity!!.applicationContext, view!!, true)
            } else {
                Utils.showSnack(activity!!.applicationContext, view!!, false)
            }
        } else {
            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity as Activity)
        }

    }

    /**
     * The add button opens the picker only with permission granted and no download running, the
     * same rule allowAction applies.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_layout -> activity!!.onBackPressed()
            R.id.floatbtn -> {
                if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity as Activity)) {
                    if (!isClickDownLoad) {
                        openFilePick()
                    } else {
                        Toast.makeText(activity!!.applicationContext, resources.getString(R.string.waitdownload) + "", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity as Activity)
                }
            }
        }
    }

    override fun allowAction() {
        // The picker opens only while the fragment is shown and no download holds the lock.
        if (isVisible) {
            if (!isClickDownLoad) {
                openFilePick()
            }
        }
    }

    /**
     * CATEGORY_OPENABLE limits choices to content that openInputStream can read, and the chosen
     * URI comes back in onActivityResult under FILE_SELECT_CODE.
     */
    fun openFilePick() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(activity!!.applicationContext, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The dialog is stored in the companion because the static task classes show and dismiss it.
     */
    private fun setDialog() {
        var builder: AlertDialog.Builder = AlertDialog.Builder(activity as Activity)
        builder.setView(R.layout.progress_upload)
        dialog = builder.create()
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; an empty stream
     * yields an empty array, and the stream is left open.
     */
    fun getBytes(ist: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)

        var len = ist.read(buffer)
        while (len != -1) {
            byteBuffer.write(buffer, 0, len)
            len = ist.read(buffer)
        }

        return byteBuffer.toByteArray()
    }

    /**
     * Being nested without inner, the task reaches the list, adapter, dialog, project id and
     * uploadCount only through the companion; activity is kept for runOnUiThread and findViewById.
     */
    class UploadFileTask(var activity: Activity, val arrayByte: ByteArray, var fileName: String, var recyclerView: RecyclerView, var no_dataTxt: TextView) : AsyncTask<Void, Void, JSONObject>() {
        var apiUploadService: ApiInterface

        init {
            apiUploadService = ApiClient.client!!.create(ApiInterface::class.java)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            dialog!!.show()
        }

        /**
         * Sends the bytes as the multipart part manualFiles together with the user id, the project
         * id and the extension, and runs the call synchronously on the background thread. On
         * success it queues the new row for the list.
         */
        override fun doInBackground(vararg params: Void): JSONObject? {
            var resultObject: JSONObject? = null

            val requestFile = RequestBody.create(MediaType.parse("*/*"), arrayByte)


            val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
            val fb = MultipartBody.Part.createFormData("manualFiles", fileName, requestFile)
            val userid = RequestBody.create(
                    MediaType.parse("multipart/form-data"), userId)
            val projectid = RequestBody.create(
                    MediaType.parse("multipart/form-data"), project_id)

            // Takes the text after the last dot, e.g. report.pdf gives pdf; a name with no dot
            // gives lastIndexOf -1, so the whole name is sent.
            val extension = fileName.substring(fileName.lastIndexOf(".") + 1)
            Log.e("extension", "-$extension")
            val extensionType = RequestBody.create(
                    MediaType.parse("multipart/form-data"), extension)
            Log.e("inputParam", "-,$userid,$projectid,$fileName")
            val call = apiUploadService.projectfileupload(fb, userid, projectid, extensionType)

            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    Log.e("response", "->" + response.body()!!)
                    val jsonResponse = response.body()!!
                    Log.e("jsonResponse", "Upload$jsonResponse")

                    val jsonobject = JSONObject(jsonResponse)
                    // Set as soon as the body parses, so onPostExecute sees the status and message
                    // even when the upload is refused. It stays null on a non-2xx response or an
                    // exception, which onPostExecute reports as a failure.
                    resultObject = jsonobject
                    var status = ""
                    var resultJson: JSONObject? = null
                    if (jsonobject.has("status")) {
                        status = jsonobject.getString("status")
                    }
                    if (jsonobject.has("result")) {
                        resultJson = jsonobject.getJSONObject("result")
                    }

                    Log.e("resultObject", "->" + resultJson)
                    // Matched ignoring case, so True also counts; result must then be present, or
                    // the !! throws and the catch below logs it, leaving the parsed body as the
                    // result.
                    if (status.equals("true", ignoreCase = true)) {
                        val dto = CommonPojo()
                        dto.setId(resultJson!!.getString("id"))
                        dto.setFileName(resultJson!!.getString("file_name"))
                        dto.setFilePath(resultJson!!.getString("file_url"))
                        // The list is read by the adapter on the main thread, so the insert is
                        // posted there; it is posted before doInBackground returns, so it runs
                        // ahead of onPostExecute, which notifies the adapter. Index 0 puts the new
                        // file on top.
                        activity.runOnUiThread { list.add(0, dto) }
                    }

                } else {
                    Log.e("response", "->response isSuccesful false " + response.body()!!)

                }

            } catch (e: Exception) {
                Log.e("exception", "->$e")
            }


            return resultObject
        }

        /**
         * Only a status of exactly false counts as refused; any other value, including a missing
         * status, is handled as a success.
         */
        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            dialog!!.dismiss()
            // No result means the upload request itself failed.
            if (result == null) {
                Toast.makeText(globalContext, "Something went wrong", Toast.LENGTH_SHORT).show()
                return
            }
            var status = ""
            var message = ""
            if (result.has("status")) {
                status = result.getString("status")
            }
            if (result.has("message")) {
                message = result.getString("message")
            }
            if (status.equals("false")) {
                Toast.makeText(globalContext, "" + message, Toast.LENGTH_SHORT).show()
            } else {
                val noData = activity.findViewById<LinearLayout>(R.id.no_datalay)
                noData.visibility = View.GONE
                // Counted so that later page requests skip the rows that this insert pushed down.
                uploadCount = uploadCount + 1

                // Holders are looked up by row position in downloadUrl, and the insert at 0 has
                // shifted every position, so they are dropped and rebound by the full refresh.
                viewList.clear()
                listAdapter.notifyDataSetChanged()

                recyclerView.smoothScrollToPosition(0)

                Toast.makeText(globalContext, "File uploaded successfully", Toast.LENGTH_SHORT).show()

            }
        }
    }

    //download file class
    class downloadUrl(private val positionSelect: Int, file_name: String) : AsyncTask<String, String, String>() {
        /**
         * Set in doInBackground and used only in the returned message.
         */
        private var folder: String? = null
        private var fileName = ""

        init {
            fileName = file_name
        }

        override fun onPreExecute() {
            super.onPreExecute()

        }

        /**
         * Opens the URL once to read the content length and again to stream the body, writing to
         * PMSClient under the given name. Progress is published as a percentage string, and null
         * is returned on any exception.
         */
        override fun doInBackground(vararg f_url: String): String? {
            // The file being written, so a download cut short leaves no partial file that a later
            // tap would open.
            var partial: File? = null
            try {
                val url = URL(f_url[0])
                val urlConnection = url.openConnection()
                urlConnection.connect()

                // this will be useful so that you can show a typical 0-100% progress bar
                val fileLength = urlConnection.contentLength

                // download the file
                val input = BufferedInputStream(url.openStream(), 8192)
                SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(Date())
                val sdCard = Environment.getExternalStorageDirectory()
                folder = sdCard.path + File.separator + "PMSClient/"
                val myDir = File(folder!!)
                if (!myDir.exists()) {
                    myDir.mkdirs()
                }

                val file = File(myDir.absolutePath, fileName)
                // Canonical paths resolve segments such as .., so a name like ../x resolves
                // outside the folder and is rejected here before any file is created.
                if (!file.canonicalPath.startsWith(myDir.canonicalPath + File.separator)) {
                    input.close()
                    throw SecurityException("Invalid file name: $fileName")
                }
                val output = FileOutputStream(file)
                partial = file

                val data = ByteArray(1024)
                var total: Long = 0

                var count: Int

                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    // publishing the progress....
                    publishProgress("" + (total * 100 / fileLength).toInt())
                    output.write(data, 0, count)
                }

                output.flush()
                output.close()
                input.close()
                return "Downloaded at: $folder$fileName"

            } catch (e: Exception) {
                Log.e("Error: ", e.message)
                partial?.delete()
            }

            return null
        }

        /**
         * Runs on the main thread and finds the tapped row's holder in viewList by the position
         * captured when the download started.
         */
        override fun onProgressUpdate(vararg values: String) {
            viewList.get(positionSelect).itemView.findViewById<CircularSeekBar>(R.id.progress).setCircleProgressColor(globalContext!!.resources.getColor(R.color.colorPrimary))
            viewList.get(positionSelect).itemView.findViewById<CircularSeekBar>(R.id.progress).setPointerColor(Color.TRANSPARENT)
            val progressString = Integer.parseInt(values[0])
            val floatvalue = progressString.toFloat()
            viewList.get(positionSelect).itemView.findViewById<CircularSeekBar>(R.id.progress).setProgress(floatvalue)
            // Only the exact value 100 shows the toast and marks the row as downloaded; the row is
            // updated on the list item without an adapter notification.
            if (progressString == 100) {
                Toast.makeText(globalContext, "File downloaded successfully", Toast.LENGTH_SHORT).show()
                list.get(positionSelect).setChecked(true)
            }
            Log.e("progress", "-" + Integer.parseInt(values[0].toString()) + " floatvalue" + floatvalue + "->" + positionSelect)

        }

        /**
         * The lock is released whether the download succeeded or returned null, so the next tap
         * can start another.
         */
        override fun onPostExecute(message: String?) {
            super.onPostExecute(message)
            dialog!!.dismiss()
            isClickDownLoad = false
        }
    }

    /**
     * Creates the folder when missing, so the download and lookup code can rely on it existing.
     */
    fun localFiles() {
        val folder = Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/"
        val sd = File(folder)
        if (!sd.exists()) {
            sd.mkdirs()
        }
        // This snapshot is what LoadFileList compares names against. It is never refreshed during
        // this fragment's life.
        // Without storage access the folder lists as null; it then counts as holding no files.
        files = sd.listFiles() ?: emptyArray()
        for (i in files!!.indices) {
            Log.e("check", "-" + files!![i].name)
            Log.e("check", "-" + files!![i].absolutePath)
        }
    }

    /**
     * State shared by the fragment and its nested task classes; it lives as long as the class,
     * which is why a new screen resets list, viewList, uploadCount and isClickDownLoad.
     */
    companion object {
        private val FILE_SELECT_CODE = 0
        private var dialog: AlertDialog? = null
        internal lateinit var listAdapter: FileListAdapter
        internal var list: ArrayList<CommonPojo> = ArrayList<CommonPojo>()
        var viewList: ArrayList<FileListAdapter.ItemHolder> = ArrayList()
        internal var project_id = ""
        /**
         * Application context, used by the tasks to show toasts without a fragment reference.
         */
        var globalContext: Context? = null
        private var isClickDownLoad = false
        var uploadCount = 0

        /**
         * Builds the fragment with the project id in its arguments, which onCreateView reads with
         * !!.
         */
        fun newInstance(projectid: String): FileList {
            val args = Bundle()
            args.putString("project_id", projectid)
            val fragment = FileList()
            fragment.arguments = args
            return fragment
        }
    }
}
