/*
 * Gives each item of a RecyclerView its offsets and draws one separator bar below the visible
 * children. getItemOffsets leaves a right gap between items and a bottom band of spacing plus
 * inset plus thickness. onDraw paints the bar into that band, placed by the lowest bottom edge and
 * the rightmost right edge it finds among the children on each pass. Both paints are built once in
 * the constructor and reused on every draw, the shadow first so the fill covers its upper part.
 */
package app.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caldeno.app.R

/** Draws a rounded separator bar with a shadow below the list items. */
class PageSeparatorDecoration : RecyclerView.ItemDecoration {
    private val fillPaint: Paint
    private val shadowPaint: Paint
    private val spacing: Int
    private val thickness: Int
    private val inset: Int

    constructor(context: Context, spacing: Int, inset: Int, thickness: Int) : super() {
        this.spacing = spacing
        this.inset = inset
        this.thickness = thickness
        this.fillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = context.getColor(R.color.night_wood)
            }
        this.shadowPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = context.getColor(R.color.night_wood_dark)
                // 140 of 255 makes the shadow partly transparent.
                alpha = 140
            }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        val itemCount = state.itemCount
        val limit = itemCount - 1

        // Only items before the last get the right gap: with 3 items, positions 0 and 1 get
        // spacing and position 2 gets 0.
        if (position < limit) {
            outRect.right = spacing
        } else {
            outRect.right = 0
        }

        // The band must hold the bar and its shadow: with spacing 16, inset 8 and thickness 4,
        // each item reserves 28 pixels below it.
        val separatorBlock = spacing + inset + thickness
        outRect.bottom = separatorBlock
    }

    override fun onDraw(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        var maxBottom = 0
        var maxRight = 0
        var left = parent.paddingLeft
        var right = parent.width - parent.paddingRight.toFloat()

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            val bottomEdge = child.bottom + layoutParams.bottomMargin
            maxBottom = maxOf(maxBottom, bottomEdge)

            val rightEdge = child.right + layoutParams.rightMargin
            maxRight = maxOf(maxRight, rightEdge)
        }

        // When no child has a positive bottom edge there is nothing for the bar to sit under, so
        // nothing is drawn.
        if (maxBottom == 0) {
            return
        }

        // The bar ends half a thickness past the rightmost child, but only if that stays inside
        // the right padding: with thickness 8 and maxRight 500 it ends at 504.
        val adjustRight = maxRight + thickness / 2f
        if (adjustRight <= right) right = adjustRight

        // This keeps the bar at least one thickness wide even when the children end close to the
        // left padding.
        val anchorLeft = left + thickness.toFloat()
        if (right < anchorLeft) {
            right = anchorLeft
        }
        val safeLeft = left.toFloat()
        val safeRight = right

        val shadowTop = maxBottom + inset / 2
        val barTop = shadowTop.toFloat()
        val barBottom = (shadowTop + thickness).toFloat()
        val radiusOffset = thickness / 2f
        val cornerRadius = radiusOffset

        // The shadow is the same rounded bar moved down by half its thickness and drawn first, so
        // only its lower strip shows below the fill.
        canvas.drawRoundRect(
            safeLeft,
            radiusOffset + barTop,
            safeRight,
            radiusOffset + barBottom,
            cornerRadius,
            cornerRadius,
            shadowPaint
        )
        canvas.drawRoundRect(safeLeft, barTop, safeRight, barBottom, cornerRadius, cornerRadius, fillPaint)
    }
}
