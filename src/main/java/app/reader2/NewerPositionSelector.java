/*
 * Merge function that chooses between a position passed in with a Long key and the local position
 * captured at construction, by comparing revision numbers.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;

public final class NewerPositionSelector implements Function2 {
    public final ReaderSessionPosition localPos;

    public NewerPositionSelector(ReaderSessionPosition localPos) {
        this.localPos = localPos;
    }

    // Keeps the restored position unless the local one has a newer revision.
    @Override
    public final Object invoke(Object key, Object value) {
        Long l = (Long) key;
        ReaderSessionPosition restored = (ReaderSessionPosition) value;
        Intrinsics.checkNotNullParameter(l, "<unused var>");
        ReaderSessionPosition localPos = this.localPos;
        // Ties go to restored, so local 5 against restored 5 returns restored and local 6 returns
        // local; a null restored returns local.
        return (restored == null || localPos.revision > restored.revision) ? localPos : restored;
    }
}
