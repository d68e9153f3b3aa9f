/*
 * Fills the book detail screen in steps. loadBook waits for the download service to deliver the
 * full book. loadCover resolves the book against the catalog and then fetches its cover bytes.
 * loadDetail fetches the full book on the IO dispatcher. Each writes into the activity's book or
 * fullBook and redraws through refreshUi or bindBook.
 */
package app.bookdetail

import com.caldeno.app.R
import com.caldeno.app.ui.qbooks.BookDetailActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.share.ViewCompatUtils
import app.catalog.resolveBook
import app.library.model.copy

internal suspend fun BookDetailActivity.loadBook() {
        try {
            val deferred = getApp().bookDownloads.download(this@loadBook.book)
            this@loadBook.fullBook = deferred.await()
            this@loadBook.isLoading = false
            refreshUi()
        } catch (e: Exception) {
            // Cancellation is rethrown so that stopping the coroutine ends it quietly, instead of
            // clearing the loading state and showing an error dialog.
            if (e is CancellationException) throw e
            this@loadBook.isLoading = false
            refreshUi()
            MaterialAlertDialogBuilder(this@loadBook).apply { setTitle(R.string.dialog_error_title); setMessage(e.message); setPositiveButton(R.string.action_ok, null); show() }
        }
    }

internal suspend fun BookDetailActivity.loadCover() {
        val bookCatalog = getApp().qBooksService
        val currentBook = this@loadCover.book
        val resolvedBook = withContext(Dispatchers.IO) {
            resolveBook(currentBook, bookCatalog, true)
        }
        this@loadCover.book = resolvedBook
        // Binding right after the resolve shows the book's details without waiting for the cover
        // download.
        bindBook()
        // Download the cover only when the book has a URL for it but no image yet
        if (this@loadCover.book.coverImage == null) {
            val coverUrl = this@loadCover.book.coverUrl
            if (coverUrl != null && !coverUrl.isBlank()) {
                val catalog = getApp().qBooksService
                val bookWithoutCover = this@loadCover.book
                val bytes = withContext(Dispatchers.IO) {
                        catalog.downloadCover(bookWithoutCover)
                    }
                if (bytes != null) {
                    // Keeping the bytes in a copy of the book means the coverImage check above
                    // finds them set on any later call.
                    this@loadCover.book = this@loadCover.book.copy(coverImage = bytes)
                    ViewCompatUtils.setCoverImage(binding.backdrop, bytes)
                    ViewCompatUtils.setCoverImage(binding.cover, bytes)
                }
            }
        }
    }

internal suspend fun BookDetailActivity.loadDetail() {
        val book = withContext(Dispatchers.IO) {
            fetchFullBook()
        }
        this@loadDetail.fullBook = book
        refreshUi()
    }
