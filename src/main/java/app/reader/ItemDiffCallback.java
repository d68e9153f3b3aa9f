/*
 * Gives DiffUtil the sizes of two fixed lists and compares entries by position; DiffUtil pairs
 * entries whose keys are equal and only then checks full equality, so a changed key reads as a
 * removal plus an insertion.
 */
package app.reader;

import androidx.recyclerview.widget.DiffUtil;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;

/**
 * areContentsTheSame compares whole items, areItemsTheSame ShelfItem keys; as the latter casts, both lists must hold only
 * ShelfItem.
 */
public final class ItemDiffCallback extends DiffUtil.Callback {
    public final List oldItems;
    public final List newItems;

    public ItemDiffCallback(List oldItems, List newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // areEqual is null-safe, so two null entries count as equal.
        return Intrinsics.areEqual(this.oldItems.get(oldItemPosition), this.newItems.get(newItemPosition));
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual(((ShelfItem) this.oldItems.get(oldItemPosition)).key(), ((ShelfItem) this.newItems.get(newItemPosition)).key());
    }

    @Override
    public final int getNewListSize() {
        return this.newItems.size();
    }

    @Override
    public final int getOldListSize() {
        return this.oldItems.size();
    }
}
