package app.bookdetail

import app.catalog.BookCatalog
import app.catalog.BookMatchComparator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the catalog's own section for a mode ("genres", "authors", "new"): the root entry for that mode, then the
 * entry named [label] inside it (a genre chip), or a choice of its entries.
 */
internal suspend fun QBooksFragment.openCatalogSection(mode: String, label: String?) {
    try {
        val catalog = app.qBooksService
        val target = BookCatalog.normalizeTitle(binding!!.catalogModeButton.text.toString())
        val words = target.split(' ').filter { it.isNotBlank() }.toSet()
        val entries = withContext(Dispatchers.IO) { catalog.getCatalogEntries(null) }
        if (binding == null) return
        // A section whose address names the mode ("/genres", "/authors", "/new") wins; otherwise the best title.
        val section = entries.firstOrNull { "/$mode" in it.url }
            ?: entries.map { Pair(mode, it) }.sortedWith(BookMatchComparator(catalog, target, words)).firstOrNull()?.second
        if (section == null) {
            showErrorDialog("В разделе пока нет книг")
            return
        }
        loadCatalog(section.title, section.url, label)
    } catch (e: Exception) {
        // Cancellation is rethrown so a newer mode is not reported as a failed section.
        if (e is CancellationException) throw e
        showErrorDialog("Не удалось открыть раздел: " + e.message)
    }
}
