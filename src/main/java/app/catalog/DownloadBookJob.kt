/*
 * Downloads a catalog book into the local library unless the repository already holds a copy with
 * the same original id in the same catalog directory. Progress, completion and failure are all
 * reported through the tracker under bookKey. A new book is downloaded on the IO dispatcher,
 * imported under a sanitized file name, and its temporary file is deleted afterwards. Every error,
 * including cancellation, is recorded as an error state and then rethrown to the caller.
 */
package app.catalog

import app.library.model.Book
import app.library.model.QBooksBook
import downloads.DownloadTracker
import java.io.IOException
import java.util.regex.Pattern
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun downloadBook(
    tracker: DownloadTracker,
    bookKey: String,
    originalBook: QBooksBook,
    catalogDir: String,
): Book {
    // The running state is published before the lookup, so it shows even when an existing copy is
    // returned at once.
    tracker.updateDownloadState(bookKey, DownloadState(running = true))
    try {
        val repository = tracker.repository
        val book =
            repository.findByOriginalId(originalBook.id, catalogDir) ?: run {
                // error() throws IllegalStateException, which the generic catch below records as
                // the error state.
                if (catalogDir != repository.currentCatalogDir()) error("Каталог изменился. Откройте книгу в исходном каталоге.")
                val downloaded =
                    when (
                        val result =
                            withContext(Dispatchers.IO) {
                                // Each progress callback replaces the whole state, so running must
                                // be set again on every update.
                                tracker.catalog.download(originalBook, tracker.downloadDir) { progress ->
                                    tracker.updateDownloadState(bookKey, DownloadState(progress = progress, running = true))
                                }
                            }
                    ) {
                        is Success<*> -> result.value as java.io.File
                        else -> throw IOException((result as Failure).message)
                    }
                // The finally deletes the temporary download whether the import succeeds, fails,
                // or is skipped by cancellation.
                try {
                    // A job cancelled during the download stops here, before anything is imported.
                    coroutineContext.ensureActive()
                    // Characters that are not allowed in file names are replaced.
                    val safeName =
                        Pattern.compile("[\\\\/:*?\"<>|]").matcher(originalBook.title).replaceAll("_")
                    // For example, title "A/B: C" with format "EPUB" gives the file name "A_B_
                    // C.epub".
                    repository.importBook(
                        source = downloaded,
                        fileName = "$safeName.${originalBook.format.lowercase()}",
                        originalId = originalBook.id,
                        cover = originalBook.coverImage,
                        catalogDir = catalogDir,
                    )
                } finally {
                    downloaded.delete()
                }
            }
        tracker.updateDownloadState(bookKey, DownloadState(progress = 100, bookId = book.id))
        return book
    } catch (e: CancellationException) {
        tracker.updateDownloadState(bookKey, DownloadState(error = "Загрузка отменена"))
        throw e
    } catch (error: Exception) {
        // A fallback message is used when the exception carries none.
        tracker.updateDownloadState(bookKey, DownloadState(error = error.message ?: "Не удалось скачать книгу"))
        throw error
    }
}
