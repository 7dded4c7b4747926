/*
 * Lists uploaded files as rows with a circular progress ring. Tapping a row or its download button
 * either saves the file into the PMSClient folder on external storage, or opens it if a file with
 * that exact name is already there. The click handlers check permissions and
 * NetworkReceiver.isConnected, then start a downloadUrl task or call Utils.openFile. MessageDetail
 * holds the state these parts share: isClickDownLoad keeps a second download from starting while
 * one is flagged, viewList maps each row's childPos to a holder, and globalContext supplies the
 * task's toasts and colours. The task sends percentages back on the main thread to the ring of the
 * holder recorded at click time.
 */
package com.pritario.app.pmsclient

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.pritario.app.helper.CircularSeekBar
import com.pritario.app.helper.FilePojo
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Utils
import com.pritario.app.message.MessageDetail

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.util.ArrayList

/**
 * The constructor arguments are stored by the init block below, so every field is set before any
 * binding happens.
 */
class MessageUploadedAdapter(context: Context, list: ArrayList<FilePojo>, activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns this value for rows whose isLoaded is true, and onCreateViewHolder
     * then inflates the empty placeholder layout.
     */
    private val VIEW_TYPE_LOADING = -1
    private var VIEW_TYPE_ITEM = 0
    /**
     * The field is declared nullable, but init always assigns the constructor list, so the !!
     * reads elsewhere rely on that assignment.
     */
    internal var list: ArrayList<FilePojo>? = null
    internal var context: Context
    internal var activity: Activity
    /**
     * Reading this before setListen has been called throws UninitializedPropertyAccessException.
     */
    internal lateinit var listen: clickListen
    /**
     * Holds the parent RecyclerView from onCreateViewHolder and anchors snackbars. The clicks read
     * it with !!, which holds because a holder exists only after onCreateViewHolder has run.
     */
    internal var view: View? = null

    interface clickListen {
        fun onClickevent(pojo: FilePojo, position: Int)
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    init {
        this.context = context
        this.list = list
        this.activity = activity
    }

    /**
     * A view type of -1 builds a LoadingHolder. Any other value, which getItemViewType makes the
     * row position, builds an ItemHolder from filelist_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        view = parent
        return if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
            LoadingHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.filelist_item, parent, false)
            ItemHolder(view)
        }
    }

    /**
     * Only ItemHolder rows are bound. A checked row shows a full ring in the primary colour. Any
     * other row shows an empty ring in bgcolor with zero pointer stroke. Both listeners capture
     * this bind's position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder
                                  , position: Int) {
        if (holder is ItemHolder) {
            holder.filename.setText(list!![position].fileName)
            if (list!![position].isChecked){
                holder.progressBar.setProgress(100F)
                holder.progressBar.setPointerColor(Color.TRANSPARENT)
                holder.progressBar.circleProgressColor = context.resources.getColor(R.color.colorPrimary)
            }else{
                holder.progressBar.setProgress(0F)
                holder.progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
                holder.progressBar.circleProgressColor = context.resources.getColor(R.color.bgcolor)
                holder.progressBar.setPointerStrokeWidth(0F)
            }
            // Flow: permission check, then connectivity check, then a scan of the folder for the
            // row's file name. For example, with "a.pdf" already in PMSClient, a tap opens it;
            // otherwise a tap starts a download.
            holder.downloadImg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.e("fileUrl", "-" + list!![position].filePath)
                    if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity)) {
                        if (NetworkReceiver.isConnected) {
                            var file = false
                            val fileName = list!![position].fileName
                            // The folder is created first so the scan below has a directory to
                            // list, and its path matches the one doInBackground writes to.
                            val folder = File(Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/")
                            if (!folder.exists()) {
                                folder.mkdirs()
                            }
                            val files = folder.listFiles()
                            var getPath = ""
                            // The match is exact, case-sensitive string equality, and if several
                            // files matched, the last one found would supply the path.
                            for (i in files.indices) {
                                if (fileName == files[i].name) {
                                    file = true
                                    getPath = files[i].absolutePath
                                }
                            }
                            if (!file) {
                                // The flag is set before execute, so a second tap before
                                // onPostExecute clears it only shows the wait toast. The same flag
                                // also blocks opening an existing file while a download runs.
                                if (!MessageDetail.isClickDownLoad) {
                                    MessageDetail.isClickDownLoad = true
                                    // childPos is passed as the viewList index whose progress ring
                                    // the task will animate.
                                    val downloadUrl = downloadUrl(list!![position].childPos, fileName)
                                    downloadUrl.execute(list!![position].filePath)
                                } else {
                                    Toast.makeText(activity.applicationContext,
                                            "" + context.resources.getString(R.string.waitdownload),
                                            Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                if (!MessageDetail.isClickDownLoad) {
                                    val outputFile = File(getPath)
                                    Utils.openFile(context, outputFile)
                                } else {
                                    Toast.makeText(activity.applicationContext,
                                            "" + context.resources.getString(R.string.waitdownload),
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                            // After either local action the snackbar is shown with true; the
                            // branch below shows it with false when offline.
                            Utils.showSnack(context, view!!, true)
                        } else {
                            Utils.showSnack(context, view!!, false)
                        }
                    } else {
                        // Missing permissions are requested instead of acting, so the user has to
                        // tap again after granting them.
                        Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity)
                    }
                }
            })
            // Repeats the download button's flow exactly, so a tap anywhere on the row behaves
            // like a tap on the button.
            holder.lay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.e("fileUrl", "-" + list!![position].filePath)
                    if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity)) {
                        if (NetworkReceiver.isConnected) {
                            var file = false
                            val fileName = list!![position].fileName
                            val folder = File(Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/")
                            if (!folder.exists()) {
                                folder.mkdirs()
                            }
                            val files = folder.listFiles()
                            var getPath = ""
                            for (i in files.indices) {
                                if (fileName == files[i].name) {
                                    file = true
                                    getPath = files[i].absolutePath
                                }
                            }
                            if (!file) {
                                if (!MessageDetail.isClickDownLoad) {
                                    MessageDetail.isClickDownLoad = true
                                    val downloadUrl = downloadUrl(list!![position].childPos, fileName)
                                    downloadUrl.execute(list!![position].filePath)
                                } else {
                                    Toast.makeText(activity.applicationContext,
                                            "" + context.resources.getString(R.string.waitdownload),
                                            Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                if (!MessageDetail.isClickDownLoad) {
                                    val outputFile = File(getPath)
                                    Utils.openFile(context, outputFile)
                                } else {
                                    Toast.makeText(activity.applicationContext,
                                            "" + context.resources.getString(R.string.waitdownload),
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                            Utils.showSnack(context, view!!, true)
                        } else {
                            Utils.showSnack(context, view!!, false)
                        }
                    } else {
                        Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity)
                    }
                }
            })
            // Each holder is appended once to the shared MessageDetail.viewList, and the row's
            // childPos records the index of the holder that shows it now. A download started from
            // this row uses that index to find the progress bar to animate. For example, with two
            // holders already listed, a new one lands at index 2 and childPos becomes 2.
            if (!MessageDetail.viewList!!.contains(holder)) MessageDetail.viewList!!.add(holder)
            if (MessageDetail.viewList!!.size > 0)
                list!![position].childPos = MessageDetail.viewList!!.indexOf(holder)
        }
    }


    /**
     * Background download of one file. positionSelect is the viewList index to animate, and
     * fileName is both the saved name and the text used to confirm the holder still shows this
     * row.
     */
    class downloadUrl : AsyncTask<String, String, String> {
        private var positionSelect = 0
        private lateinit var folder: String
        private var fileName = ""
        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Connects once to read the content length, then reads through a second stream from
         * url.openStream in 1024-byte chunks. For example, with a length of 2048, the first chunk
         * gives a total of 1024 and publishes "50". It returns a message on success and null on
         * any exception.
         */
        override fun doInBackground(vararg f_url: String): String? {
            var count: Int = 0
            // The file being written, so a download cut short leaves no partial file that a later
            // click would open.
            var partial: File? = null
            try {
                val url = URL(f_url[0])
                val connection: URLConnection = url.openConnection()
                connection.connect()
                // getting file length
                val lengthOfFile = connection.contentLength
                // input stream to read file - with 8k buffer
                val input: BufferedInputStream = BufferedInputStream(url.openStream(), 8192)

                // Must match the click handlers' folder path, or later taps would not find the
                // saved file and would download it again.
                folder = Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/"

                //create folder if it does not exist
                val directory = File(folder)

                if (!directory.exists()) {
                    directory.mkdirs()
                }

                val outputFile: File = File(directory.absolutePath, fileName)   // Create Output file in Main File
                // Rejects names that resolve outside the folder. For example, a name of "../x"
                // throws here, the catch below handles it, and the task returns null.
                if (!outputFile.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                    input.close()
                    throw IOException("Invalid file name")
                }

                val output: FileOutputStream = FileOutputStream(outputFile)
                partial = outputFile
                val data = ByteArray(1024)

                var total: Long = 0

                // read returns the number of bytes filled, which can be fewer than 1024, or -1 at
                // end of stream. Only count bytes are written and added to total.
                while (input.read(data).also({ count = it }) != -1) {
                    total += count
                    // publishing the progress....
                    // After this onProgressUpdate will be called

                    // An unknown (-1) or zero length gives no percentage.
                    if (lengthOfFile > 0) publishProgress("" + ((total * 100 / lengthOfFile).toInt()))

                    // writing data to file
                    output.write(data, 0, count)
                }

                // flushing output
                output.flush()

                // closing streams
                output.close()
                input.close()

                // A non-null result tells onPostExecute the download succeeded.
                return "Downloaded at: $folder$fileName"
            } catch (e: Exception) {
                Log.e("Error: ", e.message)
                partial?.delete()
            }
            return null

        }

        /**
         * Runs on the main thread. positionSelect must be a valid index into viewList, or the
         * lookup throws.
         */
        override fun onProgressUpdate(vararg progress: String) {
            // A holder rebound to another row since the click is left as that row shows it.
            val shown = MessageDetail.viewList!![positionSelect].filename.text.toString() == fileName
            if (shown) MessageDetail.viewList!![positionSelect].itemView.findViewById<CircularSeekBar>(R.id.progress).circleProgressColor = MessageDetail.globalContext!!.resources.getColor(R.color.colorPrimary)
            if (shown) MessageDetail.viewList!![positionSelect].itemView.findViewById<CircularSeekBar>(R.id.progress).setPointerColor(Color.TRANSPARENT)
            // The percentage string is parsed back to an int. The success toast appears only when
            // 100 is published, which never happens when the length was unknown.
            val i = Integer.parseInt(progress[0])
            val progressFloat = i.toFloat()
            if (shown) MessageDetail.viewList!![positionSelect].itemView.findViewById<CircularSeekBar>(R.id.progress).setProgress(progressFloat)
            if (i == 100)
                Toast.makeText(MessageDetail.globalContext, "File downloaded successfully", Toast.LENGTH_SHORT).show()
            Log.e("progress", "-" + Integer.parseInt(progress[0].toString()) + " floatvalue" + progressFloat + "->" + positionSelect)
        }

        /**
         * The flag is cleared whatever the result, so new taps work again. A null result, from any
         * caught exception, shows the failure toast.
         */
        override fun onPostExecute(unused: String?) {
            super.onPostExecute(unused)
            MessageDetail.isClickDownLoad = false
            if (unused == null)
                Toast.makeText(MessageDetail.globalContext, "Something went wrong", Toast.LENGTH_SHORT).show()
        }

        /**
         * Takes the row's childPos as the holder index and the file name to save under.
         */
        constructor(pos: Int, filename: String) : super() {
            positionSelect = pos
            fileName = filename
        }
    }

    /**
     * Caches the row's views. The init block gives the ring the same pointer colour and zero
     * stroke as an unchecked bind.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context
        var filename: TextView
        var downloadImg: RelativeLayout
        var lay: RelativeLayout
        var progressBar: CircularSeekBar

        init {
            context = itemView.context
            filename = itemView.findViewById(R.id.filename)
            downloadImg = itemView.findViewById(R.id.download)
            lay = itemView.findViewById(R.id.lay)
            progressBar=itemView.findViewById(R.id.progress)
            progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
            progressBar.setPointerStrokeWidth(0F)
        }
    }

    /**
     * Placeholder row with no bound data.
     */
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * One row per list entry, including entries marked isLoaded.
     */
    override fun getItemCount(): Int {
        return list!!.size
    }

    /**
     * Rows marked isLoaded get -1. Every other row returns its own position, so each position is a
     * separate view type, and onCreateViewHolder builds an item row for each.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list!![position].isLoaded) {
            VIEW_TYPE_LOADING
        } else {
            position
        }
    }
}
