/*
 * Loads catalog books for a fragment and refreshes one book and its cover, running service calls
 * on Dispatchers.IO. Both adapter updates in refreshBook recheck binding and requestId after
 * suspending, so stale results are dropped.
 */
package app.catalog

import app.bookdetail.QBooksFragment
import app.library.model.CatalogPage
import app.library.model.QBooksBook
import app.library.model.copy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun QBooksFragment.loadPageBooks(
    pageSize: Int,
    sourceId: String?,
    query: String,
): List<QBooksBook> {
    val catalog = app.qBooksService
    return withContext(Dispatchers.IO) {
        catalog.fetchBooksJson(query, pageSize, 20)
    }
}

/**
 * Refreshes [book] and its cover; the adapter is only updated while the view
 * exists and [generation] is still the fragment's current load.
 */
suspend fun QBooksFragment.refreshBook(
    book: QBooksBook,
    generation: Int,
) {
    val catalog = app.qBooksService
    val refreshed = withContext(Dispatchers.IO) {
        resolveBook(book, catalog, false)
    }
    // Checked after the IO switch because the view or current load may have changed meanwhile; an
    // equal book skips the update.
    if (binding != null && generation == requestId && refreshed != book) {
        booksAdapter.updateBook(refreshed)
    }
    // Cover bytes are fetched only when missing and a non-blank URL exists; otherwise existing
    // bytes, possibly null, are reused.
    val coverBytes = if (refreshed.coverImage == null && !refreshed.coverUrl.isNullOrBlank()) {
        val coverSource = app.qBooksService
        withContext(Dispatchers.IO) {
            coverSource.fetchCoverBytes(refreshed)
        }
    } else {
        refreshed.coverImage
    }
    if (coverBytes != null && binding != null && generation == requestId) {
        booksAdapter.updateBook(refreshed.copy(coverImage = coverBytes))
    }
}
