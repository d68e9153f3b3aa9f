/*
 * Holds the card and the three text views of one row as fixed references, so code that fills the
 * row reaches them without looking them up again; the constructor only stores what it is given.
 */
package databinding;

import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/** The views of item_chapter, one table-of-contents row. */
public final class BookmarkBinding {
    public final MaterialCardView root;
    public final TextView currentText;
    public final TextView indexText;
    public final TextView labelText;

    public BookmarkBinding(MaterialCardView root, TextView currentText, TextView indexText, TextView labelText) {
        this.root = root;
        this.currentText = currentText;
        this.indexText = indexText;
        this.labelText = labelText;
    }
}
