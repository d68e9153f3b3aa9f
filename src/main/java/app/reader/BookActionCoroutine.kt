/*
 * Runs one of seven suspendable actions, chosen by an integer case fixed at construction, so that
 * one class can serve as the coroutine body for many launches. Each case takes its host (a
 * fragment or activity) and its input from the two Any? fields and casts them to the types it
 * expects. It does blocking work on Dispatchers.IO, then updates the UI in the caller's context.
 * Cases that touch views after suspending check the fragment's binding first, because the view can
 * be gone by then. The extension functions below reuse BookCollectionCoroutine and AppTask in the
 * same way.
 */
package app.reader

import android.content.Intent
import android.view.View
import androidx.lifecycle.AppTask
import androidx.fragment.app.Fragment as BaseFragment
import app.books.BookLoadingTask
import app.books.HomeFragment
import app.bookdetail.BookDetailCoroutine
import app.bookdetail.QBooksFragment
import app.catalog.loadCachedPage
import app.catalog.CachedPage
import app.catalog.CatalogResult
import app.catalog.Success
import app.catalog.Failure
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertBuilder
import app.library.model.AudioBook
import app.library.model.Book
import app.library.model.QBooksBook
import app.share.BookSharer
import app.update2.AvailableUpdate
import app.update2.Failed
import app.update2.Incompatible
import app.update2.InstalledApp
import app.update2.UpToDate
import app.update2.UpdateAvailable
import app.update2.UpdateResult
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.caldeno.app.audiobook.AudioBookGenerationService
import com.caldeno.app.ui.qbooks.BookDetailActivity
import com.caldeno.app.ui.reader.ReaderActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import app.catalog.enrichBook
import com.caldeno.app.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.SettingsFragment
import java.util.concurrent.CancellationException

/**
 * Coroutine bodies for library, catalog, sharing, download and update actions,
 * selected by [caseId].
 */
class BookActionCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * Selects the branch of invoke: ids 0 to 5 have their own branch, and any other value runs the
     * update-install branch.
     */
    private val caseId: Int
    /**
     * Null when built with the two-argument constructor, which suits only cases 2 and 3, because
     * those read their host from capturedValue; every other case casts receiver to a non-null
     * type.
     */
    private val receiver: Any?
    private val capturedValue: Any?

    constructor(receiver: BookshelfFragment) {
        // This constructor always means the library-refresh case, which needs only the fragment.
        this.caseId = 1
        this.receiver = receiver
        this.capturedValue = null
    }

    /**
     * Used by cases that need both a host and an input: deleting an audiobook (0), opening a
     * catalog book (4), and the update actions (5 and the default).
     */
    constructor(receiver: BaseFragment, value: Any?, caseId: Int) {
        this.caseId = caseId
        this.receiver = receiver
        this.capturedValue = value
    }

    constructor(value: Any?, caseId: Int) {
        this.caseId = caseId
        this.receiver = null
        this.capturedValue = value
    }

    /**
     * The casts are checked only here: a receiver or value of the wrong type for caseId throws
     * ClassCastException when the body runs, not at construction.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (this.caseId) {
            0 -> {
                val book = this.capturedValue as AudioBook
                val fragment = this.receiver as BookshelfFragment
                // The book's notification, keyed by its id, is cancelled before the audiobook
                // record is deleted.
                AudioBookGenerationService.cancelNotification(fragment.requireContext(), book.id)
                val app = (fragment as BookshelfFragment).app
                (app.value as CaldenoApplication).audioBookRepository.delete(book)
                // After the delete finishes, BookCollectionCoroutine mode 0 runs on the main
                // thread with this fragment.
                withContext(
                    Dispatchers.Main,
                    BookCollectionCoroutine(fragment, null, 0) as (suspend CoroutineScope.() -> Any?)
                )
            }
            1 -> {
                val fragment = this.receiver as BookshelfFragment

                val app = (fragment as BookshelfFragment).app
                // Both repository reads share one runCatching, so a failure in either produces a
                // single Throwable and neither list is delivered.
                val result = runCatching {
                    val books = (app.value as CaldenoApplication).bookRepository.listBooks()
                    val audioBooks = (app.value as CaldenoApplication).audioBookRepository.allAudioBooks()
                    Pair(books, audioBooks)
                }

                // getOrElse { it } hands AppTask mode 4 either the Pair of lists or the Throwable
                // itself, so the receiving code must tell the two apart by type.
                withContext(Dispatchers.Main, AppTask(fragment, result.getOrElse { it }, 4) as (suspend CoroutineScope.() -> Any?))
            }
            2 -> {
                val fragment = this.capturedValue as HomeFragment
                val app = fragment.app.value as CaldenoApplication
                val service = app.qBooksService
                // Reads page 0 with 12 entries and an empty query from the cache on the IO
                // dispatcher; null means there is no cached page.
                val cached = withContext(
                    Dispatchers.IO,
                    { service.loadCachedPage(0, 12, "", null) }
                ) as CachedPage?
                @Suppress("UNCHECKED_CAST") val cachedBooks = (cached?.page?.books ?: emptyList<QBooksBook>()) as List<QBooksBook>
                // The view may have been destroyed while this coroutine was suspended; returning
                // here also skips the network step.
                if (fragment.binding == null) return

                // Cached books are shown at once; when there are none, a loading status stands in
                // until the network answer arrives.
                if (cachedBooks.isNotEmpty()) {
                    fragment.catalogAdapter.showBooks(cachedBooks)
                    fragment.showFeaturedBooks(cachedBooks)
                    HomeFragment.observeBooks(fragment, cachedBooks)
                } else {
                    fragment.catalogAdapter.showStatus(
                        fragment.getString(R.string.qbooks_home_loading_title),
                        fragment.getString(R.string.qbooks_home_loading_subtitle)
                    )
                }

                // 15 * 60 * 1000 = 900,000 ms. When isFresh accepts the cached page against that
                // window, the cached books stay on screen and no network call is made. With no
                // cache at all, the fetch always runs.
                val freshEnough = cached != null && CachedPage.isFresh(cached, 15 * 60 * 1000L)
                if (freshEnough) return

                val networkResult = withContext(
                    Dispatchers.IO,
                    BookLoadingTask(fragment, 0) as (suspend CoroutineScope.() -> Any?)
                ) as CatalogResult

                // The binding is checked again because the view may have been destroyed during the
                // network load.
                if (fragment.binding == null) return

                when (networkResult) {
                    is Success<*> -> {
                        val books = networkResult.value as List<QBooksBook>
                        // An empty successful answer replaces any cached books with the empty
                        // status.
                        if (books.isEmpty()) {
                            fragment.catalogAdapter.showStatus(
                                fragment.getString(R.string.qbooks_home_empty_title),
                                fragment.getString(R.string.qbooks_home_empty_subtitle)
                            )
                        } else {
                            fragment.catalogAdapter.showBooks(books)
                            fragment.showFeaturedBooks(books)
                            HomeFragment.observeBooks(fragment, books)
                        }
                    }
                    is Failure -> {
                        // A failed fetch keeps cached books on screen; the error status appears
                        // only when nothing was shown from the cache.
                        if (cachedBooks.isEmpty()) {
                            fragment.catalogAdapter.showStatus(
                                fragment.getString(R.string.qbooks_home_error_title),
                                fragment.getString(R.string.qbooks_home_error_subtitle)
                            )
                        }
                    }
                }
            }
            3 -> {
                val detailActivity = this.capturedValue as BookDetailActivity
                // BookDetailCoroutine mode 1 yields a local Book for this entry, or null.
                val localFile = withContext(
                    Dispatchers.IO,
                    BookDetailCoroutine(detailActivity, 1) as (suspend CoroutineScope.() -> Any?)
                ) as Book?
                val shareOutcome = runCatching {
                    // Without a local copy the catalog entry is shared; with one, its file is
                    // shared. Exceptions from either call are caught, so they end in a dialog
                    // instead of escaping the coroutine.
                    if (localFile == null) {
                        BookSharer.shareBook(detailActivity, detailActivity.book)
                    } else {
                        BookSharer.shareBookFile(detailActivity, localFile)
                    }
                }
                val failure = shareOutcome.exceptionOrNull()
                if (failure != null) {
                    AlertBuilder(detailActivity).apply {
                        setTitle(R.string.dialog_error_title)
                        // The message is the exception's text, or its simple class name when the
                        // text is null.
                        setMessage(detailActivity.getString(R.string.dialog_share_book_failed, failure.message ?: failure.javaClass.simpleName))
                        setPositiveButton(R.string.action_ok, null)
                        show()
                    }
                }
            }
            4 -> {
                val book = this.capturedValue as QBooksBook
                val catalogFragment = this.receiver as QBooksFragment
                // AppTask mode 6 looks for a library copy of this catalog book; a non-null result
                // opens the reader directly and skips the download.
                val localBook = withContext(
                    Dispatchers.IO,
                    AppTask(catalogFragment, book, 6) as (suspend CoroutineScope.() -> Any?)
                ) as Book?
                if (localBook != null) {
                    val intent = Intent(catalogFragment.requireContext(), ReaderActivity::class.java)
                    intent.putExtra("book_id", localBook.id)
                    catalogFragment.startActivity(intent)
                } else {
                    try {
                        val app = catalogFragment.app
                        // download returns a deferred result; await suspends until the download
                        // completes, and the cast requires a non-null Book.
                        val downloadActionResult = app.bookDownloads.download(book)
                        val savedBook = downloadActionResult.await() as Book
                        val rootView = catalogFragment.binding!!.root
                        // The snackbar stays for 6000 ms, and its Read action passes the saved
                        // book to BackgroundTask mode 4.
                        Snackbar.make(rootView, rootView.resources.getText(R.string.qbooks_download_complete), 6000)
                            .setAction(R.string.action_read, BackgroundTask(catalogFragment, savedBook, 4) as View.OnClickListener)
                            .show()
                    } catch (e: Exception) {
                        // Cancellation is rethrown so the coroutine really stops, instead of
                        // showing an error dialog.
                        if (e is CancellationException) throw e
                        if (catalogFragment.binding != null) {
                            // The fixed fallback text is used when the exception has no message.
                            catalogFragment.showErrorDialog(e.message ?: "Не удалось скачать книгу")
                        }
                    }
                }
            }
            5 -> {
                val fragment = this.receiver as SettingsFragment
                val app = this.capturedValue as InstalledApp
                // AppTask mode 9 produces the UpdateResult for this installed app on the IO
                // dispatcher.
                val updateResult = withContext(
                    Dispatchers.IO,
                    AppTask(fragment, app, 9) as (suspend CoroutineScope.() -> Any?)
                ) as UpdateResult
                // The checking flag and the results are stored only while the view exists.
                if (fragment.binding != null) {
                    fragment.isCheckingRelease = false
                    fragment.lastUpdateResult = updateResult
                    // UpToDate and UpdateAvailable both record a release, the latter from the
                    // update's manifest. Incompatible and Failed clear both fields, while
                    // lastUpdateResult still records which outcome it was.
                    when (updateResult) {
                        is UpToDate -> {
                            fragment.selectedUpdate = null
                            fragment.latestRelease = updateResult.release
                        }
                        is UpdateAvailable -> {
                            fragment.selectedUpdate = updateResult.update
                            fragment.latestRelease = updateResult.update.manifest
                        }
                        is Incompatible -> {
                            fragment.selectedUpdate = null
                            fragment.latestRelease = null
                        }
                        is Failed -> {
                            fragment.selectedUpdate = null
                            fragment.latestRelease = null
                        }
                    }
                    // Called after every field is set, so the status is redrawn from a consistent
                    // state.
                    fragment.updateUpdateStatus()
                }
            }
            else -> {
                val fragment = this.receiver as SettingsFragment
                val selectedUpdate = this.capturedValue as AvailableUpdate
                // AppTask mode 10 works on the selected update on IO. Its return value is ignored;
                // this branch only resets the installing flag afterwards.
                withContext(
                    Dispatchers.IO,
                    AppTask(fragment, selectedUpdate, 10) as (suspend CoroutineScope.() -> Any?)
                )
                if (fragment.binding != null) {
                    fragment.isInstallingUpdate = false
                    fragment.updateUpdateStatus()
                }
            }
        }
    }
}

/** The most recently read book of the library, or null (BookCollectionCoroutine, mode 2). */
@Suppress("UNCHECKED_CAST")
suspend fun MainActivity.loadLastBook(): Book? =
    coroutineScope { (BookCollectionCoroutine(this@loadLastBook, null, 2) as suspend CoroutineScope.() -> Book?)(this) }

/** Every book of the library, for Home's strip (BookCollectionCoroutine, mode 1). */
@Suppress("UNCHECKED_CAST")
suspend fun HomeFragment.loadBookCollection(): List<Book> =
    coroutineScope { (BookCollectionCoroutine(this@loadBookCollection, null, 1) as suspend CoroutineScope.() -> List<Book>)(this) }

/**
 * Completes a book of Home's library strip from the catalog (title, unknown author, missing cover) and,
 * when that changed it, saves it to the library and redraws it while the view exists.
 */
suspend fun HomeFragment.openCover(book: Book) {
    // enrichBook receives the catalog service, taken from the application.
    val enriched = enrichBook(book, (app.value as CaldenoApplication).getQBooksService())
    // An equal result means the catalog added nothing, so the save and the redraw are both
    // skipped.
    if (enriched == book) return
    @Suppress("UNCHECKED_CAST")
    withContext(Dispatchers.IO, AppTask(this, enriched, 5) as suspend CoroutineScope.() -> Any?)
    // The save has already happened either way; only the adapter update depends on the view still
    // existing.
    if (binding != null) downloadedAdapter.updateBook(enriched)
}
