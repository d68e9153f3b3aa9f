package app.library.model

/** Kotlin callers' named-argument copy of a catalog book; unnamed fields keep their values. */
fun QBooksBook.copy(
    title: String = this.title,
    author: String = this.author,
    shareUrl: String? = this.shareUrl,
    coverUrl: String? = this.coverUrl,
    coverImage: ByteArray? = this.coverImage,
    description: String? = this.description,
    language: String? = this.language,
    publisher: String? = this.publisher,
    published: String? = this.published,
    catalogSource: String = this.catalogSource,
): QBooksBook = QBooksBook.copy(this, title, author, shareUrl, coverUrl, coverImage, description, language, publisher, published, catalogSource, 0)

/** Kotlin callers' named-argument copy of a library book ([cover] is its cover image). */
fun Book.copy(
    title: String = this.title,
    author: String = this.author,
    cover: ByteArray? = this.coverImage,
    remoteId: String? = this.remoteId,
    catalogSource: String? = this.catalogSource,
): Book = Book.copy(this, title, author, cover, remoteId, catalogSource, 0)

/** Kotlin callers' named-argument form of the catalog book constructor; a new book has no cover bytes and no source yet. */
fun QBooksBook(
    id: String,
    title: String,
    author: String,
    format: String,
    downloadUrl: String,
    shareUrl: String? = null,
    coverUrl: String? = null,
    description: String? = null,
    language: String? = null,
    publisher: String? = null,
    published: String? = null,
    catalogSource: String = "",
): QBooksBook = QBooksBook(id, title, author, format, downloadUrl, shareUrl, coverUrl, null, description, language, publisher, published, catalogSource)
