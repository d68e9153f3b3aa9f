/*
 * Keeps the card and the three views of one bookmark row as final fields, each assigned unchanged
 * in the constructor.
 */
package app.reader.databinding;

import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Views of R.layout.item_bookmark, one row of the reader's bookmark list; ItemListAdapter looks them up.
 */
public final class ItemBookmarkBinding {
    public final MaterialCardView root;
    public final TextView bookmarkMetaText;
    public final TextView bookmarkTitleText;
    public final ImageButton deleteBookmarkButton;

    /**
     * Parameters follow the field order, with the meta text before the title text; passing them
     * the other way round puts each text in the wrong view.
     */
    public ItemBookmarkBinding(MaterialCardView root, TextView bookmarkMetaText, TextView bookmarkTitleText, ImageButton deleteBookmarkButton) {
        this.root = root;
        this.bookmarkMetaText = bookmarkMetaText;
        this.bookmarkTitleText = bookmarkTitleText;
        this.deleteBookmarkButton = deleteBookmarkButton;
    }
}
