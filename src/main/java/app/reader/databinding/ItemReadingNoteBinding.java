/*
 * Keeps the card, the delete button and the three texts of one note row as final fields, each set
 * once from the constructor.
 */
package app.reader.databinding;

import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Views of R.layout.item_reading_note, one row of the reader's quotes and notes; ItemListAdapter looks them up.
 */
public final class ItemReadingNoteBinding {
    public final MaterialCardView root;
    public final ImageButton deleteNoteButton;
    public final TextView noteBodyText;
    public final TextView noteMetaText;
    public final TextView noteQuoteText;

    /**
     * The delete button comes first, then the texts as body, meta and quote, the same order as the
     * fields.
     */
    public ItemReadingNoteBinding(MaterialCardView root, ImageButton deleteNoteButton, TextView noteBodyText, TextView noteMetaText,
            TextView noteQuoteText) {
        this.root = root;
        this.deleteNoteButton = deleteNoteButton;
        this.noteBodyText = noteBodyText;
        this.noteMetaText = noteMetaText;
        this.noteQuoteText = noteQuoteText;
    }
}
