@file:JvmName("QBooksShelf")

package app.reader

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.catalog.Success
import app.catalog.fetchCoverBytes
import app.library.model.QBooksBook
import app.library.model.copy
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills the shelf's catalog strip (qbooks_home_section) with the first books of the configured catalog, then their covers.
 * The strip stays hidden while no catalog address is set; an empty or failed catalog shows its status card.
 */
fun BookshelfFragment.loadQBooksShelf(): Job = viewLifecycleOwner.lifecycleScope.launch {
    val app = this@loadQBooksShelf.app.value as CaldenoApplication
    if (app.settingsRepository.getQBooksUrl().isBlank()) return@launch
    val result = runCatching { app.qBooksService.searchBooksPage("", 12) }.getOrNull()
    if (binding == null) return@launch
    @Suppress("UNCHECKED_CAST")
    val books = (result as? Success<*>)?.value as? List<QBooksBook>
    when {
        books == null -> qBooksShelfAdapter.showStatus(getString(R.string.qbooks_home_error_title), getString(R.string.qbooks_home_error_subtitle))
        books.isEmpty() -> qBooksShelfAdapter.showStatus(getString(R.string.qbooks_home_empty_title), getString(R.string.qbooks_home_empty_subtitle))
        else -> qBooksShelfAdapter.showBooks(books)
    }
    binding?.qbooksHomeSection?.visibility = View.VISIBLE
    for (book in books.orEmpty()) {
        if (book.coverImage != null || book.coverUrl.isNullOrBlank()) continue
        val cover = withContext(Dispatchers.IO) { runCatching { app.qBooksService.fetchCoverBytes(book) }.getOrNull() } ?: continue
        if (binding == null) return@launch
        qBooksShelfAdapter.updateBook(book.copy(coverImage = cover))
    }
}
