/*
 * Tests the profile tab, its change-password screen and the photo upload against the test server.
 * The server's recorded calls, each a call name paired with a parameter map, are the main evidence
 * of what the app sent. Helpers open the profile through the bottom bar and wait for the signed-in
 * email to be bound. They fire pull-to-refresh by calling the layout's private listener and fill
 * the three password fields in order. Because requests finish asynchronously, every test waits for
 * toasts, dialogs, log lines or server calls before it asserts.
 */
package com.pritario.app.pmsclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.test.ImagePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ProfileTest : AppTest() {
    /**
     * Set by openProfile; helpers and tests that run after it use it for activity shadows and the
     * fragment manager.
     */
    lateinit var main: MainActivity

    /**
     * requireView throws while the fragment has no view, so callers wait for profile.view first
     * where it may not exist yet.
     */
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)
    private fun text(f: Fragment, id: Int) = f.v<TextView>(id).text.toString()

    private fun openProfile(): Profile {
        main = startSignedIn()
        MainActivity.bottomBar.selectedItemId = R.id.navigation_profile
        // The fragment is taken as soon as the tab is switched; the wait below holds until its
        // view exists and the user's data is bound.
        val profile = main.supportFragmentManager.fragments.first { it is Profile } as Profile
        waitUntil { profile.view?.let { text(profile, R.id.emailTxt) } == "anna@example.com" }
        return profile
    }

    /** The photo shown is the one whose file the profile fetched from the server. */
    private fun waitForPhoto(accept: (String) -> Boolean) =
            waitUntil { server.calls.any { it.first == "file" && accept(it.second["name"]!!) } }

    /**
     * Runs a pull-to-refresh on the profile and returns only once the spinner has been cleared
     * again.
     */
    private fun refresh(profile: Profile) {
        val swipe = profile.v<SwipeRefreshLayout>(R.id.swipe_refreshlayout)
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The spinner is turned on first, so its turning off in the wait below shows the reload
        // has finished.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !swipe.isRefreshing }
    }

    /**
     * Checks the bound name fields, that the avatar file was fetched and that the unread badge
     * shows. It also checks that a refresh throws away unsaved edits in favour of the server's
     * values.
     */
    @Test
    fun profileShowsTheUserAndTheUnreadBadgeAndPullToRefreshReloadsIt() {
        val profile = openProfile()
        assertEquals(listOf("Anna", "Berg"), listOf(text(profile, R.id.firstname), text(profile, R.id.lastname)))
        waitForPhoto { it == "avatar.png" }
        assertEquals(View.VISIBLE, profile.v<View>(R.id.badge).visibility)
        val items = MainActivity.bottomBar.getChildAt(0) as BottomNavigationMenuView
        // Each bottom navigation item is a view group; the fifth item, at index 4, must hold
        // exactly one more child than the second, and that extra child is the unread badge.
        assertEquals((items.getChildAt(1) as ViewGroup).childCount + 1, (items.getChildAt(4) as ViewGroup).childCount)
        profile.v<EditText>(R.id.firstname).setText("Zed")
        refresh(profile)
        assertEquals("Anna", text(profile, R.id.firstname))
    }

    /**
     * Save is disabled for an empty last name but enabled for whitespace alone. Clicking it then
     * sets the field error, so blank names are caught at save time, not by the button state.
     */
    @Test
    fun anEditedNameIsSavedAndTheNextLoadShowsItButABlankNameIsRefused() {
        val profile = openProfile()
        val save = profile.v<TextView>(R.id.save)
        val first = profile.v<EditText>(R.id.firstname)
        val last = profile.v<EditText>(R.id.lastname)
        last.setText("")
        assertFalse(save.isEnabled)
        last.setText("  ")
        assertTrue(save.isEnabled)
        save.performClick()
        assertEquals("Invalid lastname", last.error)
        // The trailing space in the first name must be gone in the recorded request.
        first.setText("Annika ")
        last.setText("Berg")
        assertTrue(save.isEnabled)
        save.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Profile updated successful" }
        val sent = server.calls.single { it.first == "profileupdate" }.second
        // The user id comes from the stored sign-in; profile_image is empty here because no photo
        // was picked in this test.
        assertEquals(listOf("1", "Annika", "Berg", ""), listOf(sent["user_id"], sent["first_name"], sent["last_name"], sent["profile_image"]))
        // After the save, a refresh must bring back the saved name over the local edit, which
        // shows that the server kept it.
        first.setText("x")
        refresh(profile)
        assertEquals("Annika", first.text.toString())
    }

    /**
     * The click asks for both storage permissions, and the grant result then opens a chooser. The
     * picked image is uploaded by FileUploadService while a progress dialog shows, and the next
     * load fetches the uploaded file.
     */
    @Test
    fun aPickedPhotoIsUploadedOnceThePermissionIsGrantedAndShownOnTheNextLoad() {
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Denying first makes the click request the permissions instead of going straight to the
        // picker.
        shadowOf(app).denyPermissions(*perms)
        val profile = openProfile()
        profile.v<View>(R.id.uploadimg).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(perms.toList(), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*perms)
        // The grant is delivered by calling the activity's callback with the recorded request code
        // and both entries granted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        val png = File(app.cacheDir, "me.png")
        // Writes a real 30 by 20 PNG, 600 pixels filled row by row with a stride of 30, so the
        // picked URI points to a readable image.
        ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 30, 20, IntArray(600) { 0xCC2200 }, 0, 30) }, "png", png)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val upload = shadowOf(app).nextStartedService
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its start command is run to perform the upload.
        Robolectric.buildService(FileUploadService::class.java, upload).create().startCommand(0, 0)
        waitUntil { !dialog.isShowing }
        assertEquals("1", server.calls.single { it.first == "fileupload" }.second["user_id"])
        // The last segment of the stored upload path is the file name that the next profile load
        // must fetch.
        val uploaded = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_UPLOADEDPATH).substringAfterLast('/')
        refresh(profile)
        waitForPhoto { it == uploaded }
        server.stop() // a failed upload closes the dialog too
        // The picker result goes straight to the fragment; the permissions are already granted at
        // this point.
        profile.onActivityResult(ImagePicker.PICK_IMAGE_ID, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val failed = ShadowDialog.getLatestDialog()
        assertTrue(failed.isShowing)
        // The second upload also runs through a freshly built service created from the newly
        // recorded intent.
        Robolectric.buildService(FileUploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0)
        waitUntil { !failed.isShowing }
    }

    /**
     * The short idle lets the fragment transaction run before the change-password fragment is
     * looked up.
     */
    private fun changePassword(): ChangePassword {
        openProfile().v<View>(R.id.changePasswordLay).performClick()
        idleFor(100)
        return main.supportFragmentManager.fragments.first { it is ChangePassword } as ChangePassword
    }

    /**
     * Fills the old, new and confirm fields in that order, so callers must pass three texts.
     */
    private fun type(f: Fragment, vararg texts: String) =
            listOf(R.id.old_password, R.id.new_password, R.id.confirm_password).forEachIndexed { i, id -> f.v<EditText>(id).setText(texts[i]) }

    /**
     * After a successful change, clearing the stored preferences signs the user out. A fresh
     * splash login then tries the old password and the new one, and only the new one may get in.
     */
    @Test
    fun aChangedPasswordIsTheOnlyOneLoginTakesAfterwards() {
        val screen = changePassword()
        type(screen, "anna123", "anna4567", "anna4567")
        assertTrue(screen.v<View>(R.id.change).isEnabled)
        screen.v<View>(R.id.change).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Password changed successfully" }
        // Clearing the store removes the stored user, so the splash shows the login form.
        AppPreferences.clearAll(app)
        val splash = launchSplash()
        splash.findViewById<EditText>(R.id.email).setText("anna@example.com")
        for (password in listOf("anna123", "anna4567")) {
            splash.findViewById<EditText>(R.id.password).setText(password)
            splash.findViewById<View>(R.id.login).performClick()
            // The email field is enabled again once an attempt has been answered, so each pass
            // waits for that before the next try.
            waitUntil { splash.findViewById<View>(R.id.email).isEnabled }
        }
        // The second login shows no new toast, so the latest toast is still the rejection of the
        // old password.
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        waitUntil { splash.isFinishing }
    }

    /**
     * Short or mismatched new passwords keep the button disabled. A click still runs the checks
     * and sets field errors without any request reaching the server. A wrong old password does
     * reach the server, and its message is shown.
     */
    @Test
    fun changePasswordRefusesShortOrMismatchedPasswordsAndShowsAWrongOldPasswordMessage() {
        val screen = changePassword()
        type(screen, "anna123", "anna4", "anna4")
        val change = screen.v<View>(R.id.change)
        assertFalse(change.isEnabled)
        change.performClick()
        assertEquals("Password should be at least 6 characters", screen.v<EditText>(R.id.new_password).error)
        type(screen, "anna123", "anna4567", "anna4568")
        assertFalse(change.isEnabled)
        change.performClick()
        assertEquals("Password does not match", screen.v<EditText>(R.id.confirm_password).error)
        assertTrue(server.calls.none { it.first == "changepassword" })
        type(screen, "wrong12", "anna4567", "anna4567")
        change.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Old password is incorrect" }
    }

    /** The user leaves a screen before its save, change or reload is answered. */
    @Test
    fun answersArrivingAfterTheScreenWasLeftAreDropped() {
        // A save is sent and the change-password screen opened before the save is answered. Then,
        // with the server stopped, a change is sent and back is pressed, so the profile reloads.
        // The wait for two onFailure log entries covers those failed requests, whose screens have
        // been left or replaced by then.
        val profile = openProfile()
        val fm = main.supportFragmentManager
        profile.v<EditText>(R.id.firstname).setText("Annika")
        profile.v<View>(R.id.save).performClick()
        profile.v<View>(R.id.changePasswordLay).performClick()
        fm.executePendingTransactions()
        // The jsonResponse log entry marks that the save's answer has arrived while the profile is
        // no longer shown.
        waitUntil { ShadowLog.getLogsForTag("jsonResponse").any { it.msg.startsWith("updateProfile") } }
        val screen = fm.fragments.first { it is ChangePassword }
        type(screen, "anna123", "anna4567", "anna4567")
        // Stopping the server here makes every later request fail.
        server.stop()
        screen.v<View>(R.id.change).performClick()
        main.onBackPressed()
        fm.executePendingTransactions() // the profile shows again and reloads
        profile.v<View>(R.id.changePasswordLay).performClick()
        fm.executePendingTransactions()
        // The test ends once both failures have been logged.
        waitUntil { ShadowLog.getLogsForTag("onFailure").size == 2 }
    }
}
