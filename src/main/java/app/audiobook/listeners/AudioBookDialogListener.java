/*
 * Handles a tap on a dialog list item for four unrelated screens, choosing the behaviour by kind
 * and casting target and payload to the types that kind expects. Kind 0 sends a sleep-timer custom
 * command to the player's media session, 1 switches a QBooksFragment catalog mode, and 2 launches
 * a section-loading coroutine. Any other kind launches a coroutine for a SettingsFragment with the
 * text from an input field. The dialog's which index is used directly on the payload, so payload
 * arrays and lists must line up with the dialog's items.
 */
package app.audiobook.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;

import androidx.lifecycle.LifecycleOwnerKt;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;
import com.google.android.material.textfield.TextInputEditText;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import java.util.List;

import app.reader.ReaderCoroutine;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;

import app.bookdetail.QBooksFragment;
import app.bookdetail.SectionLoadCoroutine;

import settings.SettingsFragment;

public final class AudioBookDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    public final Object target;

    /**
     * Argument order differs from field order, and kind comes last, as in new
     * AudioBookDialogListener(activity, minutes, 0).
     */
    public AudioBookDialogListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                AudioBookPlayerActivity audioBookPlayerActivity = (AudioBookPlayerActivity) this.target;
                int[] minuteOptions = (int[]) this.payload;
                MediaController mediaController = audioBookPlayerActivity.player;
                // Without a controller, the selection is dropped without any message.
                if (mediaController != null) {
                    SessionCommand sleepCommand = new SessionCommand("caldeno.sleep", Bundle.EMPTY);
                    Bundle bundle = new Bundle();
                    // Example: picking the third item (which = 2) with the array {0, 15, 30, 45,
                    // 60} sends minutes = 30 with the caldeno.sleep command.
                    bundle.putInt("minutes", minuteOptions[which]);
                    mediaController.sendCustomCommand(sleepCommand, bundle);
                    return;
                }
                return;
            case 1:
                QBooksFragment qBooksFragment = (QBooksFragment) this.target;
                qBooksFragment.setCatalogMode(((String[]) this.payload)[which], null);
                return;
            case 2:
                QBooksFragment sectionFragment = (QBooksFragment) this.target;
                List sections = (List) this.payload;
                // The coroutine runs in the view lifecycle scope, so it is cancelled if the
                // fragment's view is destroyed before the load finishes.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(sectionFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SectionLoadCoroutine(sectionFragment, sections, which, null));
                return;
            default:
                TextInputEditText textInputEditText = (TextInputEditText) this.target;
                SettingsFragment settingsFragment = (SettingsFragment) this.payload;
                Editable text = textInputEditText.getText();
                // A null Editable becomes an empty string, so the coroutine always receives a
                // non-null code.
                String code = text != null ? text.toString() : null;
                if (code == null) {
                    code = "";
                }
                // requireContext throws if the fragment is no longer attached when the item is
                // tapped.
                Context applicationContext = settingsFragment.requireContext().getApplicationContext();
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(settingsFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReaderCoroutine(settingsFragment, applicationContext, code, null, 8));
                return;
        }
    }
}
