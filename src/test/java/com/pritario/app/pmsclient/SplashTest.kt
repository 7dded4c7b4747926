/*
 * Tests the splash and login screen, forgot-password and sign-out against the test server and the
 * app's preference store. Logins type into the email and password fields and click the button. The
 * tests then check what was stored, which activity was started and what the server received. Local
 * validation errors must stop a request before it reaches the server. A stored user id makes the
 * next splash skip the form, and sign-out clears it again.
 */
package com.pritario.app.pmsclient

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.Preference_Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class SplashTest : AppTest() {

    private fun login(splash: SplashActivity, email: String, password: String) {
        splash.findViewById<EditText>(R.id.email).setText(email)
        splash.findViewById<EditText>(R.id.password).setText(password)
        splash.findViewById<View>(R.id.login).performClick()
    }

    /**
     * Reads a stored string by key; a key with nothing stored reads as an empty string in these
     * tests.
     */
    private fun pref(key: String) = AppPreferences.getStringFromStore(key)

    /**
     * The login must go through even without a device token, sending an empty deviceToken. The
     * stored user, client and name must then let the next launch start MainActivity with the form
     * hidden.
     */
    @Test
    fun signInWithAFailedTokenRequestStoresTheUserAndTheNextStartSkipsTheForm() {
        val splash = launchSplash()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.loginLay).visibility)
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), splash.window.statusBarColor)
        // This log line shows the token request has already failed before the login is sent.
        waitUntil { ShadowLog.getLogsForTag("token").any { it.msg == "getInstanceId failed" } }
        login(splash, "anna@example.com", "anna123")
        waitUntil { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("", server.calls.single { it.first == "login" }.second["deviceToken"])
        assertEquals(listOf("1", "5", "Anna Berg"), listOf(pref(Preference_Constants.PREF_KEY_USER_ID),
                pref(Preference_Constants.PREF_KEY_CLIENT_ID), pref(Preference_Constants.PREF_KEY_USER_NAME)))
        // Only the end of the stored image path is compared.
        assertTrue(pref(Preference_Constants.PREF_KEY_USER_IMAGE).endsWith("/files/avatar.png"))
        val next = launchSplash()
        assertEquals(MainActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, next.findViewById<View>(R.id.loginLay).visibility)
    }

    /**
     * An email without an at sign and a five-character password each set an error on their input
     * layout, and no call is recorded. A wrong password is refused by the server: the splash stays
     * open and no user id is stored.
     */
    @Test
    fun loginRefusesBadInputLocallyAndShowsTheServersMessageForAWrongPassword() {
        val splash = launchSplash()
        login(splash, "anna.example.com", "anna123")
        assertEquals("Please fill valid email", splash.findViewById<TextInputLayout>(R.id.emailLay).error)
        login(splash, "anna@example.com", "anna1")
        assertEquals("Password should be atleast 6 characters", splash.findViewById<TextInputLayout>(R.id.passwordLay).error)
        idleFor(500)
        assertTrue(server.calls.isEmpty())
        login(splash, "anna@example.com", "wrong123")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid email or password" }
        assertFalse(splash.isFinishing)
        assertEquals("", pref(Preference_Constants.PREF_KEY_USER_ID))
        // A long address with dots and a hyphenated domain must pass the local check and reach the
        // server unchanged.
        login(splash, "anna.berg@projects.example-company.com", "anna123")
        // The email field being enabled again marks that the server has answered.
        waitUntil { splash.findViewById<View>(R.id.email).isEnabled }
        assertEquals("anna.berg@projects.example-company.com", server.calls.last().second["email"])
    }

    /**
     * The splash is paused, stopped and destroyed at once while a user id is stored. Idling 1600
     * ms afterwards must still start no activity.
     */
    @Test
    fun leavingTheSplashBeforeTheLogoMovesOpensNothing() {
        AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_ID, "1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        idleFor(1600)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /**
     * The forgot-password screen is built from the intent the splash started. An invalid address
     * is refused locally. An unregistered one keeps the screen open with the server's message, and
     * a registered one closes it with a success toast.
     */
    @Test
    fun forgotPasswordChecksTheEmailAndClosesOnTheServersAnswer() {
        val splash = launchSplash()
        splash.findViewById<View>(R.id.forgotPassword).performClick()
        val forgot = Robolectric.buildActivity(ForgotPassword::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val email = forgot.findViewById<EditText>(R.id.email)
        email.setText("ben.example.com")
        forgot.findViewById<View>(R.id.done).performClick()
        assertEquals("Please fill valid email", forgot.findViewById<TextInputLayout>(R.id.emailLay).error)
        email.setText("nobody.at.all@projects.example-company.com")
        forgot.findViewById<View>(R.id.done).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "This email is not registered" }
        assertFalse(forgot.isFinishing)
        email.setText("ben@example.com")
        forgot.findViewById<View>(R.id.done).performClick()
        waitUntil { forgot.isFinishing }
        assertEquals("A password reset link has been sent to your email", ShadowToast.getTextOfLatestToast())
        // Only the two well-formed addresses reach the server, in order.
        assertEquals(listOf("nobody.at.all@projects.example-company.com", "ben@example.com"), server.calls.map { it.second["email"] })
    }

    /**
     * Sign-out asks in a dialog. Yes sends the device detail call with the user id, clears the
     * stored user and starts the splash with CLEAR_TASK. That new splash shows the login form
     * again.
     */
    @Test
    fun signOutFromProfileClearsTheUserAndReturnsToTheLoginForm() {
        val main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_profile
        val profile = main.supportFragmentManager.fragments.first { it is Profile }
        profile.requireView().findViewById<View>(R.id.logoutLay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.yes).performClick()
        waitUntil { main.isFinishing }
        assertEquals("1", server.calls.single { it.first == "adddevicedetail" }.second["user_id"])
        assertEquals("", pref(Preference_Constants.PREF_KEY_USER_ID))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        // Masking with the flag checks that CLEAR_TASK is set without demanding any exact set of
        // other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, next).setup().get()
        // After idling, a splash with no stored user must show the form.
        idleFor(1600)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.loginLay).visibility)
    }
}
