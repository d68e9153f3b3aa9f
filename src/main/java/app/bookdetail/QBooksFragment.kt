package app.bookdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.l0
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.audiobook.listeners.AudioBookDialogListener
import app.catalog.BookPageLoadContinuation
import app.catalog.FavoriteEntryReader
import app.catalog.RequestSuccess
import app.catalog.UrlPolicy
import app.common.BookActionReference
import app.common.CatalogSectionTask
import app.common.SearchTextWatcher
import app.di.ApplicationProvider
import app.library.model.CatalogPage
import app.library.model.QBooksBook
import app.ordering.BookComparator
import app.reader.databinding.CardViews
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.caldeno.app.ui.main.MainActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import d1.a0_2
import f7.f1_2
import f7.p0_2
import f7.t_2
import i.b_2
import k1.i_2

class QBooksFragment : a0_2() {
    val appLazy = lazy(ApplicationProvider(this, 6))
    val app: CaldenoApplication
        get() = appLazy.value as CaldenoApplication
    var binding: CardViews? = null
    lateinit var booksAdapter: BookListAdapter
    var loading = false
    /**
     * True until a page arrives without a next URL; favorites mode sets it false.
     */
    var _hasMore = true
    var nextPage = 0
    var nextPageUrl: String? = null
    var urlValid = false
    var catalogUrl: String? = null
    var catalogMode = "all"
    /**
     * Increases on every forced refresh and mode change; page loads capture the value at start.
     */
    var requestId = 0
    var loadJob: f1_2? = null
    var searchJob: f1_2? = null
    var selectionJob: f1_2? = null
    var lastUrl: String? = null
    /**
     * Holds one job per book from each applied page; emptied on forced refresh and in y.
     */
    val pendingJobs = mutableListOf<p0_2>()

    override fun H(view: View, savedInstanceState: Bundle?) {
        booksAdapter = BookListAdapter(
            BookActionReference(
                1, this, QBooksFragment::class.java, "openBookDetails",
                "openBookDetails(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 6
            ),
            BookActionReference(
                1, this, QBooksFragment::class.java, "downloadBook",
                "downloadBook(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 7
            )
        )
        binding!!.recyclerView.layoutManager = LinearLayoutManager(M())
        binding!!.recyclerView.adapter = booksAdapter
        binding!!.recyclerView.j(CatalogScrollListener(0, this))

        binding!!.searchInput.addTextChangedListener(SearchTextWatcher(1, this))
        binding!!.searchInput.setOnEditorActionListener(SearchEditorListener(this))
        binding!!.openSettingsButton.setOnClickListener(CatalogClickListener(this, 0))
        binding!!.errorSettingsButton.setOnClickListener(CatalogClickListener(this, 1))
        binding!!.nameView.setOnClickListener(CatalogClickListener(this, 2))
        binding!!.retryButton.setOnClickListener(CatalogClickListener(this, 3))
        binding!!.refreshCatalogButton.setOnClickListener(CatalogClickListener(this, 4))
        binding!!.viewGroup.setOnRefreshListener(ModeResultListener(this))
        // Without saved state, the mode is "all" and catalogUrl is null.
        catalogMode = savedInstanceState?.getString("catalog.mode") ?: "all"
        catalogUrl = savedInstanceState?.getString("catalog.url")
        binding!!.titleView.text = savedInstanceState?.getString("catalog.label") ?: "Все книги"
        binding!!.titleView.setOnClickListener(CatalogClickListener(this, 5))
        j().a0("catalog-mode", n(), ModeResultListener(this))

        t_2.i(l0.e(n()), null, CatalogInitTask(this, null, 0), 3)
        listOf(
            binding!!.genreFantasy to R.string.genre_fantasy,
            binding!!.genreDetective to R.string.genre_detective,
            binding!!.genreRomance to R.string.genre_romance,
            binding!!.genreFantasyMagic to R.string.genre_fantasy_magic,
            binding!!.genreHistory to R.string.genre_history,
            binding!!.genreScience to R.string.genre_science,
        ).forEach { (chip, genreId) ->
            chip.setOnClickListener(GenreClickListener(this, genreId))
        }
    }

