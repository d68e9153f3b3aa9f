package app.reader2

import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.sync.withLock

suspend fun loadReaderState(activity: ReaderActivity, bookId: Long) =
    activity.app.mutex.withLock {
        val services = activity.app.services()
        val book = services.databaseHelper.findBookById(bookId)
        val savedState = book
            ?.let { services.savedState(it.id) }
            ?: emptyList()
        val extra = book
            ?.let { services.extra(it.id) }
            ?: emptyList()
        Triple(book, savedState, extra)
    }
