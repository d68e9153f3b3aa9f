package app.reader2

import android.view.ViewConfiguration
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.ui.reader.ReaderActivity

/**
 * id selects what invoke returns. Ids 1, 3 and any other value build a new object on every call,
 * and anything not 0 to 3 yields an ActivityHolder.
 */
class ReaderDependencyFactory(val activity: ReaderActivity, val id: Int) : Function0<Any> {
    override fun invoke(): Any {
        return when (id) {
            0 -> {
                activity.application as CaldenoApplication
            }

            1 -> {
                ReaderLayoutCache(activity)
            }

            2 -> {
                // scaledTouchSlop is already in pixels for this display and is returned as a
                // Float.
                ViewConfiguration.get(activity)
                    .scaledTouchSlop.toFloat()
            }

            3 -> {
                AppHolder(activity.caldenoApp)
            }

            else -> {
                ActivityHolder(activity)
            }
        }
    }
}
