package app.bookdetail

import app.catalog.OpdsNavigationEntry
import java.util.concurrent.CancellationException

internal suspend fun QBooksFragment.loadSection(sections: List<OpdsNavigationEntry>, position: Int) {
        try {
            // An invalid position throws here and is reported through the dialog below.
            loadCatalog(sections[position].title, sections[position].url, null)
        } catch (e: Exception) {
            // Cancellation is rethrown so it is not reported as a failed section.
            if (e is CancellationException) {
                throw e
            }
            showErrorDialog("Не удалось открыть раздел: " + e.message)
        }
    }
