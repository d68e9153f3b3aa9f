/*
 * Immutable value pairing a piece of text with where it sits: locator, overall progress, page
 * numbers and chapter. Equality, hashing and printing cover all six fields, and only text is
 * required to be non-null.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;

public final class ReaderSelection {

    public final String text;
    public final String locator;
    public final double progress;
    public final int currentPage;
    public final int totalPages;
    public final String chapter;

    public ReaderSelection(String text, String locator, double progress, int currentPage, int totalPages, String chapter) {
        // text is checked before any field is set; locator and chapter may be null, and both
        // equals and hashCode handle that.
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.locator = locator;
        // No check bounds progress or ties currentPage to totalPages; values are stored as given.
        this.progress = progress;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.chapter = chapter;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderSelection)) {
            return false;
        }
        ReaderSelection that = (ReaderSelection) other;
        if (!Intrinsics.areEqual(this.text, that.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.locator, that.locator)) {
            return false;
        }
        // Double.compare keeps a NaN progress equal to itself, consistent with Double.hashCode.
        if (Double.compare(this.progress, that.progress) != 0) {
            return false;
        }
        if (this.currentPage != that.currentPage) {
            return false;
        }
        if (this.totalPages != that.totalPages) {
            return false;
        }
        if (!Intrinsics.areEqual(this.chapter, that.chapter)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.text.hashCode();
        // A null locator or chapter contributes 0 to the 31-multiplier fold instead of throwing.
        result = result * 31 + (this.locator == null ? 0 : this.locator.hashCode());
        result = result * 31 + Double.hashCode(this.progress);
        result = result * 31 + Integer.hashCode(this.currentPage);
        result = result * 31 + Integer.hashCode(this.totalPages);
        result = result * 31 + (this.chapter != null ? this.chapter.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "ReaderSelection(text=" + this.text + ", locator=" + this.locator + ", progress=" + this.progress + ", currentPage=" + this.currentPage + ", totalPages=" + this.totalPages + ", chapter=" + this.chapter + ")";
    }
}
