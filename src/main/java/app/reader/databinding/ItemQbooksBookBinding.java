/*
 * Keeps the card, texts, cover, download button and progress bar of one catalog row as final
 * fields, each assigned once from the constructor argument of the same name.
 */
package app.reader.databinding;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Views of R.layout.item_qbooks_book, one catalog row; BookListAdapter looks them up.
 */
public final class ItemQbooksBookBinding {
    public final MaterialCardView root;
    public final TextView author;
    public final ImageView cover;
    public final TextView title;
    public final MaterialButton downloadButton;
    public final ProgressBar progressBar;

    /**
     * The texts and cover come first, then the download button and progress bar, matching the
     * field order.
     */
    public ItemQbooksBookBinding(MaterialCardView root, TextView author, ImageView cover, TextView title,
            MaterialButton downloadButton, ProgressBar progressBar) {
        this.root = root;
        this.author = author;
        this.cover = cover;
        this.title = title;
        this.downloadButton = downloadButton;
        this.progressBar = progressBar;
    }
}
