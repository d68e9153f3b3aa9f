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
    private val buttonTopMargin: Int,
    private val imageTopMargin: Int
) : OnApplyWindowInsetsListener {
    /**
     * Each margin is set to its base value plus the inset, not added to the current margin, so
     * repeated inset dispatches do not add up.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // 7: status, navigation and caption bars
        val inset = insets.getInsets(7)
        val bottom = inset.bottom
        val top = inset.top
        val binding = activity.binding
        val textView = binding.title
        val textViewParams = textView.layoutParams as FrameLayout.LayoutParams
        textViewParams.topMargin = headerTopMargin + top
        // Assigning the params back requests a new layout; changing the fields alone does not.
        textView.layoutParams = textViewParams
        val imageButton = binding.seekBar
        val imageButtonParams = imageButton.layoutParams as FrameLayout.LayoutParams
        imageButtonParams.topMargin = buttonTopMargin + top
        imageButton.layoutParams = imageButtonParams
        val imageButton2 = binding.previousButton
        val imageButton2Params = imageButton2.layoutParams as FrameLayout.LayoutParams
        imageButton2Params.topMargin = imageTopMargin + top
        imageButton2.layoutParams = imageButton2Params
        val linearLayout = binding.controls
        // Left, top and right padding stay as they are; only the bottom padding is recomputed.
        linearLayout.setPadding(linearLayout.paddingLeft, linearLayout.paddingTop, linearLayout.paddingRight, linearBottomPadding + bottom)
        val nestedScrollView = binding.panel
        nestedScrollView.setPadding(nestedScrollView.paddingLeft, nestedScrollView.paddingTop, nestedScrollView.paddingRight, bottom + scrollBottomPadding)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
