package app.reader;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final LibraryFragment fragment;

    public DialogDismissListener(LibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both fields are cleared together, so no stale item outlives its dialog.
        LibraryFragment fragment = this.fragment;
        fragment.currentDialog = null;
        fragment.currentDialogItem = null;
    }
}
