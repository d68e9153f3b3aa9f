/*
 * Turns a selection in a settings list into a preference update: the clicked position goes into a
 * PreferencesUpdater whose second argument is picked by mode (mode 0 gives 2, mode 1 gives 0, any
 * other mode gives 1). Clicks that arrive while the activity's isUpdatingSettingsUi flag is set
 * are ignored.
 */
package app.reader2;

import android.view.View;
import android.widget.AdapterView;

import com.caldeno.app.ui.reader.ReaderActivity;

public final class ReaderItemClickListener implements AdapterView.OnItemClickListener {

    public final int mode;
    public final ReaderActivity activity;

    public ReaderItemClickListener(ReaderActivity readerActivity, int mode) {
        this.mode = mode;
        this.activity = readerActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        final ReaderActivity readerActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new PreferencesUpdater(position, 2));
                }
                break;
            case 1:
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new PreferencesUpdater(position, 0));
                }
                break;
            default:
                if (!readerActivity.isUpdatingSettingsUi) {
                    readerActivity.updatePreferences(new PreferencesUpdater(position, 1));
                }
                break;
        }
    }
}
