package app.bookdetail

import kotlinx.coroutines.delay

internal suspend fun QBooksFragment.delayThenLoad() {
        // Waits 350 ms first; cancelling during the wait skips the load.
        delay(350L)
        loadBooks(true, false)
    }

// Collects the loader state until the coroutine is cancelled; never returns normally.
internal suspend fun QBooksFragment.collectDownloadStates() {
        val downloadStates = app.bookDownloads.downloadStates
        downloadStates.collect { states -> onDownloadStates(states) }
    }
