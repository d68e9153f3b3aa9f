/*
 * Represents one entry in a reader's chapter list: a position index, a required label, an optional
 * link, and a mutable flag that marks the current chapter.
 */
package app.library.model;

import c.AuthorityUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ReaderChapterItem {
    public final String href;
    public final int index;
    public final String label;
    /**
     * This flag is mutable and is part of equals and hashCode, so toggling it changes the item's
     * hash. An item held in a hash-based set, or used as a map key, must be removed before the
     * flag changes and added back afterwards.
     */
    public boolean isCurrent = false;

    public ReaderChapterItem(int index, String label, String href) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.label = label;
        this.href = href;
        this.index = index;
    }

    public String toString() {
        boolean current = this.isCurrent;
        StringBuilder sb = new StringBuilder("ReaderChapterItem(label=");
        sb.append(this.label);
        sb.append(", href=");
        sb.append(this.href);
        sb.append(", index=");
        sb.append(this.index);
        sb.append(", isCurrent=");
        sb.append(current);
        sb.append(")");
        return sb.toString();
    }

    public int hashCode() {
        int result = AuthorityUtils.hashString(this.label.hashCode() * 31, 31, this.href);
        result = AuthorityUtils.hashInt(this.index, result, 31);
        return Boolean.hashCode(this.isCurrent) + result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderChapterItem)) {
            return false;
        }
        ReaderChapterItem readerChapterItem = (ReaderChapterItem) other;
        return Intrinsics.areEqual(this.label, readerChapterItem.label) && Intrinsics.areEqual(this.href, readerChapterItem.href) && this.index == readerChapterItem.index && this.isCurrent == readerChapterItem.isCurrent;
    }
}
