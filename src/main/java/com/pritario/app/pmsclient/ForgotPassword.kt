/*
 * Lets a user ask the server for a password reset by email. onCreate wires the back and Done
 * buttons and limits the email field. A Done tap checks connectivity, validates the address and,
 * if it is valid, sends it through the Retrofit ApiInterface. While the request runs, Done is
 * disabled and a progress bar shows until the asynchronous callback restores them. A JSON reply
 * whose status is "true" shows its message and closes the screen; any other status only shows the
 * message.
 */
package com.pritario.app.pmsclient

import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import java.util.regex.Pattern

import kotlin.text.Regex

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPassword : AppCompatActivity(), View.OnClickListener {

    /**
     * Built in init, when the activity is constructed, so it is ready before any click;
     * ApiClient.client must be non-null at that point or the !! throws.
     */
    internal var apiService: ApiInterface
    val emailPattern: Regex
    val EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9+._%-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}(.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+")
    private var dialog: AlertDialog? = null
    private var doneTxt: TextView? = null

    init {

        emailPattern = Regex(
                "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+"
        )

        apiService = ApiClient.client!!.create(ApiInterface::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password)
        // Assigned before the listeners are set, since every later step dereferences doneTxt with
        // !!.
        doneTxt = findViewById<View>(R.id.done) as TextView
        setFilter()
        findViewById<RelativeLayout>(R.id.back_layout)!!.setOnClickListener(this)
        doneTxt!!.setOnClickListener(this)
    }

    // Api call
    fun ForgotPassword(){
        val progress=findViewById<ProgressBar>(R.id.progress)!!
        progress.visibility= View.VISIBLE
        // Blanking and disabling Done while the request runs blocks a second submission; both
        // callbacks restore it.
        doneTxt!!.text = ""
        doneTxt!!.isEnabled = false
        val call = apiService.forgotpassword(findViewById<TextInputEditText>(R.id.email).text.toString().trim { it <= ' ' })
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                findViewById<ProgressBar>(R.id.progress)!!.visibility=View.GONE
                doneTxt!!.text = "Done"
                doneTxt!!.isEnabled = true
                // An unsuccessful HTTP status only restores the button; the user is shown no
                // message.
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "ForgotPassword$jsonResponse")
                        val json_data = JSONObject(jsonResponse)
                        // The value read as a string must equal "true"; anything else shows the
                        // message but keeps the screen open.
                        if (json_data.getString("status")=="true") {
                            Toast.makeText(applicationContext,json_data.getString("message"), Toast.LENGTH_SHORT).show()
                            finish()
                        }else{
                            Toast.makeText(applicationContext,json_data.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception", "->$"+e.toString())
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                findViewById<ProgressBar>(R.id.progress)!!.visibility=View.GONE
                doneTxt!!.isEnabled = true
                doneTxt!!.text = "Done"
            }
        })
    }

    // validation
    private fun validateEmail(): Boolean {
        // The address is rejected only when both patterns fail to match the whole text; one match
        // is enough to pass.
        if (!emailPattern.matches(findViewById<TextInputEditText>(R.id.email).text.toString()) && !EMAIL_ADDRESS_PATTERN.matcher(findViewById<TextInputEditText>(R.id.email).text.toString()).matches()) {
            findViewById<TextInputLayout>(R.id.emailLay).error = "Please fill valid email"
            return false
        } else {
            findViewById<TextInputLayout>(R.id.emailLay).error = null
            findViewById<TextInputLayout>(R.id.emailLay).isErrorEnabled = false
        }

        return true
    }

    private fun setFilter(){
        // Caps input at 254 characters, the longest an address can be, and strips emoji.
        val lengthFilter = InputFilter.LengthFilter(254)
        val filterArray = arrayOf(Utils.EMOJI_FILTER, lengthFilter)
        findViewById<TextInputEditText>(R.id.email).filters = filterArray
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_layout -> {
                finish()
            }
            R.id.done -> {
                // NetworkReceiver.isConnected is read at tap time; an offline tap skips both
                // validation and the request.
                if (NetworkReceiver.isConnected) {

                    if (validateEmail()) {
                        ForgotPassword()
                    }
                    // Runs after validation whether or not the request was sent, passing true in
                    // the connected case; the offline branch passes false.
                    Utils.showSnack(this, view, true)

                } else {
                    Utils.showSnack(this, view, false)
                }
            }
        }
    }
}
