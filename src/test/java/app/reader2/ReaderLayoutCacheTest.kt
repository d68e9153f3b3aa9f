/*
 * Exercises ReaderLayoutCache in the app's cache directory. Keys are derived from the book file,
 * the preferences and the page size. A locations string is saved and loaded per key. Pruning keeps
 * the twelve most recently modified files.
 */
package app.reader2

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.caldeno.app.ui.reader.ReaderActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pagination cache: one locations file per book and layout. */
@RunWith(RobolectricTestRunner::class)
class ReaderLayoutCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cache = ReaderLayoutCache(context)
    private val book = File(context.filesDir, "b.epub").apply { writeText("epub") }
    private val prefs = ReaderActivity.defaultPreferences()

    @Test
    fun locationsAreKeptPerBookAndLayout() {
        // The key is 64 lowercase hex characters and equals computeCacheKey for the same inputs.
        // Swapping width and height, or changing a preference, gives a different key.
        val key = cache.ensureLayout(book, prefs, 1080, 1920)
        assertTrue(key, key.matches(Regex("[a-f0-9]{64}")))
        assertEquals(key, ReaderLayoutCache.computeCacheKey(book, prefs, 1080, 1920))
        assertNotEquals(key, ReaderLayoutCache.computeCacheKey(book, prefs, 1920, 1080))
        val larger = ReaderPreferences.`copy$default`(prefs, null, 30, 0.0, 0, null, null, false, null, false, false, false, 0, null, false, false, false, false, 131071 - 2)
        assertNotEquals(key, ReaderLayoutCache.computeCacheKey(book, larger, 1080, 1920))

        // Nothing saved yet reads as null. A later blank save is ignored, so the earlier locations
        // survive.
        assertNull(cache.loadLocations(key))
        cache.saveLocations(key, "[\"epubcfi(/6/2!/4)\"]")
        assertEquals("[\"epubcfi(/6/2!/4)\"]", cache.loadLocations(key))
        cache.saveLocations(key, "   ")
        assertEquals("[\"epubcfi(/6/2!/4)\"]", cache.loadLocations(key))
    }

    @Test
    fun onlyTheTwelveNewestFilesStay() {
        val keys = (0 until 14).map { n -> ReaderLayoutCache.computeCacheKey(book, prefs, 100 + n, 200) }
        keys.forEachIndexed { n, key ->
            cache.saveLocations(key, "locations $n")
            // File n gets a modified time of (n + 1) × 1,000,000 ms, so keys[0] is oldest and
            // keys[13] newest. Pruning fourteen down to twelve removes keys[0] and keys[1].
            cache.locationFile(key).setLastModified(1_000_000L * (n + 1))
        }
        cache.pruneOldFiles()
        assertNull(cache.loadLocations(keys[0]))
        assertNull(cache.loadLocations(keys[1]))
        assertEquals("locations 13", cache.loadLocations(keys[13]))
        assertEquals(12, File(context.cacheDir, "reader-layout").listFiles()!!.size)
    }
}
