package com.obrizo.swimin.helpers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the cells of a grid evenly: spacing (in px) goes between columns and between rows, none on
 * the outer edges. The column is taken as position % spanCount, so spanCount should match the
 * layout manager's span count.
 */
class GridItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view being removed has no position; it keeps no offsets.
        if (position == RecyclerView.NO_POSITION) {
            outRect.setEmpty()
            return
        }
        // spanCount must be positive; zero makes this division throw.
        val column = position % spanCount

        // Each column gives away the same total spacing, so all cells keep the same width.
        // Example: spacing 30, 2 columns -> column 0 gets right 15, column 1 gets left 15.
        outRect.left = column * spacing / spanCount
        // Example: spacing 30, 3 columns -> left/right of 0/20, 10/10 and 20/0, so each cell gives
        // up 20.
        outRect.right = spacing - (column + 1) * spacing / spanCount
        // Only rows after the first get a top gap
        outRect.top = if (position >= spanCount) spacing else 0
        outRect.bottom = 0
    }
}
