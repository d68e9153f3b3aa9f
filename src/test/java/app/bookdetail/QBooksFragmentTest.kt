/*
 * Hosts QBooksFragment in a plain AppCompatActivity against a fresh 25-book CatalogStandIn for
 * each test. Each test sets QBooksUrl before open(). The book list, read straight from
 * booksAdapter, is expected to grow ten at a time. Catalog requests run on real threads while
 * their results reach the view on the main looper, so every check goes through waitFor, which
 * alternates real sleeps with idling the looper. The tests cover paging, the default address,
 * genre and search filters, download then open, and mode switching through fragment results.
 */
package app.bookdetail

import android.view.inputmethod.EditorInfo
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.bookdetail.CatalogStandIn.Companion.app
import app.bookdetail.CatalogStandIn.Companion.idle
import app.bookdetail.CatalogStandIn.Companion.waitFor
import com.caldeno.app.R
import com.caldeno.app.ui.reader.ReaderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QBooksFragmentTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own server and temporary
     * books, closed in stop().
     */
    private val standIn = CatalogStandIn(25)
    private lateinit var activity: AppCompatActivity

    @After
    fun stop() = standIn.close()

    private fun open(): QBooksFragment {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = QBooksFragment()
        // commitNow attaches the fragment at once. The idle call then runs whatever it posted to
        // the main looper while starting.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    /**
     * Titles come from the adapter's list rather than the views, so books whose rows are not laid
     * out count too.
     */
    private fun QBooksFragment.titles() = booksAdapter.books.map { it.title }

    private fun QBooksFragment.search(text: String) {
        // Sends the IME search action after setting the text, which triggers a search without
        // waiting for a typing pause.
        binding!!.searchInput.setText(text)
        binding!!.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun listsTheCatalogAndLoadsTheNextPageOnScroll() {
        app.settingsRepository.putString("QBooksUrl", standIn.url)
        val fragment = open()
        waitFor { fragment.titles().size == 10 }
        // Since "Книга 1" comes first, the catalog lists books in the order of their file names,
        // book01 to book25.
        assertEquals("Книга 1", fragment.titles()[0])
        // Scrolling far past the end of the list reaches its last rows, which is what starts the
        // next page load.
        fragment.binding!!.recyclerView.scrollBy(0, 100_000)
        waitFor { fragment.titles().size == 20 }
        // "Книга 11" at index 10 shows that the second page was appended after the first rather
        // than replacing it.
        assertEquals("Книга 11", fragment.titles()[10])
    }

    @Test
    fun withNoAddressSetTheDefaultCatalogIsStoredAndListed() {
        app.settingsRepository.putString("QBooksUrl", "")
        app.settingsRepository.putString("DefaultQBooksUrl", standIn.url)
        val fragment = open()
        // This is checked right after open(), so the default address is copied into QBooksUrl
        // while the fragment starts, before any list arrives.
        assertEquals(standIn.url, app.settingsRepository.getQBooksUrl())
        waitFor { fragment.titles().size == 10 }
    }

    @Test
    fun aGenreChipOpensThatGenreOfTheCatalog() {
        app.settingsRepository.putString("QBooksUrl", standIn.url)
        val fragment = open()
        waitFor { fragment.titles().size == 10 }
        fragment.binding!!.genreFantasy.performClick()
        // Only even-numbered books have the genre Фантастика, so every listed author must be Анна
        // Лесная, and the mode button shows the genre name.
        waitFor { fragment.binding!!.catalogModeButton.text == "Фантастика" && fragment.booksAdapter.books.map { it.author }.toSet() == setOf("Анна Лесная") }
    }

    @Test
    fun searchShowsTheMatchingBooksAndAnEmptyFieldListsTheCatalogAgain() {
        app.settingsRepository.putString("QBooksUrl", standIn.url)
        val fragment = open()
        waitFor { fragment.titles().size == 10 }
        fragment.search("Книга 25")
        waitFor { fragment.titles() == listOf("Книга 25") }
        fragment.search("Нет такой")
        waitFor { fragment.binding!!.emptyResultsCard.visibility == View.VISIBLE }
        // The empty-result detail is the string resource formatted with the query that found
        // nothing.
        assertEquals(fragment.getString(R.string.qbooks_catalog_empty_query, "Нет такой"), fragment.binding!!.emptyResultsDetailText.text)
        // Clearing the field reloads the whole catalog once typing pauses.
        fragment.binding!!.searchInput.setText("")
        // No editor action is sent here, so the reload depends on the pause after typing, which
        // idle's 20 ms clock steps let pass.
        waitFor { fragment.titles().size == 10 }
        assertEquals(View.GONE, fragment.binding!!.emptyResultsCard.visibility)
    }

    @Test
    fun downloadsABookShowingItsStateThenOpensItInTheReader() {
        app.settingsRepository.putString("QBooksUrl", standIn.url)
        val fragment = open()
        waitFor { fragment.titles().size == 10 }
        val book = fragment.booksAdapter.books[0]
        // The view holder is looked up again on each call because rebinding the row can replace
        // it.
        val row = { fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as BookViewHolder }
        row().binding.downloadButton.performClick()
        // The download's state is found in progressMap under bookKey(book). A non-null bookId
        // means the book is now in the local library.
        waitFor { (fragment.booksAdapter.progressMap[BookListAdapter.bookKey(book)] as? app.catalog.DownloadState)?.bookId != null }
        // One more idle lets the row rebind, so the button's description reflects the finished
        // download.
        idle()
        assertEquals("Читать Книга 1", row().binding.downloadButton.contentDescription)
        row().binding.downloadButton.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
        // The book_id extra must equal the library id of the copy stored for this remote id and
        // catalog source.
        val local = app.getBookRepository().findBookByRemoteId(book.id, book.catalogSource)!!
        assertEquals(local.id, started.getLongExtra("book_id", -1))
    }

    @Test
    fun pullToRefreshAndTheHomeModeReloadTheList() {
        app.settingsRepository.putString("QBooksUrl", standIn.url)
        val fragment = open()
        waitFor { fragment.titles().size == 10 }
        fragment.parentFragmentManager.setFragmentResult("catalog-mode", bundleOf("mode" to "favorites"))
        // The favorites mode lists nothing here because no favorites were saved.
        waitFor { fragment.titles().isEmpty() }
        assertEquals("Избранное", fragment.binding!!.catalogModeButton.text)
        fragment.parentFragmentManager.setFragmentResult("catalog-mode", bundleOf("mode" to "all"))
        waitFor { fragment.titles().size == 10 }
        // Pull to refresh starts a new forced load of the list.
        val request = fragment.requestId
        // onRefresh raises requestId synchronously, which is why the check right after it needs no
        // wait.
        ModeResultListener(fragment).onRefresh()
        assertEquals(request + 1, fragment.requestId)
        // The wait also covers the loading flag and the swipe spinner, so the refresh has fully
        // finished before the test ends.
        waitFor { !fragment.loading && !fragment.binding!!.swipeRefresh.isRefreshing && fragment.titles().size == 10 }
    }
}
