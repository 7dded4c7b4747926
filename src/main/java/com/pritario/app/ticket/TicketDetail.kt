/*
 * Shows one ticket's details and comment thread, lets the user post comments with uploaded
 * attachments, and lets them open or close the ticket. onCreateView reads the ticket and notify
 * ids. onViewCreated then lists the local download folder, resets the shared lists, starts
 * LoadData and wires the two lists and the buttons. Sending a comment first puts a placeholder at
 * index 0 of commentList, and CommentPost later replaces or removes it. Picked files go through
 * onActivityResult into UploadFileTask, which adds them to uploadedList until the next post. The
 * list, the adapter, the dialog and the JSON of pending files sit in the companion object, so
 * every instance and the nested task share them.
 */
package com.pritario.app.ticket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.CustomTypeFaceSpan
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.FilePojo
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.BaseFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.Dashboard
import com.pritario.app.pmsclient.MainActivity
import com.pritario.app.pmsclient.R
import com.pritario.app.pmsclient.UploadedFileListAdapter
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.ArrayList

import kotlinx.android.synthetic.main.ticket_detail.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment handles clicks on its own views. It also implements TicketFileAdapter.clickListen,
 * so the uploaded-file adapter can report removals to onClickevent.
 */
class TicketDetail : BaseFragment(), View.OnClickListener, TicketFileAdapter.clickListen {
    /**
     * ticket_id and notifyId come from the arguments set by newInstance and are sent with the
     * ticketdetails request.
     */
    internal var ticket_id = ""
    internal var notifyId = ""
    /**
     * Set by setData from the server's status. onClick compares it with "Closed", ignoring case,
     * to choose between the open and close popup menus.
     */
    internal var ticketStatus = ""
    /**
     * Tracks whether the assignee and ticket type rows are shown. Each tap on expand_lay flips it.
     */
    internal var expand: Boolean = false
    /**
     * Listing of the local download folder, filled by localFiles. onViewCreated calls localFiles
     * before LoadData, so the matching loops in the response handlers find it non-null.
     */
    var files: Array<File>? = null
    internal var listAdapter: UploadedFileListAdapter? = null
    /**
     * Comments in the order the server returns them. While a post is in flight, index 0 holds its
     * placeholder.
     */
    internal var commentList:ArrayList<CommonPojo> = ArrayList()
    /**
     * Created once per instance in init and used for the details, comment and status requests.
     */
    internal var apiService: ApiInterface
    internal var commentAdapter: TicketCommentAdapter? = null

    init {
        apiService = ApiClient.client!!.create(ApiInterface::class.java)
    }

