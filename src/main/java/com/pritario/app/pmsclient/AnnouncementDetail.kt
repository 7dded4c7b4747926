/*
 * Shows one announcement fetched from the server by id and lists its attached files, each of which
 * is downloaded into a PMSClient folder on external storage or opened from there if a copy already
 * exists. onCreateView reads the id and starts LoadDetails when the network is up. onViewCreated
 * scans the folder into files, wires the list adapter and builds the progress dialog. LoadDetails
 * then fills fileList from the response and flags entries already on disk. A tap goes through
 * onClickevent, which starts a downloadUrl task. That task writes progress into the row holders
 * kept in the companion and clears isClickDownLoad when done, so only one download runs at a time.
 */
package com.pritario.app.pmsclient

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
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
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the adapter's click listener for file rows and as the click listener for the back
 * button.
 */
class AnnouncementDetail : BaseFragment(), View.OnClickListener, AnnounceFileAdapter.clickListen {

    var ids: String? = null
    lateinit var backLayout: RelativeLayout
    lateinit var parentLay: LinearLayout
    lateinit var progressLay: RelativeLayout
    lateinit var userImg: ImageView
    internal var listAdapter: AnnounceFileAdapter? = null
    internal var fileList = ArrayList<CommonPojo>()
    /**
     * Built once per fragment in init from the shared ApiClient; LoadDetails uses it for the
     * detail request.
     */
    internal var apiService: ApiInterface
    var files: Array<File>? = null
    init
    {
        val client = ApiClient.client
        apiService = client!!.create(ApiInterface::class.java!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.announcement_detail, container, false)
        if (view != null) {
            // The "id" argument must be present, as newInstance puts it; a fragment created
            // without it fails here.
            ids = arguments!!.getString("id")
            // Kept in the companion so the nested downloadUrl task, which holds no fragment
            // reference, can show toasts and read colors.
            globalContext = activity!!.applicationContext
            backLayout = view.findViewById(R.id.back_layout) as RelativeLayout
            userImg = view.findViewById(R.id.userImg) as ImageView
            parentLay = view.findViewById(R.id.parentLay) as LinearLayout
            progressLay = view.findViewById(R.id.progressBarLay) as RelativeLayout

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.user_placeholder)
            Glide.with(view).setDefaultRequestOptions(options).load("https://www.jquery-az.com/html/images/banana.jpg")
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder)).into(userImg)

            // The request is only sent when connected; the snackbar reports the connection state
            // either way.
            if (NetworkReceiver.isConnected)
            {
                LoadDetails()
                Utils.showSnack(activity!!.applicationContext, container!!, true)
            }
            else
                Utils.showSnack(activity!!.applicationContext, container!!, false)
        }
        else
            return null
        return view
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Companion state outlives a fragment instance, so the download lock and row lists are
        // reset for each new view.
        isClickDownLoad = false
        fileList.clear()
        // downloadUrl finds its row in viewList by adapter position, so holders left from an
        // earlier view must not stay in the list.
        viewList.clear()
        // Must run before LoadDetails' callback arrives, because that callback reads files without
        // a null check; the callback is posted later on the main thread, so this ordering holds.
        localFiles()
        view!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        val divider = ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider) as Drawable
        val itemDecorator = DividerItemDecorator(divider)
        view!!.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecorator)
        listAdapter = AnnounceFileAdapter(activity!!.applicationContext, fileList)
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        listAdapter!!.setListen(this)

        setDialog()
        backLayout.setOnClickListener(this)
    }

    override fun onClickevent(pojo: CommonPojo, posit: Int, download: Boolean) {
        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity!!))
        {
            if (NetworkReceiver.isConnected)
            {
                // The file name is the text after the last slash, for example "docs/report.pdf"
                // gives index 5 and "report.pdf"; a path with no slash gives index 0 and keeps the
                // whole string.
                val lastIndex = pojo.filePath!!.lastIndexOf('/') + 1
                val length = pojo.filePath!!.length
                val filename = pojo.filePath!!.substring(lastIndex, length)
                val rootPath = File(Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/")
                if (!rootPath.exists()) {
                    rootPath.mkdirs()
                }
                var flag = false
                var file_path = ""
                // The folder is listed again rather than reusing files, so a file downloaded after
                // the view opened is found here.
                val files = rootPath.listFiles()
                var k = 0
                val len = files.size
                while (k < len)
                {
                    Log.e("check", "-" + files[k].name)
                    Log.e("check", "-" + files[k].absolutePath)
                    if (filename == files[k].name)
                    {
                        file_path = files[k].absolutePath
                        flag = true
                    }
                    k++
                }
                // Not on disk and no download running starts a download; on disk opens the file;
                // any tap while a download runs only shows the wait toast.
                if (!flag)
                {
                    if (!isClickDownLoad) {
                        // Set before the task starts and cleared in onPostExecute, which blocks a
                        // second download and also the opening of local files meanwhile.
                        isClickDownLoad = true
                        val download = downloadUrl(posit)
                        download.execute(pojo.filePath)
                    } else
                    {
                        Toast.makeText(activity!!.applicationContext, "" + resources.getString(R.string.waitdownload), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (!isClickDownLoad) {
                        val file = File(file_path)
                        Utils.openFile(activity!!.applicationContext, file)
                    }
                    else
                    {
                        Toast.makeText(activity!!.applicationContext, "" + resources.getString(R.string.waitdownload), Toast.LENGTH_SHORT).show()
                    }
                }
                Utils.showSnack(activity!!.applicationContext, view!!, true)
            } else
            {
                Utils.showSnack(activity!!.applicationContext, view!!, false)
            }
        } else
        {
            // Without permission the tap only triggers the request; the user has to tap again
            // after granting it.
            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)
        }
    }

    /**
     * Declared as a nested rather than an inner class, so it reaches the screen only through the
     * companion's viewList, dialog, globalContext and isClickDownLoad.
     */
    class downloadUrl(pos: Int) : AsyncTask<String, String, String>() {
        private var positionSelect: Int = 0
        private lateinit var folder: String
        private lateinit var fileName: String
        init {
            this.positionSelect = pos
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg f_url: String): String? {
            var count: Int? = null
            // Kept outside the try, so a failed download closes its streams and leaves no partial
            // file that a later tap would open.
            var input: BufferedInputStream? = null
            var output: FileOutputStream? = null
            var outputFile: File? = null
            try {
                // The file path from the server is used directly as the URL, so it must be
                // absolute.
                val url = URL(f_url[0])
                val connection = url.openConnection()
                connection.connect()

                // Used only to turn the running byte count into a percentage.
                val lengthOfFile = connection.contentLength

                input = BufferedInputStream(url.openStream(), 8192)

                // Derived the same way as the name in onClickevent, so a later tap finds the saved
                // file under this name.
                fileName = f_url[0].substring(f_url[0].lastIndexOf('/') + 1, f_url[0].length)

                folder = Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/"

                val directory = File(folder)
                if (!directory.exists()) {
                    directory.mkdirs()
                }

                outputFile = File(directory.absolutePath, fileName)

                output = FileOutputStream(outputFile)

                val data = ByteArray(1024)

                var total: Long = 0

                // reads the next chunk and yields the number of bytes read
                while ({ count = input.read(data); count }() != -1) {
                    total += count!!
                    // For a 2048-byte file, the first 1024-byte chunk gives 1024*100/2048 = "50"
                    // and the second gives "100". Multiplying before dividing keeps the small
                    // ratio from truncating to 0.
                    publishProgress("" + (total * 100 / lengthOfFile).toInt())

                    output.write(data, 0, count!!)
                }

                output.flush()

                output.close()
                input.close()

                // A non-null result tells onPostExecute the download succeeded.
                return "Downloaded at: " + folder + fileName

            } catch (e: Exception) {
                Log.e("Error: ", e.message.toString())
                output?.close()
                input?.close()
                // Deletes the file only when its stream was opened, meaning a partial file may
                // exist on disk.
                if (output != null) outputFile!!.delete()
            }

            // Null marks a failure, and onPostExecute shows the error toast for it.
            return null
        }

        /**
         * Runs on the main thread for each publishProgress call and restyles the row's seek bar as
         * a progress ring before setting its value.
         */
        override fun onProgressUpdate(vararg values: String) {
            viewList[positionSelect].itemView!!.findViewById<CircularSeekBar>(R.id.progress).circleProgressColor = globalContext!!.resources.getColor(R.color.colorPrimary)
            viewList[positionSelect].itemView!!.findViewById<CircularSeekBar>(R.id.progress).setPointerColor(Color.TRANSPARENT)
            val progress = Integer.parseInt(values[0])
            val floatvalue = progress.toFloat()
            viewList[positionSelect].itemView!!.findViewById<CircularSeekBar>(R.id.progress).progress = floatvalue
            // The success toast depends on the reported percentage reaching exactly 100, not on
            // the task finishing.
            if (progress == 100) {
                Toast.makeText(globalContext, "File downloaded successfully", Toast.LENGTH_SHORT).show()
            }
            Log.e("progress", "-" + Integer.parseInt(values[0]) + " floatvalue" + floatvalue + "->" + positionSelect)
        }

        /**
         * Runs on the main thread after doInBackground. It needs the dialog that setDialog built
         * and clears the lock, so the next tap can download again.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialog!!.dismiss()
            isClickDownLoad = false
            if (result == null)
                Toast.makeText(globalContext, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }

    fun LoadDetails()
    {
        // The content stays hidden behind the progress layout until either callback runs.
        progressLay.setVisibility(View.VISIBLE)
        parentLay.setVisibility(View.GONE)
        val userID = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("ID", "-" + ids + " UserId " + userID)
        val call = apiService.announcementdetail(userID, ids!!)
        call.enqueue(object : Callback<String>
        {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressLay.setVisibility(View.GONE)
                parentLay.setVisibility(View.VISIBLE)
                if (response.isSuccessful)
                {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "AnnouncementDetail" + jsonResponse)
                        val jsonObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")
                        // The status arrives as a string, so only the exact text "true" counts as
                        // success.
                        if (status == "true")
                        {
                            // The badge is removed only while both flags are set, and remove
                            // clears profileBadge, so a later load won't strip another child view.
                            if (Dashboard.announceNotify && Dashboard.profileBadge)
                                remove(4)

                            Dashboard.announceNotify = false
                            val jObject = jsonObject.getJSONObject("result")

                            val name = jObject.getString("name")
                            val created_by = jObject.getString("created_by")
                            val start_date = jObject.getString("start_date")
                            val end_date = jObject.getString("end_date")
                            val description = jObject.getString("description")
                            val profile_image = jObject.getString("profile_image")

                            // The description is HTML and is rendered in a WebView with no base
                            // URL.
                            view!!.findViewById<WebView>(R.id.descriptionTxt).loadDataWithBaseURL(null, description, "text/html", "UTF-8", null)

                            val jsonArray = jObject.getJSONArray("files")
                            for (i in 0 until jsonArray.length())
                            {
                                val pojo = CommonPojo()
                                pojo.fileName = jsonArray.getJSONObject(i).getString("file_name")
                                pojo.filePath = jsonArray.getJSONObject(i).getString("file_path")
                                fileList.add(pojo)
                            }
                            // Marks each entry whose server file name matches a name in the folder
                            // scanned by localFiles, so the adapter can show it as already
                            // present.
                            for (i in 0 until fileList.size)
                            {
                                for (j in files!!.indices) {
                                    Log.e("check", "-" + files!![j].name)
                                    Log.e("check", "-" + files!![j].absolutePath)

                                    if (fileList[i].fileName == files!![j].name)
                                    {
                                        fileList[i].isChecked = true
                                    }
                                }
                            }
                            // Called once, after all entries are added and flagged.
                            listAdapter!!.notifyDataSetChanged()

                            view!!.findViewById<TextView>(R.id.name).text = created_by
                            view!!.findViewById<TextView>(R.id.titleTxt).text = name
                            view!!.findViewById<TextView>(R.id.date).text = "$start_date - $end_date"


                            val options = RequestOptions()
                            options.diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.user_placeholder)
                            Glide.with(activity!!.applicationContext).setDefaultRequestOptions(options).load(profile_image)
                                    .apply(RequestOptions.circleCropTransform()).into(userImg)
                        }
                    }
                    catch (e: Exception)
                    {
                        Log.e("exception", "-" + e.toString())
                    }
                }
            }

            // A network failure only restores the layout visibility, and the fields keep their
            // layout defaults.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t)
                progressLay.setVisibility(View.GONE)
                parentLay.setVisibility(View.VISIBLE)
            }
        })
    }
    /**
     * Removes the last child of the bottom-bar item at the given index, which is taken to be the
     * badge view, and records that the badge is gone.
     */
    fun remove(index: Int) {
        val menuView = MainActivity.bottomBar.getChildAt(0) as BottomNavigationMenuView
        val notification = menuView.getChildAt(index) as BottomNavigationItemView
        notification.removeViewAt(notification.childCount - 1)
        Dashboard.profileBadge = false
    }

    override fun onClick(v: View?)
    {
        // Only the back layout registers this listener, so other views are ignored.
        if (v!!.id == R.id.back_layout)
            activity!!.onBackPressed()
    }

    /**
     * The dialog is stored in the companion so the download task can dismiss it when it finishes.
     */
    private fun setDialog()
    {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setView(R.layout.progress_upload)
        dialog = dialogBuilder.create()
    }

    fun localFiles()
    {
        // Same folder that onClickevent and downloadUrl use, so the scan sees downloaded files.
        val rootPath = File(Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/")
        if (!rootPath.exists())
        {
            rootPath.mkdirs()
        }
        // Without storage access the folder lists as null; it then counts as holding no files.
        files = rootPath.listFiles() ?: emptyArray()
    }

    companion object {
        /**
         * Shared by every instance and by downloadUrl; onViewCreated resets the lock and the row
         * list.
         */
        private var isClickDownLoad: Boolean = false
        private var dialog: AlertDialog? = null
        var viewList = ArrayList<AnnounceFileAdapter.ItemHolder>()
        var globalContext: Context? = null

        /**
         * Wraps the announcement id under "id", the key onCreateView reads back.
         */
        fun newInstance(project_id:String): AnnouncementDetail {
            val args = Bundle()
            args.putString("id",project_id)

            val fragment = AnnouncementDetail()
            fragment.arguments = args
            return fragment
        }
    }
}
