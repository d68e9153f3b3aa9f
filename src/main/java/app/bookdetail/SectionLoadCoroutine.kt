/*
 * Opens a catalog section chosen by position from a list of navigation entries, passing its title
 * and URL to loadCatalog. The class wraps that call as a suspend function taking a CoroutineScope,
 * so it can run as a coroutine body. Failures other than cancellation end in an error dialog.
 */
package app.bookdetail

import app.catalog.OpdsNavigationEntry
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal suspend fun QBooksFragment.loadSection(sections: List<OpdsNavigationEntry>, position: Int) {
        try {
            loadCatalog(sections[position].title, sections[position].url, null)
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            showErrorDialog("Не удалось открыть раздел: " + e.message)
        }
    }

/**
 * Opens the section the user picked in the list of a catalog level (AudioBookDialogListener kind 2).
 */
class SectionLoadCoroutine(
    private val fragment: QBooksFragment,
    private val sections: List<OpdsNavigationEntry>,
    private val position: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.loadSection(sections, position)
}