    /**
     * The `!!` on both argument reads means the fragment must be built with both the "TicketId"
     * and "NotifyId" keys, as newInstance does. It also resets the shared isClickDownLoad flag and
     * stores the application context for UploadFileTask's toasts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.ticket_detail, container, false)
        if (rootView != null) {
            ticket_id = arguments!!.getString("TicketId")!!
            notifyId= arguments!!.getString("NotifyId")!!
            isClickDownLoad = false
            globalContext = activity!!.applicationContext
            return rootView
        }
        return null
    }

    /**
     * The order matters. localFiles must fill files before any response arrives. The companion
     * lists outlive earlier instances, so they are cleared here before the adapters are bound to
     * them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        localFiles()
        commentList.clear()
        uploadedList.clear()
        viewList.clear()
        fileArray = JSONArray()

        // The ticket is only fetched when connected. Either way, a snack reports the connection
        // state.
        if (NetworkReceiver.isConnected){
            LoadData()
            Utils.showSnack(activity!!.applicationContext, view!!, true)
        } else
            Utils.showSnack(activity!!.applicationContext, view!!, false)
        recycler_comment.layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        val mDividerItemDecoration = DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider)!!)
        recycler_comment.addItemDecoration(mDividerItemDecoration)
        // Both adapters hold the same list objects that LoadData, CommentPost and UploadFileTask
        // change. After a change those methods notify the adapter.
        commentAdapter = TicketCommentAdapter(activity!!.applicationContext, commentList, activity!!)
        recycler_comment.adapter = commentAdapter

        recycler_uploaded.layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        val mfileDividerItemDecoration = DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider)!!)
        recycler_uploaded.addItemDecoration(mfileDividerItemDecoration)
        uploadedAdapter = TicketFileAdapter(activity!!.applicationContext, uploadedList)
        recycler_uploaded.adapter = uploadedAdapter
        uploadedAdapter!!.setListen(this)
        // setDialog must run before any UploadFileTask starts, because onPreExecute calls
        // dialog!!.show().
        setDialog()
        setFilters()
        ListenEdittext()
        // Walks the whole layout from parentLay, so a tap outside a text field hides the keyboard.
        setupUI(activity!!, view.findViewById(R.id.parentLay))
        expand_lay.setOnClickListener(this)
        attach.setOnClickListener(this)
        sendLay.setOnClickListener(this)
        moreLay.setOnClickListener(this)
        back_layout.setOnClickListener(this)
    }

    /**
     * Sends the ticket id, notify id and stored user id to ticketdetails. On status "true" it
     * fills the header through setData and appends each comment with its attachments, then
     * refreshes the whole comment list.
     */
    fun LoadData() {
        progressBarLay.visibility = View.VISIBLE
        val client_id = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("inputParam", "-" + ticket_id+" notifyId "+notifyId)
        apiService.ticketdetails(ticket_id,notifyId,client_id).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The response can arrive after the view is gone, so the progress bar is only
                // touched when view is still set.
                if (view != null)
                    progressBarLay.visibility = View.GONE
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "TicketDetail$jsonResponse")
                        val jsonObj = JSONObject(jsonResponse)
                        val status = jsonObj.getString("status")
                        // When notifyalert is anything but "true" and a badge is showing, the
                        // badge on bottom bar item 3 is removed.
                        if (!jsonObj.getString("notifyalert").equals("true")){
                            if(Dashboard.isBadge)
                                remove(3)
                        }

