package app.library.model

/** One reading_notes row: a note, quote or highlight at a position in a book. */
data class Note(
    @JvmField val id: Long,
    @JvmField val bookId: Long,
    @JvmField val cfi: String?,
    @JvmField val progress: Double,
    @JvmField val currentPage: Int,
    @JvmField val totalPages: Int,
    @JvmField val chapterTitle: String?,
    @JvmField val selectedText: String?,
    @JvmField val noteText: String,
    @JvmField val createdAt: Long,
    @JvmField val highlightColor: String?,
    @JvmField val kind: String,
)
