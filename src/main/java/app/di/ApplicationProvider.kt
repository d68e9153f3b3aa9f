/*
 * Resolves an app-level object from the component it is given, where kind names that component's
 * type. Kind 0 builds an AudiobookApi on the application. Kinds 1 to 6 and any other value return
 * the application, reached through an activity or through a fragment's activity.
 */
package app.di

import android.content.ComponentCallbacks
import com.caldeno.app.CaldenoApplication
import app.audiobook.background.AudiobookApi
import app.books.HomeFragment
import app.bookdetail.QBooksFragment
import app.reader.BookshelfFragment
import settings.SettingsFragment
import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity
import com.caldeno.app.ui.main.MainActivity
import com.caldeno.app.ui.qbooks.BookDetailActivity

class ApplicationProvider(private val context: ComponentCallbacks, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> AudiobookApi(context as CaldenoApplication)
            1 -> {
                val activity = context as AudioBookPlayerActivity
                activity.application as CaldenoApplication
            }
            2 -> (context as BookshelfFragment).requireActivity().application as CaldenoApplication
            3 -> (context as HomeFragment).requireActivity().application as CaldenoApplication
            4 -> {
                val activity = context as MainActivity
                activity.application as CaldenoApplication
            }
            5 -> {
                val activity = context as BookDetailActivity
                activity.application as CaldenoApplication
            }
            6 -> (context as QBooksFragment).requireActivity().application as CaldenoApplication
            else -> (context as SettingsFragment).requireActivity().application as CaldenoApplication
        }
    }
}
