/*
 * Pads the main screen for the system bars: the fragment container's top becomes a base plus the
 * top bar inset, and the bottom navigation gets fixed side and top padding with a base plus the
 * bottom inset. Bases come from the constructor, so repeated calls never stack.
 */
package app.ui.main

import android.view.View
import com.caldeno.app.ui.main.MainActivity

/**
 * Handles padding and insets for MainActivity elements.
 */
class MainWindowInsetsListener(
    private val activity: MainActivity,
    private val baseTopPadding: Int,
    private val leftPadding: Int,
    private val topPadding: Int,
    private val rightPadding: Int,
    private val baseBottomPadding: Int,
    private val bottomMargin: Int
) : androidx.core.view.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: androidx.core.view.WindowInsetsCompat): androidx.core.view.WindowInsetsCompat {
        val systemInsets = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())

        activity.binding.fragmentContainer.setPadding(
            activity.binding.fragmentContainer.paddingLeft,
            baseTopPadding + systemInsets.top,
            activity.binding.fragmentContainer.paddingRight,
            activity.binding.fragmentContainer.paddingBottom
        )

        activity.binding.bottomNavigation.setPadding(
            leftPadding,
            topPadding,
            rightPadding,
            baseBottomPadding + systemInsets.bottom
        )

        // The cast assumes the navigation sits in a ConstraintLayout; its bottom margin is reset
        // to the fixed value.
        val lp = activity.binding.bottomNavigation.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        lp.bottomMargin = bottomMargin
        activity.binding.bottomNavigation.layoutParams = lp

        return insets
    }
}
