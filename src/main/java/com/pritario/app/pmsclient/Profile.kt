/*
 * A profile screen that loads the signed-in user's name, email and avatar from the server, lets
 * the user edit the first and last name, lets them pick a new avatar, and signs them out.
 * onCreateView binds the views, fetches the profile when NetworkReceiver reports a connection and
 * builds the shared progress dialog; onActivityCreated then wires listeners, filters and watchers
 * onto those views. Profile responses fill the form through setData, cache the first name and
 * image in AppPreferences, and toggle an announcement badge both on this screen and on bottom-bar
 * item 4, tracked by Dashboard.profileBadge. A picked image is saved as a PNG and handed to
 * FileUploadService, and a "SuccessCall" broadcast closes the dialog.
 */
package com.pritario.app.pmsclient

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.ProgressRequestBody
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import com.pritario.app.test.ImagePicker

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the click, upload-progress, keyboard and permission callbacks so that the views, the
 * request body and the Utils singleton can call back into this fragment.
 */
class Profile : BaseFragment(), View.OnClickListener, ProgressRequestBody.UploadCallbacks,
    Utils.KeyboardListener, Utils.PermissionListener {

    /**
     * Created fresh in each onResume and unregistered in onPause; it stays null until the first
     * resume.
     */
    var accountReceiver: BroadcastReceiver? = null
    /**
     * Progress dialog built by setDialog in onCreateView and shared by LogoutApi and the image
     * upload, which both call it with !!, so neither may run before onCreateView.
     */
    private var dialog: AlertDialog? = null
    /**
     * Absolute path of the last picked image written by saveToInternalStorage; ApiCall reads this
     * field, so it must be set before that call.
     */
    var filepath: String? = null
    /**
     * Set to true when an image is picked, and reset to false when a profile update or logout
     * request gets a response.
     */
    var isUpload = false
    private val GALLERY = 1
    /**
     * Firebase instance-id token, filled in asynchronously by getToken; it keeps its previous
     * value if that task fails or has not completed when LogoutApi reads it.
     */
    private var token: String = ""
    /**
     * Set synchronously in getToken from Settings.Secure.ANDROID_ID and sent along by LogoutApi.
     */
    private var deviceId: String = ""

    var uploadedPath: String = ""

    /**
     * These lateinit views are assigned in onCreateView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var changePasswordLay: RelativeLayout
    lateinit var announceLay: RelativeLayout
    lateinit var logoutLay: RelativeLayout
    lateinit var bgImg: ImageView
    lateinit var saveTxt: TextView
    lateinit var uploadImg: ImageView

    /**
     * Retrofit proxy created once per fragment instance from the shared client; the !! throws at
     * construction if ApiClient.client is null.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)

    /**
     * Inflates the layout and binds the lateinit views. It fetches the profile only when online
     * and shows a snackbar with the connection state on the container. The container!! means the
     * fragment must be added to a parent view group.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.profile, container, false)

        if (view != null) {
            changePasswordLay = view.findViewById(R.id.changePasswordLay);
            announceLay = view.findViewById(R.id.announceLay );
            logoutLay = view.findViewById(R.id.logoutLay);
            bgImg = view.findViewById(R.id.bgImg);
            saveTxt = view.findViewById(R.id.save);
            uploadImg = view.findViewById(R.id.uploadimg);

            // Both branches report the connection state through Utils.showSnack's last argument;
            // only the connected branch starts the request.
            if (NetworkReceiver.isConnected) {
                getProfileData()
                val applicationContext = activity!!.applicationContext
                Utils.showSnack(applicationContext, container!!, true)
            } else {
                val applicationContext = activity!!.applicationContext
                Utils.showSnack(applicationContext, container!!, false)
            }
            // The dialog is built here so that it already exists when any click handler or
            // activity result shows it.
            setDialog()
        }

        return  view;
    }

    /**
     * Runs after the view exists, so requireView and the lateinit views are usable. It applies
     * input filters, sets the badge from Dashboard.announceNotify, registers this fragment with
     * Utils, sets it as the click handler for six views, starts the token fetch and the refresh
     * and text listeners, and then sets up the avatar.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.e("api", "Profile")

        setFilter()
        if (Dashboard.announceNotify) {
            requireView().findViewById<TextView>( R.id.badge ).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>( R.id.badge ).visibility = View.GONE
        }

        // The Utils singleton keeps this fragment as its listener, which is how keyboardListen and
        // allowAction get called.
        Utils.instance.setKeyboardListener(this)
        Utils.instance.setPermissionListener(this)

        changePasswordLay.setOnClickListener(this)
        announceLay.setOnClickListener(this)
        logoutLay.setOnClickListener(this)
        saveTxt.setOnClickListener(this)
        uploadImg.setOnClickListener(this)
        bgImg.setOnClickListener(this)

        getToken()

        PullToRefreshListener()

        editWatcher()

        // The avatar starts from an empty source with user_placeholder as the placeholder and
        // error image; setData later loads the server image into the same view with the same
        // options.
        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.user_placeholder)
            .placeholder(R.drawable.user_placeholder)
        Glide.with(this)
            .setDefaultRequestOptions(options)
            .load("")
            .apply(
                RequestOptions
                    .circleCropTransform()
                    .error(R.drawable.user_placeholder)
            )
            .into(requireView().findViewById<ImageView>(R.id.userImg))
    }


    /**
     * On a swipe it refetches when online, and getProfileData's callbacks stop the spinner.
     * Offline, no request is sent, so the spinner is stopped here or it would keep spinning.
     */
    fun PullToRefreshListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {// Fetching data from server
                    if (NetworkReceiver.isConnected) {
                        getProfileData()
                        val applicationContext = activity!!.applicationContext
                        Utils.showSnack(applicationContext, requireView(), true)
                    } else {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                        val applicationContext =  activity!!.applicationContext
                        Utils.showSnack(applicationContext, requireView(), false)
                    }
                }
            })
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setColorSchemeColors(
            ContextCompat.getColor(
                activity!!.applicationContext,
                R.color.secondaryTextDark
            )
        )
    }

    /**
     * Sends the stored user id and expects a JSON string body. Only status "true" is acted on; any
     * missing field makes getString throw JSONException, which is caught and logged, leaving the
     * form unchanged. The spinner is stopped first, whether the request succeeded or not.
     */
    fun getProfileData() {
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        val call = apiService.profile(userId);
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Stopping swipe refresh
                if (view != null) {
                    // The view check skips UI work when the fragment's view was destroyed before
                    // the callback arrived.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "getProfile$jsonResponse")
                        val jObject = JSONObject(jsonResponse)
                        val status = jObject.getString("status")
                        if (status == "true") {
                            val user_id = jObject.getString("user_id")
                            val first_name = jObject.getString("first_name")
                            val last_name = jObject.getString("last_name")
                            val email = jObject.getString("email")
                            val profile_image = jObject.getString("profile_image")
                            val read_status: Int
                            // The text "true" maps read_status to 1 and sets
                            // Dashboard.announceNotify; any other text, including "1", maps to 0
                            // and clears it.
                            if (jObject.getString("read_status") == "true") {
                                read_status = 1
                                Dashboard.announceNotify = true
                            } else {
                                read_status = 0
                                Dashboard.announceNotify = false
                            }
                            if (read_status == 1) {
                                // The badge layout is inflated into bottom-bar item 4 only while
                                // profileBadge is false, so two "true" responses in a row add a
                                // single badge. A later non-true response removes it through
                                // remove(4) only if the flag says it is present.
                                if (!Dashboard.profileBadge) {
                                    val v =
                                        MainActivity.bottomBar.getChildAt( 0 ) as BottomNavigationMenuView
                                    val itemView =
                                        v.getChildAt( 4 ) as BottomNavigationItemView
                                    LayoutInflater.from(activity!!).inflate(
                                        R.layout.notification_badge,
                                        itemView,
                                        true
                                    )
                                }
                                Dashboard.profileBadge = true
                            } else {
                                if (Dashboard.profileBadge) remove(4)
                            }
                            if (Dashboard.announceNotify) {
                                requireView().findViewById<TextView>( R.id.badge ).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>( R.id.badge ).visibility = View.GONE
                            }
                            // update=false makes setData also reload the avatar from the server's
                            // image path.
                            setData(first_name, last_name, email, profile_image, false)
                            AppPreferences.putStringIntoStore(
                                Preference_Constants.PREF_KEY_USER_FIRST_NAME,
                                first_name
                            )
                            AppPreferences.putStringIntoStore(
                                Preference_Constants.PREF_KEY_USER_IMAGE,
                                profile_image
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("Exception", "->$e")
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Log error here since request failed
                Log.e("onFailure", "->$t")
                if (view != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
            }
        })
    }

    /**
     * Assumes the badge is the item view's last child, which holds when inflate with attachToRoot
     * true appended it; call it only when Dashboard.profileBadge is true, since it removes
     * whatever child is last.
     */
    fun remove(index: Int) {
        val v = MainActivity.bottomBar.getChildAt( 0 ) as BottomNavigationMenuView
        val itemView = v.getChildAt( index ) as BottomNavigationItemView
        itemView.removeViewAt(itemView.childCount - 1)
        Dashboard.profileBadge = false
    }

    /**
     * Sends the trimmed names plus uploadPath. When the server returns status "true", the returned
     * values refill the form, the first name and image are cached, a toast is shown and the badge
     * is refreshed from Dashboard.announceNotify.
     */
    fun updateProfileData(uploadPath: String) {
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        val firstNameValue = requireView().findViewById<EditText>(R.id.firstname).text.toString().trim()
        val lastNameValue = requireView().findViewById<EditText>(R.id.lastname).text.toString().trim()
        Log.e("inputParam", "-$userId,$firstNameValue, $lastNameValue, $uploadPath")
        val call = apiService.profileupdate(userId, firstNameValue, lastNameValue, uploadPath);
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The label was blanked while the progress bar showed, so it is restored on both
                // response and failure while the view still exists.
                if (view != null) {
                    requireView().findViewById<ProgressBar>( R.id.progress ).visibility = View.GONE
                    saveTxt.text = "" + resources.getString( R.string.save )
                    Utils.hideSoftKeyboard(activity!!, requireView().findViewById<LinearLayout>( R.id.parentLay ))
                }
                // Cleared on any response, successful or not, before the body is parsed.
                isUpload = false
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "updateProfile$jsonResponse")
                        val jObject = JSONObject(jsonResponse)
                        val status = jObject.getString("status")
                        if (status == "true") {
                            val first_name = jObject.getString("first_name")
                            val last_name = jObject.getString("last_name")
                            val email = jObject.getString("email")
                            val profile_image = jObject.getString("profile_image")
                            // update=true skips the Glide reload, so the avatar keeps whatever the
                            // view already shows, such as a locally picked image.
                            setData(first_name, last_name, email, profile_image, true)
                            AppPreferences.putStringIntoStore(
                                Preference_Constants.PREF_KEY_USER_FIRST_NAME,
                                first_name
                            )
                            AppPreferences.putStringIntoStore(
                                Preference_Constants.PREF_KEY_USER_IMAGE,
                                profile_image
                            )
                            Toast.makeText(
                                activity!!.applicationContext,
                                "Profile updated successful", Toast.LENGTH_SHORT
                            ).show()
                            if (Dashboard.announceNotify) {
                                requireView().findViewById<TextView>( R.id.badge ).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>( R.id.badge ).visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Exception", "->$e")
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Log error here since request failed
                Log.e("onFailure", "->$t")
                if (view != null) {
                    requireView().findViewById<ProgressBar>( R.id.progress ).visibility = View.GONE
                    saveTxt.text = "" + resources.getString( R.string.save )
                }
            }
        })
    }

    /**
     * setText on the name fields fires the editWatcher listeners. With an empty last name, setting
     * first name "Ann" disables Save, and the following last-name setText enables it again once
     * both are filled.
     */
    fun setData(
        firstNameStr: String,
        lastNameStr: String,
        emailStr: String,
        imagePath: String,
        update: Boolean
    ) {
        requireView().findViewById<EditText>(R.id.firstname).setText( firstNameStr )
        requireView().findViewById<EditText>(R.id.lastname).setText( lastNameStr )
        requireView().findViewById<TextView>(R.id.emailTxt).text = emailStr
        if (!update) {
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.user_placeholder)
                .placeholder(R.drawable.user_placeholder)
            Glide.with(this)
                .setDefaultRequestOptions(options)
                .load(imagePath)
                .apply(
                    RequestOptions
                        .circleCropTransform()
                        .error(R.drawable.user_placeholder)
                )
                .into(requireView().findViewById<ImageView>(R.id.userImg))
        }
    }

    /**
     * Shows the dialog and sends the user id, the cached token, three "0" values and the device
     * id. On status "true" it clears all preferences and restarts the app at SplashActivity.
     * Requires setDialog to have run, because dialog!! throws otherwise.
     */
    fun LogoutApi() {
        dialog!!.show()

        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("inputParam", "-$token,deviceid - $deviceId")
        val call = apiService.adddevicedetail(userId, token, "0", "0", "0", deviceId);
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (view != null) Utils.hideSoftKeyboard(activity!!, requireView().findViewById<LinearLayout>( R.id.parentLay ))
                dialog!!.cancel()
                isUpload = false
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "Logout$jsonResponse")
                        val jObject = JSONObject(jsonResponse)
                        val status = jObject.getString("status")
                        if (status == "true") {
                            AppPreferences.clearAll(activity!!.applicationContext)
                            val i = Intent(activity, SplashActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK removes every existing activity in
                            // the task, so Back cannot return to signed-in screens.
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(i)
                            activity!!.finish()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception", "->$e")
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Log error here since request failed
                Log.e("onFailure", "->$t")
                // On failure only the dialog closes; preferences stay, so the user remains signed
                // in.
                dialog!!.cancel()
            }
        })
    }

    /**
     * Dispatches on the clicked view's id; view!! throws if a null view is passed.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.changePasswordLay -> {
                if (mFragmentNavigation != null) {
                    mFragmentNavigation!!.pushFragment(ChangePassword.newInstance(""))
                }
            }
            R.id.announceLay -> {
                if (mFragmentNavigation != null) {
                    mFragmentNavigation!!.pushFragment(AnnouncementList.newInstance(""))
                }
            }
            R.id.logoutLay -> {
                open()
            }
            // Runs only when Validation passes. The progress bar and blank label appear only if
            // Utils.isInternetOn also agrees, while the connected snackbar shows whenever
            // NetworkReceiver reports a connection.
            R.id.save -> if (Validation()) {
                if (NetworkReceiver.isConnected) {
                    if (Utils.isInternetOn( activity!!)) {
                        requireView().findViewById<ProgressBar>( R.id.progress ).visibility = View.VISIBLE
                        saveTxt.text = ""
                        updateProfileData("" + "")
                    }
                    val applicationContext = activity!!.applicationContext
                    Utils.showSnack(applicationContext, requireView().findViewById<View>( R.id.parentLay), true)
                } else {
                    val applicationContext = activity!!.applicationContext
                    Utils.showSnack(applicationContext, requireView().findViewById<View>( R.id.parentLay), false)
                }
            }
            // When HOMEPAGE_PERMISSION is not yet granted, verifyPermissions asks for it, and
            // allowAction opens the picker once the permission listener fires.
            R.id.uploadimg, R.id.bgImg -> {
                if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)) {//If permission allowed already
                    ImagePicker.pickImage(this, "Select your image")
                } else {//If permission not allowed then call permission function
                    Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)
                }
            }
        }
    }

    /**
     * Upload progress and errors are not reflected in this screen; the broadcast receiver handles
     * completion instead.
     */
    override fun onProgressUpdate(percentage: Int) {}
    override fun onError() {}
    override fun allowAction() {
        // The isVisible check keeps the picker from opening when the permission result arrives
        // while this fragment is hidden.
        if (isVisible) {
            ImagePicker.pickImage(this, "Select your image")
        }
    }

    /**
     * Hands the saved file path to FileUploadService; the dialog shown before this call is
     * dismissed by the receiver registered in onResume for the "SuccessCall" action.
     */
    fun ApiCall() {
        val intent: Intent = Intent(activity!!, FileUploadService::class.java)
        intent.putExtra(FileUploadService.FILEPATH, filepath)
        activity!!.startService(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_OK) {
                // Only results with request code PICK_IMAGE_ID are handled; any other code is
                // ignored, as is any result that is not RESULT_OK.
                if (requestCode == ImagePicker.PICK_IMAGE_ID) {
                    // bitmap!! below throws if the picker returns no image for this result.
                    val bitmap = ImagePicker.getImageFromResult(
                        activity!!.applicationContext,
                        requestCode,
                        resultCode,
                        data
                    )
                    isUpload = true
                    // Writing the file first gives ApiCall a path to read and gives Glide a local
                    // file, so the new avatar shows before the upload ends.
                    filepath = saveToInternalStorage(activity!!.applicationContext, bitmap!!)
                    Log.e("imagepath", "-$filepath")
                    dialog!!.show()
                    ApiCall()
                    val options = RequestOptions()
                    options.diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.user_placeholder)
                        .placeholder(R.drawable.user_placeholder)
                    Glide.with(this)
                        .setDefaultRequestOptions(options)
                        .load(filepath)
                        .apply(
                            RequestOptions
                                .circleCropTransform()
                                .error(R.drawable.user_placeholder)
                        )
                        .into(requireView().findViewById<ImageView>(R.id.userImg))
                }
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into the app-private directory from getDir, under a random UUID
     * name, so each pick creates a new file. PNG is lossless, so the quality value 100 has no
     * effect. On IOException the trace is printed and the path is still returned.
     */
    fun saveToInternalStorage(context: Context, bitmap: Bitmap): String {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("images", Context.MODE_PRIVATE)
        val mypath = File(directory, UUID.randomUUID().toString() + ".png")
        var fos: OutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return mypath.absolutePath
    }

    /**
     * Builds the progress AlertDialog without showing it; LogoutApi and onActivityResult show it.
     */
    private fun setDialog() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(activity!!)
        builder.setView(R.layout.progress)
        dialog = builder.create()
    }

    /**
     * Checks both fields before returning, so both errors can appear at once. Whitespace-only text
     * counts as empty: "  " and "Lee" flag only the first name and return false.
     */
    fun Validation(): Boolean {
        var valid = true
        val firstname = requireView().findViewById<EditText>(R.id.firstname).text.toString()
        if (firstname.trim().isEmpty()) {
            requireView().findViewById<EditText>(R.id.firstname).error = "Invalid firstname"
            valid = false
        } else {
            requireView().findViewById<EditText>(R.id.firstname).error = null
        }
        val lastname = requireView().findViewById<EditText>(R.id.lastname).text.toString()
        if (lastname.trim().isEmpty()) {
            requireView().findViewById<EditText>(R.id.lastname).error = "Invalid lastname"
            valid = false
        } else {
            requireView().findViewById<EditText>(R.id.lastname).error = null
        }
        return valid
    }

    /**
     * Asks for confirmation in a title-less dialog. "Yes" starts LogoutApi and clears the
     * Dashboard project selection and list straight away, before the server replies.
     */
    fun open() {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.logout_dialog)
        val yesBtn = dialog.findViewById<View>(R.id.yes)
        val noBtn = dialog.findViewById<View>(R.id.no)
        yesBtn.setOnClickListener {
            dialog.dismiss()
            LogoutApi()
            Dashboard.selectProjectID = ""
            Dashboard.projectList.clear()
        }
        noBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun setFilter() {
        // Caps each name at 30 characters. Assigning the array replaces any filters set in the
        // layout, so the emoji filter must stay in it.
        val filter: InputFilter = InputFilter.LengthFilter(30)
        requireView().findViewById<EditText>(R.id.firstname).filters = arrayOf(Utils.EMOJI_FILTER, filter)
        requireView().findViewById<EditText>(R.id.lastname).filters = arrayOf(Utils.EMOJI_FILTER, filter)
    }

    /**
     * A new receiver is registered on each resume and paired with the unregister in onPause. On
     * the "SuccessCall" action it only dismisses the progress dialog.
     */
    override fun onResume() {
        super.onResume()
        accountReceiver = object : BroadcastReceiver() {
            override fun onReceive(contxt: Context?, intent: Intent?) {
                val filepath = intent!!.getStringExtra(FileUploadService.FILEPATH)
                dialog!!.dismiss()
            }
        }
        val accountFilter = IntentFilter("SuccessCall")
        activity!!.registerReceiver(accountReceiver, accountFilter)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on each pause matches the registration in onResume, so no receiver stays
        // registered while the fragment is paused.
        if (accountReceiver != null) activity!!.unregisterReceiver(accountReceiver)
    }

    /**
     * Hides the soft keyboard using parentLay whenever Utils reports a keyboard event.
     */
    override fun keyboardListen() {
        if (requireView().findViewById<LinearLayout>( R.id.parentLay) != null) {
            Utils.hideSoftKeyboard(activity!!, requireView().findViewById<LinearLayout>( R.id.parentLay) )
        }
    }

    /**
     * Save is enabled, in colorPrimary, only when the edited field is non-empty and the other
     * field is non-empty after trimming. The edited field itself is not trimmed, so "  " in
     * firstname with "Lee" enables Save, and Validation then rejects it.
     */
    fun editWatcher() {
        requireView().findViewById<EditText>(R.id.firstname).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if ( ( s.toString() != "" ) && ( requireView().findViewById<EditText>( R.id.lastname ).text.toString().trim() != "" ) ) {
                    saveTxt.isEnabled = true
                    saveTxt.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    saveTxt.isEnabled = false
                    saveTxt.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.dim
                        )
                    )
                }
            }
        })
        requireView().findViewById<EditText>(R.id.lastname).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if ( s.toString() != "" && requireView().findViewById<EditText>( R.id.firstname ).text.toString()
                        .trim() != ""
                ) {
                    saveTxt.isEnabled = true
                    saveTxt.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    saveTxt.isEnabled = false
                    saveTxt.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.dim
                        )
                    )
                }
            }
        })
    }

    /**
     * The token arrives later through the completion listener, while deviceId is read
     * synchronously before this method returns.
     */
    fun getToken() {
        val iid: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        iid.instanceId.addOnCompleteListener(object :
            OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    Log.e("token", "getInstanceId failed", task.exception)
                    return
                }
                // The token is stored only on success; a failed task logs the exception and leaves
                // the previous value.
                val deviceToken: String = task.result?.token as String
                Log.e("Token", "new$deviceToken")
                token = deviceToken
            }
        })
        deviceId = Settings.Secure.getString(
            activity!!.contentResolver,
            Settings.Secure.ANDROID_ID
        ) as String
    }

    companion object {
        /**
         * Creates the fragment with the given instance number stored in its arguments Bundle.
         */
        fun newInstance(instance: Int): Profile {
            val args = Bundle()
            args.putInt("com.pritario.app.pmsclient.argsInstance", instance)
            val fragment = Profile()
            fragment.arguments = args
            return fragment
        }
    }
}
