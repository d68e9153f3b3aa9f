package app.books

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.ui.qbooks.BookDetailActivity
import app.reader.loadBookCollection
import app.reader.openCover
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles background loading of books and updating UI in the HomeFragment.
 */
class BookLoadingTask {

    /**
     * Requests the first page of books for an empty query and returns the result.
     */
    suspend fun prefetchCatalog(fragment: HomeFragment): Any? {
        val service = (fragment.viewModel.getApplication<CaldenoApplication>()).getQBooksService()
        return service.searchBooksPage("", 12)
    }

    /**
     * Loads books from the library and updates the UI.
     */
    suspend fun loadHomeBooks(fragment: HomeFragment) {
        val books = withContext(Dispatchers.IO) {
            fragment.loadBookCollection()
        }
        // The fragment's view may have been destroyed during the IO load, so the UI update is
        // skipped when binding is null.
        if (fragment.binding == null) return
        
        // Only the first 8 books are shown and get their covers loaded
        fragment.downloadedAdapter.submitBooks(books.take(8), emptyList())
        fragment.binding!!.emptyView.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
        fragment.binding!!.recyclerView.visibility = if (books.isEmpty()) View.GONE else View.VISIBLE
        
        val booksWithCover = books.take(8)
        // Cancel cover loads from an earlier call so a reload never leaves old jobs running beside
        // the new ones.
        fragment.coverLoadingJobs.forEach { it.cancel() }
        fragment.coverLoadingJobs.clear()
        booksWithCover.forEach { book ->
            val job = fragment.viewLifecycleOwner.lifecycleScope.launch {
                fragment.openCover(book)
            }
            fragment.coverLoadingJobs.add(job)
        }
    }

    /**
     * Collects the book state of the detail screen.
     */
    suspend fun observeDetail(activity: BookDetailActivity) {
        // Suspends until bookFlow completes or the caller is cancelled; every emitted book is
        // shown in turn.
        activity.viewModel.detailStore.bookFlow.collect { book ->
            activity.showBook(book)
        }
    }
}
