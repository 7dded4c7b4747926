/*
 * Base class for the Robolectric UI tests. Before each test it starts a fresh StubServer, points
 * ApiClient at it and resets static state the previous test may have left; after each test it
 * stops the server. Subclasses drive the app through launchSplash or startSignedIn and wait for
 * network answers with waitUntil, settle and idleFor, all of which run the paused main looper.
 */
package com.pritario.app.pmsclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.stubs.StubServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the stand-in server and points the app at it, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
        ApiClient.BASE_URL = server.baseUrl
        // Clearing ApiClient's cached retrofit instance forces the next client to be built with
        // the new BASE_URL; otherwise the first test's server address would stay in use.
        ApiClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(ApiClient, null)
        // This field is static, so it is reset to empty; the first home request then goes out with
        // no project chosen.
        Dashboard.selectProjectID = ""
        // FileProvider keeps the roots of the first test's storage folder; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Firebase is initialised here so the app's messaging code can start under Robolectric.
        FirebaseApp.initializeApp(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Storage permissions are granted by default; tests of the permission request deny them
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [condition] holds, letting OkHttp's threads answer in between. */
    fun waitUntil(timeoutMs: Long = 8000, condition: () -> Boolean) {
        // Wall-clock time is used because OkHttp answers on its own threads. Idling the looper
        // each round runs the callbacks those threads have posted.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // With the default timeout, this throws IllegalStateException after 8000 ms without
            // the condition holding.
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(15)
        }
    }

    /** Runs the main looper until no request is running, then once more for the last answer. */
    fun settle() { waitUntil { (ApiClient.client!!.callFactory() as OkHttpClient).dispatcher().runningCallsCount() == 0 }; idleFor(10) }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun launchSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 1600 ms of looper time lets the splash's delayed step run; startSignedIn relies on that
        // step having queued the next activity.
        idleFor(1600)
        return splash
    }

    /** Stores the user as a login would, then starts the app: the splash opens MainActivity. */
    fun startSignedIn(userId: String = "1", intent: Intent? = null): MainActivity {
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_ID, userId)
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_CLIENT_ID, "5")
        // The intent the splash started is taken from its shadow and MainActivity is built from it
        // by hand; a given intent adds its extras on top.
        val next = shadowOf(launchSplash()).nextStartedActivity
        if (intent != null) next.putExtras(intent)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * Collects texts depth-first in child order. Anything not VISIBLE, whether INVISIBLE or GONE,
     * hides its whole subtree.
     */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches any visible text that contains the given string.
     */
    fun shows(activity: Activity, text: String) = texts(activity.window.decorView).any { it.contains(text) }
}
