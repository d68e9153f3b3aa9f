/*
 * Saves reader preferences through ReaderActivity.savePreferencesAsync after a 180 ms wait, unless
 * immediate is true. A cancellation propagates, and any other exception is logged and swallowed.
 */
package app.reader2

import android.util.Log
import com.caldeno.app.ui.reader.ReaderActivity
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun delayedSettingsSave(immediate: Boolean, activity: ReaderActivity, preferences: ReaderPreferences) {
    try {
        if (!immediate) {
            delay(180L)
        }

        ReaderActivity.savePreferencesAsync(activity, preferences)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ReaderActivity", "Не удалось сохранить настройки читалки", e)
    }
}
