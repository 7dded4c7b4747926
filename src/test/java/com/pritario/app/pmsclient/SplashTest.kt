package com.pritario.app.pmsclient

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class SplashTest : AppTest() {

    @Test
    fun showsLoginFormAfterDelayWhenNoUserIsStored() {
        val splash = launchSplash()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.loginLay).visibility)
    }
}
