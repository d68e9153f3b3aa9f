/*
 * Pairs the app through ReaderTaskCoroutine within a TtsStub session. A wrong code fails with an
 * IOException and stores nothing. The stub's own code, even padded with spaces, stores a device
 * token, which AudiobookApi then uses for its health check.
 */
package app.reader

import androidx.fragment.app.FragmentActivity
import app.audiobook.background.AudiobookApi
import app.audiobook.background.EncryptedDeviceStore
import app.audiobook.background.TtsStub
import com.caldeno.app.CaldenoApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.SettingsFragment
import java.io.IOException

/** Device enrolment (the Settings pairing code) against the TTS stand-in. */
@RunWith(RobolectricTestRunner::class)
class DevicePairingTest {
    @Test
    fun aWrongCodeIsRefusedAndTheRightOneStoresTheToken() {
        val app = RuntimeEnvironment.getApplication() as CaldenoApplication
        TtsStub().use { stub ->
            stub.pointAppAt(app)
            val settings = SettingsFragment()
            // SettingsFragment is added by tag with no container, so it is attached before it is
            // handed to ReaderTaskCoroutine.
            Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
                .supportFragmentManager.beginTransaction().add(settings, "settings").commitNow()

            val wrong = runCatching { runBlocking { ReaderTaskCoroutine(app, "wrong", settings, 2).invoke(this) } }
            assertEquals("Код подключения недействителен, истёк или сервер недоступен", (wrong.exceptionOrNull() as IOException).message)
            assertEquals("", EncryptedDeviceStore(app).readDecrypted())

            // The padded code still succeeds, so surrounding spaces are trimmed on the way.
            // Afterwards the store holds a token of at least 32 characters.
            runBlocking { ReaderTaskCoroutine(app, " ${stub.code} ", settings, 2).invoke(this) }
            assertTrue(EncryptedDeviceStore(app).readDecrypted().length >= 32)
            // The API client now passes the bearer check.
            AudiobookApi(app).checkHealth()
        }
    }
}
