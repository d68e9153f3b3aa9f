package downloads

import app.catalog.BookCatalog
import app.catalog.CacheRemover
import app.catalog.DownloadState
import app.catalog.downloadBook
import app.library.BookRepository
import app.library.model.Book
import app.library.model.QBooksBook
import androidx.lifecycle.AppTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Downloads catalog books into the library, one job per book, and publishes each book's state
 * (progress, the library id once imported, or an error) in [downloadStates] under [keyFor].
 */
class DownloadTracker(
    @JvmField val scope: CoroutineScope,
    @JvmField val catalog: BookCatalog,
    @JvmField val repository: BookRepository,
    cacheDir: File,
) {
    /** Where files are downloaded before they are imported into the library. */
    @JvmField val downloadDir = File(cacheDir, "downloads")

    /** The running download of each key; [CacheRemover] drops a job when it ends. */
    @JvmField val jobs = LinkedHashMap<String, Job>()

    @JvmField val downloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())

    /** The book's catalog (its source, or the current one) and its id in that catalog. */
    fun keyFor(book: QBooksBook): String = book.catalogSource.ifBlank { repository.currentCatalogDir() } + "\n" + book.id

    fun updateDownloadState(key: String, state: DownloadState) {
        downloadStates.update { it + (key to state) }
    }

    /** Downloads [book] into the library, or joins its download already running. */
    @Suppress("UNCHECKED_CAST")
    fun download(book: QBooksBook): Deferred<Book> = synchronized(this) {
        val key = keyFor(book)
        (jobs[key] as Deferred<Book>?)?.takeIf { it.isActive }?.let { return it }
        val catalogDir = book.catalogSource.ifBlank { repository.currentCatalogDir() }
        val job = scope.async(Dispatchers.IO) { downloadBook(this@DownloadTracker, key, book, catalogDir) }
        jobs[key] = job
        job.invokeOnCompletion(CacheRemover(this, key, job) as (Throwable?) -> Unit)
        job
    }

    /**
     * Marks which [books] are already in the library (state 100 with the book's id); others lose a
     * finished state whose book is gone, and downloads still running keep theirs. Runs in the background.
     */
    @Suppress("UNCHECKED_CAST")
    fun syncBooks(books: List<QBooksBook>) {
        scope.launch(Dispatchers.IO, block = AppTask(books, this, 1) as suspend CoroutineScope.() -> Unit)
    }

    companion object {
        @JvmStatic
        fun update(tracker: DownloadTracker, key: String, state: DownloadState) = tracker.updateDownloadState(key, state)
    }
}
