package app.catalog

import app.bookdetail.QBooksFragment
import app.library.model.CatalogPage
import app.library.model.QBooksBook
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun BookCatalog.loadCachedPage(
    pageSize: Int,
    limit: Int,
    sourceId: String?,
    query: String,
): CachedPageHit? {
    loadCredentials()
    val cache = diskCache
    val cacheKey = buildPageCacheKey(pageSize, sourceId, query)
    // A cache file that cannot be parsed is deleted and treated as a miss.
    val cached = synchronized(cache.lock) {
        val file = File(cache.directory, PageDiskCache.hashKey(cacheKey).plus(".json"))
        if (!file.isFile) {
            null
        } else {
            runCatching {
                val json = JSONObject(file.readText(Charsets.UTF_8))
                val array = json.optJSONArray("books") ?: JSONArray()
                val books = buildList {
                    for (i in 0 until array.length()) {
                        // Non-object entries and books that parseBook rejects are skipped; only an
                        // exception discards the whole file.
                        val item = array.optJSONObject(i) ?: continue
                        val parsed = PageDiskCache.parseBook(item)
                        if (parsed != null) {
                            add(parsed)
                        }
                    }
                }
                // The file is touched before savedAtMillis is read, so a file without that field
                // reports the current time.
                file.setLastModified(System.currentTimeMillis())
                CachedPageHit(
                    CatalogPage(books, PageDiskCache.optString(json, "nextPageUrl")),
                    json.optLong("savedAtMillis", file.lastModified()),
                )
            }.getOrElse {
                file.delete()
                null
            }
        }
    } ?: return null
    val page = cached.page
    // A limit of zero or less still returns the first book; every book gets the current server URL
    // with trailing slashes removed.
    val books = page.books.take(limit.coerceAtLeast(1)).map { book ->
        book.copy(serverUrl = settings.serverUrl().trimEnd('/'))
    }
    return CachedPageHit(CatalogPage(books, page.nextPageUrl), cached.savedAtMillis)
}

suspend fun QBooksFragment.loadPageBooks(
    pageSize: Int,
    sourceId: String?,
    query: String,
): List<QBooksBook> {
    val catalog = requireApp().catalog()
    return withContext(Dispatchers.IO) {
        catalog.fetchBooksJson(pageSize, 20, sourceId, query)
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
    val catalog = requireApp().catalog()
    val refreshed = withContext(Dispatchers.IO) {
        catalog.findMatchingBook(book, false)
    }
    // A result from an older load generation or a destroyed view is dropped, and an unchanged book
    // is not sent again.
    if (binding != null && generation == loadGeneration && refreshed != book) {
        booksAdapter.updateBook(refreshed)
    }
    val coverBytes = if (refreshed.coverImage == null && !refreshed.coverUrl.isNullOrBlank()) {
        val coverSource = requireApp().catalog()
        withContext(Dispatchers.IO) {
            coverSource.fetchCoverBytes(refreshed)
        }
    } else {
        refreshed.coverImage
    }
    // Checked again because the view or generation may have changed while the cover was fetched.
    if (coverBytes != null && binding != null && generation == loadGeneration) {
        booksAdapter.updateBook(refreshed.copy(coverImage = coverBytes))
    }
}
