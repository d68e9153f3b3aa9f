/*
 * Forwards a click on a list row to one of two callbacks of the ItemListAdapter, passing both the
 * same Note.
 */
package app.reader2;

import android.view.View;

import app.library.model.Note;
import app.reader.ItemListAdapter;
import app.reader.ReaderActionHandler;

public final class NoteClickListener implements View.OnClickListener {
    public final int kind;
    public final ItemListAdapter adapter;
    public final Note item;

    public NoteClickListener(ItemListAdapter adapter, Note item, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 calls the adapter's host, cast to ReaderNavigationHandler. Any other kind calls
        // the adapter's listener, cast to ReaderActionHandler.
        switch (kind) {
            case 0:
                ((ReaderNavigationHandler) adapter.host).invoke(item);
                return;
            default:
                ((ReaderActionHandler) adapter.listener).invoke(item);
        }
    }
}