                        if (status.equals("true")) {
                            val tempObj = jsonObj.getJSONObject("result")
                            val id = tempObj.getString("id")
                            val title = tempObj.getString("title")
                            val ticket_type = tempObj.getString("ticket_type")
                            val project_name = tempObj.getString("project_name")
                            val ticket_status = tempObj.getString("status")
                            val assigned_toArray = tempObj.getJSONArray("assigned_to")
                            val project_status = tempObj.getString("project_status")
                            setData(id, title, project_name, assigned_toArray, ticket_type, ticket_status,project_status)

                            val commentArray = tempObj.getJSONArray("comments")
                            // For a zero-length array, 0..-1 is an empty range, so a ticket with
                            // no comments adds nothing.
                            for (j in 0..commentArray.length() - 1) {
                                val commentPojo = CommonPojo()
                                commentPojo.userName = commentArray.getJSONObject(j).getString("username")
                                commentPojo.startDate = commentArray.getJSONObject(j).getString("created_at")
                                commentPojo.imagePath = commentArray.getJSONObject(j).getString("profile_image")
                                commentPojo.description = commentArray.getJSONObject(j).getString("description")
                                val fileArray = commentArray.getJSONObject(j).getJSONArray("files")
                                var fileList = ArrayList<FilePojo>()
                                for (k in 0..fileArray.length() - 1) {
                                    var filePojo = FilePojo()
                                    filePojo.fileName = fileArray.getJSONObject(k).getString("file_name")
                                    filePojo.fileSize = fileArray.getJSONObject(k).getString("file_size")
                                    filePojo.filePath = fileArray.getJSONObject(k).getString("file_path")
                                    fileList.add(filePojo)
                                }
                                // Attachments are matched to local files by name only. For
                                // example, "a.pdf" is marked checked when PMSClient/a.pdf exists,
                                // whatever its size. The nested loops make fileList.size ×
                                // files.size comparisons.
                                for (f in 0..fileList.size - 1) {
                                    for (i in 0..files!!.size - 1) {
                                        Log.e("check","-"+files!!.get(i).name)
                                        Log.e("check","-"+files!!.get(i).absolutePath)
                                        if(fileList.get(f).fileName.equals(files!!.get(i).name)){
                                            fileList.get(f).setChecked(true)
                                        }

                                    }
                                }
                                commentPojo.fileList.addAll(fileList)
                                commentList.add(commentPojo)
                            }
                            // Only the last comment gets the checked flag. With three comments,
                            // that is index 2.
                            if(commentList.size>0)
                            commentList.get(commentList.size-1).setChecked(true)
                            recycler_comment.adapter!!.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        Log.e("exception", "-" + e.toString())
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t)
                if (view != null)
                    progressBarLay.visibility = View.GONE
            }
        })
    }
    /**
     * Treats the first child of MainActivity.bottomBar as the menu view and removes the last child
     * of the item at index, which is taken to be the badge. Dashboard.isBadge is cleared even when
     * the item had no child to remove.
     */
    fun remove(index:Int) {
        val bottomNavigationMenuView = MainActivity.bottomBar!!.getChildAt(0) as BottomNavigationMenuView
        val itemView = bottomNavigationMenuView.getChildAt(index) as BottomNavigationItemView
        if (itemView.getChildCount() > 0)
            itemView.removeViewAt(itemView.childCount - 1)
        Dashboard.isBadge = false
    }
    /**
     * Fills the header and stores the status for the more menu. Assignee usernames are joined with
     * commas: ["a","b"] gives "a,b", and an empty array gives "". When project_status is not
     * "true", the comment box and more menu are hidden and a toast says the project is deleted.
     */
    @Throws(JSONException::class)
    fun setData(id: String, titleStr: String, projectName: String, assignToArray: JSONArray, ticketTypeStr: String, ticketStatusStr: String,
                project_status:String) {
        idTxt.text = "Ticket #$id"
        this@TicketDetail.title.setText(titleStr)
        ticket_type.setText(ticketTypeStr)
        ticket_status.setText(" "+ticketStatusStr)
        project_name.setText(projectName)
        this@TicketDetail.ticketStatus=ticketStatusStr
        var userTxt = ""
        for (k in 0..assignToArray.length() - 1) {
            if(k==0)
                userTxt = assignToArray.getJSONObject(k).getString("username")
            else
                userTxt = userTxt + "," + assignToArray.getJSONObject(k).getString("username")

            if (k == assignToArray.length() - 1)
                break
        }
        assignto.setText(userTxt)
        if (project_status.equals("true")){
            comment_layout.visibility=View.VISIBLE
            moreLay.visibility=View.VISIBLE
        }else{
            comment_layout.visibility=View.GONE
            moreLay.visibility=View.GONE
            Toast.makeText(activity!!.applicationContext, "Project is deleted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns the typed text into HTML, adds every pending upload to fileArray as file_name and
     * file_size, and sends both with the ticket id and stored client id to savecomment. Two
     * pending files, for example, give
     * [{"file_name":"a.pdf","file_size":"12"},{"file_name":"b.png","file_size":"40"}].
     */
    fun CommentPost() {
        val clientId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_CLIENT_ID)
        var str = ""
        // On API 24 and later the flagged overload of Html.toHtml is used, and the older overload
        // on earlier versions.
        str = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.toHtml(comment_edit.text, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.toHtml(comment_edit.text)
        // fileArray is shared. onClick resets it just before calling this, so it ends up holding
        // only this post's files.
        for (i in 0..uploadedList.size - 1) {
            var fileObject = JSONObject()
            fileObject.put("file_name", uploadedList.get(i).fileName)
            fileObject.put("file_size", uploadedList.get(i).fileSize)
            fileArray.put(fileObject)
            if (i == uploadedList.size - 1)
                break
        }
        // Underline tags are stripped from the HTML, so "<u>hi</u>" is sent as "hi".
        str = str.replace("<u>", "").replace("</u>", "")
        Log.e("inputParam", "-" + ticket_id + ", fileArray," + fileArray.toString() + ",comments - " + str + ",clientId" + clientId)
        // The text is cleared only after being captured in str, and before the request completes.
        // The text and the files are kept here to come back if the request fails.
        val typed = comment_edit.text.toString()
        // A new list holding the same entries. onClick clears uploadedList as soon as this method
        // returns, so onFailure restores from this list.
        val sentFiles = ArrayList(uploadedList)
        comment_edit.setText("")
        apiService.savecomment(ticket_id, fileArray.toString(), str, clientId).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Reset on any response, so the next post starts with an empty file list.
                fileArray = JSONArray()
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "CommentPost$jsonResponse")
                        val jsonObj = JSONObject(jsonResponse)
                        val status = jsonObj.getString("status")

                        // On success the placeholder at index 0 is replaced by the server's
                        // comment. The stored user image is used as its picture, and isLoaded
                        // false marks it as finished, where the placeholder had true.
                        if (status.equals("true")) {
                            val tempObj = jsonObj.getJSONObject("result")

                                val commentPojo = CommonPojo()
                                commentPojo.userName = tempObj.getString("username")
                                commentPojo.description = tempObj.getString("description")
                                commentPojo.startDate = tempObj.getString("created_at")
                                commentPojo.isLoaded = false
                                commentPojo.imagePath = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_IMAGE)
                                val fileArray = tempObj.getJSONArray("files")
                                var fileList = ArrayList<FilePojo>()
                                for (k in 0..fileArray.length() - 1) {
                                    var filePojo = FilePojo()
                                    filePojo.fileName = fileArray.getJSONObject(k).getString("file_name")
                                    filePojo.fileSize = fileArray.getJSONObject(k).getString("file_size")
                                    filePojo.filePath = fileArray.getJSONObject(k).getString("file_path")
                                    fileList.add(filePojo)
                                }
                                // Marks attachments already in the local download folder, by the
                                // same name matching as LoadData.
                                for (f in 0..fileList.size - 1) {
                                    for (i in 0..files!!.size - 1) {
                                        Log.e("check","-"+files!!.get(i).name)
                                        Log.e("check","-"+files!!.get(i).absolutePath)
                                        if(fileList.get(f).fileName.equals(files!!.get(i).name)){
                                            fileList.get(f).setChecked(true)
                                        }

                                    }
                                }
                                commentPojo.fileList.addAll(fileList)
                                // This relies on the placeholder inserted by onClick still being
                                // at index 0.
                                commentList.set(0, commentPojo)
                                commentAdapter!!.notifyItemChanged(0)

                        } else {
                            // On status other than "true", the server's "result" text is shown and
                            // the placeholder is dropped.
                            val res = jsonObj.getString("result")
                            Toast.makeText(activity!!.applicationContext, "" + res, Toast.LENGTH_SHORT).show()
                            commentList.removeAt(0)
                            commentAdapter!!.notifyItemRemoved(0)
                        }


                    } catch (e: Exception) {
                        Log.e("Exception", "->$" + e.toString())
                    }
                } else {
                    // An HTTP error status also drops the placeholder.
                    commentList.removeAt(0)
                    commentAdapter!!.notifyItemRemoved(0)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t)
                // Nothing was posted: the placeholder goes, and the text and files are back.
                if (view != null) {
                    commentList.removeAt(0)
                    commentAdapter!!.notifyItemRemoved(0)
                    comment_edit.setText(typed)
                    uploadedList.addAll(sentFiles)
                    uploadedAdapter!!.notifyDataSetChanged()
                    if (uploadedList.size > 0) recycler_uploaded.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * view!! assumes the framework always passes the clicked view.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_layout -> activity!!.onBackPressed()

            R.id.expand_lay -> {
                if (expand) {
                    expand = false
                    txt.setText(resources.getString(R.string.more))
                    // The arrow points one way when collapsed (180°) and the other way when
                    // expanded (0°).
                    downarrow.rotation = 180f
                    assignlay.visibility = View.GONE
                    tickettype_lay.visibility = View.GONE
                } else {
                    expand = true
                    txt.setText(resources.getString(R.string.less))
                    downarrow.rotation = 0f
                    assignlay.visibility = View.VISIBLE
                    tickettype_lay.visibility = View.VISIBLE
                }
            }
            // A closed ticket, in any letter case, gets the menu that reopens it. Any other status
            // gets the menu that closes it.
            R.id.moreLay -> if (ticketStatus.equals("Closed",true)){openPopup(view)}else { closePopup(view)}
            R.id.sendLay ->{
                val commentTxt=comment_edit.text.toString()
                // Whitespace-only text counts as empty and only shows a toast.
                if (!commentTxt.trim().equals("")){
                    // The placeholder shows the user's stored name and image at once, before the
                    // request goes out. isLoaded true marks it as pending.
                    val commentPojo = CommonPojo()
                    commentPojo.userName = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_NAME)
                    commentPojo.imagePath = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_IMAGE)
                    commentPojo.isLoaded = true
                    commentList.add(0,commentPojo)
                    commentAdapter!!.notifyItemRangeInserted(0,1)
                    // Clears any files left from an earlier post before CommentPost fills
                    // fileArray from uploadedList.
                    fileArray = JSONArray()
                    Utils.hideSoftKeyboard(activity!!, parentLay)
                    if(NetworkReceiver.isConnected){
                        CommentPost()
                        Utils.showSnack(activity!!.applicationContext, view!!, true)
                    }else {
                        // Offline nothing is sent: the placeholder goes and the text and files stay.
                        commentList.removeAt(0)
                        commentAdapter!!.notifyItemRemoved(0)
                        Utils.showSnack(activity!!.applicationContext, view!!, false )
                        return
                    }
                    // enqueue returns at once, so CommentPost has already copied uploadedList into
                    // fileArray and sentFiles before it is cleared here.
                    if (uploadedList.size>0){
                        uploadedList.clear()
                        uploadedAdapter!!.notifyDataSetChanged()
                    }
                    recycler_uploaded.visibility=View.GONE
                }else
                    Toast.makeText(activity!!.applicationContext, "Enter message to send",
                            Toast.LENGTH_SHORT).show()

            }
            R.id.attach->{
                // Without the required permissions, they are requested and the picker does not
                // open. While isClickDownLoad is true, the picker is blocked with a wait message.
                if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)) {
                    if (!isClickDownLoad)
                        openFilePick()
                    else
                        Toast.makeText(activity!!.applicationContext, "" + resources.getString(R.string.waitdownload), Toast.LENGTH_SHORT).show()
                } else Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)

            }
        }
    }

    /**
     * Asks for any openable file of any MIME type. The result comes back to onActivityResult under
     * FILE_SELECT_CODE, and the catch covers devices with no app that can handle the request.
     */
    fun openFilePick() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(activity!!.applicationContext, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_SELECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data!!.data
                val filePath = uri!!.toString()
                val file = File(filePath)
                var uriPath = ""
                var size: Long = 0
                if (uri.toString().startsWith("content://")) {
                    var cursor: Cursor? = null
                    try {
                        cursor = activity!!.contentResolver.query(uri, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            uriPath = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                            size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                            Log.e("size", "content-$size")
                        }
                    } finally {
                        cursor!!.close()
                    }
                } else if (uri.toString().startsWith("file://")) {
                    uriPath = file.name
                    size = file.length()
                    Log.e("size", "file-$size")
                }
                val sizeInkb = size / 1024
                if (sizeInkb <= 10240) {
                    try {
                        // When connected, the whole file is read into memory and handed to
                        // UploadFileTask. When offline, nothing is read. The stream is closed in
                        // both cases.
                        val iStream = activity!!.contentResolver.openInputStream(data.data!!)
                        if (NetworkReceiver.isConnected) {
                            val inputData = getBytes(iStream)
                            val uploadAsync = UploadFileTask(inputData, uriPath, recycler_uploaded)
                            uploadAsync.execute()
                            Utils.showSnack(activity!!.applicationContext, view!!, true)
                        } else
                            Utils.showSnack(activity!!.applicationContext, view!!, false)
                        iStream?.close()
                        Log.e("uriPath", "-$uriPath" + "file " + file.length())
                    } catch (e: FileNotFoundException) {
                        // Only a missing or unopenable file is caught here, and it is shown as a
                        // toast.
                        Toast.makeText(activity!!.applicationContext, "" + resources.getString(R.string.filenot), Toast.LENGTH_SHORT).show()
                    }

                } else Toast.makeText(activity!!.applicationContext, "" + resources.getString(R.string.sizevalidation), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A nested, not inner, class, so it reaches the fragment's shared state only through the
     * companion: dialog, uploadedList, uploadedAdapter and globalContext. It must be started on
     * the main thread after setDialog.
     */
    class UploadFileTask(array: ByteArray, filename: String, recycler_View: RecyclerView) : AsyncTask<Void, Void, JSONObject>() {
        val arrayByte: ByteArray = array
        var fileName: String = filename
        var recyclerView: RecyclerView = recycler_View
        var apiUploadService: ApiInterface

        init {
            apiUploadService = ApiClient.client!!.create(ApiInterface::class.java)
        }

        /**
         * Runs on a background thread and does a blocking multipart upload. The parts are the file
         * bytes under "manualFiles", the text "ticket", and the extension. It returns the parsed
         * JSON, or null when the HTTP status fails or an exception is thrown.
         */
        override fun doInBackground(vararg params: Void): JSONObject? {
            var resultJson: JSONObject? = null
            val requestFile = RequestBody.create(
                    MediaType.parse("*/*"), arrayByte)
            val cfid = RequestBody.create(MediaType.parse("multipart/form-data"), "ticket")
            val body = MultipartBody.Part.createFormData("manualFiles", fileName, requestFile)
            // Takes the text after the last dot, so "report.final.pdf" gives "pdf". With no dot,
            // lastIndexOf gives -1, so the whole name is used.
            val fileExt = fileName.substring(fileName.lastIndexOf(".") + 1)
            val ext = RequestBody.create(MediaType.parse("multipart/form-data"), fileExt)
            Log.e("inputParam", "-" + fileName)
            val call = apiUploadService.filesupload(body, cfid, ext)
            try {
                val jsonResponse: String
                val response = call.execute()
                if (response.isSuccessful) {
                    Log.e("response", "->" + response.body()!!.toString())
                    jsonResponse = response.body()!!.toString()
                    Log.e("jsonResponse", "Upload$jsonResponse")
                    resultJson = JSONObject(jsonResponse)
                    var status = ""
                    var tempObj: JSONObject? = null
                    if (resultJson.has("status")) {
                        status = resultJson.getString("status")
                    }

                    if (resultJson.has("result")) {
                        tempObj = resultJson.getJSONObject("result")
                    }
                    Log.e("resultObject", "->" + tempObj)
                    if (status.equals("true",true)) {
                        val commonPojo = CommonPojo()
                        commonPojo.id = tempObj!!.getString("id")
                        commonPojo.fileName = tempObj.getString("file_name")
                        commonPojo.filePath = tempObj.getString("file_url")
                    }

                } else {
                    Log.e("response", "->response isSuccesful false " + response.body()!!.toString())
                }

            } catch (e: Exception) {
                Log.e("exception", "->" + e)
            }

            return resultJson
        }

        /**
         * Shows the upload dialog on the main thread before the background work starts.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            dialog!!.show()
        }

        /**
         * Runs on the main thread. The dialog is dismissed even when the upload returned nothing.
         */
        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            dialog!!.dismiss()
            var jsonStr = ""
            // Reads file_name and file_size from the top level of the upload response, not from
            // its "result" object. A failed upload gives no result, and no file is added.
            val status = result?.getString("status") ?: return
            if (result.has("message")) {
                jsonStr = result.getString("message")
            }
            // On success the uploaded file goes to the top of the shared list, together with the
            // local name it was picked under, and the list is shown.
            if (status.equals("true",true)) {
                val uploadedFileName = result.getString("file_name")
                val uploadedFileSize = result.getString("file_size")
                val commonPojo1 = CommonPojo()
                commonPojo1.fileName=uploadedFileName
                commonPojo1.fileSize=uploadedFileSize
                commonPojo1.localFileName=fileName
                uploadedList.add(0, commonPojo1)
                recyclerView.visibility = View.VISIBLE
                uploadedAdapter!!.notifyItemRangeInserted(0, 1)
            }
            // This comparison is case-sensitive. A status that is neither "true" (in any case) nor
            // exactly "false" adds nothing and shows nothing.
            if (status.equals("false")) {
                Toast.makeText(globalContext, "" + jsonStr, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Removes the entry at the adapter's position from the shared list, so that file is left out
     * of the next CommentPost.
     */
    override fun onClickevent(pojo: CommonPojo, position: Int) {
        Log.e("remove","ok")
        uploadedList.removeAt(position)
    }

    /**
     * Builds the menu for a closed ticket. Its "open" item sends status "open". Each item gets the
     * app font before the menu is shown.
     */
    private fun openPopup(v: View?) {
        val popup = PopupMenu(activity!!, v!!)
        popup.inflate(R.menu.open_menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.open -> ChangeStatusApi("open")
                }
                return true
            }
        })
        val menu = popup.menu
        for (i in 0 until menu.size()) {
            val mi = menu.getItem(i)
            applyFontToMenuItem(mi)
        }
        popup.show()
    }

    /**
     * The span covers the whole title, from 0 to its length, and sets both the font and the
     * primaryText color.
     */
    private fun applyFontToMenuItem(mi: MenuItem) {
        val font = ResourcesCompat.getFont(activity!!.applicationContext, R.font.averta)
        val mNewTitle = SpannableString(mi.title)
        val span = CustomTypeFaceSpan("", font!!, ContextCompat.getColor(activity!!.applicationContext, R.color.primaryText))
        mNewTitle.setSpan(span, 0, mNewTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mi.title = mNewTitle
    }

    /**
     * Builds the menu for a ticket that is not closed. Its "close" item sends status "closed".
     */
    private fun closePopup(v: View?) {
        val popup = PopupMenu(activity!!, v!!)
        popup.inflate(R.menu.close_menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.close -> ChangeStatusApi("closed")
                }
                return true
            }
        })
        val menu = popup.menu
        for (i in 0 until menu.size()) {
            val mi = menu.getItem(i)
            applyFontToMenuItem(mi)
        }
        popup.show()
    }

    /**
     * Posts the new status with the ticket id. On status "true" it leaves the screen through
     * onBackPressed. Any other result or a failure is only logged.
     */
    fun ChangeStatusApi(param: String) {
        Log.e("inputParam", "-" + param)
        apiService.saveticketstatus(param,ticket_id).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Runs on every HTTP response, before the body is checked.
                Utils.hideSoftKeyboard(activity!!, parentLay)
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "changeStatus$jsonResponse")
                        val jsonObj = JSONObject(jsonResponse)
                        val status = jsonObj.getString("status")
                        if (status.equals("true")) {
                            activity!!.onBackPressed()
                        }

                    } catch (e: Exception) {
                        Log.e("onFailure", "->$" + e.toString())
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t)
            }
        })
    }

    fun ListenEdittext() {
        comment_edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // The send button is hidden only for truly empty text. Spaces alone show it, and
            // onClick then rejects them.
            override fun afterTextChanged(s: Editable) {
                if (s.toString().equals(""))
                    sendLay.visibility = View.GONE
                else
                    sendLay.visibility = View.VISIBLE
            }
        })
    }

    /**
     * setFilters replaces any filters the layout set. Comments keep the emoji filter and are
     * capped at 1800 characters.
     */
    private fun setFilters() {
        val FILTER_LENGTH = InputFilter.LengthFilter(1800)
        comment_edit.setFilters(arrayOf<InputFilter>(Utils.EMOJI_FILTER, FILTER_LENGTH))
    }

    /**
     * The dialog is stored in the companion, so every UploadFileTask uses the dialog of the
     * instance that ran this most recently.
     */
    private fun setDialog() {
        val dialog_builder = AlertDialog.Builder(activity!!)
        dialog_builder.setView(R.layout.progress_upload)
        dialog = dialog_builder.create()
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. A 2500-byte file is read as
     * 1024, 1024 and 452 bytes. The stream is not closed here; the caller closes it.
     */
    fun getBytes(ist: InputStream): ByteArray {
        var len: Int = 0
        val buffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffers = ByteArray(bufferSize)
        len = ist.read(buffers)
        while (len != -1) {
            buffer.write(buffers, 0, len)
            len = ist.read(buffers)
        }
        return buffer.toByteArray()
    }

    /**
     * Local downloads live in PMSClient/ on external storage. The directory is created when
     * absent, and its listing feeds the checked state of attachments. A directory that can't be
     * listed counts as empty.
     */
    fun localFiles() {
        val root = Environment.getExternalStorageDirectory()
        // The folder is "PMSClient/" directly under the external storage root.
        val filepath = root.path + File.separator + "PMSClient/"
        val mydir = File(filepath)
        if (!mydir.exists())
            mydir.mkdirs()
         // The empty-array fallback keeps files non-null, so the later loops over files!! run zero
         // times.
         files = mydir!!.listFiles() ?: arrayOf()

        for (i in 0..files!!.size - 1) {
            Log.e("check","-"+files!!.get(i).name)
            Log.e("check","-"+files!!.get(i).absolutePath)
        }


    }

    /**
     * Every view that is not an EditText gets a touch listener that hides the keyboard. Returning
     * false lets the touch still reach the view's normal handling. Containers are walked
     * recursively, so nested children are covered. Setting the listener replaces any touch
     * listener a view already had.
     */
    fun setupUI(act: Activity, view: View) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    Utils.hideSoftKeyboard(act, v)
                    return false
                }
            })
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            for (i in 0 until view.getChildCount()) {
                val innerView = view.getChildAt(i)
                setupUI(act, innerView)
            }
        }
    }

    /**
     * Holds state shared by all TicketDetail instances and by UploadFileTask. Because it outlives
     * a fragment, onViewCreated clears the lists at the start.
     */
    companion object {
        private var isOpen=false
        fun isOpen(): Boolean {
            return isOpen
        }
        fun setOpen(open:Boolean){
            isOpen=open
        }
        private var isClose=false
        fun isClose(): Boolean {
            return isClose
        }
        fun setClose(close:Boolean){
            isClose=close
        }
        /**
         * Puts in both argument keys that onCreateView requires.
         */
        fun newInstance(ticket_id:String,notifyId:String): TicketDetail {
            val args = Bundle()
            args.putString("TicketId", ticket_id)
            args.putString("NotifyId", notifyId)
            val fragment = TicketDetail()
            fragment.arguments = args
            return fragment
        }
        /**
         * JSON array of the files to send with the next comment. onClick resets it, CommentPost
         * fills it, and it is reset again on each response.
         */
        var fileArray = JSONArray()
        private var dialog: AlertDialog? = null
        /**
         * Request code that links openFilePick's request to onActivityResult.
         */
        private val FILE_SELECT_CODE = 0
        /**
         * Files uploaded but not yet sent with a comment, newest at index 0.
         */
        internal var uploadedList = ArrayList<CommonPojo>()
        var viewList = java.util.ArrayList<UploadedFileListAdapter.ItemHolder>()

        /**
         * While true, the file picker is blocked. onCreateView resets it to false, and
         * setClickDownLoad changes it.
         */
        @JvmField var isClickDownLoad = false

        fun isClickDownLoad(): Boolean {
            return isClickDownLoad
        }

        fun setClickDownLoad(clickDownLoad: Boolean) {
            isClickDownLoad = clickDownLoad
        }

        /**
         * Application context kept so UploadFileTask, which has no fragment reference, can show
         * toasts.
         */
        @JvmField var globalContext: Context? = null

        fun getGlobalContext(): Context? {
            return globalContext
        }

        fun setGlobalContext(context: Context?) {
            globalContext = context
        }
        /**
         * Kept in the companion so UploadFileTask can notify it after adding a file.
         */
        internal var uploadedAdapter: TicketFileAdapter? = null
    }

}
