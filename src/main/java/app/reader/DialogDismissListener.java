/*
 * On dismissal of a dialog, clears the fragment's dialog reference and its creationAudioBookId, so
 * the fragment holds neither after the dialog closes.
 */
package app.reader;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final BookshelfFragment fragment;

    public DialogDismissListener(BookshelfFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BookshelfFragment fragment = this.fragment;
        fragment.dialog = null;
        fragment.creationAudioBookId = null;
    }
}
