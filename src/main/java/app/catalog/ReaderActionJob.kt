/*
 * Suspend helpers that run blocking work on Dispatchers.IO and apply the results in the caller's
 * context. They fill in a library book's missing title, author or cover from the catalog, toggle a
 * reader bookmark and refresh the reader's lists, and test a catalog server connection and show
 * the outcome in settings.
 */
package app.catalog

import android.graphics.Color
import android.view.View
import android.widget.Toast
import app.library.model.Book
import app.library.model.QBooksBook
import app.library.model.copy
import app.library.model.ReadingBookmark
import com.caldeno.app.R
import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.SettingsFragment

/**
 * The book is returned unchanged when it belongs to another catalog, or when its title, author and
 * cover are all present. Otherwise a catalog entry is built, merged with any cached resolution,
 * resolved without forcing, and only the missing fields are copied back.
 */
internal suspend fun enrichBook(
    book: Book,
    catalog: BookCatalog,
): Book {
    val sourceUrl = book.catalogSource
    val remoteId = book.remoteId
    val author = book.author
    val title = book.title
    // Only books of the current catalog are looked up.
    if (sourceUrl != null && sourceUrl != catalog.settings.getQBooksUrl().trimEnd('/')) return book
    if (!title.isBlank() && !catalog.isUnknownAuthor(author) && book.coverImage != null) return book
    catalog.ensureCacheLoaded()
    // A book without a remote id gets a synthetic id built from its file path and title, for
    // example "local:/books/a.epub:Title".
    var entry = QBooksBook(remoteId ?: "local:${book.filePath}:$title", title, author, book.format, "")
    if (remoteId != null) {
        catalog.resolveCache.get(catalog.cacheKey(remoteId))?.let { entry = catalog.mergeBooks(entry, it) }
    }
    entry = withContext(Dispatchers.IO) { resolveBook(entry, catalog, false) }
    val cover =
        book.coverImage ?: entry.coverImage ?: withContext(Dispatchers.IO) { catalog.downloadCover(entry) }
    // If resolution found nothing, the entry still holds the book's own title and author.
    return book.copy(
        title = if (book.title.isBlank()) entry.title else book.title,
        author = if (catalog.isUnknownAuthor(book.author)) entry.author else book.author,
        cover = cover,
    )
}

/**
 * A null bookmark means a new one is saved, and a non-null one means it is removed. The toast text
 * follows the same choice.
 */
internal suspend fun readerAction(
    activity: ReaderActivity,
    bookmark: ReadingBookmark?,
    book: Book,
) {
    val bookmarks =
        withContext(Dispatchers.IO) {
            activity.toggleBookmark(bookmark, book)
        }
    activity.bookmarks = bookmarks
    activity.refreshLists()
    Toast
        .makeText(
            activity,
            if (bookmark == null) "Закладка сохранена" else "Закладка удалена",
            Toast.LENGTH_SHORT,
        ).show()
}

/**
 * runCatching separates thrown exceptions from the service's own Success or Failure result. In
 * every case the progress indicator is hidden first.
 */
internal suspend fun checkConnection(
    settings: SettingsFragment,
    baseUrl: String,
    username: String,
    password: String,
) {
    val connectionResult =
        withContext(Dispatchers.IO) {
            runCatching { settings.app().qBooksService.checkConnection(baseUrl, username, password) }
        }
    // binding!! throws if the settings view has already been released.
    with(settings.binding!!) {
        connectionProgress.visibility = View.GONE
        connectionResult.onSuccess { result ->
            when (result) {
                is Success<*> -> {
                    // The pending flag is cleared only on success. A Failure result leaves it set.
                    settings.setConnectionPending(false)
                    settings.showConnectionStatus(
                        settings.getString(R.string.settings_connection_success),
                        Color.parseColor("#2F7D5A"),
                    )
                }
                is Failure ->
                    settings.showConnectionStatus(
                        result.message,
                        Color.parseColor("#B64932"),
                    )
            }
        }
        connectionResult.exceptionOrNull()?.let {
            // Exceptions are shown with the settings error prefix, or with "Unknown error" when
            // the exception has no message.
            settings.showConnectionStatus(
                settings.getString(R.string.settings_error_prefix, it.message ?: "Unknown error"),
                Color.parseColor("#B64932"),
            )
        }
    }
}
