package app.books

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.ui.qbooks.BookDetailActivity
import app.reader.loadBookCollection
import app.reader.openCover
import kotlinx.coroutines.CoroutineScope
import app.library.model.QBooksBook
import app.catalog.resolveBook
import app.catalog.fetchCoverBytes
import app.reader.ReaderActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles background loading of books and updating UI in the HomeFragment.
 */
class BookLoadingTask(private val fragment: HomeFragment? = null, private val kind: Int = 0) : suspend (CoroutineScope) -> Any? {

    /** As a coroutine block for [fragment]: kind 0 prefetches the catalog's first page, kind 1 shows the library strip. */
    override suspend fun invoke(scope: CoroutineScope): Any? = if (kind == 0) prefetchCatalog(fragment!!) else loadHomeBooks(fragment!!)

    /**
     * Requests the first page of books for an empty query and returns the result.
     */
    suspend fun prefetchCatalog(fragment: HomeFragment): Any? {
        val service = (fragment.app.value as CaldenoApplication).getQBooksService()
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
        fragment.downloadedAdapter.submitBooks(books.take(8), emptyList<Any>())
        fragment.binding!!.downloadedEmpty.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
        fragment.binding!!.downloadedRecycler.visibility = if (books.isEmpty()) View.GONE else View.VISIBLE
        
        val booksWithCover = books.take(8)
        // Cancel cover loads from an earlier call so a reload never leaves old jobs running beside
        // the new ones.
        fragment.launchedJobs.forEach { (it as Job).cancel() }
        fragment.launchedJobs.clear()
        booksWithCover.forEach { book ->
            val job = fragment.viewLifecycleOwner.lifecycleScope.launch {
                fragment.openCover(book)
            }
            fragment.launchedJobs.add(job)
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

/**
 * The clicks of Home: 0-2 open the details of the book on that banner, 3 the search, 4 the whole
 * catalog, 5 my books, 6-9 the catalog in the mode of that chip (books, authors, genres, selection).
 */
class HomeClickListener(private val fragment: HomeFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0, 1, 2 -> fragment.featuredBooks.getOrNull(kind)?.let {
                ReaderActionHandler(1, fragment, HomeFragment::class.java, "openBookDetails", "openBookDetails(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 4).invoke(it)
            }
            3 -> fragment.openSearch()
            4, 6 -> fragment.setCatalogMode("all")
            5 -> fragment.openMyBooks()
            7 -> fragment.setCatalogMode("authors")
            8 -> fragment.setCatalogMode("genres")
            else -> fragment.setCatalogMode("selection")
        }
    }
}

/**
 * Refreshes one catalog book that Home shows: completes its details from the catalog, loads its cover
 * when it has none, then redraws it on the banners and in the catalog strip while the view exists.
 */
class FeaturedBookRefresh(private val fragment: HomeFragment, private val book: QBooksBook) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val catalog = (fragment.app.value as CaldenoApplication).getQBooksService()
        val refreshed = withContext(Dispatchers.IO) {
            val resolved = resolveBook(book, catalog, false)
            val cover = if (resolved.coverImage == null && !resolved.coverUrl.isNullOrBlank()) catalog.fetchCoverBytes(resolved) else null
            // 8038 keeps every field but the cover image.
            if (cover == null) resolved else QBooksBook.copy(resolved, null, null, null, null, cover, null, null, null, null, null, 8038)
        }
        if (fragment.binding == null || refreshed == book) return
        HomeFragment.updateBook(fragment, refreshed)
        fragment.catalogAdapter.updateBook(refreshed)
    }
}
