/*
 * Talks to a configured book catalog server over HTTP and turns its answers into CatalogPage and
 * QBooksBook values. The server is either a JSON API under /api/books or an OPDS Atom feed. The
 * address and login are loaded from AppConfig into mutable fields that each request reads, so
 * loadCredentials or updateCredentials must run before any call that uses getBaseUrl.
 * detectCatalogType probes the server and keeps the kind in catalogType until the address or login
 * changes. Search on the mobile OPDS host merges book, author and series feeds into one page with
 * a numeric cursor; other servers are read one feed at a time. Cover bytes come from a memory map,
 * then a disk cache, then the network, and the suspend wrappers at the end move work onto
 * Dispatchers.IO.
 */
package app.catalog

import android.util.Base64
import app.di.AppConfig
import app.library.model.CatalogPage
import app.library.model.QBooksBook
import app.library.model.copy
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * settings supplies the address and login; diskCache holds covers, saved pages and resolved books.
 */
class BookCatalog(
    @JvmField
    val settings: AppConfig,
    @JvmField
    val diskCache: CatalogCache
) {
    /**
     * Up to four holders at once; fetchCoverBytes takes one permit for each cover download.
     */
    val feedGate = Semaphore(4)
    /**
     * Allows up to two holders at once.
     */
    val bookGate = Semaphore(2)
    /**
     * Set only by updateCredentials, already normalized by UrlPolicy; getBaseUrl throws while it
     * is null.
     */
    @JvmField var baseUrl: String? = null
    @JvmField var username: String? = null
    @JvmField var password: String? = null
    /**
     * Result of the last detectCatalogType probe; it goes back to UNKNOWN whenever the address or
     * login changes.
     */
    @JvmField var catalogType: CatalogType = CatalogType.UNKNOWN
    /**
     * Cover bytes keyed by URL; the synchronized wrapper serialises each single get or put across
     * threads.
     */
    val bytesCache: MutableMap<String, ByteArray> = Collections.synchronizedMap<String, ByteArray>(LruByteMap(25, 0.75f, true) as MutableMap<String, ByteArray>)

    /**
     * Reads the address and login from settings and passes them to updateCredentials, so it throws
     * IllegalArgumentException when UrlPolicy rejects the address. The newer username and password
     * keys win, each falls back to its legacy key, and a missing value becomes an empty string.
     */
    fun loadCredentials() {
        val server = settings.getServerAddress()
        val db = settings.database
        val legacyUser = db.getSetting("CalibreUsername") ?: ""
        val user = db.getSetting("QBooksUsername") ?: legacyUser
        val prefs = settings.preferences
        val legacyPass = prefs.getString("calibre_password_secure", "")
        val pass = prefs.getString("qbooks_password_secure", legacyPass ?: "")
        updateCredentials(server, user, pass ?: "")
    }

    fun updateCredentials(server: String, user: String?, pass: String?) {
        val result = UrlPolicy.validateUrl(server)
        if (!result.allowed) {
            // Picks a user-facing message by the ordinal of the rejection reason. Ordinal 0 gives
            // an empty message, which describeError later replaces with its generic settings hint.
            val msg = when (result.reason.ordinal) {
                0 -> ""
                1 -> "Адрес каталога не задан"
                2 -> "Адрес каталога указан некорректно"
                3 -> "Адрес каталога должен начинаться с http:// или https://"
                4 -> "Для внешнего каталога используйте HTTPS. HTTP разрешён только в локальной сети."
                else -> throw NoWhenBranchMatchedException()
            }
            throw IllegalArgumentException(msg)
        }
        val normalized = result.normalizedUrl ?: ""
        // The host of the normalized address is compared case-insensitively with the mobile OPDS
        // host; on a match no login is kept.
        val isMobile = URI(normalized).host.equals("m.flibusta.is", ignoreCase = true)

        // A null user and a user of only spaces both end up null: "  " trims to "", which the next
        // check drops.
        var safeUser: String? = user?.trim() ?: ""

        if (safeUser.isNullOrBlank()) safeUser = null
        if (isMobile) safeUser = null // Mobile OPDS uses no auth

        var safePass = pass
        // A password is only kept together with a user, so with no user the stored pair is (null,
        // null) and openConnection sends no Authorization header.
        if (safePass == null || safeUser == null) safePass = null

        // Any change of address, user or password forgets the detected type, so the next
        // detectCatalogType call probes again; setting the same values keeps it.
        if (baseUrl != normalized || username != safeUser || password != safePass) {
            catalogType = CatalogType.UNKNOWN
        }
        baseUrl = normalized
        username = safeUser
        password = safePass
    }

    fun detectCatalogType(force: Boolean): CatalogType {
        val currentType = catalogType
        if (!(force || currentType == CatalogType.UNKNOWN)) {
            return currentType
        }
        // An address that cannot be parsed, or an unset one for which getBaseUrl throws, counts as
        // not an OPDS path instead of failing.
        val isOpdsPath = try {
            val path = URI(getBaseUrl()).path
            ?: ""
            path.trimEnd('/').endsWith("/opds", ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
        var newType = CatalogType.UNKNOWN

        if (isOpdsPath) {
            if (isAtomFeed()) newType = CatalogType.OPDS
            else if (hasCatalogEndpoint()) newType = CatalogType.QBOOKS

        } else {
            if (hasCatalogEndpoint()) newType = CatalogType.QBOOKS

            else if (isAtomFeed()) newType = CatalogType.OPDS
        }

        catalogType = newType
        return newType
    }

    /**
     * Fetches the base address with redirects followed. It is true only for a 2xx body whose root
     * element is an Atom feed; any error, including a parse failure or an unset address, gives
     * false.
     */
    fun isAtomFeed(): Boolean {
        try {
            val url = getBaseUrl()
            val accept = "application/atom+xml, application/xml;q=0.9, */*;q=0.8"
            val connection = openConnection(4, this, url, accept)
            try {
                val response = connection.responseCode
                return if (response in 200..299) {
                    val stream = connection.inputStream
                    val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
                    val doc = OpdsParser.parseXml(body)
                    val root = doc.documentElement
                    root.localName == "feed" && root.namespaceURI == "http://www.w3.org/2005/Atom"
                } else {
                    false
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Tries /healthz first and asks /api/books only when that fails.
     */
    fun hasCatalogEndpoint(): Boolean {
        return isUrlAvailable(getBaseUrl() + "/healthz") || isUrlAvailable(getBaseUrl() + "/api/books")
    }

    /**
     * Any 2xx status counts and the body is never read; connection errors give false instead of
     * throwing.
     */
    fun isUrlAvailable(url: String): Boolean {
        try {
            val accept = "application/json"
            val connection = openConnection(4, this, url, accept)
            try {
                val code = connection.responseCode
                return 200 <= code && code < 300
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Runs searchBooks and, on success, keeps the first pageSize books (at least one) and wraps
     * the bare list in a new Success, which leaves out the next-page cursor. Failures pass through
     * unchanged.
     */
    suspend fun searchBooksPage(query: String, pageSize: Int): CatalogResult {
        return when (val result = searchBooks(query, pageSize)) {
            is Success<*> -> {
                val size = if (pageSize >= 1) pageSize else 1
                @Suppress("UNCHECKED_CAST")
                val limitedBooks = (result.value as CatalogPage<QBooksBook>).books.take(size)
                Success(limitedBooks)
            }
            else -> result
        }
    }

    /**
     * Reloads credentials from settings on every call, then asks for page 0 with url used as the
     * cursor. describeError turns any exception, whether from settings, network or parsing, into a
     * Failure that keeps the throwable.
     */
    suspend fun searchBooks(query: String = "", pageSize: Int = 20, url: String? = null): CatalogResult {
        return withContext(Dispatchers.IO) {
            // An address that is not set or not valid comes back as a Failure too.
            runCatching { loadCredentials(); Success(fetchSearchResults(query, 0, pageSize, url)) }.getOrElse { Failure(describeError(this@BookCatalog, "Не удалось загрузить каталог.", it), it) }
        }
    }

    /**
     * Requests url with redirects followed and parses the Atom body with OpdsParser, resolving
     * relative links against url. A non-2xx status throws IllegalStateException with the
     * httpErrorMessage text, and the connection is closed on every path.
     */
    fun fetchBookFeed(url: String): CatalogPage<QBooksBook> {
        val accept = "application/atom+xml, application/xml;q=0.9, */*;q=0.8"
        val connection = openConnection(4, this, url, accept)
        return try {
            val code = connection.responseCode
            if (code in 200..299) {
                val stream = connection.inputStream
                val content = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
                OpdsParser.parseFeed(content, PathResolver(this, url, 0)) as CatalogPage<QBooksBook>
            } else {
                throw IllegalStateException(httpErrorMessage(connection.responseCode))
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same request and error handling as fetchBookFeed, but the feed is parsed into navigation
     * entries instead of books.
     */
    fun fetchNavigationFeed(url: String): List<OpdsNavigationEntry> {
        val accept = "application/atom+xml, application/xml;q=0.9, */*;q=0.8"
        val connection = openConnection(4, this, url, accept)
        return try {
            val code = connection.responseCode
            if (code in 200..299) {
                val stream = connection.inputStream
                val content = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
                OpdsParser.parseNavigation(content, PathResolver(this, url, 0)) as List<OpdsNavigationEntry>
            } else {
                throw IllegalStateException(httpErrorMessage(connection.responseCode))
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Downloads the whole /api/books result, filtered by q when a query is given, and pages it on
     * the client. Array items that are not objects are skipped before the page is cut.
     */
    fun fetchBooksJson(query: String, page: Int, pageSize: Int): List<QBooksBook> {
        var urlString = getBaseUrl() + "/api/books"
        if (!query.isEmpty()) {
            urlString += "?q=" + URLEncoder.encode(query, Charsets.UTF_8.name())
        }
        val connection = openConnection(4, this, urlString, "application/json")
        return try {
            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                val stream = connection.inputStream
                val bookArray = JSONObject(BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }).optJSONArray("books")
                val books = mutableListOf<QBooksBook>()
                if (bookArray != null) {
                    for (index in 0 until bookArray.length()) {
                        bookArray.optJSONObject(index)?.let { parseBook(it) }?.let {
                            books.add(it)
                        }
                    }
                }
                // Example: page 2 with pageSize 10 drops 20 books and keeps the next 10. Page -1
                // is read as 0 and pageSize 0 as 1, and a start past the end gives an empty list.
                val safePage = if (page < 0) 0 else page
                val safePageSize = if (pageSize < 1) 1 else pageSize
                val startIndex = safePage * safePageSize
                books.drop(startIndex).take(safePageSize)
            } else {
                throw IllegalStateException(httpErrorMessage(connection.responseCode))
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Takes one of three paths in order. A non-blank query on the mobile OPDS catalog builds a
     * merged page. Otherwise a non-blank cursor is fetched as a feed URL. Otherwise the list or
     * search URL is built from the base address and pageIndex.
     */
    fun fetchSearchResults(query: String, pageIndex: Int, pageSize: Int, cursor: String?): CatalogPage<QBooksBook> {
        // Search cursors for the mobile OPDS catalog carry the next page number after this prefix
        val cursorPage = if (cursor != null && cursor.startsWith("caldeno-opds-search-page:")) cursor.removePrefix("caldeno-opds-search-page:").toIntOrNull()
                         else null

        if (isMobileOpdsUrl(getBaseUrl().trimEnd('/')) && !query.isBlank()) {
            // A page number from the cursor wins over pageIndex. A cursor without a number after
            // the prefix falls back to pageIndex.
            val targetPage = cursorPage ?: pageIndex
            val currentPage = if (targetPage < 0) 0 else targetPage
            val pageSz = if (pageSize < 1) 1 else pageSize
            val base = getBaseUrl().trimEnd('/')

            val searchUrl = buildSearchUrl(base, "books", query, currentPage)
            val booksPage = fetchBookFeed(searchUrl)

            // Builds the candidate author names: the whole trimmed query, then its words longer
            // than one character, longest first. For "red fox tales" the order is "red fox tales",
            // "tales", "red", "fox". sortedByDescending is stable, so words of equal length keep
            // query order, and distinctBy drops repeats that differ only in case.
            val authorQueries = mutableListOf<String>()
            authorQueries.add(query.trim())
            val parts = whitespacePattern.split(query.trim()).filter { it.length > 1 }
            authorQueries.addAll(parts.sortedByDescending { it.length })

            val possibleNames = authorQueries.filter { !it.isBlank() }.distinctBy { it.lowercase(Locale.ROOT) }

            var authorLinks: List<OpdsNavigationEntry> = emptyList()
            // Each candidate is searched in turn, and the first one that returns any author
            // entries wins. A failed request counts as no entries, so later candidates are still
            // tried.
            for (namePart in possibleNames) {
                authorLinks = try {
                    fetchNavigationFeed(buildSearchUrl(base, "authors", namePart, 0))
                } catch (e: Throwable) {
                    emptyList()
                }
                if (authorLinks.isNotEmpty()) {
                    break
                }
            }
            // Only the two best-ranked authors are opened, each through its alphabetical book
            // list. Page 0 uses the bare list URL and later pages append /N; a failing author feed
            // is skipped and the page is still built.
            val authorMatches = rankByTitle(authorLinks, query).take(2)

            val feedPages = mutableListOf<CatalogPage<QBooksBook>>()
            feedPages.add(booksPage)

            for (authorLink in authorMatches) {
                val suffix = if (currentPage > 0) "/$currentPage" else ""
                val authorAlphabetUrl = authorLink.url.trimEnd('/') + "/alphabet" + suffix
                try {
                    feedPages.add(fetchBookFeed(authorAlphabetUrl))
                } catch (e: Throwable) {}
            }

            val sequenceLinks = try {
                // The series lookup puts the query into a path segment, so the '+' that URLEncoder
                // writes for a space becomes %20: "red fox" gives /sequences/red%20fox.
                val seriesQuery = URLEncoder.encode(query, Charsets.UTF_8.name())
                fetchNavigationFeed(base + "/sequences/" + seriesQuery.replace("+", "%20"))
            } catch (e: Throwable) {
                emptyList()
            }

            // Only the best-ranked series is added, after the author feeds, so it is merged last.
            val seriesMatches = rankByTitle(sequenceLinks, query).take(1)
            for (seriesLink in seriesMatches) {
                val seriesPageUrl = seriesLink.url.trimEnd('/') + if (currentPage > 0) "/$currentPage" else ""
                try {
                    feedPages.add(fetchBookFeed(seriesPageUrl))
                } catch (e: Throwable) {}
            }

            // Take books from the feeds in turn, skipping ones already seen, until the page is full
            val combinedBooks = mutableListOf<QBooksBook>()
            val seenKeys = mutableSetOf<String>()
            val subLists = feedPages.map { it.books }
            val positions = subLists.map { 0 }.toMutableList()

            // positions holds one read index per feed. Each pass gives every feed one chance to
            // add its next unseen book, keyed by id or, when the id is blank, by download URL.
            // Example with pageSz 3, A=[a1,a2] and B=[a1,b1]: pass one adds a1 from A, skips the
            // duplicate a1 in B and adds b1; pass two adds a2 and stops, giving [a1,b1,a2].
            var itemsFound = 0
            while (itemsFound < pageSz) {
                var foundAny = false
                for (listIndex in subLists.indices) {
                    val subList = subLists[listIndex]
                    while (positions[listIndex] < subList.size) {
                        val candidate = subList[positions[listIndex]++]
                        val key = if (candidate.id.isBlank()) candidate.downloadUrl else candidate.id
                        if (seenKeys.add(key)) {
                            combinedBooks.add(candidate)
                            itemsFound++
                            foundAny = true
                            break
                        }
                    }
                    if (itemsFound >= pageSz) break
                }
                // A pass that adds nothing means every feed is used up, which ends the loop before
                // the page is full.
                if (!foundAny) break
            }

            // A cursor is returned when any merged feed has a next page. It names currentPage+1,
            // so page 0 yields a cursor for page 1, and all feeds are then rebuilt at that page.
            val hasAnyNext = feedPages.any { !it.nextPageUrl.isNullOrBlank() }
            val nextCursor = if (hasAnyNext) { "caldeno-opds-search-page:" + (currentPage + 1).toString() } else { null }
            return CatalogPage(combinedBooks, nextCursor)
        }

        // Outside the merged mobile search, the cursor is itself the feed URL of the next page.
        if (cursor != null && !cursor.isBlank()) {
            return fetchBookFeed(cursor)
        }

        val pageNumber = if (pageIndex < 0) 0 else pageIndex
        var baseUrl = getBaseUrl().trimEnd('/')
        val mobileOPDS = isMobileOpdsUrl(baseUrl)
        val encodedSearch = URLEncoder.encode(query, Charsets.UTF_8.name())

        // Mobile OPDS with a blank query lists new books by page number, and mobile OPDS with a
        // query searches books by page. Other servers get /search?searchTerm= only for a non-blank
        // query and otherwise read the root feed; pageNumber is not used for them.
        if (mobileOPDS && query.isBlank()) {
            baseUrl += "/new/$pageNumber/new"
        } else if (mobileOPDS) {
            baseUrl += "/search?searchType=books&searchTerm=$encodedSearch&pageNumber=$pageNumber"
        } else {
            if (!query.isBlank()) {
                baseUrl += "/search?searchTerm=$encodedSearch"
            }
        }

        return fetchBookFeed(baseUrl)
    }

    /**
     * Follows redirects by hand, with automatic following off for each request, so every hop is
     * checked. It makes at most six requests. A redirect without a Location fails, and so does a
     * sixth response that is still a redirect; a relative Location resolves against the current
     * URL.
     */
    fun openFollowingRedirects(url: String): HttpURLConnection {
        var currentUrl = url
        for (attempt in 0 until 6) {
            val connection = openConnection(2, this, currentUrl, null)
            val code = connection.responseCode
            if (code !in redirectCodes) {
                return connection
            }
            val targetLocation = connection.getHeaderField("Location")
            connection.disconnect()

            if (targetLocation == null || targetLocation.isBlank()) {
                throw IllegalArgumentException("Каталог вернул перенаправление без адреса назначения.")
            }

            if (attempt >= 5) {
                throw IllegalArgumentException("Слишком много перенаправлений при скачивании книги.")
            }

            var newUri = URI(currentUrl).resolve(targetLocation.trim())
            // For the static host named here, an http link that asks for port 443 is rebuilt as
            // https with the default port (-1), keeping the other URI parts.
            if (newUri.scheme.equals("http", ignoreCase = true) && newUri.host.equals("staticm.flibusta.is", ignoreCase = true) && newUri.port == 443) {
                newUri = URI("https", newUri.userInfo, newUri.host, -1, newUri.path, newUri.query, newUri.fragment)
            }

            // Only http and https are followed. A resolved URI without a scheme has a null scheme,
            // fails both checks and also throws.
            if (!newUri.scheme.equals("http", ignoreCase = true) && !newUri.scheme.equals("https", ignoreCase = true)) {
                throw IllegalArgumentException("Каталог вернул ссылку с неподдерживаемой схемой.")
            }
            currentUrl = newUri.toString()
        }
        throw IllegalStateException("Не удалось открыть ссылку скачивания книги.")
    }

    fun resolveLink(link: String): String {
        if (link.startsWith("http://") || link.startsWith("https://")) {
            return link
        }
        val baseUrl = getBaseUrl()
        val baseUri = URI(baseUrl.trimEnd('/') + "/")
        return baseUri.resolve(link).toString()
    }

    /**
     * Throws IllegalStateException until an address has been loaded; describeError shows that
     * message as written.
     */
    fun getBaseUrl(): String {
        return baseUrl ?: throw IllegalStateException("Каталог не настроен")
    }

    /**
     * Looks in three places in order: the memory map, the disk file named by the SHA-256 hex of
     * the URL, then the network. A null URL returns null. Each place that finds bytes fills the
     * places checked before it, and every failure, HTTP error or exception ends as null.
     */
    fun fetchBytes(url: String?): ByteArray? {
        if (url == null) return null
        bytesCache[url]?.let { return it }

        val disk = diskCache
        val bytesFromDisk = synchronized(disk.lock) {
            val dir = disk.coversDir
            val file = File(dir, CatalogCache.sha256Hex(url))
            if (file.isFile) {
                val length = file.length()
                // Only files of 1 to 1048576 bytes (1 MiB) are used. Reading also refreshes the
                // file's modification time, and a read error counts as a miss.
                if (length in 1L..1048576L) {
                    runCatching { file.setLastModified(System.currentTimeMillis()); file.readBytes() }.getOrNull()
                } else {
                    null
                }
            } else {
                null
            }
        }
        if (bytesFromDisk != null) {
            bytesCache[url] = bytesFromDisk
            return bytesFromDisk
        }

        return try {
            // Flags 6 follow redirects and accept any type; the 5-second timeouts replace the 30
            // seconds that openConnection sets.
            val conn = openConnection(6, this, url, null).apply {
                connectTimeout = 5000
                readTimeout = 5000
            }
            try {
                val code = conn.responseCode
                // contentLengthLong is -1 when the server sends no length, and -1 passes this
                // check; the read loop below then enforces the limit.
                if (code in 200..299 && conn.contentLengthLong <= 1048576L) {
                    // Reads at most one byte past the limit so that oversized bodies are rejected
                    val data = conn.inputStream.use { stream ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(8 * 1024)
                        var remaining = 1048577
                        while (remaining > 0) {
                            val read = stream.read(chunk, 0, minOf(chunk.size, remaining))
                            if (read <= 0) break
                            buffer.write(chunk, 0, read)
                            remaining -= read
                        }
                        buffer.toByteArray()
                    }
                    // An empty body, or one that reached 1048577 bytes, is dropped and not cached.
                    // Example: a 2 MB body without a length header stops after 1048577 bytes and
                    // returns null.
                    val accepted = data.takeIf { it.isNotEmpty() && it.size <= 1048576 }
                    if (accepted != null) {
                        bytesCache[url] = accepted
                        disk.saveCover(url, accepted)
                    }
                    accepted
                } else {
                    null
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun openConnection(flags: Int, catalog: BookCatalog, urlString: String, acceptType: String?): HttpURLConnection {
        val accept = if (flags and 2 != 0) "*/*" else acceptType
        val followRedirects = (flags and 4) != 0
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.instanceFollowRedirects = followRedirects
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "Caldeno/2.28")
        connection.setRequestProperty("Accept", accept)

        val user = catalog.username
        val password = catalog.password
        val targetHost = runCatching { java.net.URI(urlString).host }.getOrNull()
        val baseHost = runCatching { java.net.URI(catalog.getBaseUrl()).host }.getOrNull()
        // Credentials are only sent to the configured catalog host
        if (user != null && !user.isBlank() && targetHost.equals(baseHost, ignoreCase = true)) {
            // The Basic value is the Base64 of user:password in UTF-8, without line breaks; a null
            // password gives "user:".
            val authValue = "$user:${password ?: ""}".toByteArray(Charsets.UTF_8)
            connection.setRequestProperty("Authorization", "Basic ${Base64.encodeToString(authValue, Base64.NO_WRAP)}")
        }
        return connection
    }

    /**
     * The query is form-encoded, so spaces become '+'; page is inserted as given.
     */
    fun buildSearchUrl(base: String, searchType: String, query: String, page: Int): String {
        val encodedQuery = URLEncoder.encode(query, Charsets.UTF_8.name())
        return "$base/search?searchType=$searchType&searchTerm=$encodedQuery&pageNumber=$page"
    }

    companion object {
        /**
         * Statuses that openFollowingRedirects treats as redirects; 304 and any other 3xx code is
         * returned as a final response.
         */
        @JvmField
        val redirectCodes: Set<Int> = setOf(301, 302, 303, 307, 308)

        /**
         * Compared after trimming and lowercasing in isUnknownAuthor.
         */
        val emptyAuthorNames: Set<String> = setOf("", "unknown", "unknown author", "неизвестный автор")

        /**
         * Runs of characters that are neither a letter nor a digit in any script; normalizeTitle
         * turns each run into one space.
         */
        val nonAlnumPattern = Regex("[^\\p{L}\\p{N}]+")

        val whitespacePattern = Regex("\\s+")

        /**
         * Walks to the innermost cause and picks a message by its type. Messages of
         * IllegalArgumentException and IllegalStateException, such as those from httpErrorMessage
         * or the redirect checks, are shown as written. A blank or missing message falls back to a
         * settings hint, and the prefix always comes first, followed by a space. Example: a
         * SocketTimeoutException wrapped in an IllegalStateException still gives the timeout
         * message.
         */
        @JvmStatic
        fun describeError(catalog: BookCatalog, prefix: String, e: Throwable): String {
            var cause: Throwable? = e
            while (cause != null && cause.cause != null) {
                cause = cause.cause
            }

            val msg = when {
                cause is UnknownHostException -> "Сервер каталога не найден. Проверьте подключение к интернету."
                cause is SocketTimeoutException -> "Сервер каталога не ответил вовремя. Проверьте сеть или повторите попытку."
                cause is ConnectException || cause is NoRouteToHostException -> "Не удалось открыть соединение с каталогом. Проверьте сеть."
                cause is SSLException -> "Защищённое соединение с каталогом не прошло проверку."
                cause is IllegalArgumentException || cause is IllegalStateException -> cause?.message
                else -> "Проверьте сеть и доступ к каталогу."
            }
            return "$prefix ${if (msg.isNullOrBlank()) "Проверьте настройки каталога." else msg}"
        }

        /**
         * Prefers an exact id match. Otherwise it needs equal normalized titles and, among those,
         * favours a book whose normalized author equals this book's. maxByOrNull keeps the first
         * of equal scores, so with an unknown author the first title match is returned. A title
         * that normalizes to blank matches nothing.
         */
        @JvmStatic
        fun findMatchingBook(catalog: BookCatalog, book: QBooksBook, list: List<QBooksBook>): QBooksBook? {
            val idMatch = list.find { it.id == book.id }
            if (idMatch != null) {
                return idMatch
            }
            val normalizedTitle = normalizeTitle(book.title)
            val unknownAuthor = catalog.isUnknownAuthor(book.author)
            if (normalizedTitle.isBlank()) {
                return null
            }

            val titleMatches = list.filter { normalizeTitle(it.title) == normalizedTitle }
            if (titleMatches.isEmpty()) {
                return null
            }

            return titleMatches.maxByOrNull { candidate ->
                if (!unknownAuthor && normalizeTitle(candidate.author) == normalizeTitle(book.author)) 2 else 1
            }
        }

        /**
         * Keeps each field of book that has content and fills the rest from details; every field
         * not named in the copy call, such as id, format and download URL, stays as in book. Title
         * falls back when blank and author when isUnknownAuthor is true. The text fields fall back
         * when null or blank, while shareUrl, coverUrl and coverImage fall back only when null.
         */
        @JvmStatic
        fun mergeBookEntries(catalog: BookCatalog, book: QBooksBook, details: QBooksBook): QBooksBook {
            return book.copy(
                title = if (book.title.isBlank()) details.title else book.title,
                author = if (catalog.isUnknownAuthor(book.author)) details.author else book.author,
                shareUrl = book.shareUrl ?: details.shareUrl,
                coverUrl = book.coverUrl ?: details.coverUrl,
                coverImage = book.coverImage ?: details.coverImage,
                description = book.description.takeIf { !it.isNullOrBlank() } ?: details.description,
                language = book.language.takeIf { !it.isNullOrBlank() } ?: details.language,
                publisher = book.publisher.takeIf { !it.isNullOrBlank() } ?: details.publisher,
                published = book.published.takeIf { !it.isNullOrBlank() } ?: details.published
            )
        }

        /**
         * A book is incomplete when its title is blank, its author is unknown or its cover URL is
         * blank. For the QBOOKS kind, a blank description, language, published date or share URL
         * also counts; publisher is never checked.
         */
        @JvmStatic
        fun isBookIncomplete(catalog: BookCatalog, book: QBooksBook, isQBooks: Boolean): Boolean {
            if (book.title.isBlank() || catalog.isUnknownAuthor(book.author)) {
                return true
            }
            if (book.coverUrl.isNullOrBlank()) {
                return true
            }
            if (isQBooks) {
                if (book.description.isNullOrBlank() || book.language.isNullOrBlank() || book.published.isNullOrBlank() || book.shareUrl.isNullOrBlank()) {
                    return true
                }
            }
            return false
        }

        /**
         * 401 and 403 both mean the login was refused, 404 means the endpoint is missing, and any
         * 5xx reads as temporary. Every other code is reported with its number.
         */
        @JvmStatic
        fun httpErrorMessage(code: Int): String {
            return when (code) {
                401, 403 -> "Каталог не принял логин или пароль. Проверьте доступ в настройках."
                404 -> "Каталог доступен, но нужный API не найден. Проверьте адрес сервера."
                in 500..599 -> "Каталог временно недоступен (HTTP $code). Попробуйте позже."
                else -> "Каталог вернул HTTP $code. Проверьте сервер или повторите попытку."
            }
        }

        /**
         * Example: "  The Red-Fox!  " is lowercased, each run of spaces, "-" or "!" becomes one
         * space, and trimming gives "the red fox".
         */
        @JvmStatic
        fun normalizeTitle(title: String): String {
            val locale = Locale.ROOT
            val lower = title.lowercase(locale)
            val nonAlphaNum = nonAlnumPattern
            val spaced = nonAlphaNum.replace(lower, " ")
            val whitespace = whitespacePattern
            return whitespace.replace(spaced, " ").trim()
        }

        /**
         * Joins six parts with the unit separator U+001F. They are a prefix that differs for list
         * and search pages, the base address, the username (empty when none), the trimmed
         * lowercased query, the page index clamped at 0, and the cursor. So "Fox" and " fox "
         * share a key, while a change of user or address gives a new one.
         */
        @JvmStatic
        fun pageCacheKey(pageIndex: Int, catalog: BookCatalog, query: String, cursor: String?): String {
            val prefix = if (query.isBlank()) "catalog-v1" else "search-v2"
            val keyTokens = listOf(prefix, catalog.getBaseUrl(), catalog.username.takeIf { !it.isNullOrEmpty() } ?: "", query.trim().lowercase(Locale.ROOT), if (pageIndex < 0) 0L else pageIndex.toLong(), cursor ?: "")
            return keyTokens.joinToString("\u001F") { it.toString() }
        }

        @JvmStatic
        fun cacheKey(catalog: BookCatalog, id: String): String {
            // Unlike pageCacheKey, the id here is trimmed but not lowercased, so keys differ by
            // letter case.
            val segments = listOf(catalog.getBaseUrl(), catalog.username ?: "", id.trim())
            return segments.joinToString("\u001F") { it.toString() }
        }

        /**
         * True only for the mobile OPDS host with the path /opds, ignoring case and trailing
         * slashes. A URL without a host gives false, while a malformed one makes the URI
         * constructor throw URISyntaxException.
         */
        fun isMobileOpdsUrl(url: String): Boolean {
            val uri = URI(url)
            return uri.host.equals("m.flibusta.is", ignoreCase = true) && uri.path.trimEnd('/').equals("/opds", ignoreCase = true)
        }

        @JvmStatic
        fun resolveUrl(base: String, link: String): String {
            return if (link.startsWith("http://") || link.startsWith("https://")) {
                link
            } else {
                URI(base).resolve(link).toString()
            }
        }
    }

    /**
     * Maps one JSON entry to a QBooksBook with fallbacks: cover_src then cover_url, share_url then
     * web_url, and title then rel_path then a placeholder. A missing format becomes "epub" in
     * lower case, and the optional text fields become null when blank. A missing numeric id
     * becomes -1, so both the id and the download path carry "-1".
     */
    fun parseBook(obj: JSONObject): QBooksBook {
        val id = obj.optLong("id", -1L)
        val formatStr = obj.optString("format", "")
        val format = (if (formatStr.isBlank()) "EPUB" else formatStr).lowercase(Locale.US)

        val coverSrcStr = obj.optString("cover_src")
        var coverSrc: String? = coverSrcStr
        if (coverSrc.isNullOrBlank()) {
            coverSrc = obj.optString("cover_url")
        }
        if (coverSrc.isNullOrBlank()) {
            coverSrc = null
        }

        var shareUrlStr: String? = obj.optString("share_url")
        if (shareUrlStr.isNullOrBlank()) {
            shareUrlStr = obj.optString("web_url")
        }
        if (shareUrlStr.isNullOrBlank()) {
            shareUrlStr = null
        }

        var title = obj.optString("title")
        if (title.isBlank()) {
            title = obj.optString("rel_path")
            if (title.isBlank()) {
                title = "Без названия"
            }
        }

        // Trimmed, non-blank names from authors are joined with ", ". When no usable name is
        // found, the placeholder author stays, and it is one of the names that isUnknownAuthor
        // matches.
        var author = "Неизвестный автор"
        val authorsArray = obj.optJSONArray("authors")
        if (authorsArray != null) {
            val names = mutableListOf<String>()
            for (i in 0 until authorsArray.length()) {
                val name = authorsArray.optString(i).trim()
                if (!name.isBlank()) {
                    names.add(name)
                }
            }
            val joined = names.joinToString(", ")
            if (!joined.isBlank()) {
                author = joined
            }
        }

        // "book/$id/download" has no leading "/", so it keeps the path, as /api/books does, when the
        // base URL has a path.
        val downloadUrl = resolveLink("book/$id/download")
        val shareUrl = shareUrlStr?.let { resolveLink(it) }
        val coverUrl = coverSrc?.let { resolveLink(it) }

        return QBooksBook(
            id.toString(),
            title,
            author,
            format,
            downloadUrl,
            shareUrl,
            coverUrl,
            description = obj.optString("description").takeIf { !it.isBlank() },
            language = obj.optString("language").takeIf { !it.isBlank() },
            publisher = obj.optString("publisher").takeIf { !it.isBlank() },
            published = obj.optString("published").takeIf { !it.isBlank() }
        )
    }

    /**
     * Sorts entries by score: 100 when the lowercased title starts with the normalized query, 80
     * when every query word starts a word in it, otherwise 10 per word found anywhere. For "red
     * fox": "Red Fox Tales" scores 100, "The Fox, Red" 80, "Redfoxes" 20 and "Blue Hen" 0. The
     * sort is stable, so ties keep feed order, and an empty query scores every entry 100.
     */
    fun rankByTitle(links: List<OpdsNavigationEntry>, query: String): ArrayList<OpdsNavigationEntry> {
        val normalizedQuery = normalizeTitle(query)
        val queryParts = normalizedQuery.split(' ').filter { !it.isBlank() }.toSet()

        val ranked = links.withIndex().sortedWith(compareByDescending<IndexedValue<OpdsNavigationEntry>> { indexed ->
            val titleLower = indexed.value.title.lowercase(Locale.ROOT)
            if (titleLower.startsWith(normalizedQuery)) {
                100
            } else if (queryParts.isNotEmpty() && queryParts.all { part ->
                        Regex("\\b" + Regex.escape(part)).containsMatchIn(titleLower)
                    }
            ) {
                80
            } else {
                val matchingParts = queryParts.count { part -> part in titleLower }
                matchingParts * 10
            }
        })

        return ranked.mapTo(ArrayList(ranked.size)) { it.value }
    }

    fun isUnknownAuthor(author: String): Boolean {
        val normalized = author.trim().lowercase(Locale.ROOT)
        return normalized in emptyAuthorNames
    }

    /** Serialises metadata lookups, so one book is searched for once at a time. */
    val resolveMutex = Mutex()

    /** Resolved books and lookup attempts, kept in the disk cache under [cacheKey]. */
    val resolveCache = ResolveCache()

    /**
     * Hands every call straight to diskCache, so stored books and attempt marks last as long as
     * the disk cache keeps them.
     */
    inner class ResolveCache {
        fun get(key: String): QBooksBook? = diskCache.loadBook(key)

        fun put(key: String, book: QBooksBook) = diskCache.saveBook(key, book)

        fun wasAttempted(key: String): Boolean = diskCache.hasRecentAttempt(key)

        fun markAttempted(key: String) = diskCache.recordAttempt(key)
    }

    /** Loads the address and login from the settings when none is loaded yet; cache keys need them. */
    fun ensureCacheLoaded() {
        if (baseUrl == null) loadCredentials()
    }

    /** The current catalog address without its trailing '/': the catalogSource its books carry. */
    fun getCatalogUrl(): String = getBaseUrl().trimEnd('/')

    /**
     * Same as updateCredentials, including its IllegalArgumentException for a rejected address.
     */
    fun saveConnection(server: String, user: String?, pass: String?) = updateCredentials(server, user, pass)

    fun cacheKey(id: String): String = cacheKey(this, id)

    fun mergeBooks(book: QBooksBook, details: QBooksBook): QBooksBook = mergeBookEntries(this, book, details)

    fun findMatch(book: QBooksBook, list: List<QBooksBook>): QBooksBook? = findMatchingBook(this, book, list)

    /** A forced lookup, or a book missing what its catalog kind should give (see [isBookIncomplete]). */
    fun needsResolve(book: QBooksBook, force: Boolean): Boolean = force || isBookIncomplete(this, book, catalogType == CatalogType.QBOOKS)

    /** Searches the catalog by title or author words: a [Success] with the first [limit] books, or a [Failure]. */
    suspend fun search(terms: String, limit: Int): CatalogResult = searchBooks(terms, limit)

    /**
     * Delegates to fetchCoverBytes, which reloads credentials and waits for a feedGate permit
     * first.
     */
    suspend fun downloadCover(book: QBooksBook): ByteArray? = fetchCoverBytes(book)

    /** One page of the catalog (list or search, [cursor] from the previous page), stamped, cached. */
    @Suppress("UNCHECKED_CAST")
    suspend fun fetchPage(pageIndex: Int, pageSize: Int, query: String, cursor: String?): CatalogResult =
        withContext(Dispatchers.IO, CatalogPageLoader(pageIndex, pageSize, this, query, cursor, null) as suspend CoroutineScope.() -> CatalogResult)

    /** Downloads [book]'s file into [dir] as a ".part" file: a [Success] with the file, or a [Failure]. */
    @Suppress("UNCHECKED_CAST")
    suspend fun download(book: QBooksBook, dir: File, onProgress: (Int) -> Unit): CatalogResult =
        withContext(Dispatchers.IO, CatalogJob(this, book, dir, onProgress, null, 0) as suspend CoroutineScope.() -> CatalogResult)

    /** Uses the given address and login and probes the server: a [Success] when it serves a book catalog. */
    @Suppress("UNCHECKED_CAST")
    suspend fun checkConnection(url: String, user: String?, pass: String?): CatalogResult =
        withContext(Dispatchers.IO, CatalogJob(this, url, user, pass, null, 1) as suspend CoroutineScope.() -> CatalogResult)

    /** The sections of an OPDS catalog (of [url], or of its root): none for other kinds of server. */
    @Suppress("UNCHECKED_CAST")
    suspend fun getCatalogEntries(url: String?): List<OpdsNavigationEntry> =
        withContext(Dispatchers.IO, androidx.lifecycle.AppTask(this, url, 2) as suspend CoroutineScope.() -> List<OpdsNavigationEntry>)
}

/**
 * Downloads the cover of [book] while holding [feedGate].
 */
suspend fun BookCatalog.fetchCoverBytes(book: QBooksBook): ByteArray? {
    // Reloading can throw for a rejected address; that exception is not caught here and reaches
    // the caller.
    loadCredentials()
    // withPermit releases the permit even on the early return, so at most four covers load at once
    // through this path.
    feedGate.withPermit {
        return fetchBytes(book.coverUrl)
    }
}

/**
 * Reads one saved page from the disk cache without any network access, keyed like pageCacheKey so
 * list and search pages stay apart. It returns null when the address is rejected, no file exists
 * or the file cannot be parsed. Otherwise it gives at most limit books (at least one), with the
 * saved cursor and save time.
 */
suspend fun BookCatalog.loadCachedPage(
    pageIndex: Int,
    limit: Int,
    query: String?,
    cursor: String?,
): CachedPage? {
    // Without a valid catalog address there is no cached page of it.
    runCatching { loadCredentials() }.getOrElse { return null }
    val cache = diskCache
    val cacheKey = BookCatalog.pageCacheKey(pageIndex, this, query ?: "", cursor)
    // A cache file that cannot be parsed is deleted and treated as a miss.
    val cached = synchronized(cache.lock) {
        // The file name is the SHA-256 hex of the key plus .json, and the file is read and touched
        // while holding the cache lock, so other holders of that lock cannot interleave.
        val file = File(cache.pagesDir, CatalogCache.sha256Hex(cacheKey).plus(".json"))
        if (!file.isFile) {
            null
        } else {
            runCatching {
                val json = JSONObject(file.readText(Charsets.UTF_8))
                val array = json.optJSONArray("books") ?: JSONArray()
                val books = buildList {
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        // Items that are not objects, or that bookFromJson rejects, are left out;
                        // the rest of the page still loads.
                        val parsed = CatalogCache.bookFromJson(item)
                        if (parsed != null) {
                            add(parsed)
                        }
                    }
                }
                // The touch runs before the fallback read of lastModified, so a file without
                // savedAtMillis reports the time of this read as its save time.
                file.setLastModified(System.currentTimeMillis())
                CachedPage(
                    CatalogPage(books, CatalogCache.optNonBlank(json, "nextPageUrl")),
                    json.optLong("savedAtMillis", file.lastModified()),
                )
            }.getOrElse {
                file.delete()
                null
            }
        }
    } ?: return null
    val page = cached.page as CatalogPage<QBooksBook>
    // Each returned book gets the catalog URL from settings, without its trailing slash, in place
    // of the saved catalogSource; a limit of 0 or below still returns one book.
    val books = page.books.take(limit.coerceAtLeast(1)).map { book ->
        book.copy(catalogSource = settings.getQBooksUrl().trimEnd('/'))
    }
    return CachedPage(CatalogPage(books, page.nextPageUrl), cached.savedAtMillis)
}
