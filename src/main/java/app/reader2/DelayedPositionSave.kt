/*
 * Saves the reading position of a page and book through ReaderActivity.saveProgressAsync after a
 * 1500 ms wait, unless immediate is true. A cancellation is rethrown so the coroutine stops, and
 * any other failure is only logged.
 */
package app.reader2

import android.util.Log
import app.library.model.Book
import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun delayedPositionSave(immediate: Boolean, activity: ReaderActivity, page: PageContent, book: Book) {
    try {
        if (!immediate) {
            delay(1500L)
        }

        ReaderActivity.saveProgressAsync(activity, page, book)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ReaderActivity", "Не удалось сохранить позицию чтения", e)
    }
}
