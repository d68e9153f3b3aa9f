/*
 * Keeps the card and the six views of one shelf book card as final fields, so the adapter can
 * reach them directly.
 */
package app.reader.databinding;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Views of R.layout.item_book, one card of the shelf; BookShelfAdapter looks them up.
 */
public final class ItemBookBinding {
    public final MaterialCardView root;
    public final TextView bookAuthor;
    public final TextView bookActions;
    public final ImageView bookCover;
    public final ProgressBar bookProgressBar;
    public final TextView bookProgressText;
    public final TextView bookTitle;

    /**
     * The parameter order differs from the field order: the actions text comes before the author
     * text. Callers must pass them in that order, or the two views swap.
     */
    public ItemBookBinding(MaterialCardView root, TextView bookActions, TextView bookAuthor, ImageView bookCover,
            ProgressBar bookProgressBar, TextView bookProgressText, TextView bookTitle) {
        this.root = root;
        this.bookAuthor = bookAuthor;
        this.bookActions = bookActions;
        this.bookCover = bookCover;
        this.bookProgressBar = bookProgressBar;
        this.bookProgressText = bookProgressText;
        this.bookTitle = bookTitle;
    }
}
