/*
 * Cancels any pending settings, progress and book-opening jobs and waits for them, then saves
 * preferences and, when a book is present, its reading progress. Cancellation is rethrown and
 * other exceptions are logged. In every case the activity is then finished on the main thread, but
 * only while its app scope is still active.
 */
package app.reader2

import android.util.Log
import com.caldeno.app.ui.reader.ReaderActivity
import app.library.model.Book
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun closeSaver(
    settingsSaveJob: Job?,
    progressSaveJob: Job?,
    openBookJob: Job?,
    activity: ReaderActivity,
    preferences: ReaderPreferences,
    book: Book?,
    page: PageContent,
) {
    var saveFailure: Exception? = null
    try {
        // Because each job is joined first, no earlier save is still running when the saves below
        // start.
        settingsSaveJob?.cancelAndJoin()
        progressSaveJob?.cancelAndJoin()
        openBookJob?.cancelAndJoin()
        activity.savePreferencesAsync(preferences)
        book?.let { activity.saveProgressAsync(page, it) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveFailure = error
        Log.e("ReaderActivity", "Не удалось сохранить состояние при закрытии читалки", error)
    } finally {
        // Must run on the main thread even when the caller has been cancelled
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            if (activity.appCoroutineScope.isActive) {
                activity.finish()
            }
        }
    }
}
