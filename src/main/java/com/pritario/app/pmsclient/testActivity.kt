/*
 * Shows the test layout and plays a Lottie animation loaded from the asset "data.json" in a loop.
 */
package com.pritario.app.pmsclient

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import kotlinx.android.synthetic.main.test.*

class testActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test)
        loadingview.setAnimation("data.json")
        loadingview.playAnimation()
        loadingview.loop(true)
    }

    // Toggles the view. At progress 0, a 500 ms ValueAnimator drives progress from 0 to 1, so 250
    // ms in sets 0.5. At any other progress it snaps back to 0 without animating.
    private fun startCheckAnimation() {
        val animator      : ValueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(500)
        animator.addUpdateListener { animation ->
            loadingview.setProgress(animation.animatedValue as Float)
        }
        if(loadingview!!.getProgress() == 0f) {
            animator.start()
        } else {
            loadingview!!.setProgress(0f)
        }
    }

}
