/*
 * Tests ReaderActivity under Robolectric, mostly started with book id -1 so its controls,
 * preferences and bridge can be driven without a book. Scripts sent to the page are read through
 * ShadowWebView's last evaluated JavaScript, which script returns after an idle. Messages from the
 * page are simulated by calling the ReaderBridge registered as "AndroidBridge". Settings and
 * progress are written off the main thread, so those checks use await.
 */
package com.caldeno.app.ui.reader

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.library.model.Book
import app.reader2.FloatPreferenceUpdate
import app.reader2.ReaderBridge
import app.reader2.ReaderPosition
import app.reader2.ReaderPreferences
import app.reader2.ReaderSliderListener
import com.caldeno.app.CaldenoApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Runs main-thread work (and the delays before it) until the condition holds; IO work runs on its own threads. */
internal fun await(condition: () -> Boolean) {
    // A 10 s real-time limit. Each round advances the main looper 200 ms, so delayed posts run,
    // then sleeps 20 ms for other threads.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // On timeout, check throws IllegalStateException with this message.
        check(System.currentTimeMillis() < end) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication() as CaldenoApplication

    /**
     * A minimal FB2 document with a title and one paragraph, read from memory under the name
     * mayak.fb2.
     */
    private fun addBook(): Book = app.bookRepository.addBook(
        """<?xml version="1.0" encoding="utf-8"?><FictionBook><description><title-info><book-title>Маяк</book-title></title-info></description><body><section><p>Текст</p></section></body></FictionBook>"""
            .byteInputStream(), "mayak.fb2")

    private fun start(bookId: Long): ActivityController<ReaderActivity> =
        Robolectric.buildActivity(ReaderActivity::class.java, Intent().putExtra("book_id", bookId)).setup()

    private fun script(activity: ReaderActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        // lastEvaluatedJavascript is null until a script runs; orEmpty turns that into "", so
        // endsWith checks simply fail.
        return shadowOf(activity.binding.readerWebView).lastEvaluatedJavascript.orEmpty()
    }

    private fun postFromPage(activity: ReaderActivity, type: String, payload: String) {
        (shadowOf(activity.binding.readerWebView).getJavascriptInterface("AndroidBridge") as ReaderBridge)
            .postMessage("""{"version":2,"type":"$type","payload":$payload}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readingSettingsAreSavedAndRestoredOnReopen() {
        val first = start(-1).get()
        // Turns system brightness off and keep-screen-on on. The stored "ReaderSystemBrightness"
        // is later expected to be "false".
        first.binding.systemBrightnessSwitch.performClick()
        first.binding.keepScreenOnSwitch.performClick()
        // 40.4 is expected to become whole-number brightness 40, stored as "40.0" and applied to
        // the window as 40 / 100 = 0.4.
        first.updatePreferences(FloatPreferenceUpdate(1, 40.4f))
        assertEquals(0.4f, first.window.attributes.screenBrightness, 0.001f)
        assertTrue(first.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        await { app.settingsRepository.getSetting("Brightness") == "40.0" }
        assertEquals("false", app.settingsRepository.getSetting("ReaderSystemBrightness"))

        // A second activity reads the stored settings back; its preferences must equal the
        // first's, with the slider at 40.
        val second = start(-1).get()
        assertEquals(first.preferences, second.preferences)
        assertEquals(40, second.preferences.brightness)
        assertEquals(40f, second.binding.brightnessSlider.value, 0f)
        assertTrue(second.binding.keepScreenOnSwitch.isChecked)
    }

    @Test
    fun theReadingPositionIsSavedForTheBookAndKeptForTheSession() {
        val book = addBook()
        val activity = start(-1).get()
        // Sets the book and position fields directly, without loading anything into the page.
        activity.currentBook = book
        // Expected to save as progress 0.42, position "fb2:s0:3", chapter "Глава 2", page 5 and 12
        // pages in total.
        activity.progress = ReaderPosition(0.42, "fb2:s0:3", "Глава 2", 5, 12, 1, 3)
        activity.persistProgress()
        activity.scheduleProgressSave(true)

        // Waits for currentPage 5, then checks the other saved fields, and expects an entry for
        // the book in app.cache.sessionPositions.
        await { app.bookRepository.findById(book.id)!!.currentPage == 5 }
        val saved = app.bookRepository.findById(book.id)!!
        assertEquals(0.42, saved.readingProgress, 0.0)
        assertEquals("fb2:s0:3", saved.lastCfi)
        assertEquals("Глава 2", saved.lastChapter)
        assertEquals(12, saved.totalPages)
        assertNotNull(app.cache.sessionPositions[book.id])
    }

    @Test
    fun searchRunsInThePageAndItsResultsShowInThePanel() {
        val activity = start(-1).get()
        activity.binding.searchButton.performClick()
        assertEquals(View.VISIBLE, activity.binding.searchPanel.visibility)
        // Content is marked ready by hand, so the search is sent to the page as a
        // readerShell.search call with the quoted query.
        activity.isContentReady = true
        activity.binding.searchInput.setText("маяк")
        activity.binding.searchInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        assertTrue(script(activity).endsWith("readerShell.search(\"маяк\");"))

        postFromPage(activity, "search", """{"total":3,"currentIndex":1,"query":"маяк"}""")
        // currentIndex is zero-based: index 1 of 3 shows "2 из 3". A total of 0 shows "Не
        // найдено".
        assertEquals("2 из 3", activity.binding.searchStatus.text.toString())
        activity.binding.searchNextButton.performClick()
        assertTrue(script(activity).endsWith("readerShell.searchNext();"))
        postFromPage(activity, "search", """{"total":0,"currentIndex":-1,"query":"нет"}""")
        assertEquals("Не найдено", activity.binding.searchStatus.text.toString())
    }

    @Test
    fun tapsOnTheSidesTurnPagesAndTheMiddleShowsTheControls() {
        val activity = start(-1).get()
        val web = activity.binding.readerWebView
        // The hit test reports an unknown type with no extra, so the touch listener sees no link
        // under the tap.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        activity.isContentReady = true
        val listener = shadowOf(web).onTouchListener
        // x is a fraction of the width the listener reads (Robolectric lays the WebView out 0 wide).
        fun tap(fraction: Float) {
            // Robolectric gives the WebView width 0; maxOf makes it 1, so x equals the fraction,
            // for example 0.9.
            val x = fraction * maxOf(web.width, 1)
            val time = SystemClock.uptimeMillis()
            // A DOWN and an UP at the same point, 50 ms apart, form one tap.
            listener.onTouch(web, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 100f, 0))
            listener.onTouch(web, MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 100f, 0))
        }
        tap(0.9f)
        // Expected zones: a right-side tap calls next, a left-side tap calls previous, and a
        // middle tap shows the controls overlay.
        assertEquals("window.readerShell && window.readerShell.next();", script(activity))
        tap(0.1f)
        assertEquals("window.readerShell && window.readerShell.previous();", script(activity))
        tap(0.5f)
        assertEquals(View.VISIBLE, activity.binding.readerControlsOverlay.visibility)
        // Slider value 50 is sent as goToProgress(0.5), so the slider's percent is divided by 100.
        ReaderSliderListener(2, activity).onValueChange(activity.binding.readerProgress, 50f, true)
        assertTrue(script(activity).endsWith("readerShell.goToProgress(0.5);"))
        // Back, or Contents then Back, leaves the page taking taps again.
        activity.onBackPressedDispatcher.onBackPressed()
        tap(0.9f)
        assertEquals("window.readerShell && window.readerShell.next();", script(activity))
        tap(0.5f)
        activity.binding.contentsButton.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        tap(0.5f)
        assertEquals(View.VISIBLE, activity.binding.readerControlsOverlay.visibility)

        // Hides the controls overlay and turns on volume-button paging. Volume down is then
        // expected to be handled and to call next.
        activity.binding.controlsOverlay.visibility = View.GONE
        activity.binding.volumeButtonsSwitch.performClick()
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(script(activity).endsWith("readerShell.next();"))
    }

    @Test
    fun systemBarInsetsPadThePanelsOnTopOfTheirOwnPadding() {
        val activity = start(-1).get()
        // System-bar insets of left 10, top 40, right 20 and bottom 60, also given as
        // tappable-element insets.
        val bars = androidx.core.graphics.Insets.of(10, 40, 20, 60)
        val insets = WindowInsetsCompat.Builder()
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars(), bars)
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement(), bars)
            .build()
        ViewCompat.dispatchApplyWindowInsets(activity.binding.root, insets)

        // The page view takes only the side insets, with top and bottom 0. The settings panel
        // takes all four, and the status-bar spacer and systemInsets.top take the top 40.
        assertEquals(listOf(10, 0, 20, 0), activity.binding.pageView.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        val settings = activity.binding.settingsPanel
        assertEquals(listOf(10, 40, 20, 60), listOf(settings.paddingLeft, settings.paddingTop, settings.paddingRight, settings.paddingBottom))
        assertEquals(40, activity.binding.statusBarSpacer.layoutParams.height)
        assertEquals(40, activity.systemInsets.top)
    }

    @Test
    fun aLoadErrorOffersRetryAndClosingItLeavesTheReader() {
        val activity = start(-1).get()
        // With true the retry button is shown and the loading view hidden; with false the retry
        // button is hidden.
        activity.showErrorState("Процесс отображения книги был перезапущен", true)
        assertEquals(View.VISIBLE, activity.binding.readerInfoPanel.visibility)
        assertEquals(View.VISIBLE, activity.binding.retryButton.visibility)
        assertEquals(View.GONE, activity.binding.loadingView.visibility)
        activity.showErrorState("Файл книги не найден", false)
        assertEquals(View.GONE, activity.binding.retryButton.visibility)

        // Closing the error panel hides it and finishes the activity.
        activity.binding.infoCloseButton.performClick()
        assertEquals(View.GONE, activity.binding.readerInfoPanel.visibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownBookShowsTheNotFoundError() {
        // No stored book has this id. Loading runs off the main thread, so the test waits for the
        // panel before checking its not-found message.
        val activity = start(987654).get()
        await { activity.binding.readerInfoPanel.visibility == View.VISIBLE }
        assertEquals("Файл книги не найден", activity.binding.infoMessage.text.toString())
    }
}
