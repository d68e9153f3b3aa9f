/*
 * Shows a book catalog fetched through app.qBooksService as a scrolling list, with search,
 * switchable catalog modes, locally stored favorites and per-book download states. onCreateView
 * builds the CardViews binding, onViewCreated wires the adapter and listeners, and onResume checks
 * the configured catalog URL before the first load. loadBooks either reads favorites from local
 * storage synchronously or launches loadPage, and applyPage merges a fetched page into the
 * adapter. The paging state in requestId, loading, hasMore, nextPage and nextPageUrl is shared by
 * these steps. Jobs kept in loadJob, sectionJob, searchJob and pendingJobs are cancelled on forced
 * refreshes, on mode changes and in onDestroyView.
 */
package app.bookdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.audiobook.listeners.AudioBookDialogListener
import app.catalog.refreshBook
import app.catalog.CatalogFunction
import app.catalog.DownloadState
import app.catalog.Success
import app.catalog.UrlPolicy
import app.reader.ReaderActionHandler
import app.common.SearchTextWatcher
import app.di.ApplicationProvider
import app.library.model.CatalogPage
import app.library.model.QBooksBook
import app.ordering.BookComparator
import app.bookdetail.databinding.CardViews
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.caldeno.app.ui.main.MainActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QBooksFragment : Fragment() {
    /**
     * app casts the lazily resolved value to CaldenoApplication on every access, so any other type
     * would throw ClassCastException.
     */
    val appLazy = lazy(ApplicationProvider(this, 6))
    val app: CaldenoApplication
        get() = appLazy.value as CaldenoApplication
    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! outside that window
     * throws, so code that resumes after suspending checks it first.
     */
    var binding: CardViews? = null
    lateinit var booksAdapter: BookListAdapter
    @JvmField
    var loading = false
    @JvmField
    var hasMore = true
    /**
     * Page index handed to loadPage; applyPage sets it to previousPage + 1, and a forced refresh
     * resets it to 0.
     */
    var nextPage = 0
    /**
     * Next-page link from the last applied page; it is the source for every non-forced load.
     */
    var nextPageUrl: String? = null
    @JvmField
    var urlValid = false
    /**
     * Source of the first page on a forced refresh; null is passed on as a blank source.
     */
    var catalogUrl: String? = null
    /**
     * Compared against "all", "authors", "selection", "new", "genres" and "favorites"; any other
     * value gets the "Все книги" label.
     */
    var catalogMode = "all"
    /**
     * Incremented by each forced refresh and each mode change; each load captures the current
     * value and passes it on to loadPage and refreshBook.
     */
    var requestId = 0
    var loadJob: Job? = null
    var sectionJob: Job? = null
    var searchJob: Job? = null
    /**
     * URL accepted on the previous onResume; it stays null until the first resume, so the first
     * resume never counts as a URL change.
     */
    var lastUrl: String? = null
    /**
     * Holds one job per book from each applied page; emptied on forced refresh and in onDestroyView.
     */
    val pendingJobs = mutableListOf<Job>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Relies on binding having been set in onCreateView. The two handlers name openBookDetails
        // and downloadBook as targets for the adapter.
        booksAdapter = BookListAdapter(
            ReaderActionHandler(
                1, this, QBooksFragment::class.java, "openBookDetails",
                "openBookDetails(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 6
            ),
            ReaderActionHandler(
                1, this, QBooksFragment::class.java, "downloadBook",
                "downloadBook(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 7
            )
        )
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding!!.recyclerView.adapter = booksAdapter
        binding!!.recyclerView.addOnScrollListener(CatalogScrollListener(this))

        binding!!.searchInput.addTextChangedListener(SearchTextWatcher(1, this))
        binding!!.searchInput.setOnEditorActionListener(SearchEditorListener(this))
        // One CatalogClickListener class serves five buttons and a mode button, told apart by the
        // integer argument.
        binding!!.openSettingsButton.setOnClickListener(CatalogClickListener(this, 0))
        binding!!.errorSettingsButton.setOnClickListener(CatalogClickListener(this, 1))
        binding!!.catalogSettingsButton.setOnClickListener(CatalogClickListener(this, 2))
        binding!!.retryButton.setOnClickListener(CatalogClickListener(this, 3))
        binding!!.refreshCatalogButton.setOnClickListener(CatalogClickListener(this, 4))
        // The same ModeResultListener class handles both swipe-to-refresh and the "catalog-mode"
        // fragment result below.
        binding!!.swipeRefresh.setOnRefreshListener(ModeResultListener(this))
        // The bundle is null on first creation, which gives the defaults "all", no catalog URL and
        // the "Все книги" label.
        catalogMode = savedInstanceState?.getString("catalog.mode") ?: "all"
        catalogUrl = savedInstanceState?.getString("catalog.url")
        binding!!.catalogModeButton.text = savedInstanceState?.getString("catalog.label") ?: "Все книги"
        binding!!.catalogModeButton.setOnClickListener(CatalogClickListener(this, 5))
        // Registered against viewLifecycleOwner, so the listener is removed together with the
        // view.
        parentFragmentManager.setFragmentResultListener("catalog-mode", viewLifecycleOwner, ModeResultListener(this))

        // Runs for as long as the view exists, because the view lifecycle scope cancels it in
        // onDestroyView.
        viewLifecycleOwner.lifecycleScope.launch { collectDownloadStates() }
        // Each chip carries a string resource id, which genreName later resolves to the catalog
        // name.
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

    override fun onResume() {
        super.onResume()
        // An invalid saved URL is replaced by the default, and the default is written back so
        // later reads agree.
        var qBooksUrl = app.settingsRepository.getQBooksUrl()
        var validation = UrlPolicy.validateUrl(qBooksUrl)
        if (!validation.allowed) {
            // The built-in default is a setting too ("DefaultQBooksUrl"), so runs can point it elsewhere.
            val defaultUrl = app.settingsRepository.getSetting("DefaultQBooksUrl") ?: "http://m.flibusta.is/opds"
            app.settingsRepository.putString("QBooksUrl", defaultUrl)
            validation = UrlPolicy.validateUrl(defaultUrl)
            qBooksUrl = defaultUrl
        }
        // This second check covers the case where the default URL is also rejected.
        if (!validation.allowed) {
            urlValid = false
            showError(getString(R.string.status_qbooks_invalid_url))
        } else {
            app.qBooksService.updateCredentials(qBooksUrl, null, null)
            // If lastUrl was "A" and the setting now reads "B", urlChanged is true, so the mode
            // resets to "all" and the list reloads by force. On the first resume lastUrl is null,
            // and the list loads only when the adapter is still empty.
            val urlChanged = lastUrl != null && lastUrl != qBooksUrl
            lastUrl = qBooksUrl
            if (urlChanged) {
                sectionJob?.cancel()
                catalogUrl = null
                catalogMode = "all"
                binding!!.catalogModeButton.text = "Все книги"
            }
            urlValid = true
            binding!!.notConfiguredCard.visibility = View.GONE
            binding!!.errorCard.visibility = View.GONE
            binding!!.searchCard.visibility = View.VISIBLE
            binding!!.qbooksActionsRow.visibility = View.VISIBLE
            binding!!.swipeRefresh.visibility = View.VISIBLE

            if (urlChanged) {
                loadBooks(true, false)
            } else if (booksAdapter.books.isEmpty()) {
                loadBooks(true, false)
            }
        }
        // Runs even when the URL is invalid, keeping download tracking in step with whatever the
        // adapter lists.
        app.bookDownloads.syncBooks(booksAdapter.books.toList())

        // Favorites are read again from storage on every resume, even if a load was already
        // triggered above.
        if (catalogMode == "favorites") loadBooks(true, false)
    }

    /**
     * Keys must match those read back in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("catalog.mode", catalogMode)
        outState.putString("catalog.url", catalogUrl)
        // The view may already be gone (state is saved after onDestroyView for a fragment in the back stack).
        outState.putString("catalog.label", binding?.catalogModeButton?.text?.toString())
    }

    /**
     * A null editable gives an empty query; surrounding spaces are trimmed.
     */
    fun getSearchQuery(): String {
        val text = binding!!.searchInput.text
        return (text?.toString() ?: "").trim()
    }

    fun loadBooks(forceRefresh: Boolean, userTriggered: Boolean) {
        // With forceRefresh false and a load in flight, or with no further pages, the call only
        // stops the refresh spinner and returns.
        if (!urlValid || (!forceRefresh && (loading || !hasMore))) {
            binding!!.swipeRefresh.setRefreshing(false)
            return
        }
        if (forceRefresh) {
            // A forced refresh invalidates the running request by id, cancels its jobs and resets
            // paging to the first page.
            requestId += 1
            loadJob?.cancel()
            pendingJobs.forEach { it.cancel() }
            pendingJobs.clear()
            loading = false
            nextPage = 0
            nextPageUrl = null
            hasMore = true
            binding!!.swipeRefresh.setRefreshing(true)
        }
        val startedRequestId = requestId
        val page = nextPage
        // A forced load restarts from catalogUrl; a paging load continues from the link the last
        // page supplied.
        val url = if (forceRefresh) catalogUrl else nextPageUrl
        val query = getSearchQuery()
        if (catalogMode == "favorites") {
            val store = app.catalogFavorites
            // The store is locked while both saved records and legacy ids are read, so the two
            // reads see one state.
            val favorites = synchronized(store) {
                val json = store.loadRecords()
                // Each stored key is turned into a book by CatalogFunction; keys that yield null
                // are dropped.
                val storedBooks = json.keys().asSequence()
                    .mapNotNull { CatalogFunction(store, json).invoke(it) as QBooksBook? }
                    .toList()
                // Older versions only stored the ids of favorite books
                val ids = store.prefs.getStringSet("book_ids", emptySet()) ?: emptySet()
                // Every legacy id becomes a placeholder book tagged "legacy" that tells the user
                // to add it to favorites again.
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
                // Legacy placeholders come first, followed by the fully stored books.
                legacyBooks + storedBooks
            }
            // A blank query keeps every favorite. Otherwise the query must occur in the title or
            // the author, ignoring case; "тол" matches the author "Толстой".
            val filtered = favorites.filter {
                !query.isNotBlank() || it.title.contains(query, true) || it.author.contains(query, true)
            }
            booksAdapter.setBooks(filtered)
            app.bookDownloads.syncBooks(filtered)
            // Favorites fit on one page, so hasMore is set to false to block scroll-triggered
            // loads.
            hasMore = false
            loading = false
            binding!!.swipeRefresh.setRefreshing(false)
            updateEmptyState()
            return
        }
        // Set before the launch so that a scroll during the request is refused by the guard at the
        // top.
        loading = true

        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            // A blank source is the catalog's first page.
            loadPage(query, page, url ?: "", startedRequestId, forceRefresh, userTriggered)
        }
    }

    /** A genre chip's catalog name. */
    fun genreName(genreId: Int): String = getString(genreId)

    /** Download states of the listed books, keyed as BookListAdapter.bookKey. */
    fun onDownloadStates(states: Map<String, DownloadState>) {
        // Replaces the whole state map and rebinds every row.
        booksAdapter.progressMap = states
        booksAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing when the host activity is not a MainActivity.
     */
    fun openProfile() =
        (activity as? MainActivity)?.setSelectedTabId(R.id.nav_profile)

    suspend fun loadCatalog(label: String, url: String, child: String?) {
        // The URL is tried first as a book list; if it returns books, it becomes the catalog
        // source.
        val direct = app.qBooksService.searchBooks(url = url)
        // Checked after each suspension because onDestroyView may clear binding while a request is in flight.
        if (binding == null) return
        // Only a Success whose page has at least one book counts; errors and empty pages fall
        // through to reading the section's entries.
        if (direct is Success<*> && (direct.value as CatalogPage<*>).books.isNotEmpty()) {
            catalogUrl = url
            binding!!.catalogModeButton.text = label
            loadBooks(true, false)
            return
        }

        // Section entries are fetched on the IO dispatcher.
        val entries = withContext(Dispatchers.IO) {
            app.qBooksService.getCatalogEntries(url)
        }
        if (binding == null) return
        // An empty section shows an error and stops. When a child name is given, the first entry
        // whose title contains it, or is contained in it, ignoring case, is picked; "Фантастика"
        // matches "Фантастика и фэнтези".
        val selected = when {
            entries.isEmpty() -> {
                showErrorDialog("В разделе пока нет книг")
                return
            }

            child != null -> entries.firstOrNull {
                it.title.contains(child, true) || child.contains(it.title, true)
            }

            else -> null
        }
        // With no match, or no child given, the user picks an entry from a list dialog built from
        // the entry titles.
        if (selected == null) {
            MaterialAlertDialogBuilder(requireContext()).apply {
                setTitle(label)
                setItems(entries.map { it.title }.toTypedArray<CharSequence>(), AudioBookDialogListener(this@QBooksFragment, entries, 2))
                show()
            }
            return
        }
        // The recursive call passes no child, so the next level either loads books directly or
        // offers a chooser, and the recursion ends there.
        loadCatalog(selected.title, selected.url, null)
    }

    fun showError(status: String) {
        // The list is cleared. When urlValid is false, the not-configured card shows and search is
        // hidden; when it is true, the error card shows and search stays visible.
        booksAdapter.setBooks(emptyList())
        binding!!.searchCard.visibility = if (urlValid) View.VISIBLE else View.GONE
        binding!!.qbooksActionsRow.visibility = View.GONE
        binding!!.swipeRefresh.visibility = View.GONE
        binding!!.notConfiguredCard.visibility = if (urlValid) View.GONE else View.VISIBLE
        binding!!.errorCard.visibility = if (urlValid) View.VISIBLE else View.GONE
        binding!!.errorText.text = status
        binding!!.emptyResultsCard.visibility = View.GONE
        binding!!.swipeRefresh.setRefreshing(false)
        // Resets loading so that a later non-forced load is not blocked.
        loading = false
    }

    fun updateEmptyState() {
        // Restores the normal layout. The empty-results card appears only when the adapter holds
        // no books, and its text mentions the query when there is one.
        binding!!.errorCard.visibility = View.GONE
        binding!!.notConfiguredCard.visibility = View.GONE
        binding!!.searchCard.visibility = View.VISIBLE
        binding!!.qbooksActionsRow.visibility = View.VISIBLE
        binding!!.swipeRefresh.visibility = View.VISIBLE
        val isEmpty = booksAdapter.books.isEmpty()
        val query = getSearchQuery()
        binding!!.emptyResultsCard.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding!!.emptyResultsDetailText.text =
            if (query.isBlank()) getString(R.string.status_empty_qbooks_subtitle)
            else getString(R.string.qbooks_catalog_empty_query, query)
    }

    fun setCatalogMode(mode: String, label: String?) {
        // The previous section, the load and the pending per-book jobs are cancelled, and
        // requestId is bumped so results still in flight belong to an older request.
        sectionJob?.cancel()
        requestId += 1
        loadJob?.cancel()
        pendingJobs.forEach { it.cancel() }
        loading = false
        catalogMode = mode
        catalogUrl = null
        // The search box is cleared, so the new mode starts with no query.
        binding!!.searchInput.setText("")
        searchJob?.cancel()
        binding!!.catalogModeButton.text = when (mode) {
            "authors" -> "Авторы"
            "selection" -> "Подборка из каталога"
            "new" -> "Новинки"
            "genres" -> "Жанры"
            "favorites" -> "Избранное"
            else -> "Все книги"
        }
        // In authors mode the search box asks for an author's name, matching the author filter in
        // applyPage.
        binding!!.searchInput.hint =
            if (mode == "authors") "Имя или фамилия автора" else getString(R.string.label_search_qbooks)
        // These modes first go through openCatalogSection; the others load the book list directly.
        if (mode in listOf("genres", "authors", "new")) {
            sectionJob = viewLifecycleOwner.lifecycleScope.launch { openCatalogSection(mode, label) }
        } else loadBooks(true, false)
    }

    fun showErrorDialog(message: String) {
        // One OK button that only dismisses the dialog.
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.dialog_error_title)
            setMessage(message)
            setPositiveButton(R.string.action_ok, null)
            show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_qbooks_library, group, false)
        // Tracks the view being looked up so a missing one can be reported
        var missingId = R.id.catalog_mode_button
        run {
            // A missing view exits run and reaches the throw below; a view of the wrong type
            // throws ClassCastException from the cast.
            val catalogModeButton = ViewBindings.findChildViewById<View>(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.catalog_settings_button
            val catalogSettingsButton = ViewBindings.findChildViewById<View>(view, missingId) as TextView? ?: return@run
            missingId = R.id.download_status_card
            // The three download status views are checked for presence but not kept in the
            // binding.
            ViewBindings.findChildViewById<View>(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.download_status_progress
            ViewBindings.findChildViewById<View>(view, missingId) as ProgressBar? ?: return@run
            missingId = R.id.download_status_text
            ViewBindings.findChildViewById<View>(view, missingId) as TextView? ?: return@run
            missingId = R.id.empty_results_card
            val emptyResultsCard = ViewBindings.findChildViewById<View>(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.empty_results_detail_text
            val emptyResultsDetailText = ViewBindings.findChildViewById<View>(view, missingId) as TextView? ?: return@run
            missingId = R.id.error_card
            val errorCard = ViewBindings.findChildViewById<View>(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.error_settings_button
            val errorSettingsButton = ViewBindings.findChildViewById<View>(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.error_text
            val errorText = ViewBindings.findChildViewById<View>(view, missingId) as TextView? ?: return@run
            missingId = R.id.genre_detective
            val genreDetective = ViewBindings.findChildViewById<View>(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_fantasy
            val genreFantasy = ViewBindings.findChildViewById<View>(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_fantasy_magic
            val genreFantasyMagic = ViewBindings.findChildViewById<View>(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_history
            val genreHistory = ViewBindings.findChildViewById<View>(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_romance
            val genreRomance = ViewBindings.findChildViewById<View>(view, missingId) as Chip? ?: return@run
            missingId = R.id.genre_science
            val genreScience = ViewBindings.findChildViewById<View>(view, missingId) as Chip? ?: return@run
            missingId = R.id.not_configured_card
            val notConfiguredCard = ViewBindings.findChildViewById<View>(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.open_settings_button
            val openSettingsButton = ViewBindings.findChildViewById<View>(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.qbooks_actions_row
            val qbooksActionsRow = ViewBindings.findChildViewById<View>(view, missingId) as LinearLayout? ?: return@run
            missingId = R.id.qbooks_recycler
            val qbooksRecycler = ViewBindings.findChildViewById<View>(view, missingId) as RecyclerView? ?: return@run
            missingId = R.id.refresh_catalog_button
            val refreshCatalogButton = ViewBindings.findChildViewById<View>(view, missingId) as TextView? ?: return@run
            missingId = R.id.retry_button
            val retryButton = ViewBindings.findChildViewById<View>(view, missingId) as MaterialButton? ?: return@run
            missingId = R.id.search_card
            val searchCard = ViewBindings.findChildViewById<View>(view, missingId) as MaterialCardView? ?: return@run
            missingId = R.id.search_input
            val searchInput = ViewBindings.findChildViewById<View>(view, missingId) as TextInputEditText? ?: return@run
            missingId = R.id.swipe_refresh
            val swipeRefresh = ViewBindings.findChildViewById<View>(view, missingId) as SwipeRefreshLayout? ?: return@run
            // The layout root must be a LinearLayout.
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
        // Reached only when a lookup above failed.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        // Jobs are cancelled before binding is cleared. loadCatalog's binding == null checks cover
        // code that resumes after this point.
        searchJob?.cancel()
        loadJob?.cancel()
        sectionJob?.cancel()
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Puts a fetched page into the list. replace swaps the whole list; otherwise books are
         * merged by key.
         */
        @JvmStatic
        fun applyPage(
            fragment: QBooksFragment,
            page: CatalogPage<QBooksBook>,
            replace: Boolean,
            previousPage: Int,
            startedRequestId: Int,
        ) {
            val books = page.books
            // Selection pages are sorted with BookComparator. In authors mode with a query, only
            // books whose author contains the query, ignoring case, are kept; other modes show the
            // page as it came.
            val visibleBooks = when {
                fragment.catalogMode == "selection" -> books.sortedWith(BookComparator(6))
                fragment.catalogMode == "authors" && fragment.getSearchQuery().isNotBlank() ->
                    books.filter { it.author.contains(fragment.getSearchQuery(), true) }

                else -> books
            }
            // When merging, a book whose bookKey is already listed replaces that entry in place
            // and new ones are appended. A list of [A, B] and a page of [B', C] give [A, B', C].
            if (replace) fragment.booksAdapter.setBooks(visibleBooks) else {
                val merged = fragment.booksAdapter.books.toMutableList()
                visibleBooks.forEach { book ->
                    val index = merged.indexOfFirst { current ->
                        BookListAdapter.bookKey(current) == BookListAdapter.bookKey(book)
                    }
                    if (index >= 0) merged[index] = book else merged.add(book)
                }
                fragment.booksAdapter.setBooks(merged)
            }
            // Favorites sync receives the whole page, while download tracking receives only the
            // books being shown.
            fragment.app.catalogFavorites.syncFavorites(books)
            fragment.app.bookDownloads.syncBooks(visibleBooks)
            // One refreshBook job is started for every book on the page, including filtered-out
            // ones, each tagged with the request id the load began with.
            books.forEach { book ->
                fragment.pendingJobs += fragment.viewLifecycleOwner.lifecycleScope.launch {
                    fragment.refreshBook(book, startedRequestId)
                }
            }
            fragment.nextPageUrl = page.nextPageUrl
            // A null or blank next link ends paging.
            fragment.hasMore = !page.nextPageUrl.isNullOrBlank()
            // Counted from the page this load requested, not from the current nextPage.
            fragment.nextPage = previousPage + 1
            fragment.updateEmptyState()
        }
    }
}
