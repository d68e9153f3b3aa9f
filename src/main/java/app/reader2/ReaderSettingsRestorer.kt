/*
 * Before a rotation, cancels pending jobs and waits for them, then saves preferences and the
 * reading progress of any open book. An ordinary failure is logged and reported with a toast
 * instead of being thrown, and the finally block then decides whether to apply the orientation.
 */
package app.reader2

import android.util.Log
import android.widget.Toast
import com.caldeno.app.ui.reader.ReaderActivity
import app.library.model.Book
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

suspend fun restoreSettings(
    settingsSaveJob: Job?,
    progressSaveJob: Job?,
    pendingJob: Job?,
    activity: ReaderActivity,
    preferences: ReaderPreferences,
    book: Book?,
    page: PageContent,
) {
    // Orientation is re-applied unless the save was cancelled
    var applyOrientation = true
    try {
        settingsSaveJob?.cancelAndJoin()
        progressSaveJob?.cancelAndJoin()
        pendingJob?.cancelAndJoin()
        activity.savePreferencesAsync(preferences)
        book?.let { activity.saveProgressAsync(page, it) }
    } catch (error: CancellationException) {
        applyOrientation = false
        throw error
    } catch (error: Exception) {
        Log.e("ReaderActivity", "Не удалось сохранить состояние перед поворотом", error)
        Toast.makeText(activity, "Настройки применены, но сохранить их не удалось", Toast.LENGTH_SHORT).show()
    } finally {
        // The orientation is applied only when the activity's current orientation already equals
        // the one in preferences. If the two differ, nothing is applied, even after a successful
        // save.
        if (applyOrientation && activity.preferences.orientation == preferences.orientation) {
            activity.applyOrientation(preferences)
        }
    }
}
