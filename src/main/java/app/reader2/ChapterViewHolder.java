/*
 * Holds a chapter card's view binding and a back-reference to its ChapterAdapter. The binding's
 * root card is passed to RecyclerView as the item view.
 */
package app.reader2;

import com.google.android.material.card.MaterialCardView;

import databinding.BookmarkBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class ChapterViewHolder extends RecyclerView.ViewHolder {

    public final ChapterAdapter adapter;
    public final BookmarkBinding binding;

    public ChapterViewHolder(ChapterAdapter adapter, BookmarkBinding binding) {
        super((MaterialCardView) binding.root);
        this.adapter = adapter;
        this.binding = binding;
    }

}
