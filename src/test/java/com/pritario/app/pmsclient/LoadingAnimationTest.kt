/*
 * Starts the test activity under Robolectric and checks its Lottie loading view. The view must
 * load a composition, keep playing and be set to repeat forever.
 */
package com.pritario.app.pmsclient

import android.animation.ValueAnimator
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoadingAnimationTest : AppTest() {

    @Test
    fun startedActivityPlaysTheLoadingAnimationInALoop() {
        val view = Robolectric.buildActivity(testActivity::class.java).setup().get().findViewById<LottieAnimationView>(R.id.loadingview)
        // The composition starts out null and is set once the animation has loaded, so the checks
        // below wait for it first.
        waitUntil { view.composition != null }
        idleFor(5000)
        assertEquals(100, view.composition!!.bounds.width())
        // After five seconds of idling the progress must be past 0.9, which shows playback keeps
        // advancing.
        assertTrue(view.progress > 0.9f)
        // Robolectric caps an infinite repeat; the requested count stays readable.
        val animator = LottieDrawable::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(view.drawable) as ValueAnimator
        // The drawable's animator is private, so it is read by reflection to let Robolectric's
        // shadow report the repeat count that was asked for.
        assertEquals(ValueAnimator.INFINITE, shadowOf(animator).actualRepeatCount)
    }
}
