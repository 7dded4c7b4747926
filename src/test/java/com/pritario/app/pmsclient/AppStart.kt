/*
 * Launches the splash screen against the StubServer and prints the server URL, the hints of the
 * two input fields and every visible non-blank text, as a readable dump of the first screen; it
 * asserts nothing.
 */
package com.pritario.app.pmsclient

import com.google.android.material.textfield.TextInputLayout
import org.junit.Test

/** The start: `mvn -B test -Dtest=AppStart` runs the app as its host does and prints its first screen. */
class AppStart : AppTest() {

    @Test
    fun start() {
        println("Stand-in server: " + server.baseUrl)
        val splash = launchSplash()
        println("First screen (" + splash.javaClass.simpleName + "):")
        for (id in intArrayOf(R.id.emailLay, R.id.passwordLay)) println("  [" + splash.findViewById<TextInputLayout>(id).hint + "]")
        texts(splash.window.decorView).filter { it.isNotBlank() }.forEach { println("  " + it) }
    }
}
