/*
 * Keeps the card and the four views of one catalog book on a shelf strip as final fields, taken
 * unchanged from the constructor.
 */
package app.reader.databinding;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Views of R.layout.item_qbooks_shelf_book, one catalog book on a shelf strip; ItemListAdapter looks them up.
 */
public final class ItemQbooksShelfBookBinding {
    public final MaterialCardView root;
    public final TextView bookAuthor;
    public final ImageView bookCover;
    public final TextView bookFormat;
    public final TextView bookTitle;

    /**
     * Parameters run author, cover, format, title, the same order as the fields.
     */
    public ItemQbooksShelfBookBinding(MaterialCardView root, TextView bookAuthor, ImageView bookCover, TextView bookFormat,
            TextView bookTitle) {
        this.root = root;
        this.bookAuthor = bookAuthor;
        this.bookCover = bookCover;
        this.bookFormat = bookFormat;
        this.bookTitle = bookTitle;
    }
}
