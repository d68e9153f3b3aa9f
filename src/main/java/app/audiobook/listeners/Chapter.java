/*
 * Holds a chapter title and its start offset as an immutable value, with equality, hashing and
 * text form built from both fields.
 */
package app.audiobook.listeners;

import kotlin.jvm.internal.Intrinsics;

public final class Chapter {
    public final String title;
    public final long startMs;

    /**
     * The constructor takes startMs first, the reverse of the field declaration order.
     */
    public Chapter(long startMs, String title) {
        this.title = title;
        this.startMs = startMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Chapter)) {
            return false;
        }
        Chapter chapter = (Chapter) obj;
        if (!Intrinsics.areEqual(this.title, chapter.title)) {
            return false;
        }
        if (this.startMs == chapter.startMs) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // equals compares titles in a null-safe way, but this calls title.hashCode directly, so a
        // Chapter can only be hashed when its title is non-null.
        return Long.hashCode(this.startMs) + (this.title.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Chapter(title=" + this.title + ", startMs=" + this.startMs + ")";
    }
}
