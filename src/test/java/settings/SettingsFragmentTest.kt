/*
 * Robolectric tests of SettingsFragment: saving and reloading reader and catalog settings, the URL
 * security hints, the catalog connection check, each update-check outcome, installing an update,
 * and pairing an audio device. Several tests launch Python server scripts from stubs/ as child
 * processes on port 0, read the address each one prints, and point a saved setting at it. The
 * fragment then talks to a real local socket. JUnit creates a new instance for each test method,
 * so servers and releaseDir are fresh per test, and every spawned process is destroyed in
 * stopServers. Background work is awaited with waitFor, which polls while draining the main
 * looper.
 */
package settings

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.background.EncryptedDeviceStore
import app.reader2.ReaderPreferences
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication() as CaldenoApplication
    private val servers = mutableListOf<Process>()
    /**
     * A new temporary folder per test instance, served by the update server; release() rewrites
     * its files between checks.
     */
    private val releaseDir: File = Files.createTempDirectory("release").toFile()

    @After
    fun stopServers() = servers.forEach { it.destroy() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition before anything else, so an already-true condition returns at once.
     * Otherwise it sleeps 20 ms and drains the main looper so results posted from background
     * threads are delivered. After 20,000 ms it fails with IllegalStateException("timed out").
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Each call builds a new bare AppCompatActivity, so a second open() only sees values that were
     * actually persisted. commitNow makes the fragment's binding exist before this returns.
     */
    private fun open(): SettingsFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    /** Starts a stand-in on a free port and returns the address it prints. */
    private fun start(script: String, folder: String): String {
        // Port 0 lets the OS choose a free port. stderr is discarded so it never has to be read,
        // and readLine blocks until the script prints its first line.
        val process = ProcessBuilder("python3", script, folder, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        servers += process
        return process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    }

    /** Starts the update-server stand-in on releaseDir and points the app's update setting at it. */
    private fun startUpdateServer() {
        // Saves under the same "UpdateServerUrl" key that the failed-check case later overwrites
        // with a closed port.
        app.settingsRepository.saveSetting("UpdateServerUrl", start("stubs/update_server.py", releaseDir.path))
    }

    /**
     * Overwrites the release files in place, so successive calls replace the previous release. A
     * null packageName deletes package.txt, leaving a release with no package name.
     */
    private fun release(version: String, packageName: String? = null) {
        // The content is only 5000 filler bytes; the tests check install state, not the package
        // itself.
        File(releaseDir, "caldeno-7.apk").writeBytes(ByteArray(5000) { (it * 7).toByte() })
        File(releaseDir, "version.txt").writeText(version)
        File(releaseDir, "package.txt").apply { if (packageName == null) delete() else writeText(packageName) }
    }

    /**
     * The click is expected to set checkingUpdate; the wait ends once it reads false again.
     */
    private fun checkForUpdates(fragment: SettingsFragment) {
        fragment.binding!!.checkUpdatesButton.performClick()
        waitFor { !fragment.checkingUpdate }
    }

    /**
     * Binds an ephemeral port, records its number and closes the socket through use, so nothing
     * from this test is listening there afterwards.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun savesSettingsWithDialogAndLoadsThemBack() {
        // Index 1 picks the second available family, and its toString is the exact dropdown text
        // that must come back on reload.
        val family = ReaderPreferences.fontFamilies[1].toString()
        open().binding!!.apply {
            qbooksUrlInput.setText(" https://books.example/opds ")
            qbooksUsernameInput.setText("reader")
            qbooksPasswordInput.setText("secret ")
            fontSizeDropdown.setText("24", false)
            fontFamilyDropdown.setText(family, false)
            themeDropdown.setText(app.getString(R.string.reader_dark_theme), false)
            brightnessSlider.value = 55f
            assertEquals("55%", brightnessValueText.text.toString())
            // The inputs show different normalisation: the URL's surrounding spaces are trimmed on
            // save, but the password "secret " keeps its trailing space in secure preferences.
            saveSettingsButton.performClick()
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val settings = app.settingsRepository
        assertEquals("https://books.example/opds", settings.getQBooksUrl())
        // The dark theme is chosen by its display string but stored as "dark".
        assertEquals("dark", settings.getSetting("Theme"))
        assertEquals("secret ", settings.securePreferences.getString("qbooks_password_secure", null))

        // A fresh fragment must rebuild every field from storage, including the slider at 55 and
        // its "55%" label.
        open().binding!!.apply {
            assertEquals("https://books.example/opds", qbooksUrlInput.text.toString())
            assertEquals("reader", qbooksUsernameInput.text.toString())
            assertEquals("secret ", qbooksPasswordInput.text.toString())
            assertEquals("24", fontSizeDropdown.text.toString())
            assertEquals(family, fontFamilyDropdown.text.toString())
            assertEquals(app.getString(R.string.reader_dark_theme), themeDropdown.text.toString())
            assertEquals(55f, brightnessSlider.value)
            assertEquals("55%", brightnessValueText.text.toString())
        }
    }

    @Test
    fun securityHintAndOverviewFollowTheUrl() {
        val binding = open().binding!!
        mapOf(
            "" to R.string.settings_security_empty,
            "http://[broken" to R.string.settings_security_invalid,
            "ftp://books.example" to R.string.settings_security_unsupported,
            "http://books.example" to R.string.settings_url_cleartext_external,
            "https://books.example" to R.string.settings_security_https,
            "http://127.0.0.1:8080/opds" to R.string.settings_security_http,
        ).forEach { (url, hint) ->
            binding.qbooksUrlInput.setText(url)
            // The URL is the assertion message, so a failure names the input that produced the
            // wrong hint.
            assertEquals(url, app.getString(hint), binding.securityHintText.text.toString())
        }
        // The last entry typed was the loopback HTTP URL, so the overview line reflects that
        // before HTTPS is entered.
        assertEquals(app.getString(R.string.settings_overview_qbooks_local_http), binding.settingsQbooksOverviewDetailText.text.toString())
        binding.qbooksUrlInput.setText("https://books.example")
        assertEquals(app.getString(R.string.settings_overview_qbooks_https), binding.settingsQbooksOverviewDetailText.text.toString())
    }

    @Test
    fun connectionCheckReportsFailureThenSuccessAgainstTheCatalog() {
        val binding = open().binding!!
        // The first check targets a port with no listener and must end with the failure colour and
        // no visible progress.
        binding.qbooksUrlInput.setText("http://127.0.0.1:${closedPort()}/opds")
        binding.testConnectionButton.performClick()
        waitFor { binding.connectionStatusText.text.isNotEmpty() }
        assertEquals(Color.parseColor("#B64932"), binding.connectionStatusText.currentTextColor)
        assertFalse(binding.connectionProgress.isShown)

        // The button stays, so the check can run again, now against the OPDS stand-in.
        assertTrue(binding.testConnectionButton.isShown)
        // The OPDS script serves an empty temporary books folder; the URL it prints replaces the
        // failing one.
        binding.qbooksUrlInput.setText(start("stubs/opds_server.py", Files.createTempDirectory("books").toString()))
        binding.testConnectionButton.performClick()
        waitFor { binding.connectionStatusText.text.toString() == app.getString(R.string.settings_connection_success) }
        assertFalse(binding.connectionProgress.isShown)
    }

    @Test
    fun updateCheckReportsUpToDateAvailableIncompatibleAndFailed() {
        startUpdateServer()
        val fragment = open()
        val binding = fragment.binding!!

        // No release files exist yet, so the first result is UpToDate and the overview shows the
        // current version "1.0.0".
        checkForUpdates(fragment)
        assertTrue(fragment.updateResult is app.update2.UpToDate)
        assertEquals(app.getString(R.string.settings_overview_update_current, "1.0.0"), binding.settingsUpdateOverviewDetailText.text.toString())

        // The same fragment is reused, so each check must replace the previous status. Here the
        // same version means up to date and no install button.
        release("1.0.0")
        checkForUpdates(fragment)
        assertEquals(app.getString(R.string.settings_update_status_up_to_date_title), binding.updateStatusTitleText.text.toString())
        assertFalse(binding.installUpdateButton.isShown)

        // A newer prerelease with the app's own package is offered, with the release label and
        // install button shown.
        release("1.2.0-beta.1", "com.caldeno.app")
        checkForUpdates(fragment)
        assertEquals(app.getString(R.string.settings_update_status_available_title), binding.updateStatusTitleText.text.toString())
        assertEquals(app.getString(R.string.settings_update_release_value, "1.2.0-beta.1"), binding.updateReleaseText.text.toString())
        assertTrue(binding.installUpdateButton.isShown)

        // A higher version under another package is reported as incompatible, and the detail names
        // the foreign package.
        release("1.2.0", "org.other.reader")
        checkForUpdates(fragment)
        assertEquals(app.getString(R.string.settings_update_status_incompatible_title), binding.updateStatusTitleText.text.toString())
        assertTrue(binding.updateStatusDetailText.text.contains("org.other.reader"))

        // Pointing the setting at a closed port makes the next check fail and hides the install
        // button.
        app.settingsRepository.saveSetting("UpdateServerUrl", "http://127.0.0.1:${closedPort()}")
        checkForUpdates(fragment)
        assertEquals(app.getString(R.string.settings_update_status_failed_title), binding.updateStatusTitleText.text.toString())
        assertFalse(binding.installUpdateButton.isShown)
    }

    @Test
    fun installDownloadsTheApkAndSubmitsItToThePackageInstaller() {
        // Granting install permission up front leads the check straight to the installable state.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        release("1.2.0")
        startUpdateServer()
        val fragment = open()
        checkForUpdates(fragment)
        val binding = fragment.binding!!
        assertEquals(app.getString(R.string.action_install_update), binding.installUpdateButton.text.toString())

        binding.installUpdateButton.performClick()
        waitFor { !fragment.installingUpdate }
        // After the install flow ends, exactly one installer session must exist, the button stays
        // disabled, and the version is recorded in the "argus-updater" preferences.
        val sessions = app.packageManager.packageInstaller.allSessions
        assertEquals(1, sessions.size)
        assertEquals(app.getString(R.string.settings_update_installer_state_submitted), binding.updateInstallerEventText.text.toString())
        assertFalse(binding.installUpdateButton.isEnabled)
        assertEquals("1.2.0", app.getSharedPreferences("argus-updater", 0).getString("release_version", null))
    }

    @Test
    fun installWithoutPermissionOpensTheUnknownSourcesSetting() {
        // Without permission the check ends in the permission state and the button changes to the
        // allow action.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        release("1.2.0")
        startUpdateServer()
        val fragment = open()
        checkForUpdates(fragment)
        val binding = fragment.binding!!
        assertEquals(app.getString(R.string.settings_update_status_permission_title), binding.updateStatusTitleText.text.toString())
        assertEquals(app.getString(R.string.action_allow_install), binding.installUpdateButton.text.toString())

        binding.installUpdateButton.performClick()
        // nextStartedActivity removes the recorded intent. The app is expected to send the user to
        // the unknown-sources screen for its own package rather than start an install.
        val started: Intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.caldeno.app", started.dataString)
        assertFalse(fragment.installingUpdate)
    }

    @Test
    fun pairingSendsTheCodeAndStoresTheDeviceToken() {
        // This script prints two lines, the address and a pairing code, in either order, so both
        // are read and then matched by prefix.
        val process = ProcessBuilder("python3", "stubs/tts_server.py", "--port", "0", "--work", Files.createTempDirectory("tts").toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        servers += process
        val reader = process.inputStream.bufferedReader()
        val banner = listOf(reader.readLine(), reader.readLine())
        val address = banner.first { it.startsWith("listening on") }.substringAfter("listening on ").trim().trimEnd('/')
        val code = banner.first { it.startsWith("pairing code:") }.substringAfter("pairing code:").trim()
        app.settingsRepository.saveSetting("TtsEnrollUrl", "$address/tts/")

        open().binding!!.audioPairButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Searches the dialog's view tree depth-first and returns the first TextInputEditText
        // found, or null if there is none.
        fun find(view: View): TextInputEditText? = view as? TextInputEditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The code is typed with spaces on both sides, and the test passes only once pairing still
        // succeeds.
        find(dialog.window!!.decorView)!!.setText(" $code ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The test passes once EncryptedDeviceStore returns a non-null value after the positive
        // button is pressed.
        waitFor { EncryptedDeviceStore(app).readDecrypted() != null }
    }
}
