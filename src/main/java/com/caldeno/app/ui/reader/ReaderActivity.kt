/*
 * Hosts the WebView reader for one library book and keeps the native side of it: reading settings,
 * position, table of contents, bookmarks, quotes, selection and search. onCreate loads the
 * settings and the views' own paddings, installs the insets listener and builds
 * ReaderWebController. It then wires every control in wireControls and calls openBook, which looks
 * the book up on the IO dispatcher and hands it to the page. Messages from the page arrive in
 * onPageAction. Settings changes flow through updatePreferences, which applies them to the window,
 * the controls and the page, and schedules a save. Positions are saved by cancellable jobs, by
 * onStop in the application scope, and by closeSaver when back leaves the page.
 */
package com.caldeno.app.ui.reader

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.catalog.CatalogJob
import app.library.BookRepository
import app.library.model.Book
import app.library.model.Note
import app.library.model.ReaderChapterItem
import app.library.model.ReadingBookmark
import app.reader.ItemListAdapter
import app.reader.ReaderActionHandler
import app.reader.ReaderTaskCoroutine
import app.reader.databinding.SettingsViews
import app.reader.openReaderBook
import app.reader2.ActivityHolder
import app.reader2.AppHolder
import app.reader2.BookReady
import app.reader2.ChapterAdapter
import app.reader2.Insets
import app.reader2.NewerPositionSelector
import app.reader2.PreferenceUpdateFunction
import app.reader2.ReaderAction
import app.reader2.ReaderCheckListener
import app.reader2.ReaderCheckedListener
import app.reader2.ReaderClickListener
import app.reader2.ReaderClickListener2
import app.reader2.ReaderDependencyFactory
import app.reader2.ReaderItemClickListener
import app.reader2.ReaderLayoutCache
import app.reader2.ReaderNavigationHandler
import app.reader2.ReaderPanel
import app.reader2.ReaderPosition
import app.reader2.ReaderPreferences
import app.reader2.ReaderSelection
import app.reader2.ReaderSessionPosition
import app.reader2.ReaderSliderListener
import app.reader2.ReaderTouchListener
import app.reader2.ReaderWebController
import app.reader2.SearchState
import app.reader2.SelectionChanged
import app.reader2.closeSaver
import app.reader2.delayedPositionSave
import app.reader2.delayedSettingsSave
import app.reader2.readerCacheSync
import app.reader2.restoreSettings
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The reading screen: a WebView page (assets/reader_v2) renders the book; this activity keeps the
 * position, the reading settings, the lists (contents, bookmarks, quotes) and the overlays.
 * Started with the long extra "book_id".
 */
class ReaderActivity : AppCompatActivity() {

    lateinit var binding: SettingsViews
    /**
     * Replaced by rebuildWebView together with the WebView it drives; onDestroy checks
     * isInitialized before touching the view.
     */
    lateinit var webController: ReaderWebController

    /**
     * Holds the defaults until onCreate replaces them with loadPreferences; updatePreferences
     * later swaps in each updated value.
     */
    @JvmField var preferences: ReaderPreferences = defaultPreferences()
    /**
     * A placeholder at the start with page counts of 1, so the page texts have non-zero totals
     * before any real position is set.
     */
    @JvmField var progress: ReaderPosition = ReaderPosition(0.0, null, null, 1, 1, 1, 1)
    /**
     * Set only when onCreate gets a saved state containing the "pages" array; otherwise null.
     */
    @JvmField var restoredProgress: ReaderPosition? = null
    @JvmField var currentBook: Book? = null
    @JvmField var bookmarks: List<ReadingBookmark> = emptyList()
    @JvmField var quotes: List<Note> = emptyList()
    @JvmField var chapters: List<ReaderChapterItem> = emptyList()
    @JvmField var activeSelection: ReaderSelection? = null
    @JvmField var highlightColor: String? = null
    @JvmField var currentTab: ReaderPanel = ReaderPanel.TOC
    /**
     * Set by updatePreferences from ReaderLayoutCache.ensureLayout when a setting that changes the
     * text layout changes.
     */
    @JvmField var layoutCacheKey: String? = null
    /**
     * Cancelled before every reopen, and handed to closeSaver when leaving.
     */
    @JvmField var openBookJob: Job? = null

    /**
     * Cleared by openBook(book); while it is false, search queries and volume-key page turns are
     * ignored, and closing the info panel finishes the activity.
     */
    @JvmField var isContentReady = false
    /**
     * True only while updateSettingsUi writes values into the controls; isUpdatingProgressUi
     * follows the same pattern inside updateProgressUi.
     */
    @JvmField var isUpdatingSettingsUi = false
    @JvmField var isUpdatingProgressUi = false
    @JvmField var tapsSuppressed = false
    @JvmField var isRetryingLoad = false
    @JvmField var isTapCandidate = false
    @JvmField var isTapMoved = false
    @JvmField var touchDownX = 0f
    @JvmField var touchDownY = 0f
    @JvmField var touchDownTime = 0L

    // Window insets and each panel's own padding, which the insets are added to.
    @JvmField var systemInsets = Insets(0, 0, 0, 0)
    @JvmField var pagePadding = Insets(0, 0, 0, 0)
    @JvmField var controlsPadding = Insets(0, 0, 0, 0)
    @JvmField var tocPadding = Insets(0, 0, 0, 0)
    @JvmField var settingsPadding = Insets(0, 0, 0, 0)
    @JvmField var searchPadding = Insets(0, 0, 0, 0)
    @JvmField var bottomBarPadding = Insets(0, 0, 0, 0)

