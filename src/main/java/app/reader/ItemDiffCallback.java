package app.reader;

import androidx.recyclerview.widget.DiffUtil;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;

/**
 * a compares whole items and b compares ShelfItem keys. Because b casts, both lists must hold only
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
    public final boolean areContentsTheSame(int i, int i2) {
        return Intrinsics.areEqual(this.oldItems.get(i), this.newItems.get(i2));
    }

    @Override
    public final boolean areItemsTheSame(int i, int i2) {
        return Intrinsics.areEqual(((ShelfItem) this.oldItems.get(i)).key(), ((ShelfItem) this.newItems.get(i2)).key());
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
