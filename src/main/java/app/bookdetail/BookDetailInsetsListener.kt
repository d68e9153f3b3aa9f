/*
 * Keeps the book detail screen's top controls and bottom content clear of the system bars whenever
 * window insets are dispatched. The constructor takes the base margins and paddings from the
 * layout. Each call adds the current bar sizes to them for the title, share button, back button,
 * controls and panel.
 */
package app.bookdetail

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.caldeno.app.ui.qbooks.BookDetailActivity

/**
 * Moves the top controls below the system bars and pads the bottom content above them.
 */
class BookDetailInsetsListener(
    private val activity: BookDetailActivity,
    private val linearBottomPadding: Int,
    private val scrollBottomPadding: Int,
    private val headerTopMargin: Int,
    private val shareButtonTopMargin: Int,
    private val backButtonTopMargin: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Status, navigation and caption bars
        val inset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val bottom = inset.bottom
        val top = inset.top
        val binding = activity.binding
        val headerTitle = binding.title
        val headerTitleParams = headerTitle.layoutParams as FrameLayout.LayoutParams
        // Adding to the stored base rather than to the current margin keeps repeated inset passes
        // from stacking: with headerTopMargin 16 and a 24 px status bar the margin is 40 on every
        // call.
        headerTitleParams.topMargin = headerTopMargin + top
        // Assigning the params back is what makes the view pick up the new margin and request a
        // layout.
        headerTitle.layoutParams = headerTitleParams
        val shareButton = binding.shareButton
        val shareButtonParams = shareButton.layoutParams as FrameLayout.LayoutParams
        shareButtonParams.topMargin = shareButtonTopMargin + top
        shareButton.layoutParams = shareButtonParams
        val backButton = binding.backButton
        val backButtonParams = backButton.layoutParams as FrameLayout.LayoutParams
        backButtonParams.topMargin = backButtonTopMargin + top
        backButton.layoutParams = backButtonParams
        val controls = binding.controls
        controls.setPadding(controls.paddingLeft, controls.paddingTop, controls.paddingRight, linearBottomPadding + bottom)
        val panel = binding.panel
        panel.setPadding(panel.paddingLeft, panel.paddingTop, panel.paddingRight, bottom + scrollBottomPadding)
        // Returning the insets unconsumed lets child views still receive them.
        return insets
    }
}
