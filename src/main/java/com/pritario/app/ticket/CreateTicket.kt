/*
 * Runs a fragment form for creating a ticket, where the user picks a ticket type and a project in
 * popups, enters a title and comment, and attaches files before sending. An attached file goes
 * from the system picker through onActivityResult into UploadFileTask. That task uploads the bytes
 * on a background thread, and a successful upload adds a CommonPojo to the top of the shared
 * fileList that listAdapter shows. That state sits in the companion object so the nested task can
 * reach it, and onViewCreated resets it and builds the upload dialog before any upload can run. On
 * send, validation gates CreateTicketApi, which turns fileList into JSON and the comment into
 * HTML, posts both asynchronously, and goes back on success.
 */
package com.pritario.app.ticket

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Html
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.BaseFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.Dashboard
import com.pritario.app.pmsclient.R
import com.pritario.app.pmsclient.TicketProjectPopup
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that is also the listener for its own clicks, the type popup, the project popup and
 * attachment rows; it registers itself on each popup just before showing it.
 */
class CreateTicket : BaseFragment(), View.OnClickListener, TicketTypePopup.TypeListener,
        TicketProjectPopup.TicketProjectSelectListen, TicketFileAdapter.clickListen {

    /**
     * An empty value means no type is chosen, and validation then blocks sending; it is set from
     * the first loaded type in onViewCreated or by onTypeSelect.
     */
    internal var ticketType_id: String = ""
    /**
     * Built once per fragment; ApiClient.client must already exist when the fragment is
     * constructed, or the !! throws.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.create_ticket, container, false)
        if (view != null) {
            // UploadFileTask uses this application context for its toasts, because the nested task
            // holds no reference to the fragment or activity.
            globalContext = activity!!.applicationContext
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The companion state outlives fragment instances, so it is cleared here; otherwise the
        // previous ticket's project and attachments would carry over into a new form.
        fileArray = JSONArray()
        project_id = ""
        val mLayoutManager = LinearLayoutManager(activity!!.applicationContext, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = mLayoutManager
        fileList.clear()
        val dividerItemDecoration = DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider) as Drawable)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)

        listAdapter = TicketFileAdapter(activity!!.applicationContext, fileList)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        listAdapter!!.setListen(this)

        // Preselects the first loaded type so a ticket can be sent without opening the type popup;
        // with an empty list ticketType_id stays "" and validation stops the send.
        if (TicketFragment.ticket_typeList.size > 0) {
            view.findViewById<TextView>(R.id.ticket_type).text = TicketFragment.ticket_typeList[0].title
            TicketFragment.ticket_typeList[0].isChecked = true
            ticketType_id = TicketFragment.ticket_typeList[0].id
        }

        // setDialog must run before any upload, since UploadFileTask.onPreExecute calls
        // dialog!!.show(); setFilters can use view!! because onCreateView has already returned the
        // view.
        setDialog()
        setFilters()

        view.findViewById<LinearLayout>(R.id.ticket_spin).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.project_spin).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.attach).setOnClickListener(this)
        view.findViewById<TextView>(R.id.send).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.back_layout).setOnClickListener(this)

        Utils.setupUI(activity!!, view.findViewById(R.id.parentLay))

    }

    /**
     * Hides send, shows progress and disables the inputs while the request is in flight so the
     * form cannot be changed mid-send; both callbacks undo this.
     */
    fun CreateTicketApi() {
        view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.send).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.ticket_spin).isEnabled = false
        view!!.findViewById<EditText>(R.id.comment).isEnabled = false
        view!!.findViewById<ImageView>(R.id.back).isEnabled = false

        val clientId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_CLIENT_ID)
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        // Rebuilt from fileList on every send; two attachments give a two-object array of
        // file_name and file_size, newest first because uploads insert at index 0.
        fileArray = JSONArray()
        for (i in 0..fileList.size - 1) {
            val fileObj = JSONObject()
            fileObj.put("file_name", fileList[i].fileName)
            fileObj.put("file_size", fileList[i].fileSize)
            fileArray.put(fileObj)
        }
        val comment: String
        // API 24 and later use the overload that takes a conversion flag, and older versions use
        // the one-argument form; either way the comment's styled text goes out as HTML markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            comment = Html.toHtml(view!!.findViewById<EditText>(R.id.comment).text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            comment = Html.toHtml(view!!.findViewById<EditText>(R.id.comment).text)
        }
        Log.e("inputParam", "createTicket - ticketTypid" + ticketType_id + "userId" + userId + ",clientId-" + clientId + ",title-" + view!!.findViewById<EditText>(R.id.title).text.toString() + ",comment -" + comment + ",ProjectId" + project_id + ",fileArray - " + fileArray)

        // Arguments are positional, so their order must match the createticket declaration in
        // ApiInterface; the title goes as plain text and the file list as a JSON string.
        apiService.createticket(ticketType_id, clientId, userId, view!!.findViewById<EditText>(R.id.title).text.toString(), comment, project_id, fileArray.toString())
                .enqueue(object : Callback<String> {

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // The view is null if it was destroyed before the response arrived, so the
                        // UI is restored only while it exists.
                        if (view != null) {
                            view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                            view!!.findViewById<LinearLayout>(R.id.ticket_spin).isEnabled = true
                            view!!.findViewById<EditText>(R.id.comment).isEnabled = true
                            view!!.findViewById<ImageView>(R.id.back).isEnabled = true
                            view!!.findViewById<TextView>(R.id.send).visibility = View.VISIBLE
                        }
                        // A non-2xx response only restores the UI and shows no message; a body
                        // that fails to parse is caught and logged.
                        if (response.isSuccessful) {
                            try {
                                val jsonResponse = response.body()!!
                                Log.e("jsonResponse", "CreateTicket" + jsonResponse)
                                val resultObj = JSONObject(jsonResponse)
                                // Compares the status exactly with "true"; on success it shows the
                                // server message and leaves the screen through onBackPressed.
                                if (resultObj.getString("status") == "true") {
                                    val message = if (resultObj.has("message")) resultObj.getString("message") else ""
                                    Toast.makeText(activity!!.applicationContext, "" + message, Toast.LENGTH_SHORT).show()
                                    activity!!.onBackPressed()
                                } else {
                                    val message = if (resultObj.has("message")) resultObj.getString("message") else ""
                                    Toast.makeText(activity!!.applicationContext, "" + message, Toast.LENGTH_SHORT).show()
                                }

                            } catch (e: Exception) {
                                Log.e("onFailure", "->$" + e.toString())
                            }
                        }
                    }

                    // A network or conversion failure is logged and the UI restored, and the user
                    // sees no message.
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        Log.e("onFailure", "->" + t)
                        if (view != null) {
                            view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                            view!!.findViewById<LinearLayout>(R.id.ticket_spin).isEnabled = true
                            view!!.findViewById<EditText>(R.id.comment).isEnabled = true
                            view!!.findViewById<ImageView>(R.id.back).isEnabled = true
                            view!!.findViewById<TextView>(R.id.send).visibility = View.VISIBLE
                        }
                    }
                })
    }

    /**
     * Static state shared with UploadFileTask, which is a nested class without access to a
     * fragment instance; FILE_SELECT_CODE is the request code matched in onActivityResult.
     */
    companion object {
        private val FILE_SELECT_CODE = 0
        private var dialog: AlertDialog? = null
        var globalContext: Context? = null
        internal var listAdapter: TicketFileAdapter? = null
        internal var fileList = ArrayList<CommonPojo>()
        var fileArray = JSONArray()
        internal var project_id = ""
        fun newInstance(project_id: String): CreateTicket {
            return CreateTicket()
        }
    }

    /**
     * Holds the whole file in memory. onPreExecute shows the shared dialog, doInBackground uploads
     * synchronously off the main thread, and onPostExecute updates fileList on the main thread.
     */
    class UploadFileTask(val arrayByte: ByteArray, var fileName: String, var recyclerView: RecyclerView) : AsyncTask<Void, Void, JSONObject>() {

        var apiUploadService = ApiClient.client!!.create(ApiInterface::class.java)

        override fun onPreExecute() {
            super.onPreExecute()
            dialog!!.show()
        }

        override fun doInBackground(vararg params: Void): JSONObject? {
            var resultObject: JSONObject? = null
            // The multipart request carries the file as part "manualFiles" under the picked name,
            // plus the text "ticket" and the file extension as separate parts.
            val body = RequestBody.create(MediaType.parse("*/*"), arrayByte)
            val name = RequestBody.create(MediaType.parse("multipart/form-data"), "ticket")
            val file = MultipartBody.Part.createFormData("manualFiles", fileName, body)
            // The extension is everything after the last dot: "a.tar.gz" gives "gz", while a name
            // with no dot gives lastIndexOf -1 and so substring(0), the whole name.
            val lastIndex = fileName.lastIndexOf(".")
            val extension = fileName.substring(lastIndex + 1)
            Log.e("extension", "-" + extension)
            val type = RequestBody.create(MediaType.parse("multipart/form-data"), extension)
            Log.e("inputParam", "-" + fileName)
            val requestCall = apiUploadService.filesupload(file, name, type)
            try {
                // A blocking call, which is allowed here only because doInBackground runs on a
                // worker thread.
                val response = requestCall.execute()
                if (response.isSuccessful) {
                    Log.e("response", "->" + response.body()!!)
                    val jsonResponse = response.body()!!
                    Log.e("jsonResponse", "Upload" + jsonResponse)
                    resultObject = JSONObject(jsonResponse)
                    var status = ""
                    var resultObj: JSONObject? = null
                    // A missing status leaves status empty, so it is not treated as success.
                    if (resultObject.has("status")) {
                        status = resultObject.getString("status")
                    }
                    if (resultObject.has("result")) {
                        resultObj = resultObject.getJSONObject("result")
                    }
                    Log.e("resultObject", "->" + resultObj)
                    if (status.equals("true", ignoreCase = true)) {
                        val commonPojo = CommonPojo()
                        commonPojo.id = resultObj!!.getString("id")
                        commonPojo.fileName = resultObj.getString("file_name")
                        commonPojo.filePath = resultObj.getString("file_url")
                    }
                } else {
                    Log.e("response", "->response isSuccesful false " + response.body()!!)
                }
            } catch (e: Exception) {
                Log.e("exception", "->" + e)

            }

            // Returns a non-null result whenever the response is 2xx and the body parses, whatever
            // its status; otherwise it returns null.
            return resultObject
        }

        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            // Dismissed before any checks so the dialog closes on every outcome, including a null
            // result.
            dialog!!.dismiss()

            // A failed upload gives no result, and no file is added.
            val status = result?.getString("status") ?: return
            val message = if (result.has("message")) result.getString("message") else ""
            // Any case of "true" adds the server's name and size, plus the local display name, at
            // index 0; notifyItemRangeInserted(0, 1) tells the adapter that exactly one row
            // appeared at the top.
            if (status.equals("true", ignoreCase = true)) {

                val fileName = result.getString("file_name")
                val fileSize = result.getString("file_size")

                val fileObj = CommonPojo()
                fileObj.fileName = fileName
                fileObj.fileSize = fileSize
                fileObj.localFileName = this.fileName
                fileList.add(0, fileObj)

                listAdapter!!.notifyItemRangeInserted(0, 1)
            }
            // Only an exact "false" shows the server message, and every other status value shows
            // the fixed success text.
            if (status == "false") {
                Toast.makeText(CreateTicket.globalContext, "" + message, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(CreateTicket.globalContext, "File uploaded successfully", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A non-empty project_id is what lets validation pass its project check.
     */
    override fun onProjectSelect(pojo: CommonPojo) {
        project_id = pojo.id
        view!!.findViewById<TextView>(R.id.project_name).text = pojo.projectName

    }

    override fun onTypeSelect(pojo: CommonPojo) {
        view!!.findViewById<TextView>(R.id.ticket_type).text = pojo.title
        ticketType_id = pojo.id
    }

    /**
     * Removing the item from the shared fileList also drops that attachment from the fileArray
     * built at send time.
     */
    override fun onClickevent(pojo: CommonPojo, position: Int) {
        fileList.removeAt(position)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            // Opens the picker only when the permissions in PermissionUtils.HOMEPAGE_PERMISSION
            // are already granted; otherwise it requests them and does not open the picker on this
            // tap.
            R.id.attach -> if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)) {
                openFilePick()
            } else {
                Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)
            }

            R.id.ticket_spin -> {

                // The popup is created with a no-argument constructor, so the listener is set
                // statically before it is shown.
                TicketTypePopup.setStatusSelectListen(this)
                val typePopup = TicketTypePopup()
                typePopup.show(activity!!.supportFragmentManager, "Dialog")
            }

            // With no loaded projects, the popup is not opened and a toast explains why.
            R.id.project_spin -> if (Dashboard.projectList.size > 0) {
                TicketProjectPopup.setProjectSelectListen(this)
                val typePopup = TicketProjectPopup()
                typePopup.show(activity!!.supportFragmentManager, "Dialog")
            } else {
                Toast.makeText(activity!!.applicationContext, "No project found", Toast.LENGTH_SHORT).show()
            }

            R.id.back_layout -> activity!!.onBackPressed()

            R.id.send -> if (validation()) {
                CreateTicketApi()
            }
        }
    }

    /**
     * CATEGORY_OPENABLE limits results to items that can be opened as a stream, which
     * openInputStream in onActivityResult needs; ActivityNotFoundException means no app can handle
     * the request.
     */
    fun openFilePick() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity!!.applicationContext, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FILE_SELECT_CODE -> if (resultCode == Activity.RESULT_OK) {
                val uri = data!!.data
                val uriString = uri!!.toString()
                val myFile = File(uriString)
                val path = uri.toString()
                var displayName = ""
                val size = myFile.length()

                // For content URIs the name comes from the provider's DISPLAY_NAME column, and for
                // file URIs from the path's last segment; any other scheme leaves displayName as
                // "", which then becomes the upload filename.
                if (path.startsWith("content://")) {
                    var cursor: Cursor? = null
                    try {
                        cursor = activity!!.contentResolver.query(uri, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        }
                    } finally {
                        cursor?.close()
                    }
                } else if (path.startsWith("file://")) {
                    displayName = myFile.name
                }

                // The stream is read fully into memory on the main thread by getBytes before the
                // task starts, so closing it afterwards does not affect the upload.
                val inputStream = activity!!.contentResolver.openInputStream(uri)!!
                // When offline, nothing is uploaded and the snackbar is shown with false instead.
                if (NetworkReceiver.isConnected) {
                    UploadFileTask(getBytes(inputStream), displayName, view!!.findViewById<View>(R.id.recycler_view) as RecyclerView).execute()
                    Utils.showSnack(activity!!.applicationContext, view!!, true)
                } else {
                    Utils.showSnack(activity!!.applicationContext, view!!, false)
                }
                inputStream.close()
                Log.e("uriPath", "-$displayName" + "file " + size)
            }
        }
    }

    /**
     * The dialog is stored in the companion for UploadFileTask and is rebuilt on each view
     * creation, so it uses the current activity.
     */
    private fun setDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(R.layout.progress_upload)
        dialog = builder.create()
    }

    /**
     * Copies the stream in 1024-byte reads until read returns -1: a 2500-byte file reads 1024,
     * 1024 and 452 bytes, then gets -1, and returns 2500 bytes. It leaves the stream open for the
     * caller to close.
     */
    fun getBytes(ist: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        var bufferSize = 1024
        var buffers = ByteArray(bufferSize)
        var len: Int = ist.read(buffers)
        while (len != -1) {
            buffer.write(buffers, 0, len)
            len = ist.read(buffers)
        }
        return buffer.toByteArray()
    }

    /**
     * Checks the title, then the project, then the ticket type, and returns false at the first
     * failure with a single message; a title of only spaces counts as empty because it is trimmed.
     */
    private fun validation(): Boolean {
        if (view!!.findViewById<EditText>(R.id.title).text.toString().trim().equals("", ignoreCase = true)) {
            view!!.findViewById<EditText>(R.id.title).error = "Please fill title"
            return false
        } else {
            view!!.findViewById<EditText>(R.id.title).error = null
        }

        if (project_id.equals("", ignoreCase = true)) {
            Toast.makeText(activity!!.applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            return false
        } else {
            view!!.findViewById<EditText>(R.id.title).error = null
        }

        if (ticketType_id.equals("", ignoreCase = true)) {
            Toast.makeText(activity!!.applicationContext, "Please select Ticket Type", Toast.LENGTH_SHORT).show()
            return false
        } else {
            view!!.findViewById<EditText>(R.id.title).error = null
        }
        return true

    }

    /**
     * Both fields drop characters matched by Utils.EMOJI_FILTER and cap their length: 40
     * characters for the title and 1800 for the comment.
     */
    private fun setFilters() {
        val filter_title = InputFilter.LengthFilter(40)
        view!!.findViewById<EditText>(R.id.title).filters = arrayOf(Utils.EMOJI_FILTER, filter_title)

        val filter_message = InputFilter.LengthFilter(1800)
        view!!.findViewById<EditText>(R.id.comment).filters = arrayOf(Utils.EMOJI_FILTER, filter_message)

        // While the comment box has focus, keep the parent from taking its scroll gestures
        view!!.findViewById<EditText>(R.id.comment).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (view!!.findViewById<EditText>(R.id.comment).hasFocus()) {
                    v!!.parent.requestDisallowInterceptTouchEvent(true)
                    when (event?.action) {
                        // A generic scroll event, such as a mouse wheel, hands interception back
                        // to the parent.
                        MotionEvent.ACTION_SCROLL -> {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                            return false
                        }
                    }
                }
                // Returning false leaves the touch for EditText's own handling, so cursor
                // placement and text scrolling keep working.
                return false
            }
        })
    }
}
