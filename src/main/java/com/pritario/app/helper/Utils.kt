/*
 * Utils gathers UI and system helpers for the app and a small event relay. A single lazily created
 * instance holds one listener per event kind: a caller registers a listener through a setter, and
 * any later call to the matching relay method on that same instance reaches it. A relay call made
 * before its setter does nothing. The companion object holds stateless helpers for HTML text,
 * connectivity, the soft keyboard, runtime permissions, view setup and opening files. The one
 * piece of shared companion state is a network-failure snackbar, which is reused across calls to
 * showSnack.
 */
package com.pritario.app.helper

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

import java.io.File

/**
 * Each relay method forwards its arguments unchanged to the one listener in its slot, using a safe
 * call, so an empty slot turns the call into a no-op.
 */
class Utils {

    /**
     * Each slot holds at most one listener. A later set call replaces the earlier listener, so
     * only the most recent registrant hears the event.
     */
    private var mListener: KeyboardListener? = null
    private var pListener: PermissionListener? = null
    private var fragmentClickListener: FragmentClickListener? = null
    private var messageClickListener: MessageClickListener? = null
    private var taskClickListener: TaskClickListener? = null

    fun setKeyboardListener(listener: KeyboardListener) {
        mListener = listener
    }

    /**
     * This reaches a listener only when setKeyboardListener was called earlier on the same object,
     * normally the shared instance.
     */
    fun keyboardUpdate() {
        mListener?.keyboardListen()
    }

    fun setPermissionListener(listener: PermissionListener) {
        pListener = listener
    }

    /**
     * This calls allowAction on the listener set through setPermissionListener, if there is one.
     */
    fun permissionUpdate() {
        pListener?.allowAction()
    }

    fun setFragmentClickListener(listener: FragmentClickListener) {
        fragmentClickListener = listener
    }

    /**
     * The id and notifyId are passed on in the same order they arrive.
     */
    fun fragmentClick(id: String, notifyId: String) {
        fragmentClickListener?.fragmentClick(id, notifyId)
    }

    /**
     * The listener for this relay is stored by setMessageListener further down; the three strings
     * arrive at it in the order id, mode, notifyId.
     */
    fun MessageClick(id: String, mode: String, notifyId: String) {
        messageClickListener?.MessageClick(id, mode, notifyId)
    }

    fun TaskClick(id: String, notifyId: String) {
        taskClickListener?.TaskClick(id, notifyId)
    }

    fun setMessageListener(listener: MessageClickListener) {
        messageClickListener = listener
    }

    fun setTaskClickListener(listener: TaskClickListener) {
        taskClickListener = listener
    }

    companion object {

        /**
         * snackbar and snackView hold the one network-failure snackbar and the view it was made
         * on. Only showSnack reads or replaces them.
         */
        private var snackbar: Snackbar? = null
        private var snackView: View? = null
        /**
         * verifyPermissions passes this request code, so the activity's permission result callback
         * receives 1 for requests made through it.
         */
        internal val VERIFY_PERMISSIONS_REQUEST = 1
        /**
         * This backs the instance getter below and is filled on first access.
         */
        private var mInstance: Utils? = null

        // Rejects input containing surrogate characters (e.g. emoji)
        var EMOJI_FILTER: InputFilter = object : InputFilter {
            // If any char in the range [start, end) is a surrogate half, returning an empty string
            // drops the whole inserted chunk, and returning null keeps the input as typed. For
            // example, pasting "a" followed by an emoji inserts three chars; the emoji's two
            // surrogates make the whole chunk rejected, "a" included.
            override fun filter(source: CharSequence, start: Int, end: Int, spanned: Spanned, dstart: Int, dend: Int): String? {
                for (index in start until end) {
                    val type = Character.getType(source[index])
                    if (type == Character.SURROGATE.toInt()) {
                        return ""
                    }
                }
                return null
            }
        }

        fun stripHtml(html: String): String {
            // API 24 and above needs the overload that takes a flag, and legacy mode is passed.
            // Older versions use the one-argument form. In both cases toString drops the spans, so
            // "<b>Hi</b>" becomes "Hi".
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                Html.fromHtml(html).toString()
            }
        }

