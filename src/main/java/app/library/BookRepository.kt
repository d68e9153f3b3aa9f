package app.library

import android.content.ContentValues
import app.catalog.DatabaseHelper
import app.di.AppConfig
import app.library.model.Book
import app.library.model.Note
import app.library.model.ReadingBookmark
import app.library.model.ReadingProgress
import java.io.File
import java.io.InputStream

/**
 * The local library: the books table and its files, bookmarks, notes and reading progress. A book
 * downloaded from a catalog keeps the catalog's id (remote_id) and the catalog's address without its
 * trailing '/' (catalog_source), so it can be found again from the catalog.
 */
class BookRepository(
    @JvmField val databaseHelper: DatabaseHelper,
    @JvmField val files: BookFileStore,
    @JvmField val settings: AppConfig,
) {
    @JvmField val database: DatabaseHelper = databaseHelper

    /** The current catalog's source: the configured address without its trailing '/'. */
    fun currentCatalogDir(): String = settings.getQBooksUrl().trimEnd('/')

    fun getPath(): String = currentCatalogDir()

    /** Every book, the most recently read (then added) first. */
    fun listBooks(): List<Book> =
        databaseHelper.readableDatabase.query("books", null, null, null, null, null, "last_read DESC, date_added DESC, id DESC").use { c ->
            buildList { while (c.moveToNext()) add(DatabaseHelper.readBook(c)) }
        }

    fun findById(id: Long): Book? = databaseHelper.getBook(id)

    fun findBookByRemoteId(remoteId: String, catalogSource: String?): Book? =
        databaseHelper.readableDatabase.query(
            "books", null, "remote_id = ? AND catalog_source = ?", arrayOf(remoteId, catalogSource.orEmpty()),
            null, null, null, "1",
        ).use { c -> if (c.moveToFirst()) DatabaseHelper.readBook(c) else null }

    fun findByOriginalId(originalId: String, catalogDir: String?): Book? = findBookByRemoteId(originalId, catalogDir)

    /** Copies a book file into the library, reads its title, author and cover, and adds its row. */
    fun importBook(source: File, fileName: String, originalId: String?, cover: ByteArray?, catalogDir: String?): Book =
        source.inputStream().use { addBook(it, fileName, originalId, cover, catalogDir) }

    fun addBook(input: InputStream, fileName: String, originalId: String? = null, cover: ByteArray? = null, catalogDir: String? = null): Book {
        val format = fileName.substringAfterLast('.', "").lowercase()
        require(format == "epub" || format == "fb2") { "Поддерживаются только файлы EPUB и FB2" }
        val file = files.save(input, fileName)
        try {
            val meta = BookMetadata.read(file, format)
            val title = meta.title ?: fileName.substringBeforeLast('.')
            val book = Book(
                0, title, meta.author ?: "Неизвестный автор", file.absolutePath, file.name, format, cover ?: meta.cover,
                0.0, null, null, null, System.currentTimeMillis(), 0, 0, 0,
                originalId, if (originalId == null) null else catalogDir?.trimEnd('/'),
            )
            return databaseHelper.getBook(databaseHelper.saveBook(book))!!
        } catch (e: Exception) {
            file.delete()
            throw e
        }
    }

    fun updateBook(book: Book) {
        databaseHelper.saveBook(book)
    }

    /** Removes the book's row, its bookmarks, notes and progress history, and its file. */
    fun deleteBook(book: Book) {
        val db = databaseHelper.writableDatabase
        val args = arrayOf(book.id.toString())
        db.beginTransaction()
        try {
            for (table in listOf("reading_progress", "reading_bookmarks", "reading_notes")) db.delete(table, "book_id = ?", args)
            db.delete("books", "id = ?", args)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        files.delete(book.filePath)
    }

    fun getBookmarks(bookId: Long): List<ReadingBookmark> =
        databaseHelper.readableDatabase.query(
            "reading_bookmarks", null, "book_id = ?", arrayOf(bookId.toString()), null, null, "created_at DESC",
        ).use { c -> buildList { while (c.moveToNext()) add(DatabaseHelper.readBookmark(c)) } }

    fun getNotes(bookId: Long): List<Note> =
        databaseHelper.readableDatabase.query(
            "reading_notes", null, "book_id = ?", arrayOf(bookId.toString()), null, null, "created_at DESC",
        ).use { c -> buildList { while (c.moveToNext()) add(DatabaseHelper.readNote(c)) } }

    /** Stores the position on the book's row (and marks it read now) and adds it to the progress history. */
    fun saveReadingProgress(bookId: Long, progress: Double, locator: String?, chapter: String?, currentPage: Int, totalPages: Int) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("reading_progress", progress)
            put("last_cfi", locator)
            put("last_chapter", chapter)
            put("current_page", currentPage)
            put("total_pages", totalPages)
            put("last_read", now)
        }
        databaseHelper.writableDatabase.update("books", values, "id = ?", arrayOf(bookId.toString()))
        databaseHelper.saveReadingProgress(ReadingProgress(bookId, locator, progress, currentPage, chapter, now))
    }
}
