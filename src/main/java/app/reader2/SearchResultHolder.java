package app.reader2;

import com.google.android.material.card.MaterialCardView;

import app.reader.ItemListAdapter;
import databinding.BookmarkBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class SearchResultHolder extends RecyclerView.ViewHolder {

    public final ItemListAdapter listener2;
    public final BookmarkBinding binding;

    /**
     * The binding root must be a card, because it becomes this holder's item view.
     */
    public SearchResultHolder(ItemListAdapter listener, BookmarkBinding binding) {
        super((MaterialCardView) binding.root);
        this.listener2 = listener;
        this.binding = binding;
    }

}
