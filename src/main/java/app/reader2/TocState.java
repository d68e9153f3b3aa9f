/*
 * Immutable ReaderAction wrapping the list of chapters; a null list is rejected at construction,
 * and equality, hashing and text all delegate to the list.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TocState implements ReaderAction {
    public final List chapters;

    public TocState(List chapters) {
        Intrinsics.checkNotNullParameter(chapters, "chapters");
        this.chapters = chapters;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TocState)) {
            return false;
        }
        TocState tocState = (TocState) obj;
        // List equality goes element by element in order, so the same chapters in a different
        // order are not equal.
        if (!Intrinsics.areEqual(this.chapters, tocState.chapters)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.chapters.hashCode();
    }

    @Override
    public final String toString() {
        return "Toc(chapters=" + this.chapters + ")";
    }
}