    /**
     * Re-reads the configured URL on every resume. An invalid setting is overwritten with the
     * built-in default and validated again; the error path runs only if that default also fails.
     */
    override fun D() {
        M = true
        var qBooksUrl = app.settingsRepository.getQBooksUrl()
        var qBooksUrlValid = UrlPolicy.validateUrl(qBooksUrl)
        if (!qBooksUrlValid.isValid) {
            app.settingsRepository.putString("QBooksUrl", "http://m.flibusta.is/opds")
            qBooksUrlValid = UrlPolicy.validateUrl("http://m.flibusta.is/opds")
            qBooksUrl = "http://m.flibusta.is/opds"
        }
        if (!qBooksUrlValid.isValid) {
            urlValid = false
            showError(l(R.string.status_qbooks_invalid_url))
        } else {
            app.qBooksService.updateCredentials(qBooksUrl, null, null)
            // False on the first call because lastUrl starts null, so the mode and URL restored
            // from saved state survive the first resume.
            val urlChanged = lastUrl != null && lastUrl != qBooksUrl
            lastUrl = qBooksUrl
            if (urlChanged) {
                searchJob?.k(null)
                catalogUrl = null
                catalogMode = "all"
                binding!!.titleView.text = "Все книги"
            }
            urlValid = true
            binding!!.notConfiguredCard.visibility = View.GONE
            binding!!.secondCard.visibility = View.GONE
            binding!!.searchCard.visibility = View.VISIBLE
            binding!!.qbooksActionsRow.visibility = View.VISIBLE
            binding!!.viewGroup.visibility = View.VISIBLE

            // A changed URL always reloads from scratch. Otherwise the load runs only when the
            // list is empty, so returning to the screen keeps the books already shown.
            if (urlChanged) {
                loadBooks(true, false)
            } else if (booksAdapter.books.isEmpty()) {
                loadBooks(true, false)
            }
        }
        // Runs even when the URL is invalid, in which case showError has just emptied the list.
        app.bookDownloads.syncBooks(booksAdapter.books.toList())

        // Favorites are re-read on every resume, even right after the load above. This has no
        // effect when the URL failed validation, because loadBooks returns early.
        if (catalogMode == "favorites") loadBooks(true, false)
    }

    /**
     * Keys must match those read back in H.
     */
    override fun E(outState: Bundle) {
        outState.putString("catalog.mode", catalogMode)
        outState.putString("catalog.url", catalogUrl)
        outState.putString("catalog.label", binding!!.titleView.text.toString())
    }

    fun getSearchQuery(): String {
        val text = binding!!.searchInput.text
        // Trimmed, so a query of only spaces counts as blank.
        return (text?.toString() ?: "").trim()
    }

