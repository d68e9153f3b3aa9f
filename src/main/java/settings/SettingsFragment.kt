/*
 * Runs the settings screen: it inflates the layout, gathers its views into a
 * FragmentSettingsBinding, fills the dropdowns, loads stored values in onStart and writes them
 * back in saveSettings. The catalog URL hint and overview line are recomputed from UrlPolicy on
 * every edit of the URL field. The update card is redrawn by updateUpdateStatus from five mutable
 * fields plus the installer's stored state, so callers change those fields first and then call it.
 * Button clicks reach SettingsClickListener by index, and indices 3 and 4 launch
 * BookActionCoroutine tasks in the view lifecycle scope. The binding exists only between
 * onCreateView and onDestroyView, and every method that uses binding!! must run inside that
 * window.
 */
package settings

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import app.update2.Failed
import app.update2.Incompatible
import app.update2.AvailableUpdate
import app.update2.InstalledApp
import app.update2.InstallerEvent
import app.update2.Manifest
import app.update2.UpToDate
import app.update2.UpdateAvailable
import app.update2.UpdateConfig
import app.update2.UpdateResult
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import app.catalog.UrlPolicy
import app.catalog.UrlValidationReason
import databinding.FragmentSettingsBinding
import app.reader2.ReaderPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.lifecycleScope
import app.audiobook.listeners.AudioBookDialogListener
import app.catalog.checkConnection
import app.reader.BookActionCoroutine
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so a non-null value means the views are
     * alive; the click listener and the two status refreshers check it instead of forcing it.
     */
    var binding: FragmentSettingsBinding? = null
    /**
     * Filled in onViewCreated; onStart and saveSettings read it, which relies on the lifecycle
     * running onViewCreated before either of them.
     */
    lateinit var availableThemes: List<ThemeOption>
    /**
     * Resolved on the first app() call, which needs an attached context; after that the same
     * application object is returned for the life of the fragment.
     */
    val appProvider = lazy { requireContext().applicationContext as CaldenoApplication }
    /**
     * Assigned by the check-updates click just before the check task is launched, so it carries
     * the server URL read at that moment.
     */
    lateinit var updateConfig: UpdateConfig
    /**
     * Non-null shows the install button and is the update handed to the install task.
     */
    var pendingUpdate: AvailableUpdate? = null
    /**
     * Drives the release block (version, size, date, notes) independently of updateResult.
     */
    var latestRelease: Manifest? = null
    /**
     * Chooses the branch of both status texts once neither busy flag is set.
     */
    var updateResult: UpdateResult? = null
    var checkingUpdate = false
    var installingUpdate = false

    // The names the update tasks (BookActionCoroutine) use for the fields above.
    var isCheckingRelease by ::checkingUpdate
    /**
     * Both delegated properties read and write the fields above, so either name sees the same
     * value; without the JvmName the JVM setter of an "is" property would be named
     * setInstallingUpdate.
     */
    @set:JvmName("setIsInstallingUpdate")
    var isInstallingUpdate by ::installingUpdate
    var lastUpdateResult by ::updateResult
    var selectedUpdate by ::pendingUpdate
    /**
     * Only fills the size dropdown; any integer typed or stored is accepted by onStart and
     * saveSettings, whether or not it is in this list.
     */
    val fontSizes = listOf(12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 36, 40)
    /**
     * Used as the allow-list for the font family: a stored or selected name that is not in it is
     * replaced by "Droid Serif".
     */
    val fontFamilies: List<String> = ReaderPreferences.fontFamilies.map { it.toString() }

    /**
     * Builds the binding by hand: each view is found by ID, and the positional arguments to
     * FragmentSettingsBinding must stay in the order of its constructor parameters.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // Looks up each view in layout order and fails on the first one that is missing.
        fun <T : View> bindView(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val audioPairButton = bindView<MaterialButton>(R.id.audio_pair_button)
        val brightnessSlider = bindView<Slider>(R.id.brightness_slider)
        val brightnessValueText = bindView<TextView>(R.id.brightness_value_text)
        // The result is dropped; the lookup only makes inflation fail when the card is absent from
        // the layout.
        bindView<MaterialCardView>(R.id.catalog_settings_card)
        val checkUpdatesButton = bindView<MaterialButton>(R.id.check_updates_button)
        val connectionProgress = bindView<ProgressBar>(R.id.connection_progress)
        val connectionStatusText = bindView<TextView>(R.id.connection_status_text)
        val fontFamilyDropdown = bindView<MaterialAutoCompleteTextView>(R.id.font_family_dropdown)
        val fontSizeDropdown = bindView<MaterialAutoCompleteTextView>(R.id.font_size_dropdown)
        val installUpdateButton = bindView<MaterialButton>(R.id.install_update_button)
        val qbooksPasswordInput = bindView<TextInputEditText>(R.id.qbooks_password_input)
        val qbooksUrlInput = bindView<TextInputEditText>(R.id.qbooks_url_input)
        val qbooksUsernameInput = bindView<TextInputEditText>(R.id.qbooks_username_input)
        val saveSettingsButton = bindView<MaterialButton>(R.id.save_settings_button)
        val securityHintText = bindView<TextView>(R.id.security_hint_text)
        bindView<MaterialCardView>(R.id.settings_overview_card)
        val settingsQbooksOverviewDetailText = bindView<TextView>(R.id.settings_qbooks_overview_detail_text)
        val settingsUpdateOverviewDetailText = bindView<TextView>(R.id.settings_update_overview_detail_text)
        val testConnectionButton = bindView<MaterialButton>(R.id.test_connection_button)
        val themeDropdown = bindView<MaterialAutoCompleteTextView>(R.id.theme_dropdown)
        val updateCurrentVersionText = bindView<TextView>(R.id.update_current_version_text)
        val updateInstallerEventText = bindView<TextView>(R.id.update_installer_event_text)
        val updateProgress = bindView<ProgressBar>(R.id.update_progress)
        val updateReleaseLabel = bindView<TextView>(R.id.update_release_label)
        val updateReleaseMetaText = bindView<TextView>(R.id.update_release_meta_text)
        val updateReleaseNotesText = bindView<TextView>(R.id.update_release_notes_text)
        val updateReleaseText = bindView<TextView>(R.id.update_release_text)
        val updateStatusDetailText = bindView<TextView>(R.id.update_status_detail_text)
        val updateStatusTitleText = bindView<TextView>(R.id.update_status_title_text)

        // The layout's root must be a ScrollView, otherwise this cast throws a ClassCastException.
        val root = view as ScrollView
        binding = FragmentSettingsBinding(
            root,
            audioPairButton,
            brightnessSlider,
            brightnessValueText,
            checkUpdatesButton,
            connectionProgress,
            connectionStatusText,
            fontFamilyDropdown,
            fontSizeDropdown,
            installUpdateButton,
            qbooksPasswordInput,
            qbooksUrlInput,
            qbooksUsernameInput,
            saveSettingsButton,
            securityHintText,
            settingsQbooksOverviewDetailText,
            settingsUpdateOverviewDetailText,
            testConnectionButton,
            themeDropdown,
            updateCurrentVersionText,
            updateInstallerEventText,
            updateProgress,
            updateReleaseLabel,
            updateReleaseMetaText,
            updateReleaseNotesText,
            updateReleaseText,
            updateStatusDetailText,
            updateStatusTitleText
        )
        return root
    }

    /**
     * Runs for every new view, so the dropdown items and listeners are attached again whenever the
     * view is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        availableThemes = listOf(
            ThemeOption("sepia", getString(R.string.reader_warm_theme)),
            ThemeOption("light", getString(R.string.reader_light_theme)),
            ThemeOption("dark", getString(R.string.reader_dark_theme))
        )

        binding!!.fontSizeDropdown.setSimpleItems(fontSizes.map { it.toString() }.toTypedArray())
        binding!!.fontFamilyDropdown.setSimpleItems(fontFamilies.toTypedArray())
        binding!!.themeDropdown.setSimpleItems(availableThemes.map { it.label }.toTypedArray())

        // Refreshes both the hint and the overview line on every edit, including the setText calls
        // in onStart.
        binding!!.qbooksUrlInput.doAfterTextChanged {
            updateSecurityHint()
            updateQBooksStatus()
        }

        // Uses binding? so a late callback after the view is destroyed does nothing.
        binding!!.brightnessSlider.addOnChangeListener { _, value, _ ->
            binding?.brightnessValueText?.text = getString(R.string.reader_brightness_value, value.toDouble())
        }

        // The second argument selects the action in SettingsClickListener.onClick; these indices
        // must match the cases there.
        binding!!.audioPairButton.setOnClickListener(SettingsClickListener(this, 0))
        binding!!.testConnectionButton.setOnClickListener(SettingsClickListener(this, 1))
        binding!!.saveSettingsButton.setOnClickListener(SettingsClickListener(this, 2))
        binding!!.checkUpdatesButton.setOnClickListener(SettingsClickListener(this, 3))
        binding!!.installUpdateButton.setOnClickListener(SettingsClickListener(this, 4))

        // At this point the URL field is still empty, so the overview shows the missing-URL text
        // until onStart fills the field.
        updateQBooksStatus()
        updateUpdateStatus()
    }

    /**
     * Reloads every field from storage each time the fragment starts, so unsaved edits in the
     * fields are replaced by the stored values.
     */
    override fun onStart() {
        super.onStart()
        val repository = app().settingsRepository
        val settings = repository.settings
        // A missing theme falls back to "sepia"; a stored id that matches no ThemeOption, such as
        // "blue", ends up showing the light theme's label.
        val savedTheme = settings.getSetting("Theme") ?: "sepia"
        // This setText fires the URL field's text listener, which refreshes the hint and the
        // overview line.
        binding!!.qbooksUrlInput.setText(repository.getQBooksUrl())
        val calibreUsername = settings.getSetting("CalibreUsername") ?: ""
        // The username comes from "QBooksUsername", then from "CalibreUsername", then from an
        // empty string.
        binding!!.qbooksUsernameInput.setText(settings.getSetting("QBooksUsername") ?: calibreUsername)
        // The QBooks password falls back to the one stored for Calibre.
        val securePreferences = repository.securePreferences
        // The password is read from the secure preferences, not the plain settings, with the same
        // fallback order as the username.
        val calibrePassword = securePreferences.getString("calibre_password_secure", "")
        binding!!.qbooksPasswordInput.setText(
            securePreferences.getString("qbooks_password_secure", calibrePassword ?: "") ?: ""
        )
        // A missing or non-numeric size shows 20; a stored "17" is shown as is even though it is
        // not in fontSizes. Passing false keeps the dropdown from filtering its list.
        binding!!.fontSizeDropdown.setText(
            (settings.getSetting("DefaultFontSize")?.toIntOrNull() ?: 20).toString(),
            false
        )
        binding!!.fontFamilyDropdown.setText(
            (settings.getSetting("DefaultFontFamily") ?: "Droid Serif").takeIf { it in fontFamilies } ?: "Droid Serif",
            false
        )
        binding!!.themeDropdown.setText(
            availableThemes
                .firstOrNull { it.id == savedTheme }
                ?.label
                ?: getString(R.string.reader_light_theme),
            false
        )

        val slider = binding!!.brightnessSlider
        // A missing or unparsable value becomes 100; "NaN" or "Infinity" parse to non-finite
        // floats and are set to valueTo; any other value is clamped into the slider range, since
        // the Slider rejects values outside it.
        val savedBrightness = (settings.getSetting("Brightness")?.toDoubleOrNull() ?: 100.0).toFloat()
        val clippedBrightness = if (savedBrightness.isFinite()) {
            savedBrightness.coerceIn(slider.valueFrom, slider.valueTo)
        } else {
            slider.valueTo
        }
        slider.value = clippedBrightness
        // Set directly, because the change listener may not fire when the restored value equals
        // the current one.
        binding!!.brightnessValueText.text = getString(R.string.reader_brightness_value, clippedBrightness.toDouble())

        updateSecurityHint()
        updateQBooksStatus()
        // Clears a connection message and spinner that may remain from an earlier visit.
        setStatusMessage("", Color.parseColor("#6E5648"))
        binding!!.connectionProgress.isVisible = false
        updateUpdateStatus()
    }

    /**
     * Writes the current fields back without a dialog on every resume. Because onStart ran just
     * before, this mainly stores normalized values: a stored font size "abc" is written back as
     * "20", and an unknown theme as "light".
     */
    override fun onResume() {
        super.onResume()
        if (binding != null) {
            saveSettings(showDialog = false)
        }
    }

    /**
     * Dropping the binding releases the view references; any later binding!! call throws.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun app(): CaldenoApplication = appProvider.value

    fun getApp(): CaldenoApplication = app()

    @Suppress("DEPRECATION")
    fun getInstalledVersion(): InstalledApp {
        val applicationContext = requireContext().applicationContext
        val packageManager = applicationContext.packageManager
        val packageName = applicationContext.packageName
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        return InstalledApp(versionCode, applicationContext.packageName, packageInfo.versionName)
    }

    /**
     * Reads every field, normalizes it and stores it; the click listener (showDialog true) and
     * onResume (false) call it, and both need a live binding.
     */
    fun saveSettings(showDialog: Boolean) {
        val currentBinding = binding!!
        val repository = app().settingsRepository
        // The URL and username are trimmed but the password is kept exactly as typed.
        val qbooksUrl = currentBinding.qbooksUrlInput.text?.toString()?.trim().orEmpty()
        val qbooksUsername = currentBinding.qbooksUsernameInput.text?.toString()?.trim().orEmpty()
        val qbooksPassword = currentBinding.qbooksPasswordInput.text?.toString().orEmpty()
        // A non-numeric size becomes 20, a family outside fontFamilies becomes "Droid Serif", and
        // a label that matches no ThemeOption is stored as the id "light".
        val fontSize = currentBinding.fontSizeDropdown.text?.toString()?.toIntOrNull() ?: 20
        val fontFamily = currentBinding.fontFamilyDropdown.text?.toString()
            ?.takeIf { it in fontFamilies } ?: "Droid Serif"
        val themeLabel = currentBinding.themeDropdown.text?.toString().orEmpty()
        val theme = availableThemes.firstOrNull { it.label == themeLabel }?.id ?: "light"
        val brightness = currentBinding.brightnessSlider.value.toDouble()

        repository.saveSetting("QBooksUrl", qbooksUrl)
        repository.saveSetting("QBooksUsername", qbooksUsername)
        // The KTX edit applies asynchronously by default, so the password is not yet on disk when
        // this returns.
        repository.securePreferences.edit { putString("qbooks_password_secure", qbooksPassword) }
        repository.settings.putSetting("DefaultFontSize", fontSize.toString())
        repository.saveSetting("DefaultFontFamily", fontFamily)
        repository.saveSetting("Theme", theme)
        repository.settings.putSetting("Brightness", brightness.toString())

        // The settings above are stored even for a blank or rejected URL, but the service only
        // receives credentials for a URL that UrlPolicy allows; runCatching swallows any
        // exception, so the dialog still appears.
        if (qbooksUrl.isNotBlank() && UrlPolicy.validateUrl(qbooksUrl).allowed) {
            runCatching {
                app().qBooksService.updateCredentials(qbooksUrl, qbooksUsername, qbooksPassword)
            }
        }

        if (showDialog) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_settings_title)
                .setMessage(R.string.status_settings_saved)
                .setPositiveButton(R.string.action_ok, null)
                .show()
        }
    }

    /**
     * The order of the branches matters: a blank URL is checked first, then the three named
     * rejection reasons, then https; only an allowed http URL gets the http text, and everything
     * else gets the invalid text.
     */
    fun updateSecurityHint() {
        val url = binding!!.qbooksUrlInput.text?.toString()?.trim().orEmpty()
        val validation = UrlPolicy.validateUrl(url)
        val (message, color) = when {
            url.isBlank() ->
                getString(R.string.settings_security_empty) to Color.parseColor("#6E5648")
            validation.reason == UrlValidationReason.InvalidUri ->
                getString(R.string.settings_security_invalid) to Color.parseColor("#B64932")
            validation.reason == UrlValidationReason.UnsupportedScheme ->
                getString(R.string.settings_security_unsupported) to Color.parseColor("#B64932")
            validation.reason == UrlValidationReason.ExternalCleartext ->
                getString(R.string.settings_url_cleartext_external) to Color.parseColor("#B64932")
            UrlPolicy.validateUrl(url).scheme == "https" ->
                getString(R.string.settings_security_https) to Color.parseColor("#2F7D5A")
            else -> {
                val httpValidation = UrlPolicy.validateUrl(url)
                if (httpValidation.allowed && httpValidation.scheme == "http") {
                    getString(R.string.settings_security_http) to Color.parseColor("#C47A3E")
                } else {
                    getString(R.string.settings_security_invalid) to Color.parseColor("#B64932")
                }
            }
        }
        binding!!.securityHintText.text = message
        binding!!.securityHintText.setTextColor(color)
    }

    /**
     * Sets the connection status line that the test-connection flow also writes through
     * showConnectionStatus.
     */
    fun setStatusMessage(message: String, color: Int) {
        binding!!.connectionStatusText.text = message
        binding!!.connectionStatusText.setTextColor(color)
    }

    fun showConnectionStatus(message: String, color: Int) = setStatusMessage(message, color)

    /** Shows the progress of a running connection check. */
    fun setConnectionPending(pending: Boolean) {
        binding?.connectionProgress?.isVisible = pending
    }

    /**
     * Coarser than updateSecurityHint: any disallowed URL counts as invalid whatever the reason,
     * and an allowed URL is labeled by scheme alone. Returns early when there is no view.
     */
    fun updateQBooksStatus() {
        val currentBinding = binding ?: return
        val url = currentBinding.qbooksUrlInput.text?.toString()?.trim().orEmpty()
        val validation = UrlPolicy.validateUrl(url)
        val (label, color) = when {
            url.isBlank() ->
                getString(R.string.settings_overview_qbooks_missing) to Color.parseColor("#6E5648")
            !validation.allowed ->
                getString(R.string.settings_overview_qbooks_invalid) to Color.parseColor("#B64932")
            validation.scheme == "https" ->
                getString(R.string.settings_overview_qbooks_https) to Color.parseColor("#2F7D5A")
            validation.scheme == "http" ->
                getString(R.string.settings_overview_qbooks_local_http) to Color.parseColor("#9A672B")
            else ->
                getString(R.string.settings_overview_qbooks_invalid) to Color.parseColor("#B64932")
        }
        currentBinding.settingsQbooksOverviewDetailText.text = label
        currentBinding.settingsQbooksOverviewDetailText.setTextColor(color)
    }

    /**
     * Redraws the whole update card from checkingUpdate, installingUpdate, updateResult,
     * latestRelease, pendingUpdate and the installer's stored state. It returns early without a
     * view, so the tasks can call it after the screen is gone.
     */
    fun updateUpdateStatus() {
        val currentBinding = binding ?: return
        val installedVersion = getInstalledVersion().versionName
        val updateInstaller = app().updateInstaller
        // Before API 26 installing packages needs no per-app permission, so it counts as granted.
        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateInstaller.application.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

        // Last event reported by the package installer, if any.
        val installerPreferences = app().updateInstaller.stateStore.preferences
        // Rebuilds the installer's last event from its preferences; without "installer_state"
        // there is no event. A missing "version_code" becomes null, and a missing "updated_at"
        // becomes 0.
        val installerState = installerPreferences.getString("installer_state", null)
        val installerEvent = if (installerState == null) {
            null
        } else {
            InstallerEvent(
                installerState,
                installerPreferences.getString("package_name", null),
                installerPreferences.getString("release_version", null),
                if (installerPreferences.contains("version_code")) installerPreferences.getLong("version_code", 0L) else null,
                installerPreferences.getString("detail", null),
                installerPreferences.getLong("updated_at", 0L)
            )
        }
        // Counts as in progress only when the event belongs to the same release version as
        // pendingUpdate and is "submitted" or "approval_required". With the same version in
        // "failed" state it is false, and the install button can be used again.
        val installerInProgress = installerEvent != null &&
            pendingUpdate?.manifest?.release?.version == installerEvent.releaseVersion &&
            (installerEvent.state == "submitted" || installerEvent.state == "approval_required")

        currentBinding.updateCurrentVersionText.text = getString(
            R.string.settings_update_current_version_value,
            installedVersion ?: "?"
        )

        // Read once into a local so the is-checks smart-cast. The branch order is busy flags
        // first, then the result type, and the permission case comes before the plain available
        // case.
        val result = updateResult
        val (overviewLabel, overviewColor) = when {
            checkingUpdate ->
                getString(R.string.settings_overview_update_checking) to Color.parseColor("#3F6F5A")
            installingUpdate ->
                getString(R.string.settings_overview_update_installing) to Color.parseColor("#3F6F5A")
            result is Incompatible ->
                getString(R.string.settings_overview_update_incompatible) to Color.parseColor("#B64932")
            result is Failed ->
                getString(R.string.settings_overview_update_failed) to Color.parseColor("#B64932")
            result is UpdateAvailable && !allowed ->
                getString(R.string.settings_overview_update_permission) to Color.parseColor("#9A672B")
            result is UpdateAvailable ->
                getString(
                    R.string.settings_overview_update_available,
                    result.update.manifest.release.cleanVersion()
                ) to Color.parseColor("#9A672B")
            // An UpToDate result without a manifest shows the installed version name instead of a
            // release version.
            result is UpToDate -> {
                val release = result.manifest?.release
                val label = if (release == null) {
                    getString(R.string.settings_overview_update_current, installedVersion ?: "?")
                } else {
                    getString(R.string.settings_overview_update_current, release.cleanVersion())
                }
                label to Color.parseColor("#2F7D5A")
            }
            else ->
                getString(R.string.settings_overview_update_idle, installedVersion ?: "?") to Color.parseColor("#6E5648")
        }
        currentBinding.settingsUpdateOverviewDetailText.text = overviewLabel
        currentBinding.settingsUpdateOverviewDetailText.setTextColor(overviewColor)

        // The release block depends only on latestRelease, so it can stay visible while the status
        // shows an error.
        val manifest = latestRelease
        if (manifest == null) {
            currentBinding.updateReleaseLabel.isVisible = false
            currentBinding.updateReleaseText.isVisible = false
            currentBinding.updateReleaseMetaText.isVisible = false
            currentBinding.updateReleaseNotesText.isVisible = false
        } else {
            val release = manifest.release
            currentBinding.updateReleaseLabel.isVisible = true
            currentBinding.updateReleaseText.isVisible = true
            currentBinding.updateReleaseMetaText.isVisible = true
            currentBinding.updateReleaseText.text =
                getString(R.string.settings_update_release_value, release.cleanVersion())
            // Formats the byte count for display, using the units of the context's locale.
            val size = Formatter.formatShortFileSize(requireContext(), release.packageSizeBytes)
            // Fractional seconds are dropped before parsing the publication timestamp.
            val published = release.publishedAt.trim()
                .takeIf { it.isNotBlank() }
                ?.let {
                    // Removes every dot-digits run, so a trailing fraction such as ".123" before
                    // the zone disappears; the two patterns then take a zone written with a colon
                    // or the shorter form, and the first one that parses wins.
                    val normalized = it.replace(Regex("\\.\\d+"), "")
                    val parsed = listOf(
                        "yyyy-MM-dd'T'HH:mm:ssXXX",
                        "yyyy-MM-dd'T'HH:mm:ssX"
                    ).firstNotNullOfOrNull { pattern ->
                        runCatching {
                            SimpleDateFormat(pattern, Locale.US).parse(normalized)
                        }.getOrNull()
                    }
                    // A parsed date is shown as dd.MM.yyyy HH:mm in the device's default time
                    // zone. An unparsable stamp is shown as text with the T replaced by a space.
                    parsed
                        ?.let { date ->
                            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru")).format(date)
                        }
                        ?: normalized.replace('T', ' ')
                }
                .orEmpty()
            // Without a date only the size is shown; otherwise both are put into the template.
            currentBinding.updateReleaseMetaText.text = if (published.isBlank()) {
                size
            } else {
                getString(R.string.settings_update_release_meta_template, size, published)
            }
            // Notes that are null or only whitespace hide the notes line.
            val releaseNotes = release.notes
                ?.trim()
                .orEmpty()
            if (releaseNotes.isBlank()) {
                currentBinding.updateReleaseNotesText.isVisible = false
            } else {
                currentBinding.updateReleaseNotesText.isVisible = true
                currentBinding.updateReleaseNotesText.text =
                    getString(R.string.settings_update_release_note_prefix, releaseNotes)
            }
        }

        // Uses the same precedence as the overview text. For Incompatible and Failed the result's
        // reason string becomes the detail line unchanged.
        val status = when {
            checkingUpdate -> UpdateStatus(
                getString(R.string.settings_update_status_checking_title),
                getString(R.string.settings_update_status_checking_detail)
            )
            installingUpdate -> UpdateStatus(
                getString(R.string.settings_update_status_installing_title),
                getString(R.string.settings_update_status_installing_detail)
            )
            result is Incompatible -> UpdateStatus(
                getString(R.string.settings_update_status_incompatible_title),
                (updateResult as Incompatible).reason
            )
            result is Failed -> UpdateStatus(
                getString(R.string.settings_update_status_failed_title),
                (updateResult as Failed).reason
            )
            result is UpdateAvailable && !allowed -> UpdateStatus(
                getString(R.string.settings_update_status_permission_title),
                getString(R.string.settings_update_status_permission_detail)
            )
            result is UpdateAvailable -> {
                val release = result.update.manifest.release
                UpdateStatus(
                    getString(R.string.settings_update_status_available_title),
                    getString(
                        R.string.settings_update_status_available_detail,
                        release.cleanVersion(),
                        getString(R.string.action_install_update)
                    )
                )
            }
            result is UpToDate -> {
                val release = result.manifest?.release
                UpdateStatus(
                    getString(R.string.settings_update_status_up_to_date_title),
                    if (release == null) {
                        getString(R.string.settings_update_status_up_to_date_detail, installedVersion ?: "?")
                    } else {
                        getString(R.string.settings_update_status_up_to_date_detail, release.cleanVersion())
                    }
                )
            }
            else -> UpdateStatus(
                getString(R.string.settings_update_status_idle_title),
                getString(R.string.settings_update_status_idle_detail)
            )
        }
        currentBinding.updateStatusTitleText.text = status.title
        currentBinding.updateStatusDetailText.text = status.detail

        if (installerEvent == null) {
            currentBinding.updateInstallerEventText.isVisible = false
        } else {
            currentBinding.updateInstallerEventText.isVisible = true
            // The four known installer states get translated text; any other state string is shown
            // raw.
            val stateText = when (installerEvent.state) {
                "approval_required" -> getString(R.string.settings_update_installer_state_approval_required)
                "failed" -> getString(R.string.settings_update_installer_state_failed)
                "installed" -> getString(R.string.settings_update_installer_state_installed)
                "submitted" -> getString(R.string.settings_update_installer_state_submitted)
                else -> installerEvent.state
            }
            // A blank detail leaves only the state text; otherwise both go into the prefix
            // template.
            val detail = installerEvent.detail?.trim().orEmpty()
            currentBinding.updateInstallerEventText.text = if (detail.isBlank()) {
                stateText
            } else {
                getString(R.string.settings_update_installer_event_prefix, stateText, detail)
            }
        }

        // Both busy flags show the spinner and disable the check button, so a check cannot be
        // started twice from the UI.
        currentBinding.updateProgress.isVisible = checkingUpdate || installingUpdate
        currentBinding.checkUpdatesButton.isEnabled = !checkingUpdate && !installingUpdate
        // Without a pending update the button is hidden and its enabled state is left untouched.
        currentBinding.installUpdateButton.isVisible = pendingUpdate != null
        if (pendingUpdate != null) {
            // Without the install permission the same button reads as a request for it, which
            // matches the branch taken in the click handler.
            currentBinding.installUpdateButton.text = getString(
                if (allowed) R.string.action_install_update else R.string.action_allow_install
            )
            // Also blocked while the installer reports this release as submitted or awaiting
            // approval.
            currentBinding.installUpdateButton.isEnabled = !checkingUpdate && !installingUpdate && !installerInProgress
        }
    }
}

