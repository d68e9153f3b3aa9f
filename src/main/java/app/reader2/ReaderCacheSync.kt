/*
 * Writes a book's reading progress to the repository while holding the app lock, preferring a
 * session position cached for the book over the given page. A key built from the position is
 * compared with the last key stored for the book, so repeated calls with the same position write
 * only once.
 */
package app.reader2

import java.util.concurrent.ConcurrentHashMap

internal suspend fun readerCacheSync(holder: AppHolder, bookId: Long, page: PageContent) {
    val app = holder.app

    // Holding the lock makes the compare, save and key update one step for any other code that
    // also takes app.lock.
    app.lock.lock()
    try {
        val sessionPositions = app.cache.sessionPositions as ConcurrentHashMap<Long, ReaderSessionPosition>
        var position = page

        // A position cached for this book takes precedence over the passed page.
        val persistedPosition = sessionPositions[bookId]
        if (persistedPosition != null) {
            position = PageContent(
                progress = persistedPosition.progress,
                locator = persistedPosition.locator,
                chapter = persistedPosition.chapter,
                currentPage = persistedPosition.currentPage,
                totalPages = persistedPosition.totalPages,
                chapterCurrentPage = persistedPosition.chapterCurrentPage,
                chapterTotalPages = persistedPosition.chapterTotalPages
            )
        }

        // Book 7 at progress 0.5, locator L, chapter C, page 10 of 300 gives the key
        // 7|0.5|L|C|10|300, so the chapter page fields never trigger a write.
        val stateKey = listOf<Any>(
            bookId,
            position.progress,
            position.locator,
            position.chapter,
            position.currentPage,
            position.totalPages
        ).joinToString("|")

        val savedPositionKeys = app.cache.savedPositionKeys as ConcurrentHashMap<Long, String>

        // Skip the write when nothing changed since the last saved state.
        if (stateKey != savedPositionKeys[bookId]) {
            app.bookRepository.saveReadingProgress(
                bookId = bookId,
                progress = position.progress,
                locator = position.locator,
                chapter = position.chapter,
                currentPage = position.currentPage,
                totalPages = position.totalPages
            )

            // The key is recorded only after saveReadingProgress returns, so a save that throws
            // leaves the old key in place and the next call writes again.
            savedPositionKeys[bookId] = stateKey
        }
    } finally {
        app.lock.unlock()
    }
}
