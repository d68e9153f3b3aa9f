package app.reader2

/** The reading position under the name the Kotlin code uses. */
typealias PageContent = ReaderPosition

/**
 * Builds a position with Kotlin named arguments, which the Java constructor cannot take; the
 * chapter page counts default to 1. The last parameter only keeps this function apart from that
 * constructor.
 */
fun PageContent(
    progress: Double,
    locator: String?,
    chapter: String?,
    currentPage: Int,
    totalPages: Int,
    chapterCurrentPage: Int = 1,
    chapterTotalPages: Int = 1,
    @Suppress("UNUSED_PARAMETER") kotlinOnly: Unit = Unit,
): ReaderPosition = ReaderPosition(progress, locator, chapter, currentPage, totalPages, chapterCurrentPage, chapterTotalPages)
