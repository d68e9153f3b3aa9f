package app.catalog

import app.library.model.QBooksBook
import app.reader2.AppHolder
import app.reader2.ReaderPreferences
import settings.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads the cover of [book] while holding [feedGate].
 */
suspend fun BookCatalog.fetchCoverBytes(book: QBooksBook): ByteArray? {
    loadCredentials()
    feedGate.withLock {
        return fetchBytes(book.coverUrl)
    }
}

suspend fun SettingsFragment.searchForBook(
    query: String,
    type: String,
    firstCharFilter: String,
): Result<SearchResult> {
    // Any exception, including one from requireApp(), is returned as a failed Result instead of
    // being thrown.
    return runCatching {
        val catalog = requireApp().catalog()
        withContext(Dispatchers.IO) {
            catalog.searchBooks(query, type, firstCharFilter)
        }
    }
}

suspend fun ReaderPreferences.saveFromHolder(holder: AppHolder) {
    // The state is read and saved under stateLock, so other stateLock holders cannot interleave
    // between the two.
    holder.getApp().stateLock.withLock {
        saveToDatabase(holder.getApp().currentState())
    }
}
