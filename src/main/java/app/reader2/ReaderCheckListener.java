/*
 * Listens for checked changes on a compound button and turns each one into a preference update for
 * the given reader activity, carrying the stored two-argument action.
 */
package app.reader2;

import android.widget.CompoundButton;

import com.caldeno.app.ui.reader.ReaderActivity;

import kotlin.jvm.functions.Function2;

public final class ReaderCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ReaderActivity activity;
    public final Function2 action;

    public ReaderCheckListener(ReaderActivity readerActivity, Function2 action) {
        this.activity = readerActivity;
        this.action = action;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Changes made while the settings UI is being filled in are ignored.
        if (this.activity.isUpdatingSettingsUi) {
            return;
        }
        // Wraps the action and the new checked state in a PreferenceUpdate and hands it to the
        // activity's updatePreferences.
        this.activity.updatePreferences(new PreferenceUpdate(this.action, isChecked));
    }
}