    /**
     * Each lazy calls its ReaderDependencyFactory on the first read of value; Kotlin's default
     * lazy mode synchronizes that first call, and later reads reuse the result.
     */
    private val appLazy = lazy(ReaderDependencyFactory(this, 0)) as Lazy<CaldenoApplication>
    @JvmField val layoutCache = lazy(ReaderDependencyFactory(this, 1)) as Lazy<ReaderLayoutCache>
    @JvmField val touchSlop = lazy(ReaderDependencyFactory(this, 2))
    private val appHolderLazy = lazy(ReaderDependencyFactory(this, 3)) as Lazy<AppHolder>
    @JvmField val activityHolderLazy = lazy(ReaderDependencyFactory(this, 4)) as Lazy<ActivityHolder>

    val caldenoApp: CaldenoApplication get() = appLazy.value
    /**
     * app and services return the same object as caldenoApp.
     */
    val app: CaldenoApplication get() = caldenoApp
    val services: CaldenoApplication get() = caldenoApp
    val library: BookRepository get() = caldenoApp.bookRepository
    /** Close-time saves finish the activity only while this scope is still alive. */
    val appCoroutineScope: CoroutineScope get() = lifecycleScope

    /**
     * Stays -1 when the intent has no "book_id" extra; openBook passes it to findById unchanged.
     */
    private var bookId = -1L
    private var settingsSaveJob: Job? = null
    private var progressSaveJob: Job? = null
    private var closeJob: Job? = null
    private val actionHandler = ReaderActionHandler(1, this, ReaderActivity::class.java, "onReaderAction", "onReaderAction(Lapp/reader2/ReaderAction;)V", 0, 0, 8)
    /**
     * Built at construction; refreshLists refills its items.
     */
    private val chapterAdapter = ChapterAdapter(ReaderNavigationHandler(this, 1))
    /**
     * Assigned in wireControls; a refreshLists call before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var bookmarkAdapter: ItemListAdapter
    private lateinit var quoteAdapter: ItemListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out under the status and navigation bars; onApplyInsets adds the padding
        // that keeps the controls clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = SettingsViews.inflate(layoutInflater)
        setContentView(binding.root)
        bookId = intent.getLongExtra("book_id", -1L)
        // Null on a first start; after a recreation it holds the position saved by
        // onSaveInstanceState.
        restoredProgress = savedInstanceState?.let { restoreProgress(it) }
        // Loaded before the calls below that read preferences: window brightness, orientation and
        // the settings controls.
        preferences = loadPreferences()
        // Captured before any insets arrive, so each holds the layout's own padding. applyPadding
        // adds insets to these bases, e.g. a base left of 16 plus a 24 px bar gives 40 on every
        // pass instead of growing by 24 each time.
        pagePadding = paddingOf(binding.pageView)
        controlsPadding = paddingOf(binding.controlsOverlay)
        tocPadding = paddingOf(binding.tocPanel)
        settingsPadding = paddingOf(binding.settingsPanel)
        searchPadding = paddingOf(binding.searchPanel)
        bottomBarPadding = paddingOf(binding.bottomBar)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets -> onApplyInsets(view, insets) }

        // The controller must exist before openBook runs; every page message is routed to
        // onPageAction.
        webController = ReaderWebController(this, binding.readerWebView) { action -> onPageAction(action) }
        binding.readerWebView.setOnTouchListener(ReaderTouchListener(0, this))
        wireControls()
        applyWindowPreferences()
        // Changing requestedOrientation here can recreate the activity when the stored orientation
        // differs from the current one.
        applyOrientation(preferences)
        updateSettingsUi()
        updatePageHeaderVisibility()
        showLoadingState(getString(R.string.reader_opening))
        // Registered with this activity as lifecycle owner and enabled from the start, so system
        // back runs onBack instead of finishing directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
        // Runs last, once the controller, the controls and the loading state exist.
        openBook()
    }

    /** Page messages: search results here, the rest through the shared reader action handler. */
    private fun onPageAction(action: ReaderAction) {
        if (action is SearchState) {
            // currentIndex counts from 0, so the first of 5 results passes 1 and 5 to the format,
            // and a total of 0 shows the no-results text; search results stop here and never reach
            // actionHandler.
            binding.searchStatus.text = if (action.total > 0) {
                getString(R.string.reader_search_result, action.currentIndex + 1, action.total)
            } else {
                getString(R.string.reader_search_none)
            }
            return
        }
        // A ready book ends any retry in progress before the handler sees the message.
        if (action is BookReady) isRetryingLoad = false
        // The page drops its selection when the note editor takes the focus; the editor keeps it.
        if (action is SelectionChanged && action.selection == null && binding.noteEditorOverlay.visibility == View.VISIBLE) return
        // Everything else, including a selection change not skipped above, goes to actionHandler.
        actionHandler.invoke(action)
    }