/**
 * The Settings buttons, by index: 0 pair the audio service, 1 test the catalog connection,
 * 2 save, 3 check for updates, 4 install the update (or ask for the install permission first).
 */
class SettingsClickListener(private val fragment: SettingsFragment, private val index: Int) : View.OnClickListener {
    /**
     * Coroutines run in the view lifecycle scope, so they are cancelled when the view is
     * destroyed; viewLifecycleOwner is valid here because clicks only arrive while the view
     * exists.
     */
    override fun onClick(view: View) {
        val scope = fragment.viewLifecycleOwner.lifecycleScope
        when (index) {
            0 -> {
                // The code field is built in code and handed to the dialog's OK listener together
                // with the fragment.
                val codeInput = TextInputEditText(fragment.requireContext())
                codeInput.setHint(R.string.dialog_audio_pair_hint)
                MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle(R.string.dialog_audio_pair_title)
                    .setView(codeInput)
                    .setPositiveButton(R.string.action_ok, AudioBookDialogListener(codeInput, fragment, 3))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            1 -> {
                // Uses the values as currently typed, not the saved ones, so a connection can be
                // tested before saving.
                val binding = fragment.binding ?: return
                val url = binding.qbooksUrlInput.text?.toString()?.trim().orEmpty()
                val username = binding.qbooksUsernameInput.text?.toString()?.trim().orEmpty()
                val password = binding.qbooksPasswordInput.text?.toString().orEmpty()
                // Clears the previous result and shows the spinner before the check is launched.
                fragment.showConnectionStatus("", Color.parseColor("#6E5648"))
                fragment.setConnectionPending(true)
                scope.launch { checkConnection(fragment, url, username, password) }
            }
            2 -> fragment.saveSettings(showDialog = true)
            3 -> {
                // The update server's address is read from the settings at every check.
                fragment.updateConfig = UpdateConfig(fragment.app().settingsRepository.getUpdateServerUrl())
                // The flag is set and the card redrawn before the launch, so the spinner is
                // showing and the check button disabled while the task runs.
                fragment.checkingUpdate = true
                fragment.updateUpdateStatus()
                scope.launch(block = BookActionCoroutine(fragment, fragment.getInstalledVersion(), 5))
            }
            else -> {
                // Without a pending update the click does nothing.
                val update = fragment.pendingUpdate ?: return
                val updater = fragment.app().updateInstaller
                // When the permission is missing, the system screen is opened and nothing is
                // installed; on return onStart redraws the card, and the next click takes the
                // install path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !updater.application.packageManager.canRequestPackageInstalls()) {
                    // Android grants the install permission per app, on its own settings screen.
                    val packageUri = Uri.parse("package:" + fragment.requireContext().packageName)
                    fragment.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri))
                    return
                }
                // One install at a time; the install task releases the lock when it ends.
                if (!updater.lock.tryAcquire()) return
                fragment.installingUpdate = true
                fragment.updateUpdateStatus()
                // invokeOnCompletion runs on normal completion, failure or cancellation, so the
                // lock is released even when the view is destroyed mid-install.
                scope.launch(block = BookActionCoroutine(fragment, update, 6))
                    .invokeOnCompletion { updater.lock.release() }
            }
        }
    }
}
