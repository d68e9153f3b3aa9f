package app.reader;

import java.util.List;

/**
 * a compares whole items and b compares ShelfItem keys. Because b casts, both lists must hold only
 * ShelfItem.
 */
public final class ItemDiffCallback extends s3.o_2 {
    public final List oldItems;
    public final List newItems;

    public ItemDiffCallback(List oldItems, List newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public final boolean a(int i, int i2) {
        return w6.g_2.a(this.oldItems.get(i), this.newItems.get(i2));
    }

    @Override
    public final boolean b(int i, int i2) {
        return w6.g_2.a(((ShelfItem) this.oldItems.get(i)).key(), ((ShelfItem) this.newItems.get(i2)).key());
    }

    @Override
    public final int g() {
        return this.newItems.size();
    }

    @Override
    public final int h() {
        return this.oldItems.size();
    }
}
