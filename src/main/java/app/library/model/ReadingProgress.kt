package app.library.model

/** One reading_progress history row. */
data class ReadingProgress(
    @JvmField val bookId: Long,
    @JvmField val cfi: String?,
    @JvmField val progress: Double,
    @JvmField val currentPage: Int,
    @JvmField val chapterTitle: String?,
    @JvmField val timestamp: Long,
)
