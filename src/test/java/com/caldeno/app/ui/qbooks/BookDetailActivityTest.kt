/*
 * Tests the catalog's book detail screen through a QBooksFragment hosted in a bare
 * AppCompatActivity. openCatalog writes standIn.url into the QBooksUrl setting, adds the fragment
 * and waits for three listed books. openFirstListed taps the first row and builds
 * BookDetailActivity from the intent that tap started. The tests then drive downloading,
 * favourites and sharing. Favourites are checked in the record store and in the fragment's list,
 * after switching it to favourites with the "catalog-mode" fragment result. Each test gets a new
 * CatalogStandIn(3), which stop closes.
 */
package com.caldeno.app.ui.qbooks

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.bookdetail.BookViewHolder
import app.bookdetail.CatalogStandIn
import app.bookdetail.CatalogStandIn.Companion.app
import app.bookdetail.CatalogStandIn.Companion.idle
import app.bookdetail.CatalogStandIn.Companion.waitFor
import app.bookdetail.QBooksFragment
import app.catalog.InstallerStateStore
import com.caldeno.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookDetailActivityTest {
    private val standIn = CatalogStandIn(3)
    private lateinit var host: AppCompatActivity
    private lateinit var fragment: QBooksFragment

    @After
    fun stop() = standIn.close()

    private fun openCatalog() {
        // Written before the fragment exists. The wait below expects three books from this URL.
        app.settingsRepository.putString("QBooksUrl", standIn.url)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = QBooksFragment()
        // commitNow attaches the fragment at once, so booksAdapter and binding exist for the wait.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.booksAdapter.books.size == 3 }
    }

    /** Lists the catalog and taps the first book: the detail screen opens for it. */
    private fun openDetail(): BookDetailActivity {
        openCatalog()
        return openFirstListed()
    }

    private fun openFirstListed(): BookDetailActivity {
        (fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as BookViewHolder).binding.root.performClick()
        // The tap only records a started intent on the host. The test builds the detail activity
        // from that intent itself.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(BookDetailActivity::class.java, intent).setup().get()
        idle()
        return detail
    }

    @Test
    fun showsTheBookAndDownloadsItForReading() {
        val detail = openDetail()
        waitFor { detail.binding.bookTitle.text == "Книга 1" }
        assertEquals("Иван Горный", detail.binding.author.text)
        assertEquals(detail.getString(R.string.detail_download), detail.binding.readButton.text)
        detail.binding.readButton.performClick()
        // Download is done when fullBook is set and isLoading is false; the button label then
        // switches from download to read.
        waitFor { detail.fullBook != null && !detail.isLoading }
        assertEquals(detail.getString(R.string.action_read), detail.binding.readButton.text)
    }

    @Test
    fun aFavouriteIsStoredToggledAndListedInTheCatalogFavourites() {
        val detail = openDetail()
        detail.binding.favoriteButton.performClick()
        // The store is checked right after the click without waiting, so the test expects the
        // toggle to be written at once.
        val key = InstallerStateStore.favoriteKey(detail.book)
        assertTrue(app.getCatalogFavorites().loadRecords().has(key))
        assertEquals(detail.getString(R.string.detail_favorite_remove), detail.binding.favoriteButton.text)
        // Posting "catalog-mode" with mode "favorites" on the fragment's parent manager switches
        // the list to favourites; only the favourited first book should remain.
        fragment.parentFragmentManager.setFragmentResult("catalog-mode", bundleOf("mode" to "favorites"))
        waitFor { fragment.booksAdapter.books.map { it.title } == listOf("Книга 1") }
        detail.binding.favoriteButton.performClick()
        assertTrue(!app.getCatalogFavorites().loadRecords().has(key))
    }

    @Test
    fun aLegacyFavouriteTogglesOffAndOnAgain() {
        // A plain id set under "book_ids" in the favourites prefs, written before the catalog
        // opens. The favourites list is expected to show id "42" from it.
        app.getCatalogFavorites().prefs.edit().putStringSet("book_ids", setOf("42")).commit()
        openCatalog()
        fragment.parentFragmentManager.setFragmentResult("catalog-mode", bundleOf("mode" to "favorites"))
        waitFor { fragment.booksAdapter.books.map { it.id } == listOf("42") }
        idle()
        val detail = openFirstListed()
        val ids = { app.getCatalogFavorites().prefs.getStringSet("book_ids", emptySet())!! }
        detail.binding.favoriteButton.performClick()
        // The first click empties the "book_ids" set and the second puts "42" back, with the
        // button again offering removal.
        assertEquals(emptySet<String>(), ids())
        detail.binding.favoriteButton.performClick()
        assertEquals(setOf("42"), ids())
        assertEquals(detail.getString(R.string.detail_favorite_remove), detail.binding.favoriteButton.text)
    }

    /**
     * Presses share, expects a chooser around an ACTION_SEND intent, and returns that inner
     * intent.
     */
    private fun BookDetailActivity.sharedIntent(): Intent {
        binding.shareButton.performClick()
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Test
    fun sharesTheCatalogLinkAndOnceDownloadedTheBookFile() {
        val detail = openDetail()
        val text = detail.sharedIntent().getStringExtra(Intent.EXTRA_TEXT)!!
        // Before downloading, the text starts with title, author and the catalog address, which is
        // standIn.url without its "/opds" suffix.
        assertTrue(text, text.startsWith("Книга 1\nИван Горный\n" + standIn.url.removeSuffix("/opds")))
        detail.binding.readButton.performClick()
        waitFor { detail.fullBook != null }
        val file = detail.sharedIntent()
        // After downloading, the share sends the book as FictionBook XML through a content URI
        // with the com.caldeno.app.files authority.
        assertEquals("application/x-fictionbook+xml", file.type)
        @Suppress("DEPRECATION")
        val uri = file.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.caldeno.app.files", uri.authority)
    }
}
