/*
 * Implements the change-password screen as a fragment. A Validation helper watches the old, new
 * and confirm fields, and on each text or focus change it re-runs the full check, which enables
 * the change button and colours it colorPrimary, or disables it and dims it. Tapping change while
 * connected, with every field valid, sends the stored user id, old and new password through the
 * Retrofit changepassword call. While the request runs, a progress bar replaces the button label,
 * and the server's "result" text is shown as a toast. ListenEdittext must run after the views are
 * bound in onCreateView because its listener reads those fields.
 */
package com.pritario.app.pmsclient

import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.helper.Validation
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that lets the user change the account password.
 */
class ChangePassword : BaseFragment(), View.OnClickListener, Utils.KeyboardListener {

    lateinit var oldPasswordEdit: EditText
    lateinit var newPasswordEdit: EditText
    lateinit var confirmPasswordEdit: EditText
    lateinit var change: TextView
    lateinit var back_layout: RelativeLayout
    private var dialog: AlertDialog? = null

    internal lateinit var validationObject: Validation
    internal lateinit var listener: Validation.ValidateListener
    /**
     * Built once when the fragment is constructed; the !! throws at construction time if
     * ApiClient.client is still null.
     */
    internal var apiService: ApiInterface

    init {
        apiService = ApiClient.client!!.create(ApiInterface::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the view from a predefined XML layout
        val view = inflater.inflate(R.layout.change_password, container, false)
        // Binding comes first because ListenEdittext and the click listeners use these fields.
        if (view != null) {
            // Locate the EditTexts in Change password
            oldPasswordEdit = view.findViewById(R.id.old_password)
            newPasswordEdit = view.findViewById(R.id.new_password)
            confirmPasswordEdit = view.findViewById(R.id.confirm_password)
            // Locate the change button and the back layout
            change = view.findViewById(R.id.change)
            back_layout = view.findViewById<View>(R.id.back_layout) as RelativeLayout


            change.setOnClickListener(this)
            back_layout.setOnClickListener(this)
            ListenEdittext()
            setDialog()
        }

        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers this fragment with the shared Utils instance so keyboardListen can hide the
        // keyboard.
        Utils.instance.setKeyboardListener(this)

    }

    /**
     * Hides the button label and shows the progress bar until a callback restores them. The
     * request sends the raw field text, while Validation judged trimmed text, so leading or
     * trailing spaces reach the server.
     */
    fun ChangePassword() {
        val progress: ProgressBar = requireView().findViewById(R.id.progress)
        progress.visibility = View.VISIBLE
        change.text = ""
        val id = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        val oldpass = oldPasswordEdit.text.toString()
        val newpass = newPasswordEdit.text.toString()
        apiService.changepassword(id, oldpass, newpass)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // view is null once the fragment's view is destroyed, so the progress and
                    // label reset is skipped if the reply arrives late.
                    if (view != null) {
                        val hidekeyboard: LinearLayout = requireView().findViewById(R.id.parentLay)
                        Utils.hideSoftKeyboard(activity!!, hidekeyboard)
                        change.text = resources.getString(R.string.change)
                        val progress: ProgressBar = requireView().findViewById(R.id.progress)
                        progress.visibility = View.GONE
                    }
                    // Only HTTP-success bodies are parsed, as a JSON string with "status" and
                    // "result". Both branches toast "result", so the server's text is shown
                    // whether status is "true" or not. A parse error or a missing key throws, and
                    // the empty catch ends handling with no message.
                    if (response.isSuccessful) {
                        try {
                            val jsonResponse = response.body()!!
                            Log.e("jsonResponse", "ChangePassword$jsonResponse")
                            val jsonObject = JSONObject(jsonResponse)
                            val status = jsonObject.getString("status")
                            if (status == "true") {
                                val message = jsonObject.getString("result")
                                Toast.makeText(activity!!.applicationContext, message, Toast.LENGTH_LONG).show()
                            } else {
                                val message = jsonObject.getString("result")
                                Toast.makeText(activity!!.applicationContext, message, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                        }

                    }
                }

                // A transport failure only resets the progress bar and label; the user gets no
                // message here.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    // Log error here since request failed
                    Log.e("onFailure", "->$t")
                    if (view != null) {
                        val progress: ProgressBar = requireView().findViewById(R.id.progress)
                        progress.visibility = View.GONE
                        change.text = resources.getString(R.string.change)
                    }
                }
            })
    }

    /**
     * Checks all three fields on every call and returns true only if all pass. type names the
     * field being edited ("old", "new", "confirm"), and only that field gets the empty-field
     * error. Length and mismatch errors are set on any field unless watcherType is "afterText",
     * which only clears errors. Example: typing "abc" into the new field clears nothing and
     * returns false silently; the next focus change, with watcherType "", shows "Password should
     * be at least 6 characters".
     */
    fun Validation(type: String, watcherType: String): Boolean {
        var isOldValid: Boolean
        var isNewValid: Boolean
        var isConfirmValid: Boolean

        // Length is measured after trim, so " abc12 " counts as 5 characters and fails.
        isOldValid = when {
            oldPasswordEdit.text.toString().trim().isEmpty() -> {
                if (type == "old" && watcherType != "afterText")
                    oldPasswordEdit.error = "Invalid Old password"
                false
            }
            oldPasswordEdit.text.toString().trim().length >= 6 -> {
                oldPasswordEdit.error = null
                true
            }
            else -> {
                if (watcherType != "afterText")
                    oldPasswordEdit.error = "Password should be at least 6 characters"
                false
            }
        }


        isNewValid = when {
            newPasswordEdit.text.toString().trim().isEmpty() -> {
                if (type == "new" && watcherType != "afterText")
                    newPasswordEdit.error = "Invalid New password"
                false
            }
            newPasswordEdit.text.toString().trim().length >= 6 -> {
                newPasswordEdit.error = null
                true
            }
            else -> {
                if (watcherType != "afterText")
                    newPasswordEdit.error = "Password should be at least 6 characters"
                false
            }
        }

        val npass = newPasswordEdit.text.toString().trim()
        val cpass = confirmPasswordEdit.text.toString().trim()

        // Order matters: empty, then too short, then mismatch. The comparison uses trimmed text,
        // so "secret1" and "secret1 " match.
        isConfirmValid = if (confirmPasswordEdit.text.toString().trim().isEmpty()) {
            if (type == "confirm" && watcherType != "afterText")
                confirmPasswordEdit.error = "Invalid New password"
            false
        } else if (confirmPasswordEdit.text.toString().trim().length < 6) {
            if (watcherType != "afterText")
                confirmPasswordEdit.error = "Password should be at least 6 characters"
            false
        } else if (npass != cpass) {
            if (watcherType != "afterText")
                confirmPasswordEdit.error = "Password does not match"
            false
        } else {
            confirmPasswordEdit.error = null
            true
        }

        // All three results are computed before combining, so each field's error state is
        // refreshed in one pass rather than stopping at the first failure.
        return isOldValid && isNewValid && isConfirmValid

    }

    /**
     * afterTextChanged validates with "afterText", so typing never raises new errors;
     * onFocusChanged passes "", so errors appear when focus moves. Both paths set the button's
     * enabled state and colour the same way.
     */
    fun ListenEdittext() {
        validationObject = Validation(activity!!.applicationContext, "")

        listener = object : Validation.ValidateListener {
            override fun afterTextChanged(editText: EditText, editable: Editable, type: String) {
                if (Validation(type, "afterText")) {
                    change.isEnabled = true
                    change.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    change.isEnabled = false
                    change.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.dim
                        )
                    )
                }
            }

            override fun onFocusChanged(editText: EditText, type: String) {
                if (Validation(type, "")) {
                    change.isEnabled = true
                    change.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    change.isEnabled = false
                    change.setTextColor(
                        ContextCompat.getColor(
                            activity!!.applicationContext,
                            R.color.dim
                        )
                    )
                }
            }
        }
        // The tags passed to EditWatcher must match the type strings that Validation compares
        // against.
        validationObject.setListener(listener)
        validationObject.EditWatcher(oldPasswordEdit, "old")
        validationObject.EditWatcher(newPasswordEdit, "new")
        validationObject.EditWatcher(confirmPasswordEdit, "confirm")
    }


    /**
     * view!! throws if the click callback gets a null view.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_layout -> activity!!.onBackPressed()
            R.id.change ->
                if (NetworkReceiver.isConnected) {
                    // An empty type means empty fields get no error text here, but short or
                    // mismatched fields do. The showSnack call with true runs whenever the device
                    // is connected, whether or not validation passed.
                    if (Validation("", ""))
                        ChangePassword()
                    Utils.showSnack(activity!!.applicationContext, view, true)
                } else {
                    Utils.showSnack(activity!!.applicationContext, view, false)
                }
        }

    }


    /**
     * Builds an AlertDialog around the progress layout and keeps it in dialog.
     */
    private fun setDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity!!)
        builder.setView(R.layout.progress)
        dialog = builder.create()
    }

    /**
     * Called through the Utils listener registered in onViewCreated; requireView throws if the
     * fragment has no view at that moment.
     */
    override fun keyboardListen() {
        if (requireView().findViewById<LinearLayout>(R.id.parentLay) != null) {
            Utils.hideSoftKeyboard(
                activity!!,
                requireView().findViewById<LinearLayout>(R.id.parentLay)
            )
        }
    }

    companion object {

        /**
         * Stores project_id in the fragment arguments under the key "project_id".
         */
        fun newInstance(project_id: String): ChangePassword {

            val args = Bundle()
            args.putString("project_id", project_id)
            // Inside the companion object this call is the class constructor, not the
            // ChangePassword() member method that sends the request.
            val fragment = ChangePassword()
            fragment.arguments = args
            return fragment
        }
    }
}
