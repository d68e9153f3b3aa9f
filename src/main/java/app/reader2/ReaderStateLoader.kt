/*
 * While holding the app's mutex, finds a book by id and loads its bookmarks and notes into a
 * Triple; an unknown id gives null with two empty lists.
 */
package app.reader2

import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.sync.withLock

suspend fun loadReaderState(activity: ReaderActivity, bookId: Long) =
    activity.app.mutex.withLock {
        val services = activity.app.services()
        val book = services.findById(bookId)
        val bookmarks = book
            ?.let { services.getBookmarks(it.id) }
            ?: emptyList()
        val notes = book
            ?.let { services.getNotes(it.id) }
            ?: emptyList()
        Triple(book, bookmarks, notes)
    }
