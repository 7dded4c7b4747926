/*
 * A screen for writing a message to one chosen user, with optional file attachments. When it
 * starts, it fetches contacts and wires the attachment list. Each picked file is read into memory
 * and uploaded by UploadFileTask, which puts the server's file name and size at the top of the
 * shared fileList. A send tap validates the recipient, subject and message, turns the text into
 * HTML, packs fileList into a JSON array and posts it, then goes back on success. The dialog,
 * context, adapter and lists sit in the companion object so the nested task can reach them;
 * setDialog must run before any upload starts.
 */
package com.pritario.app.message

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

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.BaseFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import com.pritario.app.ticket.TicketFileAdapter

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

class ComposeMessage : BaseFragment(), View.OnClickListener, TicketFileAdapter.clickListen,
        UsersPopup.UserChooseListener {

    /**
     * One client per fragment, built from the shared ApiClient; ContactList and ComposeApi queue
     * their calls on it.
     */
    internal var apiService: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)
    /**
     * Request code that ties the picker opened by openFilePick to the check in onActivityResult.
     */
    private val FILE_SELECT_CODE = 0

    /**
     * Recipient id, empty until onSelectUser sets it, and sent as the target of sendmessage;
     * validation checks the displayed name, not this field.
     */
    internal var to_userId: String = ""

    /**
     * Shared state that outlives any one fragment instance, which is why onActivityCreated clears
     * the lists each time the screen is built.
     */
    companion object {

        /**
         * Built by setDialog, then shown and dismissed by UploadFileTask around each upload.
         */
        private var dialog: AlertDialog? = null
        /**
         * Application context set in onCreateView, used for toasts in onPostExecute, where the
         * task has no fragment to ask.
         */
        var globalContext: Context? = null
        internal var listAdapter: TicketFileAdapter? = null
        var fileArray = JSONArray()
        internal var project_id = ""
        internal var contactList = ArrayList<CommonPojo>()
        internal var fileList = ArrayList<CommonPojo>()

        fun newInstance(): ComposeMessage {
            return ComposeMessage()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.compose_msg, container, false)

        if (view != null) {
            globalContext = activity!!.applicationContext
        }

        return view ?: null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The companion lists may still hold contacts and attachments from an earlier instance of
        // this screen, so they are emptied before the adapter is bound.
        contactList.clear()
        fileList.clear()
        fileArray = JSONArray()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider) as Drawable)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)
        // The adapter holds this same fileList object, so rows that onPostExecute adds and rows
        // that onClickevent removes change what the list shows.
        listAdapter = TicketFileAdapter(activity!!.applicationContext, fileList)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        // Row clicks from the adapter come back to this fragment through onClickevent.
        listAdapter!!.setListen(this)

        setDialog()
        setFilters()

        // Starts the contact fetch; results arrive later on the callback and are appended to
        // contactList.
        ContactList()

        requireView().findViewById<RelativeLayout>(R.id.back_layout).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.attach).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.sendLay).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.choose_user).setOnClickListener(this)
        // Fills the avatar with the user_placeholder drawable until onSelectUser loads the chosen
        // recipient's image.
        Glide.with(activity!!.applicationContext).load("placeholder").apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder)).into(requireView().findViewById<ImageView>(R.id.userImg))

    }

    override fun onClick(v: View?) {

        when (v!!.id) {

            R.id.back_layout -> activity!!.onBackPressed()
            R.id.sendLay -> {
                val htmlStr = Html.toHtml(requireView().findViewById<EditText>(R.id.message).text)
                Log.e("htmlStr", "-" + htmlStr)
                // Validation and sending run only when NetworkReceiver reports a connection;
                // either way a snack reports the connection state.
                if (NetworkReceiver.isConnected) {
                    if (validation()) {
                        ComposeApi()
                    }
                    Utils.showSnack(activity!!.applicationContext, v, true)
                } else {
                    Utils.showSnack(activity!!.applicationContext, v, false)
                }
            }

            R.id.choose_user -> {
                // The listener is set on UsersPopup before the popup is shown, so the popup's
                // choice reaches onSelectUser.
                UsersPopup.setStatusSelectListen(this)
                val popup = UsersPopup()
                popup.show(activity!!.supportFragmentManager, "Dialog")
            }

            R.id.attach -> {
                // The file picker opens only when the permissions are already held; otherwise this
                // tap only asks for them.
                if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)) {
                    openFilePick()
                } else {
                    Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)
                }
            }
        }
    }

    /**
     * Fetches the contact list and appends one CommonPojo per result entry to contactList; network
     * and parse errors are only logged.
     */
    fun ContactList() {

        val responseCall: Call<String>
        responseCall = apiService.contactlist("")
        responseCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                // The reply can arrive after the view is gone, so the keyboard is hidden only
                // while a view exists.
                if (view != null) {
                    Utils.hideSoftKeyboard(activity!!, requireView().findViewById<LinearLayout>(R.id.parentLay))
                }
                if (response.isSuccessful) {

                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "ContactList" + jsonResponse)
                        val outerObject = JSONObject(jsonResponse)
                        val status = outerObject.getString("status")

                        // Status is compared as the exact string "true", case-sensitive, unlike
                        // the upload check, which ignores case.
                        if (status == "true") {

                            // For
                            // {"status":"true","result":[{"id":"7","user_name":"A","job_title":"B","profile_image":"u"}]}
                            // the loop adds one contact with id "7" and name "A".
                            val resultArray = if (outerObject.has("result")) outerObject.getJSONArray("result") else null

                            for (i in 0 until resultArray!!.length()) {

                                val pojo = CommonPojo()

                                pojo.id = resultArray.getJSONObject(i).getString("id")
                                pojo.userName = resultArray.getJSONObject(i).getString("user_name")
                                pojo.jobTitle = resultArray.getJSONObject(i).getString("job_title")
                                pojo.imagePath = resultArray.getJSONObject(i).getString("profile_image")

                                contactList.add(pojo)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$" + e.toString())
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
            }
        })
    }

    /**
     * Puts the screen in a busy state: progress shown, send label blanked and back disabled. It
     * then builds the request and enqueues it; both callbacks undo that state.
     */
    fun ComposeApi() {

        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.send).text = ""
        requireView().findViewById<RelativeLayout>(R.id.back_layout).isEnabled = false

        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        val subject = requireView().findViewById<EditText>(R.id.subject).text.toString()

        var message: String
        // API 24 and above use the two-argument toHtml overload; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message = Html.toHtml(requireView().findViewById<EditText>(R.id.message).text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            message = Html.toHtml(requireView().findViewById<EditText>(R.id.message).text)
        }
        // Underline tags are removed from the HTML, so "<p>hi <u>there</u></p>" becomes "<p>hi
        // there</p>".
        message = message.replace("<u>", "").replace("</u>", "")

        // Rebuilt on each send, so a send the server refused does not list its files again.
        fileArray = JSONArray()
        // Each attachment is sent by the name and size the upload server returned. Two files give
        // [{"file_name":"a.pdf","file_size":"12"},{"file_name":"b.png","file_size":"40"}].
        for (itemData in fileList.indices) {

            val fileObject = JSONObject()
            fileObject.put("file_name", fileList[itemData].fileName)
            fileObject.put("file_size", fileList[itemData].fileSize)
            fileArray.put(fileObject)
        }

        Log.e("inputParam", "userid $userId- Subject $subject, message $message, filearray$fileArray")

        val responseCall: Call<String>
        // The attachments go as one serialized JSON string argument, not as separate parts.
        responseCall = apiService.sendmessage("0", userId, to_userId, subject, message, fileArray.toString(), "compose")
        responseCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                // The user may have left the screen with system back while the message was sent.
                if (view == null) return
                // The UI is restored before the response is checked, so the busy state ends even
                // when the body cannot be parsed.
                Utils.hideSoftKeyboard(activity!!, requireView().findViewById<LinearLayout>(R.id.parentLay))
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.send).text = resources.getString(R.string.send)
                requireView().findViewById<RelativeLayout>(R.id.back_layout).isEnabled = true
                if (response.isSuccessful) {

                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "Compose" + jsonResponse)
                        val outerObject = JSONObject(jsonResponse)
                        val status = outerObject.getString("status")

                        // On success the server's message text is not shown; a fixed toast appears
                        // and the screen closes, but only when a "message" key is present.
                        if (status == "true") {

                            if (outerObject.has("message")) {

                                val message = outerObject.getString("message")
                                Toast.makeText(activity!!.applicationContext, "Message sent", Toast.LENGTH_SHORT).show()
                                activity!!.onBackPressed()
                            }
                        } else {

                            // On refusal the server's own message is shown and the screen stays
                            // open, with the fields and attachments kept for another try.
                            if (outerObject.has("message")) {

                                val message = outerObject.getString("message")

                                Toast.makeText(activity!!.applicationContext, "" + message, Toast.LENGTH_SHORT).show()
                            }
                        }

                    } catch (e: Exception) {
                        Log.e("onFailure", "->$" + e.toString())
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                // Restores the busy UI after a network failure so the user can try again, once it
                // is confirmed the view still exists.
                if (view == null) return
                Utils.hideSoftKeyboard(activity!!, requireView().findViewById<LinearLayout>(R.id.parentLay))
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.send).text = resources.getString(R.string.send)
                requireView().findViewById<RelativeLayout>(R.id.back_layout).isEnabled = true

            }
        })
    }

    /**
     * The shown name is what validation checks, and pojo.id becomes the recipient sent by
     * ComposeApi.
     */
    override fun onSelectUser(pojo: CommonPojo) {

        requireView().findViewById<TextView>(R.id.user_name).text = pojo.userName
        to_userId = pojo.id
        Glide.with(activity!!.applicationContext).load(pojo.imagePath).apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder)).into(requireView().findViewById<ImageView>(R.id.userImg))
    }

    /**
     * Asks for any file type; CATEGORY_OPENABLE limits the choice to content that
     * contentResolver.openInputStream can read in onActivityResult.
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

    /**
     * Resolves a display name for the picked file, reads the whole file into memory and starts an
     * UploadFileTask for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var FileName = ""

        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {

            // Get the Uri of the selected file
            val uri = data!!.data
            val uriPath = uri!!.toString()
            val myFile = File(uriPath)

            if (uriPath.startsWith("content://")) {
                var cursor: Cursor? = null
                try {
                    cursor = activity!!.contentResolver.query(uri, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        FileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } finally {
                    cursor!!.close()
                }
            } else if (uriPath.startsWith("file://")) {
                FileName = myFile.name
            }

            // The stream is opened before the connectivity check, but it is read only when
            // connected.
            val iStream = activity!!.contentResolver.openInputStream(data.data!!)

            if (NetworkReceiver.isConnected) {

                // getBytes buffers the entire file in memory before the task starts, so memory use
                // grows with the size of the file.
                val inputData = getBytes(iStream!!)
                UploadFileTask(inputData, FileName, requireView().findViewById<RecyclerView>(R.id.recycler_view)).execute()
                Utils.showSnack(activity!!.applicationContext, requireView(), true)

            } else {
                Utils.showSnack(activity!!.applicationContext, requireView(), false)
            }

            Log.e("uriPath", "-$FileName" + "file " + myFile.length())
        }
    }

    /**
     * Nested without a reference to the fragment. onPreExecute shows the shared dialog on the main
     * thread, doInBackground posts the file synchronously, and onPostExecute adds the result to
     * the shared fileList and adapter.
     */
    class UploadFileTask(val arrayByte: ByteArray, var fileName: String, var recyclerView: RecyclerView) : AsyncTask<Void, Void, JSONObject>() {

        var apiUploadService: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)

        /**
         * Sends three multipart parts: the file bytes under "manualFiles", the fixed type
         * "message", and the file extension.
         */
        override fun doInBackground(vararg voids: Void): JSONObject? {

            var response_uploadResult: JSONObject? = null
            var resultObject: JSONObject? = null
            val mediaRequestBody = RequestBody.create(MediaType.parse("*/*"), arrayByte)

            val type = RequestBody.create(MediaType.parse("multipart/form-data"), "message")
            val mediaPart = MultipartBody.Part.createFormData("manualFiles", fileName, mediaRequestBody)

            // For "report.final.pdf" the last dot is at index 12, so the extension is "pdf". A
            // name with no dot gives -1 and the whole name is used.
            val lastIndex = fileName.lastIndexOf(".")
            val extension = fileName.substring(lastIndex + 1)
            Log.e("extension", "-$extension")
            val extension_file = RequestBody.create(MediaType.parse("multipart/form-data"), extension)
            Log.e("inputParam", "-$fileName")

            val call = apiUploadService.filesupload(mediaPart, type, extension_file)
            try {
                // execute() blocks, which is allowed here because doInBackground runs off the main
                // thread.
                val response = call.execute()
                if (response.isSuccessful) {
                    Log.e("response", "->" + response.body()!!.toString())
                    Log.e("jsonResponse", "Upload" + response.body()!!.toString())
                    response_uploadResult = JSONObject(response.body()!!.toString())
                    var status = ""
                    if (response_uploadResult.has("status"))
                        status = response_uploadResult.getString("status")
                    if (response_uploadResult.has("result"))
                        resultObject = response_uploadResult.getJSONObject("result")
                    Log.e("resultObject", "->$resultObject")

                    if (status.equals("true", ignoreCase = true)) {

                        val pojo = CommonPojo()

                        pojo.id = resultObject!!.getString("id")
                        pojo.fileName = resultObject.getString("file_name")
                        pojo.filePath = resultObject.getString("file_url")
                    }
                } else {
                    Log.e("response", "->response isSuccesful false " + response.body()!!.toString())
                }

            } catch (e2: Exception) {
                Log.e("exception", "->$e2")
            }

            // Returns null if the call threw, was unsuccessful or its body failed to parse. A
            // parsed body is still returned when a later lookup inside the try threw.
            return response_uploadResult
        }

        override fun onPreExecute() {
            super.onPreExecute()
            dialog!!.show()
        }

        override fun onPostExecute(response: JSONObject?) {
            super.onPostExecute(response)
            // The dialog is dismissed first, so it closes even when the upload produced no result.
            dialog!!.dismiss()
            var message = ""

            // no result when the upload request failed
            if (response == null) {
                return
            }
            val status = response.getString("status")
            if (response.has("message"))
                message = response.getString("message")

            // On success the file name and size are read from the top level of the response, and
            // the locally picked name is kept too. The row goes in at index 0, so the newest
            // attachment is shown first.
            if (status.equals("true", ignoreCase = true)) {

                val file_name = response.getString("file_name")
                val file_size = response.getString("file_size")
                val data = CommonPojo()
                data.fileName = file_name
                data.fileSize = file_size
                data.localFileName = fileName
                fileList.add(0, data)
                listAdapter!!.notifyItemRangeInserted(0, 1)
            }

            // Only the exact status "false" shows the server message; any other status that isn't
            // "true" passes without notice.
            if (status == "false") {
                Toast.makeText(globalContext, "" + message, Toast.LENGTH_SHORT).show()
            }
        }


    }


    /**
     * Removing the row from the shared fileList keeps ComposeApi from listing that file when the
     * message is sent.
     */
    override fun onClickevent(pojo: CommonPojo, position: Int) {

        fileList.removeAt(position)
    }

    /**
     * Copies the stream in 1024-byte reads until read returns -1. A 2500-byte file takes reads of
     * 1024, 1024 and 452 bytes.
     */
    fun getBytes(ist: InputStream): ByteArray {
        val os = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int = ist.read(buffer)
        while (len != -1) {
            os.write(buffer, 0, len)
            len = ist.read(buffer)
        }
        return os.toByteArray()
    }

    /**
     * Checks recipient, subject and message in that order and stops at the first blank one. A
     * blank recipient shows a toast; a blank field shows an error on itself. Errors are cleared on
     * fields that pass.
     */
    private fun validation(): Boolean {

        val user = requireView().findViewById<TextView>(R.id.user_name).text.toString()
        if (user.trim().equals("", ignoreCase = true)) {
            Toast.makeText(activity!!.applicationContext, "Please select user", Toast.LENGTH_SHORT).show()
            return false
        }
        val subject = requireView().findViewById<EditText>(R.id.subject).text.toString()
        if (subject.trim().equals("", ignoreCase = true)) {
            requireView().findViewById<EditText>(R.id.subject).error = "Please fill subject"
            return false
        } else {
            requireView().findViewById<EditText>(R.id.subject).error = null
        }
        val message = requireView().findViewById<EditText>(R.id.message).text.toString()
        if (message.trim().equals("", ignoreCase = true)) {
            requireView().findViewById<EditText>(R.id.message).error = "Please fill message"
            return false
        } else {
            requireView().findViewById<EditText>(R.id.message).error = null
        }

        return true
    }

    /**
     * The dialog is created once per screen and kept in the companion object, where UploadFileTask
     * expects to find it.
     */
    private fun setDialog() {

        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setView(R.layout.progress_upload)
        dialog = dialogBuilder.create()

    }

    /**
     * Limits the message to 1800 and the subject to 40 characters, both also passed through
     * Utils.EMOJI_FILTER.
     */
    private fun setFilters() {

        val messageLengthFilter = InputFilter.LengthFilter(1800)
        requireView().findViewById<EditText>(R.id.message).filters = arrayOf(Utils.EMOJI_FILTER, messageLengthFilter)

        val userfilter = InputFilter.LengthFilter(40)
        requireView().findViewById<EditText>(R.id.subject).filters = arrayOf(Utils.EMOJI_FILTER, userfilter)
        requireView().findViewById<EditText>(R.id.message).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // While the message field has focus, the parent is told not to intercept touches,
                // so drags scroll the field's text instead of the page. An ACTION_SCROLL event
                // gives interception back. Returning false leaves normal editing to the EditText.
                if (requireView().findViewById<EditText>(R.id.message).hasFocus()) {
                    v!!.parent.requestDisallowInterceptTouchEvent(true)
                    when (event?.action) {
                        MotionEvent.ACTION_SCROLL -> {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                            return false
                        }
                    }
                }
                return false
            }
        })
    }

    
}
