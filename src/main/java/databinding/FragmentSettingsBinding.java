/*
 * Carries the settings screen's views as one unchanging set of references: the root scroll view
 * plus that screen's buttons, slider, dropdowns, text inputs, progress bars and labels. Nothing
 * here reads or changes a view. The constructor only stores the references it gets, so any
 * behaviour belongs to the code that holds the binding.
 */
package databinding;

import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

/** The views of fragment_settings that SettingsFragment uses; SettingsFragment looks them up and builds it. */
public final class FragmentSettingsBinding {
    /**
     * Typed as ScrollView rather than a plain View, so callers can use scroll methods on it
     * without a cast.
     */
    public final ScrollView root;
    public final MaterialButton audioPairButton;
    /**
     * The slider and its value label are separate fields, and nothing in this class links them, so
     * whatever the label shows comes from the code that holds the binding.
     */
    public final Slider brightnessSlider;
    public final TextView brightnessValueText;
    public final MaterialButton checkUpdatesButton;
    public final ProgressBar connectionProgress;
    public final TextView connectionStatusText;
    /**
     * Three fields share the type MaterialAutoCompleteTextView, the Material text view used for
     * dropdown menus.
     */
    public final MaterialAutoCompleteTextView fontFamilyDropdown;
    public final MaterialAutoCompleteTextView fontSizeDropdown;
    public final MaterialButton installUpdateButton;
    public final TextInputEditText qbooksPasswordInput;
    public final TextInputEditText qbooksUrlInput;
    public final TextInputEditText qbooksUsernameInput;
    public final MaterialButton saveSettingsButton;
    public final TextView securityHintText;
    public final TextView settingsQbooksOverviewDetailText;
    public final TextView settingsUpdateOverviewDetailText;
    public final MaterialButton testConnectionButton;
    public final MaterialAutoCompleteTextView themeDropdown;
    public final TextView updateCurrentVersionText;
    public final TextView updateInstallerEventText;
    public final ProgressBar updateProgress;
    public final TextView updateReleaseLabel;
    public final TextView updateReleaseMetaText;
    public final TextView updateReleaseNotesText;
    public final TextView updateReleaseText;
    public final TextView updateStatusDetailText;
    public final TextView updateStatusTitleText;

    /**
     * The parameters after root follow the fields in alphabetical order. Many of them share the
     * type TextView, so passing two of them in swapped order still compiles and silently wires the
     * wrong view. The caller must match this order exactly.
     */
    public FragmentSettingsBinding(ScrollView root, MaterialButton audioPairButton, Slider brightnessSlider, TextView brightnessValueText, MaterialButton checkUpdatesButton, ProgressBar connectionProgress, TextView connectionStatusText, MaterialAutoCompleteTextView fontFamilyDropdown, MaterialAutoCompleteTextView fontSizeDropdown, MaterialButton installUpdateButton, TextInputEditText qbooksPasswordInput, TextInputEditText qbooksUrlInput, TextInputEditText qbooksUsernameInput, MaterialButton saveSettingsButton, TextView securityHintText, TextView settingsQbooksOverviewDetailText, TextView settingsUpdateOverviewDetailText, MaterialButton testConnectionButton, MaterialAutoCompleteTextView themeDropdown, TextView updateCurrentVersionText, TextView updateInstallerEventText, ProgressBar updateProgress, TextView updateReleaseLabel, TextView updateReleaseMetaText, TextView updateReleaseNotesText, TextView updateReleaseText, TextView updateStatusDetailText, TextView updateStatusTitleText) {
        // Every field is final and is assigned only here, so a binding keeps the same views for
        // its whole life, and a new set of views needs a new binding.
        this.root = root;
        this.audioPairButton = audioPairButton;
        this.brightnessSlider = brightnessSlider;
        this.brightnessValueText = brightnessValueText;
        this.checkUpdatesButton = checkUpdatesButton;
        this.connectionProgress = connectionProgress;
        this.connectionStatusText = connectionStatusText;
        this.fontFamilyDropdown = fontFamilyDropdown;
        this.fontSizeDropdown = fontSizeDropdown;
        this.installUpdateButton = installUpdateButton;
        this.qbooksPasswordInput = qbooksPasswordInput;
        this.qbooksUrlInput = qbooksUrlInput;
        this.qbooksUsernameInput = qbooksUsernameInput;
        this.saveSettingsButton = saveSettingsButton;
        this.securityHintText = securityHintText;
        this.settingsQbooksOverviewDetailText = settingsQbooksOverviewDetailText;
        this.settingsUpdateOverviewDetailText = settingsUpdateOverviewDetailText;
        this.testConnectionButton = testConnectionButton;
        this.themeDropdown = themeDropdown;
        this.updateCurrentVersionText = updateCurrentVersionText;
        this.updateInstallerEventText = updateInstallerEventText;
        this.updateProgress = updateProgress;
        this.updateReleaseLabel = updateReleaseLabel;
        this.updateReleaseMetaText = updateReleaseMetaText;
        this.updateReleaseNotesText = updateReleaseNotesText;
        this.updateReleaseText = updateReleaseText;
        this.updateStatusDetailText = updateStatusDetailText;
        this.updateStatusTitleText = updateStatusTitleText;
    }
}