    fun loadBooks(forceRefresh: Boolean, userTriggered: Boolean) {
        // Forced loads always proceed while the URL is valid. Non-forced ones are dropped while a
        // page is loading or once no next page is known. The spinner is cleared either way.
        if (!urlValid || (!forceRefresh && (loading || !_hasMore))) {
            binding!!.viewGroup.setRefreshing(false)
            return
        }
        // A forced load restarts paging from catalogUrl and bumps requestId, so work started under
        // an older id can be told apart from this request.
        if (forceRefresh) {
            requestId += 1
            loadJob?.k(null)
            pendingJobs.forEach { it.k(null) }
            pendingJobs.clear()
            loading = false
            nextPage = 0
            nextPageUrl = null
            _hasMore = true
            binding!!.viewGroup.setRefreshing(true)
        }
        // Values are captured here because the page task runs later, while these fields may
        // change.
        val startedRequestId = requestId
        val page = nextPage
        // catalogUrl may be null on a fresh start.
        val url = if (forceRefresh) catalogUrl else nextPageUrl
        val query = getSearchQuery()
        if (catalogMode == "favorites") {
            val store = app.catalogFavorites
            // Stored entries and the legacy id set are read under one lock on the store, so both
            // come from the same moment.
            val favorites = synchronized(store) {
                val json = store.readEntries()
                val storedBooks = json.keys().asSequence()
                    .mapNotNull(FavoriteEntryReader(store, json))
                    .toList()
                // Older versions only stored the ids of favorite books
                val ids = store.prefs.getStringSet("book_ids", emptySet()) ?: emptySet()
                val legacyBooks = ids.map { id ->
                    QBooksBook(
                        id,
                        "Сохранённая книга: $id",
                        "Источник старой записи неизвестен",
                        "epub",
                        "",
                        null,
                        null,
                        "Предыдущая версия сохранила только ID. Найдите книгу в исходном каталоге и добавьте в избранное заново.",
                        null,
                        null,
                        null,
                        "legacy"
                    )
                }
                // Legacy placeholders come before stored entries.
                legacyBooks + storedBooks
            }
            val filtered = favorites.filter {
                // A blank query keeps every favorite. Otherwise title or author must contain it,
                // ignoring case.
                !query.isNotBlank() || it.title.contains(query, true) || it.author.contains(query, true)
            }
            booksAdapter.setBooks(filtered)
            app.bookDownloads.syncBooks(filtered)
            // Favorites arrive as one complete list, so there is never a next page.
            _hasMore = false
            loading = false
            binding!!.viewGroup.setRefreshing(false)
            updateEmptyState()
            return
        }
        // While this stays true, non-forced calls to loadBooks return early.
        loading = true

        loadJob = t_2.i(
            l0.e(n()),
            null,
            PageLoadTask(this, query, page, url, startedRequestId, forceRefresh, userTriggered, null),
            3
        )
    }

    fun openProfile() =
        (C?.i as? MainActivity)?.setSelectedTabId(R.id.nav_profile)

    /**
     * Tries the URL as a book list first and shows it if it has books. Otherwise it lists
     * sub-entries and picks the one matching child, or asks the user.
     */
    suspend fun loadCatalog(label: String, url: String, child: String?) {
        val direct = app.qBooksService.searchBooks(url = url)
        // Checked after each suspension because y may clear binding while a request is in flight.
        if (binding == null) return
        if (direct is RequestSuccess<*> && (direct.data as CatalogPage).books.isNotEmpty()) {
            catalogUrl = url
            binding!!.titleView.text = label
            loadBooks(true, false)
            return
        }

        val entries = t_2.o(f7.a0_2.b) {
            app.qBooksService.getCatalogEntries(url)
        }
        if (binding == null) return
        val selected = when {
            entries.isEmpty() -> {
                showErrorDialog("В разделе пока нет книг")
                return
            }

            // Matches in either direction, ignoring case. Child "fantasy" matches entry "Epic
            // fantasy", and child "Epic fantasy" matches entry "Fantasy". The first match wins.
            child != null -> entries.firstOrNull {
                it.title.contains(child, true) || child.contains(it.title, true)
            }

            else -> null
        }
        if (selected == null) {
            g5.b_2(M()).apply {
                (k as b_2).d = label
                (k as b_2).l = entries.map { it.title }.toTypedArray<CharSequence>()
                (k as b_2).n = AudioBookDialogListener(this@QBooksFragment, entries, 2)
                l()
                k()
            }
            return
        }
        // Recurses with a null child, so a deeper level without books prompts the user instead of
        // matching again.
        loadCatalog(selected.title, selected.url, null)
    }

    /**
     * With a valid URL this shows the error card and keeps search visible. Without one it shows
     * the not-configured card instead. It also clears the list and the loading flag.
     */
    fun showError(status: String) {
        booksAdapter.setBooks(emptyList())
        binding!!.searchCard.visibility = if (urlValid) View.VISIBLE else View.GONE
        binding!!.qbooksActionsRow.visibility = View.GONE
        binding!!.viewGroup.visibility = View.GONE
        binding!!.notConfiguredCard.visibility = if (urlValid) View.GONE else View.VISIBLE
        binding!!.secondCard.visibility = if (urlValid) View.VISIBLE else View.GONE
        binding!!.errorText.text = status
        binding!!.firstCard.visibility = View.GONE
        binding!!.viewGroup.setRefreshing(false)
        loading = false
    }

