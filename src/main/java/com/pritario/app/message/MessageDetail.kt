/*
 * Shows one message thread, lets the user reply with attachments, and lets the user delete the
 * thread. newInstance stores the message id, mode and notify id as arguments, and onCreateView
 * reads them back. onViewCreated then resets the shared companion state, scans the local download
 * folder and calls LoadData, which fills commentList from the messagedetails response. A send
 * click puts a placeholder at index 0 and calls ComposeApi, which later replaces or removes that
 * placeholder. Picking a file goes through onActivityResult and UploadFileTask, which add the
 * uploaded file to uploadedList so that the next reply includes it in fileArray.
 */
package com.pritario.app.message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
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
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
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
import com.pritario.app.pmsclient.MessageUploadedAdapter
import com.pritario.app.pmsclient.R
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import com.pritario.app.ticket.TicketFileAdapter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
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
 * Acts as the click listener for the back, attach, send and more layouts, and receives item clicks
 * from the uploaded-file adapter through clickListen.
 */
class MessageDetail : BaseFragment(), View.OnClickListener, TicketFileAdapter.clickListen {

    /**
     * Set from the fragment arguments in onCreateView and sent with every detail, reply and delete
     * request.
     */
    internal var msg_id = ""
    /**
     * Holds the value read from the arguments. "inbox" selects the "Inbox" title and the "From : "
     * label; any other value shows "Sent Item".
     */
    internal var mode = ""
    internal var notifyId = ""
    /**
     * Filled from the detail response. ComposeApi compares these ids with the current user to
     * decide who receives the reply.
     */
    internal var to_userId = ""
    internal var from_userId = ""
    internal var ticketStatus = ""
    internal var expand = true
    internal var commentList: ArrayList<CommonPojo> = ArrayList()
    /**
     * Contents of the local download folder, filled by localFiles. It must be set before any
     * response is parsed, because both parsers dereference it with !!.
     */
    var files: Array<File>? = null
    internal var commentAdapter: MessageDetailAdapter? = null
    /**
     * Created when the fragment is constructed. It throws if ApiClient.client is still null at
     * that point.
     */
    internal var apiService: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)

    /**
     * Companion members are shared by every MessageDetail instance. This lets the nested
     * UploadFileTask reach them without a fragment reference, and it is also why onViewCreated
     * resets the lists on each new view.
     */
    companion object {
        // Request code passed to startActivityForResult. onActivityResult handles only results
        // that carry this code.
        private const val FILE_SELECT_CODE = 0
        // Holds the application context, set in onCreateView. UploadFileTask uses it for its
        // failure Toast.
        @SuppressLint("StaticFieldLeak")
        var globalContext: Context? = null

        var isOpen: Boolean = false
        var isClose: Boolean = false

        // Built by ComposeApi from uploadedList and sent as a JSON string. It is reset before each
        // send and again when the reply response arrives.
        var fileArray = JSONArray()

        // Files already uploaded for the next reply, shown by uploadedAdapter. The send click
        // clears the list after ComposeApi has copied it into fileArray.
        internal var uploadedList: ArrayList<CommonPojo> = ArrayList()

        internal var uploadedAdapter: TicketFileAdapter? = null

        // Reset to false on each onCreateView. While it is true, the attach button shows a wait
        // message instead of opening the picker.
        var isClickDownLoad = false

        var viewList = ArrayList<MessageUploadedAdapter.ItemHolder>()
        // The upload progress dialog built by setDialog. UploadFileTask shows it before the
        // request and dismisses it afterwards, so setDialog must run before any upload starts.
        private var dialog: AlertDialog? = null

        // The three strings are read back with !! in onCreateView, so creating the fragment any
        // other way makes those reads throw.
        fun newInstance(msg_id: String, mode: String, notifyId: String): MessageDetail {
            val msgdetail = MessageDetail()
            val bundle = Bundle()
            bundle.putString("MessageId", msg_id)
            bundle.putString("Mode", mode)
            bundle.putString("NotifyId", notifyId)
            msgdetail.arguments = bundle
            return msgdetail
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.msg_detail, container, false)
        if (view != null) {

            msg_id = arguments!!.getString("MessageId")!!
            mode = arguments!!.getString("Mode")!!
            notifyId = arguments!!.getString("NotifyId")!!
            // The application context, not the activity, is stored in the static field.
            globalContext = requireActivity().applicationContext
            isClickDownLoad = false

        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before LoadData, because the response parser marks attachments by matching them
        // against files.
        localFiles()
        // Clears the shared lists and fileArray, which may still hold entries from an earlier
        // thread because they live in the companion.
        commentList.clear()
        uploadedList.clear()
        viewList.clear()
        fileArray = JSONArray()
        // The network check only decides whether the thread is loaded. The adapters and listeners
        // below are set up either way, and the send and attach handlers make their own calls or
        // checks.
        if (NetworkReceiver.isConnected) {
            LoadData()
            Utils.showSnack(requireActivity().applicationContext, view, true)
        } else {
            Utils.showSnack(requireActivity().applicationContext, view, false)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_comment).layoutManager = LinearLayoutManager(requireActivity().applicationContext, RecyclerView.VERTICAL, false)
        val divider = DividerItemDecorator(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.divider)!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_comment).addItemDecoration(divider)
        // The adapter is bound to commentList itself, so LoadData and ComposeApi change that list
        // in place and then notify the adapter.
        commentAdapter = MessageDetailAdapter(requireActivity().applicationContext, commentList, requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recycler_comment).adapter = commentAdapter

        requireView().findViewById<RecyclerView>(R.id.recycler_uploaded).layoutManager = LinearLayoutManager(requireActivity().applicationContext, RecyclerView.VERTICAL, false)
        val dividerupload = DividerItemDecorator(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.divider)!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_uploaded).addItemDecoration(dividerupload)
        uploadedAdapter = TicketFileAdapter(requireActivity().applicationContext, uploadedList)
        requireView().findViewById<RecyclerView>(R.id.recycler_uploaded).adapter = uploadedAdapter
        // Registers this fragment so that onClickevent receives item clicks from the uploaded-file
        // adapter.
        uploadedAdapter!!.setListen(this)


        if (mode == "inbox") {
            requireView().findViewById<TextView>(R.id.title).text = "Inbox"
            requireView().findViewById<TextView>(R.id.totxt).text = "From : "
        } else {
            requireView().findViewById<TextView>(R.id.title).text = "Sent Item"
        }
        // setDialog must run before any upload, and the EditText filters and listener need the
        // inflated view. setupUI covers every view under parentLay.
        setDialog()
        setFilters()
        ListenEdittext()
        setupUI(requireActivity(), view.findViewById(R.id.parentLay))

        requireView().findViewById<RelativeLayout>(R.id.moreLay).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.attach).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.sendLay).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.back_layout).setOnClickListener(this)

    }

    /**
     * Shows the progress layout and requests the thread. The response is parsed on the main thread
     * by Retrofit's callback. Each entry of replymessage becomes a CommonPojo with its list of
     * files, and the subject and the to/from line are set only when status is "true".
     */
    fun LoadData() {
        requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.VISIBLE
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("inputParam", "msgid -" + msg_id + ",userId " + userId + "notifyId " + notifyId + "mode - " + mode)

        // userId comes from preferences and is sent alongside msg_id, notifyId and mode.
        apiService.messagedetails(msg_id, userId, notifyId, mode).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The user may have left the thread before it loaded.
                if (view == null) return
                if (requireView().findViewById<RelativeLayout>(R.id.progressBarLay) != null) {
                    requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
                }
                if (response.isSuccessful) {
                    try {
                        // A missing key anywhere in the parse throws, jumps to the catch below and
                        // is only logged.
                        val jsonResponse = response.body()!!
                        Log.e("jsonResponse", "MessageDetail$jsonResponse")
                        val jsonObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")

                        // When notifyalert is anything other than "true" and Dashboard shows a
                        // badge, remove(3) takes the badge off the fourth bottom-bar item.
                        if (jsonObject.getString("notifyalert") != "true") {
                            if (Dashboard.isBadge) {
                                remove(3)
                            }
                        }
                        if (status == "true") {
                            val msgobj = jsonObject.getJSONObject("result")
                            val subject = msgobj.getString("subject")
                            to_userId = msgobj.getString("to_user_id")
                            from_userId = msgobj.getString("from_user_id")
                            val to = msgobj.getString("to")
                            val from = msgobj.getString("from")

                            val replymessage = msgobj.getJSONArray("replymessage")

                            // For an empty array, 0..-1 is an empty range, so the loop does not
                            // run.
                            for (i in 0..replymessage.length() - 1) {
                                val item = CommonPojo()
                                item.id = replymessage.getJSONObject(i).getString("id")
                                item.comment = replymessage.getJSONObject(i).getString("message")
                                item.fromMsg = replymessage.getJSONObject(i).getString("from")
                                item.toMsg = replymessage.getJSONObject(i).getString("to")
                                item.mode = replymessage.getJSONObject(i).getString("mode")
                                item.imagePath = replymessage.getJSONObject(i).getString("profile_image")
                                item.startDate = replymessage.getJSONObject(i).getString("created_at")
                                item.status = replymessage.getJSONObject(i).getString("status")

                                val fileArry = replymessage.getJSONObject(i).getJSONArray("files")

                                var fileList = ArrayList<FilePojo>()
                                for (j in 0..fileArry.length() - 1) {
                                    val fileobj = FilePojo()
                                    fileobj.fileName = fileArry.getJSONObject(j).getString("file_name")
                                    fileobj.fileSize = fileArry.getJSONObject(j).getString("file_size")
                                    fileobj.filePath = fileArry.getJSONObject(j).getString("file_path")
                                    fileList.add(fileobj)

                                }
                                // Mark attachments that already exist in the local download folder
                                if (fileList.size - 1 >= 0) {
                                    for (k in 0..fileList.size - 1) {
                                        // Compares each attachment name with every local file
                                        // name. For example, an attachment "a.pdf" is flagged when
                                        // the folder holds a file named "a.pdf".
                                        for (file in files!!) {
                                            Log.e("check", "-" + file.name)
                                            Log.e("check", "-" + file.absolutePath)
                                            val fileName = fileList[k].fileName
                                            if (fileName == file.name) {
                                                fileList[k].isChecked = true
                                            }
                                        }
                                    }
                                }

                                item.fileList.addAll(fileList)

                                commentList.add(item)
                            }
                            // Only the final entry in list order gets isChecked set.
                            if (commentList.size > 0) {
                                commentList[commentList.size - 1].isChecked = true
                            }
                            requireView().findViewById<RecyclerView>(R.id.recycler_comment).adapter!!.notifyDataSetChanged()
                            requireView().findViewById<TextView>(R.id.subject).text = subject
                            // In inbox mode the sender's name is shown, otherwise the recipient's.
                            if (mode == "inbox") {
                                requireView().findViewById<TextView>(R.id.totxt).text = "From : "
                                requireView().findViewById<TextView>(R.id.touser).text = from
                            } else {
                                requireView().findViewById<TextView>(R.id.touser).text = to
                            }
                        }

                    } catch (e: Exception) {
                        Log.e("exception", "-" + e.toString())
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                // The progress layout is hidden only if the view still exists. No other feedback
                // is given on failure.
                if (view != null) requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
            }
        })
    }

    /**
     * Treats the first child of MainActivity.bottomBar as a BottomNavigationMenuView and removes
     * the last child view of the item at index, if it has any children. It then clears
     * Dashboard.isBadge, so that LoadData's check does not remove a second view from the same
     * item.
     */
    fun remove(index: Int) {
        val v = MainActivity.bottomBar.getChildAt(0)
        val navigationMenuView = v as BottomNavigationMenuView
        val list = navigationMenuView.getChildAt(index) as BottomNavigationItemView
        if (list.childCount > 0)
            list.removeViewAt(list.childCount - 1)
        Dashboard.isBadge = false
    }

    /**
     * Of the four arguments, only ticketStatusStr is stored.
     */
    fun setData(titleStr: String, assignToStr: String, ticketTypeStr: String, ticketStatusStr: String) {
        this.ticketStatus = ticketStatusStr
    }

    /**
     * Sends the text in comment_edit as a reply. The caller must already have put a placeholder at
     * commentList[0]. A "true" status replaces that placeholder; any other status, an unsuccessful
     * response or a failed call removes it.
     */
    fun ComposeApi() {
        // Back stays disabled until a response or failure arrives. Both callbacks enable it again,
        // but only if the view still exists.
        requireView().findViewById<RelativeLayout>(R.id.back_layout).isEnabled = false
        var comment: String
        // API 24 and above use the overload that takes an option flag; older versions use the
        // one-argument form. In both cases the trimmed text is converted to HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            comment = Html.toHtml(SpannableString(requireView().findViewById<EditText>(R.id.comment_edit).text.toString().trim()), Html.FROM_HTML_MODE_LEGACY)
        } else {
            comment = Html.toHtml(SpannableString(requireView().findViewById<EditText>(R.id.comment_edit).text.toString().trim()))
        }
        // Removes every <u> and </u> tag from the generated HTML.
        comment = comment.replace("<u>", "").replace("</u>", "")

        // Each uploaded file adds {file_name, file_size} to fileArray. An empty uploadedList gives
        // the range 0..-1, so nothing is added.
        for (i in 0..uploadedList!!.size - 1) {

            val filesObject = JSONObject()
            filesObject.put("file_name", uploadedList!![i].fileName)
            filesObject.put("file_size", uploadedList!![i].fileSize)
            fileArray.put(filesObject)
        }
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        // The reply goes to the other party. If the current user is to_userId, it goes to
        // from_userId; otherwise it goes to to_userId.
        val toParam = if (userId == to_userId) from_userId else to_userId
        // Emptying the field triggers ListenEdittext, which hides the send button.
        requireView().findViewById<EditText>(R.id.comment_edit).setText("")

        Log.e("inputParam", "from - $userId" + "toParam - " + toParam + " msgid " + msg_id + ", message " + comment + ", filearray" + fileArray.toString())

        apiService.sendmessage(msg_id, userId, toParam, "", comment, fileArray.toString(), "reply").enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Reset before the view check, so the next send starts with an empty array even if
                // the fragment has gone.
                fileArray = JSONArray()
                if (view == null) return
                requireView().findViewById<RelativeLayout>(R.id.back_layout).isEnabled = true
                if (response.isSuccessful) {
                    try {
                        var fileList: ArrayList<FilePojo>
                        val jsonResponse = response.body()!!

                        Log.e("jsonResponse", "ComposeReply$jsonResponse")
                        val jsonObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")
                        if (status == "true") {
                            val msgobj = jsonObject.getJSONObject("message")
                            val item = CommonPojo()
                            item.from_userid = msgobj.getString("from_user_id")
                            item.to_userid = msgobj.getString("to_user_id")
                            item.fromMsg = msgobj.getString("from")
                            item.imagePath = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_IMAGE)
                            item.subject = msgobj.getString("subject")
                            item.comment = msgobj.getString("message")
                            item.startDate = msgobj.getString("created_at")
                            item.isLoaded = false

                            // This local fileArray shadows the companion field for the rest of
                            // this block.
                            val fileArray = msgobj.getJSONArray("files")
                            fileList = ArrayList<FilePojo>()
                            for (j in 0..fileArray.length() - 1) {
                                val fileobj = FilePojo()
                                fileobj.fileName = fileArray.getJSONObject(j).getString("file_name")
                                fileobj.fileSize = fileArray.getJSONObject(j).getString("file_size")
                                fileobj.filePath = fileArray.getJSONObject(j).getString("file_path")
                                fileList.add(fileobj)
                            }
                            if (fileList.size - 1 >= 0) {
                                for (k in 0..fileList.size - 1) {
                                    for (file in files!!) {
                                        Log.e("check", "-" + file.name)
                                        Log.e("check", "-" + file.absolutePath)
                                        val fileName = fileList[k].fileName
                                        if (fileName == file.name) {
                                            fileList[k].isChecked = true
                                        }
                                    }
                                }
                            }
                            item.fileList.addAll(fileList)
                            // Replaces the placeholder that the send click inserted at index 0.
                            commentList[0] = item
                            viewList.clear()
                            commentAdapter!!.notifyDataSetChanged()

                        } else {
                            // The placeholder is removed here and in both branches below, so a
                            // failed send leaves the list as it was before the click.
                            Toast.makeText(activity!!.applicationContext, "message failed", Toast.LENGTH_SHORT).show()
                            commentList.removeAt(0)
                            commentAdapter!!.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$$e")
                    }

                } else {
                    commentList.removeAt(0)
                    commentAdapter!!.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                if (view == null) return
                Utils.hideSoftKeyboard(requireActivity(), requireView().findViewById(R.id.parentLay))
                requireView().findViewById<RelativeLayout>(R.id.back_layout).isEnabled = true
                // Drops the placeholder at index 0, as a failure status does.
                commentList.removeAt(0)
                commentAdapter!!.notifyDataSetChanged()
            }
        })
    }

    /**
     * Dispatches on the id of the clicked layout.
     */
    override fun onClick(v: View) {

        when (v.id) {
            R.id.back_layout -> requireActivity().onBackPressed()
            // The file picker opens only when every permission in HOMEPAGE_PERMISSION is granted.
            // Otherwise the permissions are requested, and the user has to tap attach again.
            R.id.attach -> if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, requireActivity())) {
                if (!isClickDownLoad) {
                    openFilePick()

                } else {
                    Toast.makeText(requireActivity().applicationContext, "" + resources.getString(R.string.waitdownload), Toast.LENGTH_SHORT).show()
                }
            } else {
                Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, requireActivity())
            }
            R.id.sendLay -> {
                val comment = requireView().findViewById<EditText>(R.id.comment_edit).text.toString()
                // Whitespace-only text is rejected here, even though ListenEdittext shows the send
                // button for it.
                if (comment.trim() != "") {

                    val item = CommonPojo()
                    item.fromMsg = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_NAME)
                    item.imagePath = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_IMAGE)
                    item.isLoaded = true
                    // The placeholder, with isLoaded true, must be at index 0 before ComposeApi
                    // runs, because ComposeApi's callbacks replace or remove index 0.
                    commentList.add(0, item)
                    commentAdapter!!.notifyItemRangeInserted(0, 1)

                    Utils.hideSoftKeyboard(requireActivity(), requireView().findViewById(R.id.parentLay))
                    fileArray = JSONArray()
                    // ComposeApi copies uploadedList into fileArray before it returns, so clearing
                    // the list just after this call does not drop those files from the request.
                    ComposeApi()
                    if (uploadedList.size > 0) {
                        uploadedList.clear()
                        uploadedAdapter!!.notifyDataSetChanged()
                    }
                    requireView().findViewById<RecyclerView>(R.id.recycler_uploaded).visibility = View.GONE

                } else {
                    Toast.makeText(requireActivity().applicationContext, "Enter message to send", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.moreLay -> openPopup(v)
        }

    }

    /**
     * Opens a chooser for any openable content type. If no app can handle the intent, a Toast is
     * shown instead.
     */
    fun openFilePick() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(requireActivity().applicationContext, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_SELECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the Uri of the selected file
                val uri = data!!.data
                var displayName = ""
                val uriString = uri.toString()
                val myFile = File(uriString)
                var size: Long = 0
                if (uriString.startsWith("content://")) {
                    var cursor: Cursor? = null
                    try {
                        cursor = requireActivity().contentResolver.query(uri!!, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                            size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                            Log.e("size", "content-$size")
                        }
                    } finally {
                        cursor!!.close()
                    }
                } else if (uriString.startsWith("file://")) {
                    displayName = myFile.name
                    size = myFile.length()
                    Log.e("size", "file-$size")
                }

                // The size in bytes is divided by 1024 with integer division, and the result must
                // not exceed 10240. For example, 10,486,783 bytes gives 10240 and passes, while
                // 10,486,784 bytes gives 10241 and fails.
                if (size / 1024 <= 10240) {
                    var iStream: InputStream? = null
                    try {
                        iStream = requireActivity().contentResolver.openInputStream(data.data!!)
                        if (NetworkReceiver.isConnected) {
                            // getBytes reads the stream on the main thread. The size check above
                            // limits this to about 10240 KiB.
                            val inputData = getBytes(iStream!!)
                            // The display name becomes the multipart file name, and the upload's
                            // extension is taken from it.
                            UploadFileTask(inputData, displayName, requireView().findViewById(R.id.recycler_uploaded)).execute()
                            Utils.showSnack(requireActivity().applicationContext, requireView(), true)
                        } else {
                            Utils.showSnack(requireActivity().applicationContext, requireView(), false)
                        }
                        Log.e("uriPath", "-$displayName" + "file " + myFile.length())
                    } catch (e: FileNotFoundException) {
                        Toast.makeText(requireActivity().applicationContext, "" + resources.getString(R.string.filenot), Toast.LENGTH_SHORT).show()
                    }

                } else {
                    Toast.makeText(requireActivity().applicationContext, "" + resources.getString(R.string.sizevalidation), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Removes the clicked entry from the shared list so that it is not sent with the next reply.
     */
    override fun onClickevent(pojo: CommonPojo, position: Int) {
        uploadedList.removeAt(position)
    }

    /**
     * Shows the delete menu. The listener returns true for every item, but only the delete item
     * acts, and only when connected.
     */
    private fun openPopup(view: View) {
        val moreOptions = PopupMenu(requireActivity(), view)
        moreOptions.inflate(R.menu.delete_menu)
        moreOptions.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.delete) {
                if (NetworkReceiver.isConnected) {
                    deleteMessage()
                    Utils.showSnack(requireActivity().applicationContext, view, true)
                } else {
                    Utils.showSnack(requireActivity().applicationContext, view, false)
                }
            }
            true
        }
        (0 until moreOptions.menu.size()).forEach {
            applyFontToMenuItem(moreOptions.menu.getItem(it))
        }
        moreOptions.show()
    }

    private fun applyFontToMenuItem(mi: MenuItem) {
        val font = ResourcesCompat.getFont(requireActivity().applicationContext, R.font.averta)
        val mNewTitle = mi.title
        val mNewTitleSpannable = SpannableString(mNewTitle)
        // The span covers the whole title, from 0 to its length, and uses the averta font and the
        // primaryText color.
        mNewTitleSpannable.setSpan(CustomTypeFaceSpan("", font!!, ContextCompat.getColor(requireActivity().applicationContext, R.color.primaryText)), 0, mNewTitleSpannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = mNewTitleSpannable
    }

    /**
     * Asks the server to delete this message for the current user. If the status is "true", it
     * goes back. Parse errors and failed calls are only logged.
     */
    fun deleteMessage() {
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("inputParam", "userid - $userId, msgid - $msg_id")
        apiService.deletemessage(msg_id, userId).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (view == null) return
                Utils.hideSoftKeyboard(requireActivity(), requireView().findViewById(R.id.parentLay))
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!
                        Log.e("jsonResponse", "deleteMessage$jsonResponse")
                        val jsonObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")

                        if (status == "true") {
                            requireActivity().onBackPressed()
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$$e")
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
            }
        })
    }

    /**
     * Shows the send layout whenever the text is non-empty, including whitespace-only text, and
     * hides it when the field is empty.
     */
    fun ListenEdittext() {
        requireView().findViewById<EditText>(R.id.comment_edit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString() == "") {
                    requireView().findViewById<RelativeLayout>(R.id.sendLay).visibility = View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.sendLay).visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Only builds the dialog from the progress_upload layout. Showing and dismissing it is left to
     * UploadFileTask.
     */
    private fun setDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(R.layout.progress_upload)
        dialog = builder.create()
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, around a blocking request made in
     * doInBackground. Because this is a nested class, not an inner class, it reaches the dialog,
     * the list and the adapter through the companion, not through the fragment.
     */
    class UploadFileTask(val arrayByte: ByteArray, var fileName: String, var recyclerView: RecyclerView) : AsyncTask<Void, Void, JSONObject>() {
        var apiUploadService: ApiInterface

        init {
            apiUploadService = ApiClient.client!!.create(ApiInterface::class.java)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            dialog!!.show()
        }

        override fun doInBackground(vararg params: Void): JSONObject? {
            var jsonObject: JSONObject? = null
            // The bytes go in a part named "manualFiles" under the picked file name, together with
            // a key part holding "ticket" and an extension part.
            val requestFile = RequestBody.create(MediaType.parse("*/*"), arrayByte)
            val key = RequestBody.create(MediaType.parse("multipart/form-data"), "ticket")
            val fileObj = MultipartBody.Part.createFormData("manualFiles", fileName, requestFile)

            // The extension is whatever follows the last dot. "report.pdf" gives "pdf"; a name
            // with no dot gives lastIndexOf -1, so the whole name, such as "README", is used.
            val extStartPos = fileName.lastIndexOf(".")
            val ext = fileName.substring(extStartPos + 1)
            Log.e("extension", "-$ext")
            val fileExt = RequestBody.create(MediaType.parse("multipart/form-data"), ext)
            Log.e("inputParam", "-$fileName")
            val call = apiUploadService.filesupload(fileObj, key, fileExt)

            try {
                // A blocking call, allowed here because doInBackground runs off the main thread.
                val res = call.execute()
                if (res.isSuccessful) {
                    Log.e("response", "->" + res.body()!!)
                    val jsonRes = res.body()!!
                    Log.e("jsonResponse", "Upload$jsonRes")

                    // Assigned before the status checks, so this object is returned for any
                    // successful, parseable response, including one whose status is "false".
                    jsonObject = JSONObject(jsonRes)
                    var status = ""
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status")
                    }
                    var resultObject: JSONObject? = null
                    if (jsonObject.has("result")) {
                        resultObject = jsonObject.getJSONObject("result")
                    }
                    Log.e("resultObject", "->$resultObject")

                    if (status.equals("true", ignoreCase = true)) {
                        val file = CommonPojo()
                        val fileid = resultObject!!.getString("id")
                        val fileName = resultObject.getString("file_name")
                        val filePath = resultObject.getString("file_url")
                        file.id = fileid
                        file.fileName = fileName
                        file.filePath = filePath
                    }

                } else {
                    Log.e("response", "->response isSuccesful false " + res.body()!!.toString())
                }
            } catch (e: Exception) {
                Log.e("exception", "->$e")
            }

            // Stays null when the response was unsuccessful or an exception was thrown before
            // parsing finished.
            return jsonObject
        }

        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            // Dismissed before the null check, so the dialog is hidden whatever the outcome.
            dialog!!.dismiss()
            var msg = ""
            // no result when the upload request failed
            if (result == null) {
                return
            }
            val status = result.getString("status")
            if (result.has("message")) {
                msg = result.getString("message")
            }
            // On a "true" status in any case, file_name and file_size are read from the top level
            // of the response. The entry is inserted at index 0, and the local display name is
            // kept in localFileName.
            if (status.equals("true", ignoreCase = true)) {
                val fileName = result.getString("file_name")
                val fileSize = result.getString("file_size")

                val file = CommonPojo()
                file.fileName = fileName
                file.fileSize = fileSize
                file.localFileName = this.fileName

                uploadedList.add(0, file)
                recyclerView.visibility = View.VISIBLE
                uploadedAdapter!!.notifyItemRangeInserted(0, 1)

            }
            // Unlike the check above, this match is case-sensitive. The server message is shown,
            // or an empty text if the response had none.
            if (status == "false") {
                Toast.makeText(globalContext!!, "" + msg, Toast.LENGTH_SHORT).show()
            }


        }
    }

    /**
     * Copies the stream into memory in chunks of up to 1024 bytes. For example, a 2,500-byte
     * stream is read as 1024, 1024 and 452 bytes, and then read returns -1.
     */
    fun getBytes(ist: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)

        var len = 0
        // Read chunks until the end of the stream, keeping the count of each read
        while ({ len = ist.read(buffer); len }() != -1) {
            // Writes only the len bytes just read, so stale bytes left in the buffer from an
            // earlier read are never copied.
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Makes sure the PMSClient folder under external storage exists, then records its entries in
     * files. Attachment names are later matched against these file names.
     */
    fun localFiles(){
        val dirPath = Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/"
        val myfile = File(dirPath)
        if (!myfile.exists()) {
            myfile.mkdirs()
        }
        // listFiles() returns null if the path is not a readable directory; then no file counts as
        // downloaded.
        files = myfile.listFiles() ?: arrayOf()
        for (i in files!!){
            Log.e("check","-" + i.name)
            Log.e("check","-" + i.absolutePath)

        }
    }

    private fun setFilters() {
        // Pasted or typed text beyond 1800 characters is cut to fit. Utils.EMOJI_FILTER runs first
        // in the filter array.
        val fArray = InputFilter.LengthFilter(1800)
        requireView().findViewById<EditText>(R.id.comment_edit).filters = arrayOf<InputFilter>(Utils.EMOJI_FILTER, fArray)
    }

    /**
     * Walks the view tree depth-first from the given view. Every view except an EditText gets a
     * touch listener that hides the keyboard.
     */
    fun setupUI(act: Activity, view: View) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Replaces any earlier touch listener on the view. Returning false leaves the touch
            // unconsumed, so clicks still reach the view.
            view.setOnTouchListener { v, event ->
                Utils.hideSoftKeyboard(act, v)
                false
            }
        }

        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {

            for (i in 0 until view.childCount) {

                val innerView = view.getChildAt(i)
                setupUI(act, innerView)
            }
        }
    }

}
