/*
 * Item decoration for a vertical RecyclerView that reserves space under each row and paints the
 * drawable there, spanning the width between the list's side paddings.
 */
package com.pritario.app.helper

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the drawable below every row but the last of a vertical list.
 */
class DividerItemDecorator(private val mDivider: Drawable) : RecyclerView.ItemDecoration() {

    /**
     * Space is reserved under every row, including the last, so the final row keeps an empty gap
     * where no divider is drawn.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, mDivider.intrinsicHeight)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The position is compared with the adapter's item count, so only the true last item
            // is skipped, not just the last row on screen.
            if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            mDivider.setBounds(left, top, right, top + mDivider.intrinsicHeight)
            mDivider.draw(canvas)
        }
    }
}