    fun updateEmptyState() {
        binding!!.secondCard.visibility = View.GONE
        binding!!.notConfiguredCard.visibility = View.GONE
        binding!!.searchCard.visibility = View.VISIBLE
        binding!!.qbooksActionsRow.visibility = View.VISIBLE
        binding!!.viewGroup.visibility = View.VISIBLE
        val isEmpty = booksAdapter.books.isEmpty()
        val query = getSearchQuery()
        binding!!.firstCard.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding!!.timeView.text =
            if (query.isBlank()) l(R.string.status_empty_qbooks_subtitle)
            else m(R.string.qbooks_catalog_empty_query, query)
    }

    /**
     * Bumps requestId like a forced refresh and clears catalogUrl and the query, so the new mode
     * starts unfiltered from its top level.
     */
    fun setCatalogMode(mode: String, label: String) {
        searchJob?.k(null)
        requestId += 1
        loadJob?.k(null)
        pendingJobs.forEach { it.k(null) }
        loading = false
        catalogMode = mode
        catalogUrl = null
        binding!!.searchInput.setText("")
        selectionJob?.k(null)
        binding!!.titleView.text = when (mode) {
            "authors" -> "Авторы"
            "selection" -> "Подборка из каталога"
            "new" -> "Новинки"
            "genres" -> "Жанры"
            "favorites" -> "Избранное"
            else -> "Все книги"
        }
        binding!!.searchInput.hint =
            if (mode == "authors") "Имя или фамилия автора" else l(R.string.label_search_qbooks)
        // These modes first go through CatalogSectionTask; the others load the book list directly.
        if (mode in listOf("genres", "authors", "new")) {
            searchJob = t_2.i(l0.e(n()), null, CatalogSectionTask(this, mode, label, null, 6), 3)
        } else loadBooks(true, false)
    }

    fun showErrorDialog(message: String) {
        g5.b_2(M()).apply {
            n(R.string.dialog_error_title)
            (k as b_2).f = message
            m(R.string.action_ok, null)
            k()
        }
    }

