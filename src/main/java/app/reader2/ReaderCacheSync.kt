package app.reader2

import java.util.concurrent.ConcurrentHashMap

internal suspend fun readerCacheSync(holder: AppHolder, bookId: Long, page: PageContent) {
    val app = holder.app

    // The lock is held across compare, save and cache update, so callers sharing app.lock cannot
    // interleave.
    app.lock.lock()
    try {
        val secondary = app.cache.sessionPositions as ConcurrentHashMap<Long, ReaderSessionPosition>
        var pageVar = page

        // A position cached for this book takes precedence over the passed page.
        val persistedPosition = secondary[bookId]
        if (persistedPosition != null) {
            pageVar = PageContent(
                progress = persistedPosition.progress,
                locator = persistedPosition.locator,
                chapter = persistedPosition.chapter,
                currentPage = persistedPosition.currentPage,
                totalPages = persistedPosition.totalPages,
                chapterCurrentPage = persistedPosition.chapterCurrentPage,
                chapterTotalPages = persistedPosition.chapterTotalPages
            )
        }

        // The fields are joined with "|", for example book 7, progress 0.5, page 10 of 40 gives
        // "7|0.5|<locator>|<chapter>|10|40". Chapter page counts are excluded, so a change to only
        // those is not saved.
        val v = listOf<Any>(
            bookId,
            pageVar.progress,
            pageVar.locator,
            pageVar.chapter,
            pageVar.currentPage,
            pageVar.totalPages
        ).joinToString("|")

        val tertiary = app.cache.savedPositionKeys as ConcurrentHashMap<Long, String>

        // Skip the write when nothing changed since the last saved state.
        if (v != tertiary[bookId]) {
            app.bookRepository.saveReadingProgress(
                bookId = bookId,
                progress = pageVar.progress,
                locator = pageVar.locator,
                chapter = pageVar.chapter,
                currentPage = pageVar.currentPage,
                totalPages = pageVar.totalPages
            )

            // The key is recorded only after the save returns, so a throwing save leaves it unset
            // and the next call writes again.
            tertiary[bookId] = v
        }
    } finally {
        app.lock.unlock()
    }
}
