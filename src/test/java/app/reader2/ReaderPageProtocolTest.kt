/*
 * Robolectric tests of ReaderWebController on a WebView added to a ReaderActivity's page view,
 * with each ReaderAction it emits recorded in order. Messages go in through the registered
 * AndroidBridge interface, and responses come from calling the WebViewClient by hand. Page calls
 * are read from the last JavaScript evaluated after idling the main looper. The tests cover the
 * shellReady handshake, what the appassets origin serves, message mapping, link handling, refused
 * books, and pushing preferences and highlights.
 */
package app.reader2

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.library.model.Note
import com.caldeno.app.ui.reader.ReaderActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's side of the reading page: the served origin, the bridge messages and the page calls. */
@RunWith(RobolectricTestRunner::class)
class ReaderPageProtocolTest {
    private lateinit var activity: ReaderActivity
    private lateinit var webView: WebView
    private lateinit var controller: ReaderWebController
    private val actions = mutableListOf<ReaderAction>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ReaderActivity::class.java, Intent().putExtra("book_id", -1L)).setup().get()
        webView = WebView(activity)
        // Posts to a view run once it is attached, as the reader's own WebView is.
        activity.binding.pageView.addView(webView)
        // Each action the controller emits is appended here in order, so the tests compare
        // positions in the list.
        controller = ReaderWebController(activity, webView) { actions += it }
    }

    /**
     * Creates the file under filesDir/Books, the directory openBook accepts; a file elsewhere is
     * refused, as a test below shows.
     */
    private fun bookFile(name: String, text: String = "<FictionBook/>"): File =
        File(File(activity.filesDir, "Books").apply { mkdirs() }, name).apply { writeText(text) }

    /**
     * Wraps the payload in the versioned envelope and calls postMessage on the registered
     * interface, as the page would. It then idles the main looper so the resulting action is
     * recorded before the test reads it. Version 2 is the default; a version 1 message yields no
     * action.
     */
    private fun post(type: String, payload: String = "{}", version: Int = 2) {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as ReaderBridge
        bridge.postMessage("""{"version":$version,"type":"$type","payload":$payload}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idles first so posted evaluations have run; an empty result means nothing was evaluated.
     */
    private fun script(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript.orEmpty()
    }

    /**
     * A GET subresource request without a gesture; a null response means the client leaves the
     * request to the WebView.
     */
    private fun request(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun shellReadySendsTheWaitingBookToThePage() {
        // The controller loads the shell from the https appassets origin as soon as it is created.
        assertEquals("https://appassets.androidplatform.net/assets/reader_v2/index.html", shadowOf(webView).lastLoadedUrl)
        controller.openBook(bookFile("a.fb2"), "FB2", "fb2:s1:4", 0.25, null, ReaderActivity.defaultPreferences(), "Книга")
        // openBook before shellReady evaluates nothing; the book waits until the shell announces
        // itself.
        assertTrue(script().isEmpty())

        post("shellReady")

        assertEquals(listOf<ReaderAction>(OpeningAction.INSTANCE), actions)
        val call = script()
        assertTrue(call, call.startsWith("window.readerShell && window.readerShell.loadBook({"))
        val payload = JSONObject(call.substringAfter("loadBook(").substringBeforeLast(");").removeSuffix(")"))
        // The book is served at /book/current whatever its file name. The format "FB2" arrives
        // lowercased, and the default preferences carry the light theme.
        assertEquals("https://appassets.androidplatform.net/book/current", payload.getString("url"))
        assertEquals("fb2", payload.getString("format"))
        assertEquals("fb2:s1:4", payload.getString("locator"))
        assertEquals(0.25, payload.getDouble("progress"), 0.0)
        assertEquals("light", payload.getJSONObject("preferences").getString("theme"))
    }

    @Test
    fun theOriginServesTheOpenBookAndTheShellOnly() {
        // Before any book is open the book URL answers 404. Afterwards a query string is accepted
        // and the FB2 text is served as application/xml with no-store. The shell is served as
        // HTML, other hosts and plain http on the same host get 403, and a data: URL is left to
        // the WebView.
        assertEquals(404, request("https://appassets.androidplatform.net/book/current")!!.statusCode)
        controller.openBook(bookFile("b.fb2", "<FictionBook>текст</FictionBook>"), "fb2", null, 0.0, null, ReaderActivity.defaultPreferences(), "B")

        val book = request("https://appassets.androidplatform.net/book/current?t=1")!!
        assertEquals("application/xml", book.mimeType)
        assertEquals("no-store", book.responseHeaders["Cache-Control"])
        assertEquals("<FictionBook>текст</FictionBook>", book.data.readBytes().toString(Charsets.UTF_8))
        val shell = request("https://appassets.androidplatform.net/assets/reader_v2/index.html")!!
        assertEquals("text/html", shell.mimeType)
        assertTrue(shell.data.readBytes().toString(Charsets.UTF_8).contains("reader.js"))
        assertEquals(403, request("https://example.org/tracker.js")!!.statusCode)
        assertEquals(403, request("http://appassets.androidplatform.net/book/current")!!.statusCode)
        assertNull(request("data:text/plain,x"))
    }

    @Test
    fun eachPageMessageBecomesItsAction() {
        post("toc", """{"items":[{"href":"ch1.xhtml","label":" Глава 1 ","depth":1},{"href":"","label":"x"}]}""")
        post("progress", """{"progress":1.5,"locator":{"type":"epub","cfi":"epubcfi(/6/2!/4)"},"chapter":"Глава 1","currentPage":3,"totalPages":9,"chapterPage":2,"chapterTotal":4}""")
        post("selection", """{"text":" цитата ","locator":"epubcfi(/6/2!/4,/1:0,/1:5)","progress":0.2,"currentPage":2,"totalPages":9}""")
        post("selection", """{"text":"  "}""")
        post("search", """{"total":3,"currentIndex":1,"query":"маяк"}""")
        post("paginationCache", """{"locations":"[\"epubcfi(/6/2!/4)\"]"}""")
        post("paginationCache", """{"locations":" "}""")
        post("brightnessDelta", """{"delta":-5.5}""")
        post("externalLink", """{"url":"https://example.org"}""")
        post("error", """{"stage":"load","message":"Сломано","recoverable":false}""")
        post("bookReady", """{"totalPages":0}""")
        post("navigation")
        post("toggleControls")
        post("toggleControls", version = 1)
        post("unknown")

        val toc = actions[0] as TocState
        assertEquals(listOf(ReaderTocEntry(1, 0, "Глава 1", "ch1.xhtml")), toc.chapters)
        val progress = actions[1] as Progress
        assertEquals(listOf(1.0, "Глава 1", 3, 9, 2, 4), listOf(progress.progress, progress.chapter, progress.currentPage, progress.totalPages, progress.chapterCurrentPage, progress.chapterTotalPages))
        // The locator object arrives as a JSON string and is parsed back to check its cfi.
        assertEquals("epubcfi(/6/2!/4)", JSONObject(progress.locator).getString("cfi"))
        assertEquals(ReaderSelection("цитата", "epubcfi(/6/2!/4,/1:0,/1:5)", 0.2, 2, 9, null), (actions[2] as SelectionChanged).selection)
        assertNull((actions[3] as SelectionChanged).selection)
        assertEquals(SearchState(3, 1, "маяк"), actions[4])
        assertEquals(PaginationCache("""["epubcfi(/6/2!/4)"]"""), actions[5])
        assertEquals(BrightnessDelta(-5.5), actions[6])
        assertEquals(ExternalLink("https://example.org"), actions[7])
        assertEquals(ReaderError("load", null, "Сломано", false), actions[8])
        assertEquals(BookReady(1), actions[9])
        assertEquals(listOf(NoopAction.INSTANCE, ToggleControlsAction.INSTANCE), actions.subList(10, actions.size))
    }

    @Test
    fun linksLeavingTheBookGoToTheSystemAndOthersAreCancelled() {
        val client = shadowOf(webView).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(open("https://appassets.androidplatform.net/assets/reader_v2/index.html"))
        assertTrue(open("https://example.org/page"))
        assertTrue(open("mailto:author@example.org"))
        assertTrue(open("intent://evil"))
        assertEquals(listOf(ExternalLink("https://example.org/page"), ExternalLink("mailto:author@example.org")), actions)
    }

    @Test
    fun booksOutsideTheLibraryOrInOtherFormatsAreRefused() {
        val outside = File(activity.cacheDir, "c.fb2").apply { writeText("x") }
        val prefs = ReaderActivity.defaultPreferences()
        val error1 = runCatching { controller.openBook(outside, "fb2", null, 0.0, null, prefs, "C") }.exceptionOrNull()
        val error2 = runCatching { controller.openBook(bookFile("d.pdf"), "pdf", null, 0.0, null, prefs, "D") }.exceptionOrNull()
        assertEquals("Книга находится вне внутреннего каталога приложения", error1?.message)
        assertEquals("Поддерживаются только EPUB и FB2", error2?.message)
        assertNull(controller.currentBook)
    }

    @Test
    fun aReadyPageGetsNewPreferencesAndHighlights() {
        controller.openBook(bookFile("e.epub"), "epub", null, 0.1, null, ReaderActivity.defaultPreferences(), "E")
        post("shellReady")
        // A copy of the default preferences with the theme set to dark.
        val dark = ReaderPreferences.`copy$default`(ReaderActivity.defaultPreferences(), null, 0, 0.0, 0, null, "dark", false, null, false, false, false, 0, null, false, false, false, false, 131071 - 32)
        controller.updatePreferences("epubcfi(/6/4!/2)", 0.4, dark)
        assertTrue(script(), script().contains("applyPreferences({") && script().contains("\"theme\":\"dark\""))
        assertEquals("epubcfi(/6/4!/2)", controller.bookState.locator)

        val quote = """{"type":"epub","cfi":"epubcfi(/6/4!/4,/1:0,/1:9)"}"""
        controller.pushHighlights(listOf(
            Note(7, 1, quote, 0.4, 3, 9, "Глава", "цитата", "", 1L, "#A4CCFB", "quote"),
            Note(8, 1, null, 0.5, 4, 9, null, "без места", "", 2L, null, "quote"),
        ))
        shadowOf(Looper.getMainLooper()).idle()
        // Extracts the array argument of the evaluated setHighlights call.
        val items = JSONArray(script().substringAfter("setHighlights(").substringBeforeLast(");"))
        assertEquals(1, items.length())
        assertEquals("7", items.getJSONObject(0).getString("id"))
        assertEquals("#A4CCFB", items.getJSONObject(0).getString("color"))
        assertEquals("epubcfi(/6/4!/4,/1:0,/1:9)", items.getJSONObject(0).getJSONObject("locator").getString("cfi"))
    }
}
