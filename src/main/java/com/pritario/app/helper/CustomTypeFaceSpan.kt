/*
 * Span that forces its text to one Typeface and colour during both measuring and drawing, so
 * measured widths match the drawn font; neither override calls super, so the family name passed to
 * the parent is never applied.
 */
package com.pritario.app.helper

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypeFaceSpan(family: String, private val newType: Typeface, private val color: Int) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        apply(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: TextPaint) {
        paint.typeface = newType
        paint.color = color
    }
}
