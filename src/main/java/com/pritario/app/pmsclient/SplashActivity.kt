/*
 * Runs the launch screen, which doubles as the login form. onCreate starts a zoom animation on the
 * logo and posts moveLogoRunnable for 1.5 s later. That runnable either sends a user who has a
 * stored user ID straight to MainActivity or reveals the login layout. Tapping login validates the
 * email and password, then LoginData posts them with the token and deviceId gathered by getToken.
 * On success it stores the returned user details in AppPreferences and opens MainActivity. The
 * token field is filled asynchronously, so the value sent depends on whether Firebase has answered
 * before login is tapped.
 */
package com.pritario.app.pmsclient

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import kotlinx.android.synthetic.main.splash_activity.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

class SplashActivity : AppCompatActivity(),View.OnClickListener {

    private var mDelayHandler: Handler? = null
    private var dialog: AlertDialog?=null
    /**
     * Delay in milliseconds for mRunnable, posted on the same handler as the 1500 ms
     * moveLogoRunnable.
     */
    private val SPLASH_DELAY: Long = 7000
    /**
     * Set only by the Firebase completion listener in getToken; it stays empty until that listener
     * succeeds.
     */
    private var token:String = ""
    /**
     * Filled synchronously by getToken from Settings.Secure.ANDROID_ID and sent with the login
     * request.
     */
    private var deviceId:String = ""
    /**
     * Allows only lowercase letters after the @, so an address with an upper-case domain fails
     * this pattern.
     */
    val emailPattern="[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+".toRegex()
    val EMAIL_ADDRESS_PATTERN:Pattern = Pattern.compile("[a-zA-Z0-9+._%-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}(.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+")
    /**
     * Built once when the activity is constructed, from the shared ApiClient.client.
     */
    internal var apiService: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the synthetic view properties such as logo, login and
        // email are used below.
        setContentView(R.layout.splash_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }
        mDelayHandler= Handler()
        mDelayHandler!!.postDelayed(mRunnable,SPLASH_DELAY)
        var animation = AnimationUtils.loadAnimation(this, R.anim.splash_zoom)
        logo.startAnimation(animation)
        // Fires 1.5 s after the zoom starts, so the logo animates before the login form or
        // MainActivity appears.
        mDelayHandler!!.postDelayed(moveLogoRunnable, 1500)
        login.setOnClickListener(this)
        forgotPassword.setOnClickListener(this)
        setFilter()
        setDialog()
        getToken()
    }

    internal val mRunnable: Runnable = Runnable {
        if(!isFinishing) {


        }
    }

    // Shows the login form when no user is stored, otherwise goes straight to the main screen
    internal val moveLogoRunnable: Runnable = Runnable {
        if(AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID) == "" ) {
            val animFadein = AnimationUtils.loadAnimation(this@SplashActivity, R.anim.slide_up)
            logo.startAnimation(animFadein)
            val animZoomin = AnimationUtils.loadAnimation(this@SplashActivity, R.anim.splash_zoom)
            loginLay.visibility = View.VISIBLE
            loginLay.startAnimation(animZoomin)
        }else{
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            startActivity(intent)
            // finish removes the splash from the back stack, so pressing Back in MainActivity does
            // not return here.
            finish()

        }
    }

    override fun onDestroy() {

        if(mDelayHandler!=null) {
            // Removes the pending 7 s and 1.5 s callbacks so they cannot run after the activity is
            // destroyed.
            mDelayHandler!!.removeCallbacksAndMessages(null);
        }
        super.onDestroy()
    }

    private fun validateEmail(): Boolean {
        if (!emailPattern.matches(email.text.toString()) && !EMAIL_ADDRESS_PATTERN.matcher("${email.text}").matches()) {
            emailLay.error = "Please fill valid email"
            return false
        }else{
            emailLay.error = null
            emailLay.isErrorEnabled = false
        }
        return true
    }

    private fun validatePassword(): Boolean {
        // The blank check trims but the length check does not: six spaces get the first message,
        // while "abc" gets the six-character message.
        if (password.text.toString().trim().length == 0) {
            passwordLay.error = "Please fill valid password"
            return false
        } else if(password.text.toString().length < 6) {
            passwordLay.error = "Password should be atleast 6 characters"
            return false
        }else{
            // Clears the error display, so an earlier password message disappears once the input
            // passes.
            passwordLay.isErrorEnabled = false
        }
        return true
    }

    private fun setFilter() {
        // The email field takes up to 254 characters, the longest an address can be; the password
        // field stops accepting input after 30.
        email.filters = arrayOf(Utils.EMOJI_FILTER, InputFilter.LengthFilter(254))
        password.filters = arrayOf(Utils.EMOJI_FILTER, InputFilter.LengthFilter(30))
    }

    private fun setDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setView(R.layout.progress)
        dialog = builder.create()
    }

    override fun onClick(view: View?) {
        when (view!!.id){
            R.id.login -> {
                if(NetworkReceiver.isConnected) {
                    // && short-circuits, so a failing email leaves the password unchecked and its
                    // layout unchanged.
                    if (validateEmail() && validatePassword()) {
                        LoginData()
                    }
                    Utils.showSnack(this, view, true)
                }else{
                    Utils.showSnack(this, view, false)
                }
            }
            R.id.forgotPassword ->{
                startActivity(Intent(this,ForgotPassword::class.java))
            }
        }
    }

    fun getToken(){
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("token","getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }
                val token = task.result?.token as String
                val msg = "new$token"
                Log.e("Token",msg)
                this.token = token
            })
        deviceId = Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.e("Token","splash$token")
    }

    fun LoginData() {
        // Input is locked and the button text cleared while the request is in flight; onResponse
        // and onFailure both undo these four changes.
        progress.visibility = View.VISIBLE
        login.text = ""
        email.isEnabled = false
        password.isEnabled = false
        Log.e("inputParam", "-${email!!.text},token -$token,deviceId,$deviceId")
        // trim with it <= ' ' strips leading and trailing spaces and control characters, so "
        // abcde" passes validatePassword at length 6 but is sent as abcde.
        apiService.login(email!!.text.toString().trim { it <= ' ' }, password!!.text.toString().trim { it <= ' ' },token,"0","0","0",deviceId).enqueue(object:
            Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progress.visibility = View.GONE
                login.text = "Login"
                email.isEnabled = true
                password.isEnabled = true
                // A non-2xx response only restores the form; no message is shown.
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "Login$jsonResponse")
                        val obj = JSONObject(jsonResponse)
                        val status = obj.getString("status")
                        // status is compared as the string "true"; any other value takes the
                        // message branch and shows the server's message in a toast.
                        if(status.equals("true")){
                            val userId = obj.getString("user_id")
                            val client = obj.getString("client_id")
                            val username = obj.getString("user_name")
                            val image = obj.getString("image")
                            // The stored user ID is what moveLogoRunnable checks on the next
                            // launch to skip the login form.
                            AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_ID, userId)
                            AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_CLIENT_ID, client)
                            AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_NAME, username)
                            AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_IMAGE, image)
                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }else{
                            val msg = obj.getString("message")
                            Toast.makeText(applicationContext,""+msg,Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$$e")
                    }

                }
            }

            // Called for network or conversion errors; the form is re-enabled without a message to
            // the user.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                progress.visibility = View.GONE
                login.text = "Login"
                email.isEnabled = true
                password.isEnabled = true
            }
        })
    }
}
