/*
 * Relays switch toggles from the reader settings to ReaderActivity.updatePreferences, wrapping the
 * new checked state in a BooleanPreferenceUpdate whose code depends on the listener's kind. Each
 * toggle is dropped while the activity's isUpdatingSettingsUi flag is set, so only changes made
 * outside that window become preference updates.
 */
package app.reader2;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.caldeno.app.ui.reader.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kinds 0 to 3 send a switch state to preferences as a BooleanPreferenceUpdate. Kind 1 sends code
 * 2 and kind 2 sends code 1, so kinds and codes do not line up.
 */
public final class ReaderCheckedListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Only 0 to 3 are handled; any other kind makes onCheckedChanged return without effect.
     */
    public final int kind;
    /**
     * Typed as KeyEvent.Callback but cast to ReaderActivity on every change, so any other target
     * throws ClassCastException at the first toggle.
     */
    public final KeyEvent.Callback target;

    public ReaderCheckedListener(KeyEvent.Callback activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                // The button is otherwise unused, but a null button still fails this check before
                // the flag is read.
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new BooleanPreferenceUpdate(0, isChecked));
                }
                return;
            }
            case 1: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new BooleanPreferenceUpdate(2, isChecked));
                }
                return;
            }
            case 2: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new BooleanPreferenceUpdate(1, isChecked));
                }
                return;
            }
            case 3: {
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new BooleanPreferenceUpdate(3, isChecked));
                }
                return;
            }
        }
    }
}
