/*
 * RecyclerView adapter that shows ReaderChapterItem rows as cards and highlights the current
 * chapter. onCreateViewHolder inflates the item layout and wraps its three text views in a
 * BookmarkBinding held by a ChapterViewHolder. onBindViewHolder fills those views from the item at
 * the position and attaches a click listener. Callers fill the public items list directly.
 */
package app.reader2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldeno.app.R;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

import app.library.model.ReaderChapterItem;
import app.reader.ChapterClickListener;
import databinding.BookmarkBinding;
import kotlin.jvm.internal.Intrinsics;
import androidx.viewbinding.ViewBindings;
import androidx.recyclerview.widget.RecyclerView;

public final class ChapterAdapter extends RecyclerView.Adapter {

    public final ReaderNavigationHandler listener;
    /**
     * Raw list whose elements are cast to ReaderChapterItem on bind, so any other element type
     * fails with ClassCastException.
     */
    public final ArrayList items;

    public ChapterAdapter(ReaderNavigationHandler readerNavigationHandler) {
        this.listener = readerNavigationHandler;
        this.items = new ArrayList();
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ChapterViewHolder holder = (ChapterViewHolder) viewHolder;
        ReaderChapterItem item = (ReaderChapterItem) this.items.get(i);
        Intrinsics.checkNotNullParameter(item, "item");
        BookmarkBinding binding = holder.binding;
        MaterialCardView chapterCard = (MaterialCardView) binding.root;
        Context context = chapterCard.getContext();
        TextView indexView = (TextView) binding.indexText;
        // The model index is zero-based and is shown one-based, so item.index 0 displays as 1.
        String indexLabel = String.valueOf(item.index + 1);
        indexView.setText(indexLabel);
        TextView labelView = (TextView) binding.labelText;
        String label = item.label;
        labelView.setText(label);
        TextView currentBadge = (TextView) binding.currentText;
        // GONE rather than INVISIBLE, so the badge takes no space on rows that are not current.
        int visibility = item.isCurrent ? View.VISIBLE : View.GONE;
        currentBadge.setVisibility(visibility);
        // The current chapter uses a separate accessibility string resource; both are formatted
        // with the label.
        chapterCard.setContentDescription(context.getString(item.isCurrent ? R.string.a11y_chapter_item_current : R.string.a11y_chapter_item, label));
        // Background and stroke are set on every bind in both branches because a recycled holder
        // may still carry the current-chapter styling.
        int backgroundColor = item.isCurrent ? context.getColor(R.color.surface_strong) : context.getColor(R.color.surface_color);
        int strokeColor = item.isCurrent ? context.getColor(R.color.accent_soft_color) : context.getColor(R.color.border_color);
        chapterCard.setCardBackgroundColor(backgroundColor);
        chapterCard.setStrokeColor(strokeColor);
        // A fresh listener is created on each bind, so it captures the item now shown at this
        // position rather than an earlier one.
        chapterCard.setOnClickListener(new ChapterClickListener(holder.adapter, item, 5));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter, parent, false);
        // missingId is advanced before each lookup, so the exception names the first required
        // child that is absent.
        int missingId = R.id.chapter_current_text;
        TextView currentText = (TextView) ViewBindings.findChildViewById(view, R.id.chapter_current_text);
        if (currentText != null) {
            missingId = R.id.chapter_index_text;
            TextView indexText = (TextView) ViewBindings.findChildViewById(view, R.id.chapter_index_text);
            if (indexText != null) {
                missingId = R.id.chapter_label_text;
                TextView labelText = (TextView) ViewBindings.findChildViewById(view, R.id.chapter_label_text);
                if (labelText != null) {
                    return new ChapterViewHolder(this, new BookmarkBinding((MaterialCardView) view, currentText, indexText, labelText));
                }
            }
        }
        // Reached only when the inflated layout lacks one of the three required text views.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

}
