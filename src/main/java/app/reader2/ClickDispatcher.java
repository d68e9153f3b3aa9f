/*
 * Click listener that forwards a bookmark to one of two handlers on an ItemListAdapter, chosen by
 * kind. Kind 0 sends it to the adapter's host as a ReaderNavigationHandler; any other value sends
 * it to the adapter's listener as a ReaderActionHandler.
 */
package app.reader2;

import android.view.View;

import app.library.model.ReadingBookmark;
import app.reader.ItemListAdapter;
import app.reader.ReaderActionHandler;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final ItemListAdapter owner;
    public final ReadingBookmark item;
    public ClickDispatcher(ItemListAdapter owner, ReadingBookmark item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }
    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((ReaderNavigationHandler) owner.host).invoke(item);
                return;
            default:
                ((ReaderActionHandler) owner.listener).invoke(item);
        }
    }
}
