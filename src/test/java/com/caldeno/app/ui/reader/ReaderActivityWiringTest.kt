/*
 * Drives ReaderActivity end to end under Robolectric by playing the web page's side of the bridge:
 * a book is added to the repository, the activity is launched with its id, and then messages
 * arrive in the order shellReady, toc, bookReady, progress and selection. After each step the test
 * checks what the activity shows, what it sends back to the page, and what the repository,
 * bookmarks and quotes hold. Every page message goes through post, which drains the main looper so
 * the activity's handlers have run before the next assertion.
 */
package com.caldeno.app.ui.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import app.reader2.ReaderBridge
import com.caldeno.app.CaldenoApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reader with the shared handlers wired: open, page events, bookmarks and quotes. */
@RunWith(RobolectricTestRunner::class)
class ReaderActivityWiringTest {
    /**
     * Cast on every read; if the test application is not a CaldenoApplication this throws
     * ClassCastException.
     */
    private val app get() = RuntimeEnvironment.getApplication() as CaldenoApplication

    /**
     * Wraps type and payload in a version-2 envelope and hands it to whatever interface the
     * WebView registered as "AndroidBridge". The payload is spliced in raw, so it must already be
     * valid JSON. For example, bookReady with {"totalPages":12} sends
     * {"version":2,"type":"bookReady","payload":{"totalPages":12}}.
     */
    private fun post(activity: ReaderActivity, type: String, payload: String = "{}") {
        (shadowOf(activity.binding.readerWebView).getJavascriptInterface("AndroidBridge") as ReaderBridge)
            .postMessage("""{"version":2,"type":"$type","payload":$payload}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Drains the looper first so queued evaluateJavascript calls are recorded, then returns the
     * last script, or "" if none ran.
     */
    private fun script(activity: ReaderActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.binding.readerWebView).lastEvaluatedJavascript.orEmpty()
    }

    @Test
    fun opensTheBookReadsItAndKeepsPositionBookmarksAndQuotes() {
        val book = app.bookRepository.addBook(
            """<?xml version="1.0" encoding="utf-8"?><FictionBook><description><title-info><book-title>Маяк</book-title></title-info></description><body><section><p>Текст</p></section></body></FictionBook>"""
                .byteInputStream(), "mayak.fb2")
        // setup() takes the activity through create, start and resume, and the book_id extra tells
        // it which repository entry to open.
        val activity = Robolectric.buildActivity(ReaderActivity::class.java, Intent().putExtra("book_id", book.id)).setup().get()
        await { activity.webController.currentBook != null }
        assertEquals("Маяк", activity.binding.toolbarTitle.text.toString())

        post(activity, "shellReady")
        assertTrue(script(activity).contains("loadBook({"))
        // Two TOC entries are sent, so the later progress message naming "Часть 2" should mark
        // only the second one as current, giving [false, true].
        post(activity, "toc", """{"items":[{"href":"#s0","label":"Часть 1"},{"href":"#s1","label":"Часть 2"}]}""")
        post(activity, "bookReady", """{"totalPages":12}""")
        assertEquals(View.GONE, activity.binding.loadingView.visibility)
        // The page reports page 7 of 12, and the test waits until that number reaches the stored
        // book record.
        post(activity, "progress", """{"progress":0.5,"locator":{"type":"fb2","sectionId":"s1","offset":2},"chapter":"Часть 2","currentPage":7,"totalPages":12}""")
        assertEquals(listOf(false, true), activity.chapters.map { it.isCurrent })
        await { app.bookRepository.findById(book.id)!!.currentPage == 7 }

        activity.binding.bookmarkButton.performClick()
        await { activity.bookmarks.size == 1 }
        activity.binding.tabToc.performClick()
        activity.binding.tocList.findViewHolderForAdapterPosition(0)
        // The selection carries a start/end range inside the same fb2 locator; showing the overlay
        // is what makes the colour and save buttons usable.
        post(activity, "selection", """{"text":"Текст","locator":{"type":"fb2","sectionId":"s1","offset":2,"start":0,"end":5}}""")
        assertEquals(View.VISIBLE, activity.binding.readerSelectionOverlay.visibility)
        activity.binding.colorBlueButton.performClick()
        activity.binding.saveQuoteButton.performClick()
        await { activity.quotes.size == 1 }
        // Picking the blue button before saving determines the stored highlight value checked
        // here.
        assertEquals("#A4CCFB", activity.quotes[0].highlightColor)
    }
}