    private fun wireControls() {
        val b = binding
        // Pairs each button with the number that ReaderClickListener receives; settingsCloseButton
        // and contentsCloseButton share 23, so they get the same handling.
        val controlClicks = listOf(
            b.reloadButton to 10, b.settingsButton to 12, b.contentsButton to 19, b.bookmarkButton to 28,
            b.quickThemeLight to 1, b.quickThemeSepia to 2, b.quickThemeDark to 3,
            b.themeLightButton to 4, b.themeSepiaButton to 5, b.themeDarkButton to 6,
            b.quickFontSmaller to 7, b.quickFontLarger to 8, b.fontSmallerButton to 9, b.fontLargerButton to 11,
            b.alignJustifyButton to 13, b.alignLeftButton to 14,
            b.lineHeightSmallerButton to 15, b.lineHeightLargerButton to 16,
            b.marginSmallerButton to 17, b.marginLargerButton to 18,
            b.turnTapSwipeButton to 20, b.turnSwipeButton to 21, b.turnTapButton to 22,
            b.settingsCloseButton to 23, b.contentsCloseButton to 23,
            b.tabToc to 24, b.tabBookmarks to 25, b.tabQuotes to 26, b.selectionCloseButton to 27,
        )
        for ((view, action) in controlClicks) view.setOnClickListener(ReaderClickListener(this, action))
        // The overlay's own background takes number 0 of the same listener.
        b.controlsOverlay.setOnClickListener(ReaderClickListener(this, 0))
        val selectionClicks = listOf(
            b.shareQuoteButton to 0, b.copyQuoteButton to 1, b.addNoteButton to 2,
            b.colorNoneButton to 3, b.colorYellowButton to 4, b.colorGreenButton to 5, b.colorBlueButton to 6,
            b.colorPurpleButton to 7, b.colorRedButton to 8, b.retryButton to 9, b.saveQuoteButton to 10,
            b.noteCancelButton to 11, b.noteSaveButton to 12, b.infoCloseButton to 13,
        )
        // ReaderClickListener2 has its own numbering, so 0 to 13 here are independent of the
        // numbers above.
        for ((view, id) in selectionClicks) view.setOnClickListener(ReaderClickListener2(this, id))
        b.backButton.setOnClickListener { onBack() }

        b.quickBrightnessSlider.addOnChangeListener(ReaderSliderListener(0, this))
        b.brightnessSlider.addOnChangeListener(ReaderSliderListener(1, this))
        b.readerProgress.addOnChangeListener(ReaderSliderListener(2, this))
        val switches = listOf(b.volumeButtonsSwitch, b.invertZonesSwitch, b.brightnessGestureSwitch, b.keepScreenOnSwitch, b.showTitleSwitch, b.showStatusSwitch)
        // The list index becomes the kind: volume buttons 0, invert zones 1, brightness gesture 2,
        // keep screen on 3, show title 4, show status 5. Reordering the list changes which setting
        // each switch edits.
        switches.forEachIndexed { kind, view -> view.setOnCheckedChangeListener(ReaderCheckListener(this, PreferenceUpdateFunction(kind))) }
        b.quickSystemBrightnessSwitch.setOnCheckedChangeListener(ReaderCheckedListener(this, 0))
        b.systemBrightnessSwitch.setOnCheckedChangeListener(ReaderCheckedListener(this, 1))
        b.verticalScrollSwitch.setOnCheckedChangeListener(ReaderCheckedListener(this, 2))

        // Both font dropdowns show the same list; the orientation labels come from
        // R.array.reader_orientations, whose order updateSettingsUi relies on.
        setUpDropdown(b.fontDropdown, ReaderPreferences.fontFamilies.map { it.toString() }, ReaderItemClickListener(this, 0))
        setUpDropdown(b.quickFontDropdown, ReaderPreferences.fontFamilies.map { it.toString() }, ReaderItemClickListener(this, 1))
        setUpDropdown(b.orientationDropdown, resources.getStringArray(R.array.reader_orientations).toList(), ReaderItemClickListener(this, 2))

        b.tocList.layoutManager = LinearLayoutManager(this)
        b.tocList.adapter = chapterAdapter
        // Each list adapter takes a navigation handler and a delete handler; the delete handlers
        // are bound to deleteBookmark and deleteNote on this activity.
        bookmarkAdapter = ItemListAdapter(ReaderNavigationHandler(this, 2), ReaderActionHandler(1, this, ReaderActivity::class.java, "deleteBookmark", "deleteBookmark(Lapp/library/model/ReadingBookmark;)V", 0, 0, 9))
        quoteAdapter = ItemListAdapter(ReaderNavigationHandler(this, 0), ReaderActionHandler(1, this, ReaderActivity::class.java, "deleteNote", "deleteNote(Lapp/library/model/Note;)V", 0, 0, 10), 0.toByte())
        b.bookmarksList.layoutManager = LinearLayoutManager(this)
        b.bookmarksList.adapter = bookmarkAdapter
        b.quotesList.layoutManager = LinearLayoutManager(this)
        b.quotesList.adapter = quoteAdapter

        b.searchButton.setOnClickListener {
            // applyLayoutMode(false) hides the search panel along with the other panels, so the
            // panel is made visible only after it.
            applyLayoutMode(false)
            b.searchPanel.visibility = View.VISIBLE
            b.searchInput.requestFocus()
            updateSystemBars()
        }
        b.searchInput.setOnEditorActionListener { _, actionId, _ ->
            val query = b.searchInput.text?.toString()?.trim().orEmpty()
            if (actionId == EditorInfo.IME_ACTION_SEARCH && query.isNotEmpty() && isContentReady) {
                webController.callJs("search", query)
            }
            // Returning true consumes every editor action, including ones that are not search.
            true
        }
        b.searchNextButton.setOnClickListener { webController.callJs("searchNext") }
        b.searchPreviousButton.setOnClickListener { webController.callJs("searchPrevious") }
        b.searchCloseButton.setOnClickListener {
            b.searchPanel.visibility = View.GONE
            b.searchStatus.text = ""
            // The page is told to clear its search as well as the status text.
            webController.callJs("clearSearch")
            updateSystemBars()
        }
    }

