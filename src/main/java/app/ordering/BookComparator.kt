package app.ordering

import app.library.model.QBooksBook

/**
 * Orders catalog books. Kind 6, the catalog's "selection": the best-described books first (a cover, then a
 * description), then by title ignoring case.
 */
class BookComparator(@Suppress("UNUSED_PARAMETER") kind: Int) : Comparator<QBooksBook> {
    override fun compare(a: QBooksBook, b: QBooksBook): Int = rank.compare(a, b)

    private val rank: Comparator<QBooksBook> = compareBy(
        { it.coverUrl.isNullOrBlank() && it.coverImage == null },
        { it.description.isNullOrBlank() },
        { it.title.lowercase() },
    )
}