        // method to check internet connectivity
        fun isInternetOn(context: Activity): Boolean {
            // get Connectivity Manager object to check connection
            val connec = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Check for network connections
            if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED ||
                    connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTING ||
                    connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTING ||
                    connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTED) {

                // True when mobile or Wi-Fi reports CONNECTED or CONNECTING. A missing NetworkInfo
                // makes the safe call yield null, which matches no state, so that network counts
                // as not up.
                return true

            } else if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.DISCONNECTED ||
                    connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.DISCONNECTED) {

                // The toast shows only when either network reports DISCONNECTED; any other state
                // returns false silently.
                Toast.makeText(context, " Please check your internet connection",
                        Toast.LENGTH_LONG).show()
                return false
            }
            // This is reached when no network is up and neither reports DISCONNECTED, for example
            // when both NetworkInfo lookups return null. It returns false without a toast.
            return false
        }

        fun hideSoftKeyboard(context: Activity, view: View) {
            try {
                // The window token comes from the passed view. Any exception from the lookup or
                // the hide call is caught and ignored, so touch listeners set by setupUI never
                // throw from here.
                val inputMethodManager = context.applicationContext.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
            }

        }

        fun showSoftKeyboard(context: Context, view: View) {
            // The keyboard is toggled only if the view accepts focus. toggleSoftInput flips the
            // current keyboard state rather than only showing it.
            if (view.requestFocus()) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }

        /**
         * The object is created on first read and returned on every later read, so listeners set
         * through it are visible to every caller of instance.
         */
        val instance: Utils
            get() {
                if (mInstance == null)
                    mInstance = Utils()
                return mInstance as Utils
            }

        fun isAppIsInBackground(context: Context): Boolean {
            var isInBackground = true
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Above KITKAT_WATCH, the app counts as foreground when any running process with
            // IMPORTANCE_FOREGROUND lists this package in its pkgList. Otherwise isInBackground
            // stays true.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                val runningProcesses = am.runningAppProcesses
                for (processInfo in runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in processInfo.pkgList) {
                            if (activeProcess == context.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            } else {
                // On older versions only the most recent task is requested, and the package of its
                // top activity is compared with this app's package.
                val taskInfo = am.getRunningTasks(1)
                val componentInfo = taskInfo[0].topActivity
                if (componentInfo!!.packageName == context.packageName) {
                    isInBackground = false
                }
            }

            return isInBackground
        }

        fun getList(): ArrayList<CommonPojo> {
            // Each call builds a new list of three entries whose fileName values are "new", "open"
            // and "closed", in that order, so callers may change the list freely.
            val arrayList = ArrayList<CommonPojo>()
            val pojo = CommonPojo()
            pojo.fileName = "new"
            arrayList.add(pojo)
            val pojo1 = CommonPojo()
            pojo1.fileName = "open"
            arrayList.add(pojo1)
            val pojo2 = CommonPojo()
            pojo2.fileName = "closed"
            arrayList.add(pojo2)
            return arrayList
        }

        /**
         * Check an array of permissions
         */
        fun checkPermissionsArray(permissions: Array<String>, activity: Activity): Boolean {
            Log.d("", "checkPermissionsArray: checking permissions array.")

            // The loop stops at the first permission that is not granted. An empty array returns
            // true.
            for (i in permissions.indices) {
                val check = permissions[i]
                if (!checkPermissions(check, activity)) {
                    return false
                }
            }
            return true
        }

        /**
         * Check whether a single permission has been granted
         */
        fun checkPermissions(permission: String, activity: Activity): Boolean {

            Log.d("", "checkPermissions: checking permission: $permission")

            // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and anything
            // other than granted maps to false.
            val permissionRequest = ActivityCompat.checkSelfPermission(activity, permission)

            return if (permissionRequest != PackageManager.PERMISSION_GRANTED) {
                Log.d("", "checkPermissions: \n Permission was not granted for: $permission")
                false
            } else {
                Log.d("", "checkPermissions: \n Permission was granted for: $permission")
                true
            }
        }


        fun verifyPermissions(permissions: Array<String>, activity: Activity) {
            // This only starts the request. The user's answer arrives later in the activity's
            // permission result callback, and nothing here waits for it or checks it.
            Log.d("", "verifyPermissions: verifying permissions.")

            // Request the given permissions from the user.
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    VERIFY_PERMISSIONS_REQUEST
            )
        }

        /**
         * A trace: with false, a snackbar is built and shown. A second false call for the same
         * window finds it already shown and does nothing. A true call dismisses it and clears the
         * field, so the next failure builds a new one.
         */
        fun showSnack(context: Context, view: View, isConnected: Boolean) {

            // One snackbar is shared across the calls of a window and is built when none exists or
            // the view is in another window. Its settings action keeps the context and the view
            // from the call that created it.
            if (snackbar == null || snackView!!.rootView != view.rootView) {
                // A snackbar left on another window is dismissed before the fields point at the
                // new view.
                snackbar?.dismiss()
                snackView = view
                snackbar = Snackbar.make(view, context.getString(R.string.network_failure),
                        Snackbar.LENGTH_INDEFINITE).setAction("SETTINGS", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        context.startActivity(intent)
                    }
                })
                // The message text is found by R.id.snackbar_text and set to white.
                val sbView = snackbar!!.view
                val textView = sbView
                        .findViewById<View>(R.id.snackbar_text) as TextView
                textView.setTextColor(Color.WHITE)
            }

            // If no snackbar existed, a true call still builds one in the block above and then
            // dismisses it at once.
            if (isConnected) {
                snackbar!!.dismiss()
                snackbar = null
            } else {
                if (!snackbar!!.isShown) {
                    snackbar!!.show()
                }
            }
        }


        /**
         * The whole view tree is walked depth-first. Every view that is not an EditText gets a
         * touch listener that hides the keyboard, replacing any touch listener it had. Returning
         * false leaves the touch unconsumed, so the view still handles it normally. EditTexts get
         * no listener, so tapping a field does not close the keyboard.
         */
        fun setupUI(context: Activity, view: View) {


            // Set up touch listener for non-text box views to hide keyboard.

            if (view !is EditText) {
                view.setOnTouchListener { v, event ->
                    hideSoftKeyboard(context, v)
                    false
                }
            }

            //If a layout container, iterate over children and seed recursion.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val innerView = view.getChildAt(i)
                    setupUI(context, innerView)
                }
            }
        }

        /**
         * The content URI comes from the FileProvider with the given authority. getUriForFile
         * throws IllegalArgumentException when the file lies outside the provider's configured
         * paths. The branches below test substrings anywhere in the path, and the first match
         * wins: for "/docs/report.docx", the ".doc" test matches first and sets
         * application/msword.
         */
        fun openFile(context: Context, url: File) {
            /*open file using third party apps*/

            val photoURI = FileProvider.getUriForFile(
                    context, "com.pritario.app.pmsclient.provider", url)

            val intent = Intent(Intent.ACTION_VIEW)
            // Check what kind of file you are trying to open, by comparing the url with extensions.
            // When the if condition is matched, the correct intent (mime) type is set,
            // so Android knows what application to use to open the file
            if (url.toString().contains(".doc")) {
                // Word document
                intent.setDataAndType(photoURI, "application/msword")
            } else if (url.toString().contains(".docx")) {
                // Word document
                intent.setDataAndType(photoURI, "application/msword")
            } else if (url.toString().contains(".pdf")) {
                // PDF file
                intent.setDataAndType(photoURI, "application/pdf")
            } else if (url.toString().contains(".ppt")) {
                // Powerpoint file
                intent.setDataAndType(photoURI, "application/vnd.ms-powerpoint")
            } else if (url.toString().contains(".pptx")) {
                // Powerpoint file
                intent.setDataAndType(photoURI, "application/vnd.ms-powerpoint")
            } else if (url.toString().contains(".xls")) {
                // Excel file
                intent.setDataAndType(photoURI, "application/vnd.ms-excel")
            } else if (url.toString().contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(photoURI, "application/vnd.ms-excel")
            } else if (url.toString().contains(".zip")) {
                // ZIP archive
                intent.setDataAndType(photoURI, "application/zip")
            } else if (url.toString().contains(".rar")) {
                // RAR archive
                intent.setDataAndType(photoURI, "application/zip")
            } else if (url.toString().contains(".rtf")) {
                // RTF file
                intent.setDataAndType(photoURI, "application/rtf")
            } else if (url.toString().contains(".wav")) {
                // WAV audio file
                intent.setDataAndType(photoURI, "audio/x-wav")
            } else if (url.toString().contains(".mp3")) {
                // MP3 audio file
                intent.setDataAndType(photoURI, "audio/x-wav")
            } else if (url.toString().contains(".gif")) {
                // GIF file
                intent.setDataAndType(photoURI, "image/gif")
            } else if (url.toString().contains(".jpg")) {
                // JPG file
                intent.setDataAndType(photoURI, "image/jpeg")
            } else if (url.toString().contains(".jpeg")) {
                // JPEG file
                intent.setDataAndType(photoURI, "image/jpeg")
            } else if (url.toString().contains(".png")) {
                // PNG file
                intent.setDataAndType(photoURI, "image/jpeg")
            } else if (url.toString().contains(".txt")) {
                // Text file
                intent.setDataAndType(photoURI, "text/plain")
            } else if (url.toString().contains(".3gp")) {
                // Video files
                intent.setDataAndType(photoURI, "video/*")

            } else if (url.toString().contains(".mpg")) {
                // Video files
                intent.setDataAndType(photoURI, "video/*")

            } else if (url.toString().contains(".mpeg")) {
                // Video files
                intent.setDataAndType(photoURI, "video/*")

            } else if (url.toString().contains(".mpe")) {
                // Video files
                intent.setDataAndType(photoURI, "video/*")

            } else if (url.toString().contains(".mp4")) {
                // Video files
                intent.setDataAndType(photoURI, "video/*")

            } else if (url.toString().contains(".avi")) {
                // Video files
                intent.setDataAndType(photoURI, "video/*")

            } else {
                // Unknown extension: Android shows all installed applications
                // so the user can choose which one to use
                intent.setDataAndType(photoURI, "*/*")

            }
            // The read grant lets the chosen app open the content URI. NEW_TASK allows the start
            // from a context that is not an Activity. startActivity throws
            // ActivityNotFoundException when no installed app handles the set type.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }


    }

    /**
     * Each of these interfaces is implemented by a caller and registered on the shared instance
     * through its matching setter. The relay methods above are the only callers of their single
     * functions.
     */
    interface KeyboardListener {
        fun keyboardListen()
    }

    interface PermissionListener {
        fun allowAction()
    }

    interface FragmentClickListener {
        fun fragmentClick(id: String, notifyId: String)
    }

    interface MessageClickListener {
        fun MessageClick(id: String, mode: String, notifyId: String)
    }

    interface TaskClickListener {
        fun TaskClick(id: String, notifyId: String)
    }

}