    private fun setUpDropdown(view: AutoCompleteTextView, items: List<String>, listener: ReaderItemClickListener) {
        view.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, items))
        view.onItemClickListener = listener
        // A plain click opens the full list; otherwise the list would open only while typing.
        view.setOnClickListener { view.showDropDown() }
    }

    /** Opens (again) the book of the "book_id" extra. */
    fun openBook() {
        // A second call cancels the first lookup, so an older result cannot open after a newer
        // one.
        openBookJob?.cancel()
        openBookJob = lifecycleScope.launch {
            // The lookup runs on the IO dispatcher, and the result is handled back on the main
            // thread.
            val book = withContext(Dispatchers.IO) { caldenoApp.bookRepository.findById(bookId) }
            // A missing book is shown as a non-recoverable error, so the retry and reload buttons
            // stay hidden.
            if (book == null) showErrorState(getString(R.string.reader_book_not_found), false) else openBook(book)
        }
    }

    /** Loads the book into the page, on a fresh WebView when the previous renderer died. */
    suspend fun openBook(book: Book) {
        // A WebView whose renderer crashed cannot be reused, so it is replaced before loading.
        if (webController.rendererCrashed) rebuildWebView()
        // Cleared before loading; search and volume-key turns stay off until it is set again.
        isContentReady = false
        activeSelection = null
        binding.readerInfoPanel.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
        openReaderBook(book.id)
    }

    private fun rebuildWebView() {
        val old = binding.readerWebView
        val page = binding.pageView
        // The fresh WebView takes the old one's index and layout params, keeping its place among
        // the page's children.
        val index = page.indexOfChild(old)
        val fresh = android.webkit.WebView(this)
        fresh.layoutParams = old.layoutParams
        page.removeView(old)
        // The old view is destroyed only after it has left the hierarchy.
        old.destroy()
        page.addView(fresh, index)
        // Updating the binding makes later calls, onDestroy included, address the new view.
        binding.readerWebView = fresh
        fresh.setOnTouchListener(ReaderTouchListener(0, this))
        // The touch listener and controller are attached anew, because both were bound to the old
        // view.
        webController = ReaderWebController(this, fresh) { action -> onPageAction(action) }
    }

    fun showLoadingState(message: String) {
        binding.readerInfoPanel.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
        binding.openingText.text = message
    }

    fun showErrorState(message: String, recoverable: Boolean) {
        isRetryingLoad = false
        binding.loadingView.visibility = View.GONE
        binding.infoMessage.text = message
        // Both buttons follow recoverable, so a book that was not found offers neither.
        binding.retryButton.visibility = if (recoverable) View.VISIBLE else View.GONE
        binding.reloadButton.visibility = if (recoverable) View.VISIBLE else View.GONE
        binding.readerInfoPanel.visibility = View.VISIBLE
        // The info panel counts as a panel in updateSystemBars, so the system bars show with it.
        updateSystemBars()
    }

    /** The error panel was closed: without a readable book there is nothing to stay for. */
    fun onInfoPanelClosed() {
        if (!isContentReady) finish()
    }

    /** Applies an update of the reading settings, shows it, sends it to the page and saves it. */
    fun updatePreferences(update: (ReaderPreferences) -> Any?) {
        val old = preferences
        // The update may return any type, but a value that is not ReaderPreferences throws
        // ClassCastException here.
        val updated = update.invoke(old) as ReaderPreferences
        // An unchanged result applies nothing and saves nothing.
        if (updated == old) return
        preferences = updated
        applyWindowPreferences()
        updateSettingsUi()
        updatePageHeaderVisibility()
        // The page gets the current locator and progress together with the new settings.
        webController.updatePreferences(progress.locator, progress.progress, updated)
        currentBook?.let { book ->
            if (updated.fontName != old.fontName || updated.fontSize != old.fontSize || updated.lineHeight != old.lineHeight ||
                updated.margin != old.margin || updated.textAlign != old.textAlign || updated.verticalScroll != old.verticalScroll) {
                // The key is computed from the book file, the new settings and the full screen
                // size in pixels.
                layoutCacheKey = layoutCache.value.ensureLayout(java.io.File(book.filePath), updated, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            }
        }
        if (updated.orientation != old.orientation) {
            // The previous jobs are captured before settingsSaveJob is reassigned, so
            // restoreSettings receives the old jobs, not its own.
            val jobs = Triple(settingsSaveJob, progressSaveJob, null as Job?)
            settingsSaveJob = lifecycleScope.launch {
                restoreSettings(jobs.first, jobs.second, jobs.third, this@ReaderActivity, updated, currentBook, progress)
            }
        } else {
            // Every other change cancels the pending save job first, so after three quick taps on
            // font larger only the third tap's job remains.
            settingsSaveJob?.cancel()
            settingsSaveJob = lifecycleScope.launch { delayedSettingsSave(false, this@ReaderActivity, updated) }
        }
    }

    suspend fun savePreferencesAsync(preferences: ReaderPreferences) {
        // Runs on the IO dispatcher; a caller on the main thread suspends until it finishes.
        withContext(Dispatchers.IO) { preferences.saveToDatabase(caldenoApp.settingsRepository) }
    }

    suspend fun saveProgressAsync(page: ReaderPosition, book: Book) {
        // Goes through readerCacheSync with the app holder, on the IO dispatcher.
        withContext(Dispatchers.IO) { readerCacheSync(appHolderLazy.value, book.id, page) }
    }

    /** Keeps the session's position of this book, so reopening the reader starts from it. */
    fun persistProgress() {
        // Without a current book there is no id to key the entry by, so nothing is stored.
        val id = currentBook?.id ?: return
        val p = progress
        // Stamped with elapsedRealtimeNanos, a monotonic time since boot.
        val local = ReaderSessionPosition(SystemClock.elapsedRealtimeNanos(), id, p.progress, p.locator, p.chapter, p.currentPage, p.totalPages, p.chapterCurrentPage, p.chapterTotalPages)
        val sessions = caldenoApp.cache.sessionPositions
        val selector = NewerPositionSelector(local)
        // compute hands the selector the stored entry, or null when there is none, and keeps
        // whatever it returns.
        sessions.compute(id) { key, value -> selector.invoke(key, value as ReaderSessionPosition?) }
    }

    fun scheduleProgressSave(immediate: Boolean) {
        // Without a book nothing is scheduled; otherwise the pending save is cancelled before a
        // new one is launched.
        val book = currentBook ?: return
        progressSaveJob?.cancel()
        // The position is captured now, so later page moves do not change what this job saves.
        val page = progress
        progressSaveJob = lifecycleScope.launch { delayedPositionSave(immediate, this@ReaderActivity, page, book) }
    }

    fun applyOrientation(preferences: ReaderPreferences) {
        // "auto" and any unknown value give SCREEN_ORIENTATION_UNSPECIFIED, which leaves the
        // orientation unlocked.
        requestedOrientation = when (preferences.orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /** Brightness, keep-screen-on and the page colour, from the preferences. */
    private fun applyWindowPreferences() {
        val attributes = window.attributes
        // Brightness is a 0 to 100 percentage, e.g. 70 gives 0.7; with system brightness on,
        // BRIGHTNESS_OVERRIDE_NONE leaves it to the system.
        attributes.screenBrightness = if (preferences.systemBrightness) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else preferences.brightness / 100f
        // The attributes must be assigned back for the window to apply the change.
        window.attributes = attributes
        if (preferences.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Unknown theme names get the light canvas; the loading view uses the same colour as the
        // root.
        val canvas = when (preferences.theme) {
            "dark" -> 0xFF1C1B1F.toInt()
            "sepia" -> 0xFFF4ECD8.toInt()
            else -> 0xFFFFFFFF.toInt()
        }
        binding.root.setBackgroundColor(canvas)
        binding.loadingView.setBackgroundColor(canvas)
    }

    fun updateSettingsUi() {
        isUpdatingSettingsUi = true
        val p = preferences
        val b = binding
        b.fontSizeValue.text = p.fontSize.toString()
        // Locale.US keeps a dot as the decimal separator, e.g. 1.5 shows as "1.5" rather than
        // "1,5".
        b.lineHeightValue.text = String.format(java.util.Locale.US, "%.1f", p.lineHeight)
        b.marginValue.text = p.margin.toString()
        // Brightness is clamped to 10..100 before it reaches the sliders, e.g. a stored 5 shows as
        // 10 and 150 as 100, while the stored value stays unchanged.
        b.brightnessSlider.value = p.brightness.coerceIn(10, 100).toFloat()
        b.quickBrightnessSlider.value = p.brightness.coerceIn(10, 100).toFloat()
        b.brightnessSlider.isEnabled = !p.systemBrightness
        b.quickBrightnessSlider.isEnabled = !p.systemBrightness
        b.systemBrightnessSwitch.isChecked = p.systemBrightness
        b.quickSystemBrightnessSwitch.isChecked = p.systemBrightness
        b.verticalScrollSwitch.isChecked = p.verticalScroll
        b.volumeButtonsSwitch.isChecked = p.volumeButtons
        b.invertZonesSwitch.isChecked = p.invertZones
        b.brightnessGestureSwitch.isChecked = p.brightnessGesture
        b.keepScreenOnSwitch.isChecked = p.keepScreenOn
        b.showTitleSwitch.isChecked = p.showTitle
        b.showStatusSwitch.isChecked = p.showStatus
        // setText with filter false sets the text without filtering or opening the dropdown.
        b.fontDropdown.setText(p.fontName, false)
        b.quickFontDropdown.setText(p.fontName, false)
        val orientations = resources.getStringArray(R.array.reader_orientations)
        // indexOf gives -1 for an unknown value, which is coerced to 0, the first label; the
        // string array must list auto, portrait and landscape in that order.
        b.orientationDropdown.setText(orientations[listOf("auto", "portrait", "landscape").indexOf(p.orientation).coerceAtLeast(0)], false)
        val selected = mapOf(b.themeLightButton to (p.theme == "light"), b.themeSepiaButton to (p.theme == "sepia"), b.themeDarkButton to (p.theme == "dark"),
            b.alignJustifyButton to (p.textAlign == "justify"), b.alignLeftButton to (p.textAlign == "left"),
            b.turnTapSwipeButton to (p.pageTurnMode == "tapSwipe"), b.turnSwipeButton to (p.pageTurnMode == "swipe"), b.turnTapButton to (p.pageTurnMode == "tap"))
        // Each button is selected exactly when its option matches, so at most one button per group
        // is selected.
        for ((view, on) in selected) view.isSelected = on
        isUpdatingSettingsUi = false
    }

    fun updateProgressUi() {
        isUpdatingProgressUi = true
        val p = progress
        // progress runs from 0 to 1, e.g. 0.4567 moves the slider to 45.67 and shows 46 in the
        // status; out-of-range values are clamped for the slider only.
        binding.readerProgress.value = (p.progress * 100).toFloat().coerceIn(0f, 100f)
        binding.progressText.text = getString(R.string.reader_page_of, p.currentPage, p.totalPages)
        binding.pageStatusText.text = getString(R.string.reader_status, p.chapterCurrentPage, p.chapterTotalPages, Math.round(p.progress * 100).toInt())
        // When no chapter is known, this falls back to the book title, then to an empty text.
        binding.pageTitleText.text = p.chapter ?: currentBook?.title.orEmpty()
        isUpdatingProgressUi = false
    }

    fun updatePageHeaderVisibility() {
        val reading = binding.readerContentsOverlay.visibility != View.VISIBLE
        // INVISIBLE keeps the space of the lines, so the page layout does not shift while the
        // contents overlay is open or a line is turned off.
        binding.pageTitleText.visibility = if (preferences.showTitle && reading) View.VISIBLE else View.INVISIBLE
        binding.pageStatusText.visibility = if (preferences.showStatus && reading) View.VISIBLE else View.INVISIBLE
    }

    /** Shows the controls (true) or only the page (false); the other panels close. */
    fun applyLayoutMode(controlsVisible: Boolean) {
        binding.readerSettingsOverlay.visibility = View.GONE
        binding.readerContentsOverlay.visibility = View.GONE
        binding.searchPanel.visibility = View.GONE
        // The tap listener reads the header, footer and progress bar's own visibility.
        val controls = if (controlsVisible) View.VISIBLE else View.GONE
        for (view in listOf(binding.readerControlsOverlay, binding.readerHeader, binding.readerFooter, binding.readerProgress)) view.visibility = controls
        updatePageHeaderVisibility()
        updateSystemBars()
    }

    fun toggleControls() {
        // The choice depends on the controls overlay alone.
        applyLayoutMode(binding.readerControlsOverlay.visibility != View.VISIBLE)
    }

    fun showControlsOverlay() {
        applyLayoutMode(true)
    }

    fun showPanel(panel: ReaderPanel) {
        currentTab = panel
        // Exactly one list is visible, and one tab selected, for the given panel.
        binding.tocList.visibility = if (panel == ReaderPanel.TOC) View.VISIBLE else View.GONE
        binding.bookmarksList.visibility = if (panel == ReaderPanel.BOOKMARKS) View.VISIBLE else View.GONE
        binding.quotesList.visibility = if (panel == ReaderPanel.QUOTES) View.VISIBLE else View.GONE
        binding.tabToc.isSelected = panel == ReaderPanel.TOC
        binding.tabBookmarks.isSelected = panel == ReaderPanel.BOOKMARKS
        binding.tabQuotes.isSelected = panel == ReaderPanel.QUOTES
        updateEmptyText()
    }

    fun refreshLists() {
        // Items are copied into each adapter's own list, so later changes to chapters, bookmarks
        // or quotes show only after another refresh.
        chapterAdapter.items.clear()
        chapterAdapter.items.addAll(chapters)
        chapterAdapter.notifyDataSetChanged()
        for ((adapter, items) in listOf(bookmarkAdapter to bookmarks, quoteAdapter to quotes)) {
            adapter.items.clear()
            adapter.items.addAll(items)
            adapter.notifyDataSetChanged()
        }
        // The bookmark button shows whether the current position is bookmarked.
        binding.bookmarkButton.isSelected = findCurrentBookmark() != null
        updateEmptyText()
    }

    private fun updateEmptyText() {
        val empty = when (currentTab) {
            // 0 stands for no message; the text shows only when the open tab's list is empty.
            ReaderPanel.TOC -> if (chapters.isEmpty()) R.string.reader_empty_toc else 0
            ReaderPanel.BOOKMARKS -> if (bookmarks.isEmpty()) R.string.reader_empty_bookmarks else 0
            ReaderPanel.QUOTES -> if (quotes.isEmpty()) R.string.reader_empty_quotes else 0
        }
        binding.panelEmptyText.visibility = if (empty != 0) View.VISIBLE else View.GONE
        if (empty != 0) binding.panelEmptyText.setText(empty)
    }

    /** Marks the chapter being read in the table of contents. */
    fun refreshChapterMarks() {
        val current = progress.chapter
        // Chapters are matched by label, so every chapter sharing the current label is marked, and
        // none is marked when the chapter is null.
        for (item in chapters) item.isCurrent = current != null && item.label == current
        chapterAdapter.notifyDataSetChanged()
        binding.bookmarkButton.isSelected = findCurrentBookmark() != null
    }

    fun findCurrentBookmark(): ReadingBookmark? {
        val locator = progress.locator
        // An exact locator match wins; with a null locator this first search finds nothing.
        return bookmarks.firstOrNull { locator != null && it.cfi == locator }
            ?: bookmarks.firstOrNull { it.cfi.isNullOrBlank() && it.currentPage == progress.currentPage && Math.abs(it.progress - progress.progress) < 0.0005 }
    }

    /** Deletes the given bookmark, or adds one at the current position; returns the new list. */
    suspend fun toggleBookmark(bookmark: ReadingBookmark?, book: Book): List<ReadingBookmark> = coroutineScope {
        @Suppress("UNCHECKED_CAST")
        ReaderTaskCoroutine(bookmark, this@ReaderActivity, book, 1).invoke(this) as List<ReadingBookmark>
    }

    fun setHighlightColor(color: String?) {
        highlightColor = color
        updateHighlightSelection()
    }

    fun updateHighlightSelection() {
        val b = binding
        val buttons = mapOf(b.colorNoneButton to null, b.colorYellowButton to "#F8D8A1", b.colorGreenButton to "#AAD2A4",
            b.colorBlueButton to "#A4CCFB", b.colorPurpleButton to "#C99BF9", b.colorRedButton to "#EC9EAC")
        // Colours are compared as exact strings, so a null colour selects the none button, and a
        // lowercase hex such as "#f8d8a1" selects no button.
        for ((view, color) in buttons) view.isSelected = color == highlightColor
    }

    fun hideSelection() {
        // The selection is dropped on both the native side and the page, and the note editor
        // closes with it.
        activeSelection = null
        binding.readerSelectionOverlay.visibility = View.GONE
        binding.noteEditorOverlay.visibility = View.GONE
        webController.callJs("clearSelection")
        updateSystemBars()
    }

    /** Saves the selection as a quote or note (kind), then shows it among the highlights. */
    suspend fun saveAnnotation(book: Book, noteText: String, kind: String, selection: ReaderSelection) {
        try {
            @Suppress("UNCHECKED_CAST")
            val saved = withContext(Dispatchers.IO, CatalogJob(this, book, noteText, kind, null, selection) as suspend CoroutineScope.() -> List<Note>)
            quotes = saved
            webController.pushHighlights(quotes)
            refreshLists()
            hideSelection()
            Toast.makeText(this, if (kind == "note") R.string.reader_note_saved else R.string.reader_quote_saved, Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still ends when its scope is cancelled;
            // only real failures are logged and shown in the toast.
            if (error is kotlinx.coroutines.CancellationException) throw error
            Log.e("ReaderActivity", "Cannot save the annotation", error)
            Toast.makeText(this, R.string.reader_annotation_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** The system bars show with any panel and hide while only the page is visible. */
    fun updateSystemBars() {
        val b = binding
        val panelVisible = listOf(b.readerControlsOverlay, b.readerSettingsOverlay, b.readerContentsOverlay, b.searchPanel,
            b.readerSelectionOverlay, b.noteEditorOverlay, b.readerInfoPanel).any { it.visibility == View.VISIBLE }
        val controller = WindowInsetsControllerCompat(window, b.root)
        // With this behaviour, a swipe brings hidden bars back only temporarily.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Dark status-bar icons are used on every theme except dark.
        controller.isAppearanceLightStatusBars = preferences.theme != "dark"
        if (panelVisible) controller.show(WindowInsetsCompat.Type.systemBars()) else controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /** Keeps the page's title and status lines clear of the status and navigation bars. */
    fun onSystemInsetsChanged() {
        (binding.pageTitleText.layoutParams as FrameLayout.LayoutParams).topMargin = systemInsets.top
        (binding.pageStatusText.layoutParams as FrameLayout.LayoutParams).bottomMargin = systemInsets.bottom
        // The margins are changed in place, so requestLayout is needed for them to take effect.
        binding.pageTitleText.requestLayout()
        binding.pageStatusText.requestLayout()
    }

    private fun onApplyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val activity = this
        // Bars ignore visibility, so padding stays put when they are hidden, while the keyboard
        // inset counts only when shown.
        val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val statusBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
        val tappable = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        val bottom = bars.bottom
        // Stored here so onSystemInsetsChanged can read it further down.
        activity.systemInsets = Insets(bars.left, bars.top, bars.right, bottom)

        val statusBarSpacer = activity.binding.statusBarSpacer
        val statusParams = statusBarSpacer.layoutParams as FrameLayout.LayoutParams
        // The status spacer follows the status-bar top, and the other spacers follow tappable
        // insets.
        statusParams.height = statusBars.top
        // Setting the params back triggers a new layout of the spacer.
        statusBarSpacer.layoutParams = statusParams

        val bottomSpacer = activity.binding.bottomSpacer
        val bottomParams = bottomSpacer.layoutParams as FrameLayout.LayoutParams
        // Where nothing tappable covers an edge the inset is 0, and the spacer collapses.
        bottomParams.height = tappable.bottom
        bottomSpacer.layoutParams = bottomParams

        val leftSpacer = activity.binding.leftSpacer
        val leftParams = leftSpacer.layoutParams as FrameLayout.LayoutParams
        leftParams.width = tappable.left
        leftSpacer.layoutParams = leftParams

        val rightSpacer = activity.binding.rightSpacer
        val rightParams = rightSpacer.layoutParams as FrameLayout.LayoutParams
        rightParams.width = tappable.right
        rightSpacer.layoutParams = rightParams

        // The page gets only left and right bar padding. It is set before onSystemInsetsChanged,
        // as are the systemInsets above.
        ReaderActivity.applyPadding(activity.binding.pageView, activity.pagePadding, bars.left, 0, bars.right, 0)
        activity.onSystemInsetsChanged()
        // Each panel gets its base padding plus all four bar insets, e.g. a base top of 16 with a
        // 24 px status bar gives 40.
        ReaderActivity.applyPadding(activity.binding.controlsOverlay, activity.controlsPadding, bars.left, bars.top, bars.right, bars.bottom)
        ReaderActivity.applyPadding(activity.binding.tocPanel, activity.tocPadding, bars.left, bars.top, bars.right, bars.bottom)
        ReaderActivity.applyPadding(activity.binding.settingsPanel, activity.settingsPadding, bars.left, bars.top, bars.right, bars.bottom)
        ReaderActivity.applyPadding(activity.binding.searchPanel, activity.searchPadding, bars.left, bars.top, bars.right, bars.bottom)
        // The bottom bar also clears the keyboard when it is taller than the system bars.
        ReaderActivity.applyPadding(activity.binding.bottomBar, activity.bottomBarPadding, bars.left, bars.top, bars.right, maxOf(bottom, ime.bottom))
        // Insets are returned unchanged, not consumed.
        return insets
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (preferences.volumeButtons && isContentReady && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Volume up turns back and volume down turns forward; the key is consumed, so the
            // volume does not change.
            webController.callJs(if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) "previous" else "next")
            return true
        }
        // When the setting is off or the content is not ready, the key keeps its normal volume
        // effect.
        return super.onKeyDown(keyCode, event)
    }

    /** Back closes the open panel first; on the page it saves settings and position, then finishes. */
    private fun onBack() {
        val b = binding
        // The list order sets the priority: with the note editor and the selection overlay both
        // open, back closes the editor first.
        val open = listOf(b.noteEditorOverlay, b.readerSelectionOverlay, b.searchPanel, b.readerSettingsOverlay,
            b.readerContentsOverlay, b.readerControlsOverlay).firstOrNull { it.visibility == View.VISIBLE }
        when {
            open === b.readerSelectionOverlay -> hideSelection()
            // Closing the editor alone keeps the selection overlay open and updates the header and
            // the bars.
            open === b.noteEditorOverlay -> { open.visibility = View.GONE; updatePageHeaderVisibility(); updateSystemBars() }
            // The other panels close as the tap listener expects: header, footer and progress bar too.
            open != null -> applyLayoutMode(false)
            // Only the first back press on the bare page starts closing; later presses find
            // closeJob set and do nothing.
            closeJob == null -> {
                // The pending jobs are captured for closeSaver before closeJob is assigned.
                val jobs = Triple(settingsSaveJob, progressSaveJob, openBookJob)
                closeJob = lifecycleScope.launch {
                    closeSaver(jobs.first, jobs.second, jobs.third, this@ReaderActivity, preferences, currentBook, progress)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen (home, another app) saves at once; the app scope outlives the activity.
        val book = currentBook
        val page = progress
        val prefs = preferences
        // Skipped once closing has started, since closeSaver handles that path.
        if (closeJob == null) {
            caldenoApp.coroutineScope.launch {
                // A failure in either save is logged; a failing settings save also skips the
                // position save.
                runCatching {
                    savePreferencesAsync(prefs)
                    if (book != null) saveProgressAsync(page, book)
                }.onFailure { Log.e("ReaderActivity", "Cannot save the reading state", it) }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val p = progress
        outState.putDouble("progress", p.progress)
        outState.putString("locator", p.locator)
        outState.putString("chapter", p.chapter)
        // The four page counts go in one array; restoreProgress treats a missing array as no saved
        // position.
        outState.putIntArray("pages", intArrayOf(p.currentPage, p.totalPages, p.chapterCurrentPage, p.chapterTotalPages))
    }

    private fun restoreProgress(state: Bundle): ReaderPosition? {
        val pages = state.getIntArray("pages") ?: return null
        // Indexes 0 to 3 follow the order written in onSaveInstanceState.
        return ReaderPosition(state.getDouble("progress"), state.getString("locator"), state.getString("chapter"), pages[0], pages[1], pages[2], pages[3])
    }

    override fun onDestroy() {
        // webController is lateinit, so this check avoids UninitializedPropertyAccessException
        // when onCreate never got that far.
        if (::webController.isInitialized) {
            // The bridge is removed before the WebView is destroyed.
            binding.readerWebView.removeJavascriptInterface("AndroidBridge")
            binding.readerWebView.destroy()
        }
        super.onDestroy()
    }

    /** The saved reading settings (app_settings rows named by ReaderPreferences.settingKeys). */
    private fun loadPreferences(): ReaderPreferences {
        val config = caldenoApp.settingsRepository
        // Each key is read inside runCatching, so a failing read gives null and then the default.
        val values = ReaderPreferences.settingKeys.associate { key -> key.toString() to runCatching { config.getSetting(key.toString()) }.getOrNull() }
        val defaults = defaultPreferences()
        // Blank text falls back, e.g. an empty font name gives the default font.
        fun text(key: String, fallback: String) = values[key]?.takeIf { it.isNotBlank() } ?: fallback
        // toBooleanStrictOrNull accepts only "true" and "false", so "TRUE" or "1" give the
        // default.
        fun flag(key: String, fallback: Boolean) = values[key]?.toBooleanStrictOrNull() ?: fallback
        // Numbers are parsed as Double first, so "18.0" and "18" both end as 18 after toInt; text
        // that does not parse gives the default.
        fun number(key: String, fallback: Double) = values[key]?.toDoubleOrNull() ?: fallback
        // The arguments are positional and must follow the order of the ReaderPreferences
        // constructor.
        return ReaderPreferences(
            text("DefaultFontFamily", defaults.fontName), number("DefaultFontSize", defaults.fontSize.toDouble()).toInt(),
            number("ReaderLineHeight", defaults.lineHeight), number("ReaderMargin", defaults.margin.toDouble()).toInt(),
            text("ReaderAlignment", defaults.textAlign), text("Theme", defaults.theme), flag("ReaderVerticalScroll", defaults.verticalScroll),
            text("ReaderPageTurnMode", defaults.pageTurnMode), flag("ReaderInvertZones", defaults.invertZones),
            flag("ReaderBrightnessGesture", defaults.brightnessGesture), flag("ReaderSystemBrightness", defaults.systemBrightness),
            number("Brightness", defaults.brightness.toDouble()).toInt(), text("ReaderOrientation", defaults.orientation),
            flag("ReaderVolumeButtons", defaults.volumeButtons), flag("ReaderKeepScreenOn", defaults.keepScreenOn),
            flag("ReaderShowTitle", defaults.showTitle), flag("ReaderShowStatus", defaults.showStatus),
        )
    }

    private fun paddingOf(view: View) = Insets(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)

    companion object {
        /** Error stages that always switch the reader to its error state, even with a book shown. */
        @JvmField val fatalErrorStages: Set<String> = setOf("shell.load", "renderer")

        /** Sets the view's padding to its own padding (base) plus the given insets. */
        @JvmStatic
        fun applyPadding(view: View, base: Insets, left: Int, top: Int, right: Int, bottom: Int) {
            view.setPadding(base.left + left, base.top + top, base.right + right, base.bottom + bottom)
        }

        /** The delayed savers' form of [ReaderActivity.saveProgressAsync]. */
        suspend fun saveProgressAsync(activity: ReaderActivity, page: ReaderPosition, book: Book) = activity.saveProgressAsync(page, book)

        /** The delayed savers' form of [ReaderActivity.savePreferencesAsync]. */
        suspend fun savePreferencesAsync(activity: ReaderActivity, preferences: ReaderPreferences) = activity.savePreferencesAsync(preferences)

        // Positional, in the same order that loadPreferences fills. System brightness starts on,
        // so the brightness of 70 takes effect only once it is turned off. Vertical scroll, invert
        // zones, brightness gesture, volume keys and keep-screen-on start off; title and status
        // start on.
        fun defaultPreferences() = ReaderPreferences(
            "Droid Serif", 18, 1.5, 24, "justify", "light", false, "tapSwipe", false, false,
            true, 70, "auto", false, false, true, true,
        )
    }
}
