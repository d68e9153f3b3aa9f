package app.catalog

import app.library.model.QBooksBook
import app.reader2.AppHolder
import app.reader2.ReaderPreferences
import settings.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun SettingsFragment.searchForBook(
    query: String,
    type: String,
    firstCharFilter: String,
): Result<CatalogResult> {
    // Any exception, including one from app(), is returned as a failed Result instead of
    // being thrown.
    return runCatching {
        val catalog = app().catalog()
        withContext(Dispatchers.IO) {
            catalog.searchBooks(query)
        }
    }
}

suspend fun ReaderPreferences.saveFromHolder(holder: AppHolder) {
    // The state is read and saved under stateLock, so other stateLock holders cannot interleave
    // between the two.
    holder.app.stateLock.withLock {
        saveToDatabase(holder.app.settingsRepository)
    }
}
