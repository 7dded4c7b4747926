/*
 * Lists a ticket's attached files in a RecyclerView and lets a tap either open a copy already
 * saved in the PMSClient folder of external storage or download the file there. Binding registers
 * each file row's holder in the shared TicketDetail.viewList and stores that holder's index in the
 * FilePojo as childPos. A tap passes that index to a downloadUrl task, whose progress callbacks
 * look the holder up again to fill its CircularSeekBar. The shared flag
 * TicketDetail.isClickDownLoad is set before a download starts and cleared in onPostExecute, so
 * the taps here start at most one download at a time and open no file while one runs.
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
import com.pritario.app.ticket.TicketDetail

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.ArrayList

/**
 * context supplies colors and strings, activity is used for permission checks and toasts, and list
 * is the row data; every method below reads list with !!, so it must stay non-null.
 */
class UploadedFileListAdapter(context: Context, list: ArrayList<FilePojo>, activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    internal var list: ArrayList<FilePojo>? = null
    /**
     * Set to the parent ViewGroup in onCreateViewHolder and used as the snackbar anchor in the
     * click handlers; it is null until the first holder is created.
     */
    internal var view: View? = null
    internal lateinit var listen: clickListen
    /**
     * Returned by getItemViewType for rows whose isLoaded() is true; any other type, which is the
     * row's own position, inflates a file row.
     */
    private val VIEW_TYPE_LOADING = -1
    private var VIEW_TYPE_ITEM = 0

    internal var activity: Activity

    init {
        this.context = context
        this.list = list
        this.activity = activity
    }

    /**
     * Holds one file row's views; at creation the pointer is colored bgcolor with zero stroke, the
     * same look onBindViewHolder gives an unchecked file.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        var filename: TextView
        var progressBar: CircularSeekBar
        var downloadImg: RelativeLayout
        var lay: RelativeLayout
        var context: Context

        init {
            context = view.context
            filename = view.findViewById<View>(R.id.filename) as TextView
            lay = view.findViewById<View>(R.id.lay) as RelativeLayout
            downloadImg = view.findViewById<View>(R.id.download) as RelativeLayout
            progressBar = view.findViewById<View>(R.id.progress) as CircularSeekBar
            progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
            progressBar.setPointerStrokeWidth(0f)
        }
    }

    /**
     * Bare holder for the empty_item layout; onBindViewHolder does nothing with it, since only
     * ItemHolder is bound.
     */
    class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Records parent for later snackbars, then picks the layout from the type: -1 gives
     * empty_item, anything else gives filelist_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        view = parent
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
            return LoadingHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.filelist_item, parent, false)
            return UploadedFileListAdapter.ItemHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ItemHolder) {
            val holderItem = holder
            val filename = holderItem.filename
            filename.text = list!![position].getFileName()

            // A checked file is drawn as a full colorPrimary ring with no pointer; otherwise the
            // ring is reset to 0 in bgcolor, which clears any progress left from an earlier bind.
            if(list!![position].isChecked()){
                holderItem.progressBar!!.progress=100f
                holderItem.progressBar!!.setPointerColor(Color.TRANSPARENT)
                holderItem.progressBar!!.setCircleProgressColor(context!!.resources.getColor(R.color.colorPrimary))
            }else{
                holderItem.progressBar!!.progress=0f
                holderItem.progressBar!!.setPointerColor(context!!.resources.getColor(R.color.bgcolor))
                holderItem.progressBar!!.setCircleProgressColor(context!!.resources.getColor(R.color.bgcolor))
                holderItem.progressBar!!.setPointerStrokeWidth(0f)
            }

            // The download button and the whole row run the same steps: without
            // HOMEPAGE_PERMISSION it requests it, offline it shows the offline snackbar, otherwise
            // it looks for the file by name in PMSClient and opens or downloads it. position is
            // the one captured at bind time.
            holderItem.downloadImg.setOnClickListener {

                Log.e("fileUrl","-"+list!![position].getFilePath())

                if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity)) {
                    if (NetworkReceiver.isConnected ) {

                        var fileName = list!![position].getFileName()

                        // Same folder that downloadUrl writes to, so a finished download is found
                        // here on the next tap.
                        var path = Environment.getExternalStorageDirectory().path + java.io.File.separator + "PMSClient/"
                        val dir = File(path)
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }

                        val lstFiles = dir.listFiles()
                        var checkCondition=false
                        var show_file_path=""
                        // Compares names exactly, case included; names in one directory are
                        // unique, so at most one entry matches and its absolute path is kept.
                        for (i in lstFiles.indices) {

                            Log.e("check", "-" + lstFiles[i].name)
                            Log.e("check", "-" + lstFiles[i].absolutePath)

                            if (fileName ==(lstFiles[i].name)) {
                                checkCondition=true
                                show_file_path=lstFiles[i].absolutePath
                            }
                        }

                        // Example: with no saved copy and no download running, the flag is set and
                        // a task starts that reads getFilePath() as the URL and reports to holder
                        // index getChildPos(); a second tap before it ends only gets the
                        // waitdownload toast.
                        if(!checkCondition){
                            if(!TicketDetail.isClickDownLoad){
                                TicketDetail.isClickDownLoad=true
                                downloadUrl(list!![position].getChildPos(), fileName!!).execute(list!![position].getFilePath());
                            }else{
                                Toast.makeText(activity.applicationContext,""+context!!.resources.getString(R.string.waitdownload),Toast.LENGTH_SHORT).show()
                            }
                        }else{
                            // An existing copy is opened only while no download runs, since the
                            // flag blocks every file, not just the one being fetched.
                            if(!TicketDetail.isClickDownLoad){
                                val myFile = File(show_file_path)
                                Utils.openFile(context!!, myFile)
                            }else{
                                Toast.makeText(activity.applicationContext,""+context!!.resources.getString(R.string.waitdownload),Toast.LENGTH_SHORT).show()
                            }

                        }

                        // Shown after every online attempt, whether it downloaded, opened a file
                        // or only showed the toast.
                        Utils.showSnack(context, view!!, true)
                    } else {
                        Utils.showSnack(context, view!!, false)
                    }
                } else {
                    Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity)
                }
            }

            // Same steps as the download button above; a change to one has to be made to both.
            holderItem.lay.setOnClickListener {
                Log.e("fileUrl","-"+list!![position].getFilePath())

                if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity)) {
                    if (NetworkReceiver.isConnected ) {

                        var fileName = list!![position].getFileName()

                        var path = Environment.getExternalStorageDirectory().path + java.io.File.separator + "PMSClient/"
                        val dir = File(path)
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }

                        val lstFiles = dir.listFiles()
                        var checkCondition=false
                        var show_file_path=""
                        for (i in lstFiles.indices) {

                            Log.e("check", "-" + lstFiles[i].name)
                            Log.e("check", "-" + lstFiles[i].absolutePath)

                            if (fileName ==(lstFiles[i].name)) {
                                checkCondition=true
                                show_file_path=lstFiles[i].absolutePath
                            }
                        }

                        if(!checkCondition){
                            if(!TicketDetail.isClickDownLoad){
                                TicketDetail.isClickDownLoad=true
                                downloadUrl(list!![position].getChildPos(), fileName!!).execute(list!![position].getFilePath());
                            }else{
                                Toast.makeText(activity.applicationContext,""+context!!.resources.getString(R.string.waitdownload),Toast.LENGTH_SHORT).show()
                            }
                        }else{
                            if(!TicketDetail.isClickDownLoad){
                                val myFile = File(show_file_path)
                                Utils.openFile(context!!, myFile)
                            }else{
                                Toast.makeText(activity.applicationContext,""+context!!.resources.getString(R.string.waitdownload),Toast.LENGTH_SHORT).show()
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
            // Register the holder once, so a running download can update its progress bar
            if (!TicketDetail.viewList.contains(holder)) TicketDetail.viewList.add(holder)
            if(TicketDetail.viewList.size>0){
                // Records the index of the holder that shows this row now, so a download started
                // from this row can find its progress bar in TicketDetail.viewList.
                list!![position].setChildPos(TicketDetail.viewList.indexOf(holder))
            }


        }


    }

    override fun getItemCount(): Int {
        return list!!.size
    }

    /**
     * Returns -1 for loaded rows and the position itself for the rest; RecyclerView pools holders
     * by type, so a file row's holder is only reused for the same position, which keeps that row's
     * index in viewList tied to it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list!![position].isLoaded()) {
            VIEW_TYPE_LOADING
        } else { position }
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    interface clickListen {
        fun onClickevent(pojo: FilePojo, position: Int)
    }

     /**
      * Downloads one URL into the PMSClient folder as file_name and draws the percentage on the
      * holder at index pos of TicketDetail.viewList, so pos must be a valid index there when
      * progress arrives. The result is the saved path text, or null on any failure.
      */
     class downloadUrl(pos : Int, file_name: String) : AsyncTask<String, String, String>() {
        private var positionSelect : Int = 0
        private var fileName : String = ""
        private lateinit var folder : String

        init {
            positionSelect = pos
            fileName = file_name
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Runs off the main thread. Returns null both when an exception is thrown and when
         * fileName resolves outside the folder.
         */
        override fun doInBackground(vararg f_url: String): String? {
            // Kept outside the try, so a failed download closes its streams and leaves no partial
            // file that a later tap would open.
            var inputs: BufferedInputStream? = null
            var outputs: FileOutputStream? = null
            var partial: File? = null
            try {

                // This first connection only supplies contentLength; the bytes are read from a
                // second connection opened by openStream().
                var url = URL(f_url[0])
                var connection = url.openConnection()
                connection.connect()
                // getting file length
                var lengthOfFile = connection.contentLength

                // input stream to read file - with 8k buffer
                inputs = BufferedInputStream(url.openStream(), 8192)

                folder = Environment.getExternalStorageDirectory().path + File.separator + "PMSClient/";
                var directory = File(folder);
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                var file = File(directory.absolutePath, fileName);
                // Canonical paths resolve '..' and separators in fileName; a name such as '../x'
                // lands outside PMSClient, fails this prefix test and is refused before any file
                // is opened.
                if (!file.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                    inputs.close()
                    return null
                }
                outputs = FileOutputStream(file);
                // Set only after FileOutputStream has opened the file, so the catch deletes only a
                // file this task wrote to.
                partial = file
                var data = ByteArray(1024)
                var total: Long = 0
                               while (true) {
                    var read = inputs.read(data)
                    if (read == -1)
                        break
                    total += read;

                    // Percent of contentLength so far: with 2048 bytes, the first 1024-byte read
                    // gives 1024*100/2048 = 50. A length of 0 makes this division throw, which the
                    // catch handles like any other failure.
                    publishProgress("" + (total * 100 / lengthOfFile).toInt())
                    outputs.write(data, 0, read)

                }

                outputs.flush()

                // closing streams
                outputs.close()
                inputs.close()

                // onPostExecute only checks this value against null; its text is not read there.
                return "Downloaded at: " + folder + fileName

            } catch (e: Exception) {
                Log.e("Error: ", e.message)
                outputs?.close()
                inputs?.close()
                partial?.delete()
            }

            return null
        }

        override fun onProgressUpdate(vararg progress: String) {
            // Looks the holder up by the index captured at tap time; that holder may since show
            // another row, hence the name check below.
            var adapterVal=TicketDetail.viewList.get(positionSelect)
            // A holder rebound to another row since the tap is left as that row shows it.
            val shown = adapterVal.filename.text.toString() == fileName
            var progressBarVal=adapterVal.itemView.findViewById<CircularSeekBar>(R.id.progress)
            if (shown) progressBarVal.setCircleProgressColor(TicketDetail.globalContext!!.resources.getColor(R.color.colorPrimary))

            if (shown) progressBarVal.setPointerColor(Color.TRANSPARENT)
            // setting progress percentage
            var progressValue=progress[0].toInt()

            if (shown) progressBarVal.setProgress(progressValue.toFloat())

            // Reached once total equals contentLength, so this toast appears even when the row is
            // no longer shown.
            if(progressValue==100){
                Toast.makeText(TicketDetail.globalContext, "File downloaded successfully", Toast.LENGTH_SHORT).show()
            }
            Log.e("progress", "-" + progress[0].toInt()+" floatvalue"+progressValue.toFloat()+"->"+positionSelect)
        }


        /**
         * Runs on the main thread after doInBackground; clearing the flag here, on success or
         * failure, lets the next tap download or open a file again. A null result, from an
         * exception or a refused name, gives the error toast.
         */
        override fun onPostExecute(file_url: String?) {
            super.onPostExecute(file_url)
            TicketDetail.isClickDownLoad=false
            if (file_url == null)
                Toast.makeText(TicketDetail.globalContext, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }

}
