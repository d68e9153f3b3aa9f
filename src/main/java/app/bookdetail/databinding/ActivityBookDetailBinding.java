/*
 * Inflates the book detail layout and keeps direct references to its views, so a screen reaches
 * each one without searching again. inflate is the only way to build it: it inflates the layout
 * detached, then the private constructor resolves every field once by id from the root.
 */
package app.bookdetail.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.caldeno.app.R;
import com.google.android.material.button.MaterialButton;

/**
 * Views of R.layout.activity_book_detail, the catalog book's page; title is the header line.
 */
public final class ActivityBookDetailBinding {
    /**
     * The inflated tree's top view, which the caller has to attach itself, since inflate passes no
     * parent.
     */
    public final FrameLayout root;
    public final TextView title;
    public final ImageButton shareButton;
    public final ImageButton backButton;
    public final LinearLayout controls;
    public final NestedScrollView panel;
    public final ImageView backdrop;
    public final ImageView cover;
    public final TextView bookTitle;
    public final TextView author;
    public final TextView meta;
    public final TextView description;
    public final MaterialButton favoriteButton;
    public final MaterialButton readButton;

    /**
     * Each id is looked up only once here, and the fields are final, so an id absent from the
     * layout leaves its field null for good.
     */
    private ActivityBookDetailBinding(FrameLayout root) {
        this.root = root;
        this.title = root.findViewById(R.id.detail_header_title);
        this.shareButton = root.findViewById(R.id.detail_share_button);
        this.backButton = root.findViewById(R.id.detail_back_button);
        this.controls = root.findViewById(R.id.detail_controls);
        this.panel = root.findViewById(R.id.detail_panel);
        this.backdrop = root.findViewById(R.id.detail_backdrop);
        this.cover = root.findViewById(R.id.detail_cover);
        this.bookTitle = root.findViewById(R.id.detail_book_title);
        this.author = root.findViewById(R.id.detail_author);
        this.meta = root.findViewById(R.id.detail_meta);
        this.description = root.findViewById(R.id.detail_description);
        this.favoriteButton = root.findViewById(R.id.detail_favorite_button);
        this.readButton = root.findViewById(R.id.detail_read_button);
    }

    /**
     * With a null parent and attachToRoot false, the root gets no parent-dependent layout params
     * here; the cast throws ClassCastException if the layout's root view is not a FrameLayout.
     */
    public static ActivityBookDetailBinding inflate(LayoutInflater inflater) {
        return new ActivityBookDetailBinding((FrameLayout) inflater.inflate(R.layout.activity_book_detail, null, false));
    }
}
