/*
 * Shows one catalog book and lets the user download it, read the downloaded copy, share it or mark
 * it as a favourite. onCreate picks the book: the view model's copy after a recreation, otherwise
 * the intent extra. It then wires the buttons and starts three coroutines in lifecycleScope that
 * observe the view model's flow and load the book's detail and cover. bindBook writes the book
 * into that flow, and showBook draws whatever the flow carries. showBook ends in refreshUi, which
 * sets the read and favourite buttons from isLoading, fullBook and the favourites store.
 */
package com.caldeno.app.ui.qbooks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import app.bookdetail.BookDetailClickListener
import app.bookdetail.BookDetailInsetsListener
import app.bookdetail.databinding.ActivityBookDetailBinding
import app.bookdetail.loadBook
import app.bookdetail.loadCover
import app.bookdetail.loadDetail
import app.books.BookLoadingTask
import app.catalog.InstallerStateStore
import app.di.ApplicationProvider
import app.library.model.Book
import app.library.model.QBooksBook
import app.share.ViewCompatUtils
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A catalog book's page: cover, details and description, with download or read, share and favourite.
 */
class BookDetailActivity : AppCompatActivity() {
    /** The catalog entry shown; loadCover replaces it with the resolved entry and its cover. */
    lateinit var book: QBooksBook

    /** The downloaded copy in the library, null until there is one. */
    var fullBook: Book? = null
    /**
     * Set in readOrDownload before the download coroutine starts; while it is true the read button
     * is disabled, so a second tap cannot launch another download.
     */
    var isLoading = false
    lateinit var binding: ActivityBookDetailBinding
    val viewModel: BookDetailViewModel by viewModels()

    fun getApp(): CaldenoApplication = ApplicationProvider(this, 5).invoke() as CaldenoApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the view model still holds the last published book, which wins over
        // the intent extra; on a first start the extra must be present, because a null fails the
        // cast.
        book = viewModel.detailStore.bookFlow.value ?: intent.getSerializableExtra(EXTRA_BOOK) as QBooksBook
        binding = ActivityBookDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The paddings and margins are read before any insets arrive, so the listener gets the
        // layout's own values as its bases.
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.root,
            BookDetailInsetsListener(
                this, binding.controls.paddingBottom, binding.panel.paddingBottom, topMargin(binding.title),
                topMargin(binding.shareButton), topMargin(binding.backButton),
            ),
        )
        binding.backButton.setOnClickListener(BookDetailClickListener(this, 0))
        binding.shareButton.setOnClickListener(BookDetailClickListener(this, 1))
        binding.favoriteButton.setOnClickListener(BookDetailClickListener(this, 2))
        binding.readButton.setOnClickListener { readOrDownload() }
        bindBook()
        // All three coroutines belong to lifecycleScope and are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { BookLoadingTask().observeDetail(this@BookDetailActivity) }
        lifecycleScope.launch { loadDetail() }
        lifecycleScope.launch { loadCover() }
    }

    /** Publishes [book] to the screen's state; the collector started in onCreate shows it. */
    fun bindBook() {
        viewModel.detailStore.bookFlow.value = book
    }

    fun showBook(shown: QBooksBook?) {
        if (shown == null) return
        binding.title.text = shown.title
        binding.bookTitle.text = shown.title
        binding.author.text = shown.author
        // Nulls are dropped first, then blanks, e.g. a null publisher and a published of "" leave
        // only the format label and the language, joined by " · ".
        binding.meta.text = listOfNotNull(
            getString(R.string.qbooks_format_label, shown.format.uppercase()),
            shown.language, shown.publisher, shown.published,
        ).filter { it.isNotBlank() }.joinToString(" · ")
        binding.description.text = shown.description.orEmpty()
        // A null or blank description hides the view instead of leaving an empty block.
        binding.description.visibility = if (shown.description.isNullOrBlank()) View.GONE else View.VISIBLE
        ViewCompatUtils.setCoverImage(binding.backdrop, shown.coverImage)
        ViewCompatUtils.setCoverImage(binding.cover, shown.coverImage)
        refreshUi()
    }

    /** The read button (read the downloaded copy, or download it) and the favourite button. */
    fun refreshUi() {
        binding.readButton.isEnabled = !isLoading
        binding.readButton.setText(
            when {
                // isLoading is checked before fullBook, so the label stays on downloading until
                // the flag is cleared, even once a copy exists.
                isLoading -> R.string.detail_downloading
                fullBook != null -> R.string.action_read
                else -> R.string.detail_download
            },
        )
        binding.favoriteButton.setText(if (isFavorite()) R.string.detail_favorite_remove else R.string.detail_favorite_add)
    }

    fun onFavoriteToggled() = refreshUi()

    /** The library's copy of this catalog book, or null; runs on a background thread. */
    fun fetchFullBook(): Book? = getApp().getBookRepository().findBookByRemoteId(book.id, book.catalogSource)

    private fun isFavorite(): Boolean {
        val favorites = getApp().getCatalogFavorites()
        // Locks on the favourites object itself, so the read waits for any other code holding the
        // same lock.
        return synchronized(favorites) {
            // Entries from the legacy source are looked up by raw id in the "book_ids" string set;
            // getStringSet may return null, and orEmpty turns that into not a favourite.
            if (book.catalogSource == "legacy") {
                favorites.prefs.getStringSet("book_ids", emptySet()).orEmpty().contains(book.id)
            } else {
                // Every other source is looked up in the stored records under the key from
                // InstallerStateStore.favoriteKey.
                favorites.loadRecords().has(InstallerStateStore.favoriteKey(book))
            }
        }
    }

    private fun readOrDownload() {
        val local = fullBook
        if (local != null) {
            // The reader gets the library copy's id, not the catalog id.
            startActivity(Intent(this, ReaderActivity::class.java).putExtra("book_id", local.id))
            return
        }
        isLoading = true
        // The button is disabled and relabelled before the coroutine starts.
        refreshUi()
        lifecycleScope.launch { loadBook() }
    }

    /**
     * Each view passed here must sit in a FrameLayout, otherwise the cast throws
     * ClassCastException.
     */
    private fun topMargin(view: View) = (view.layoutParams as FrameLayout.LayoutParams).topMargin

    /** The screen's state, kept across configuration changes. */
    class BookDetailViewModel : ViewModel() {
        val detailStore = DetailStore()
    }

    class DetailStore {
        /**
         * Starts at null; showBook returns early on null, so nothing is drawn until bindBook
         * publishes a book.
         */
        val bookFlow = MutableStateFlow<QBooksBook?>(null)
    }

    companion object {
        const val REQUEST_CODE = 4101
        private const val EXTRA_BOOK = "book"

        @JvmStatic
        fun createIntent(context: Context, book: QBooksBook): Intent =
            Intent(context, BookDetailActivity::class.java).putExtra(EXTRA_BOOK, book)
    }
}