    /**
     * missingId is set before each lookup, so the exception names the first view absent from the
     * layout. Three views are looked up only to verify they exist.
     */
    override fun x(inflater: LayoutInflater, group: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_qbooks_library, group, false)
        // Tracks the view being looked up so a missing one can be reported
        var missingId = R.id.catalog_mode_button
        run {
            val catalogModeButton = i_2.x(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.catalog_settings_button
            val catalogSettingsButton = i_2.x(view, missingId) as TextView? ?: return@run
            missingId = R.id.download_status_card
            i_2.x(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.download_status_progress
            i_2.x(view, missingId) as ProgressBar? ?: return@run
            missingId = R.id.download_status_text
            i_2.x(view, missingId) as TextView? ?: return@run
            missingId = R.id.empty_results_card
            val emptyResultsCard = i_2.x(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.empty_results_detail_text
            val emptyResultsDetailText = i_2.x(view, missingId) as TextView? ?: return@run
            missingId = R.id.error_card
            val errorCard = i_2.x(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.error_settings_button
            val errorSettingsButton = i_2.x(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.error_text
            val errorText = i_2.x(view, missingId) as TextView? ?: return@run
            missingId = R.id.genre_detective
            val genreDetective = i_2.x(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_fantasy
            val genreFantasy = i_2.x(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_fantasy_magic
            val genreFantasyMagic = i_2.x(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_history
            val genreHistory = i_2.x(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_romance
            val genreRomance = i_2.x(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_science
            val genreScience = i_2.x(view, missingId) as Chip? ?: return@run
            missingId = R.id.not_configured_card
            val notConfiguredCard = i_2.x(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.open_settings_button
            val openSettingsButton = i_2.x(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.qbooks_actions_row
            val qbooksActionsRow = i_2.x(view, missingId) as LinearLayout? ?: return@run
            missingId = R.id.qbooks_recycler
            val qbooksRecycler = i_2.x(view, missingId) as RecyclerView? ?: return@run
            missingId = R.id.refresh_catalog_button
            val refreshCatalogButton = i_2.x(view, missingId) as TextView? ?: return@run
            missingId = R.id.retry_button
            val retryButton = i_2.x(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.search_card
            val searchCard = i_2.x(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.search_input
            val searchInput = i_2.x(view, missingId) as TextInputEditText? ?: return@run
            missingId = R.id.swipe_refresh
            val swipeRefresh = i_2.x(view, missingId) as SwipeRefreshLayout? ?: return@run
            val root = view as LinearLayout
            binding = CardViews(
                root,
                catalogModeButton,
                catalogSettingsButton,
                emptyResultsCard,
                emptyResultsDetailText,
                errorCard,
                errorSettingsButton,
                errorText,
                genreDetective,
                genreFantasy,
                genreFantasyMagic,
                genreHistory,
                genreRomance,
                genreScience,
                notConfiguredCard,
                openSettingsButton,
                qbooksActionsRow,
                qbooksRecycler,
                refreshCatalogButton,
                retryButton,
                searchCard,
                searchInput,
                swipeRefresh
            )
            return root
        }
        // Reached only when a lookup above returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * binding becomes null here, so code that resumes after suspension must check it before use.
     */
    override fun y() {
        selectionJob?.k(null)
        loadJob?.k(null)
        searchJob?.k(null)
        pendingJobs.forEach { it.k(null) }
        pendingJobs.clear()
        binding = null
        M = true
    }

    companion object {
        @JvmStatic
        fun applyPage(
            fragment: QBooksFragment,
            page: CatalogPage,
            replace: Boolean,
            previousPage: Int,
            startedRequestId: Int,
        ) {
            // `books` is the full page and `visibleBooks` is what gets displayed. Favorites
            // refresh from the full page, while download sync uses only the displayed books.
            val books = page.books
            val visibleBooks = when {
                fragment.catalogMode == "selection" -> books.sortedWith(BookComparator(6))
                // In authors mode the query filters by author only, ignoring case.
                fragment.catalogMode == "authors" && fragment.getSearchQuery().isNotBlank() ->
                    books.filter { it.author.contains(fragment.getSearchQuery(), true) }

                else -> books
            }
            if (replace) fragment.booksAdapter.setBooks(visibleBooks) else {
                val merged = fragment.booksAdapter.books.toMutableList()
                // An incoming book whose bookKey matches a listed one replaces it in place; others
                // are appended. For example, listed [A, B] plus page [B', C] gives [A, B', C].
                visibleBooks.forEach { book ->
                    val index = merged.indexOfFirst { current ->
                        BookListAdapter.bookKey(current) == BookListAdapter.bookKey(book)
                    }
                    if (index >= 0) merged[index] = book else merged.add(book)
                }
                fragment.booksAdapter.setBooks(merged)
            }
            fragment.app.catalogFavorites.refreshBooks(books)
            fragment.app.bookDownloads.syncBooks(visibleBooks)
            // One job is queued per book on the page, including books filtered out of view. Each
            // carries startedRequestId.
            books.forEach { book ->
                fragment.pendingJobs += t_2.i(
                    l0.e(fragment.n()),
                    null,
                    BookPageLoadContinuation(fragment, book, startedRequestId, null),
                    3
                )
            }
            fragment.nextPageUrl = page.nextPageUrl
            // No next page when nextPageUrl is null or blank; later non-forced loads are then
            // dropped.
            fragment._hasMore = !page.nextPageUrl.isNullOrBlank()
            // Becomes 1 after the first page of a refresh.
            fragment.nextPage = previousPage + 1
            fragment.updateEmptyState()
        }
    }
}
