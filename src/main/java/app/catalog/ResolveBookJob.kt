/*
 * Fills in a catalog book's missing details by searching the catalog at most once per cache key. A
 * lock-free check runs first, then the check repeats under resolveMutex, so concurrent callers
 * cannot search the same key twice. Because the key is marked as attempted before searching,
 * failed or empty searches are never retried.
 */
package app.catalog

import app.library.model.CatalogPage
import app.library.model.QBooksBook
import kotlinx.coroutines.sync.withLock

internal suspend fun resolveBook(
    book: QBooksBook,
    catalog: BookCatalog,
    force: Boolean,
): QBooksBook {
    val cache = catalog.resolveCache
    // A blank source counts as the current catalog.
    if (!book.catalogSource.isBlank() && book.catalogSource != catalog.settings.getQBooksUrl().trimEnd('/')) return book
    catalog.ensureCacheLoaded()
    val key = catalog.cacheKey(book.id)
    val cached = cache.get(key)
    val current = if (cached == null) book else catalog.mergeBooks(book, cached)
    if (!catalog.needsResolve(current, force)) return current
    // A key that was already attempted returns without taking the lock, even if the book is still
    // unresolved.
    if (cache.wasAttempted(key)) return current
    return catalog.resolveMutex.withLock {
        val latest = cache.get(key)
        val locked = if (latest == null) current else catalog.mergeBooks(current, latest)
        // This re-check is needed because another caller may have resolved or attempted the key
        // while this one waited for the lock.
        if (!catalog.needsResolve(locked, force) || cache.wasAttempted(key)) return@withLock locked
        cache.markAttempted(key)
        // The search uses the title, or the author when the title is blank.
        val terms =
            locked.title
                .ifBlank { locked.author }
                .trim()
        if (terms.isBlank()) return@withLock locked
        val resolved =
            when (val result = catalog.search(terms, limit = 20)) {
                is Success<*> -> catalog.findMatch(locked, (result.value as CatalogPage<QBooksBook>).books)
                else -> null
            }
        val updated = resolved?.let { catalog.mergeBooks(locked, it) } ?: locked
        // The result is cached even when no match was found.
        cache.put(key, updated)
        updated
    }
}
