/*
 * Immutable snapshot of a reading position in one book: a revision counter, overall progress,
 * locator, chapter, and page numbers across the book and within the chapter. NewerPositionSelector
 * compares revision when choosing between a local and a restored snapshot. Equality, hashing and
 * printing use all nine fields.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;

public final class ReaderSessionPosition {
    /**
     * A strictly greater value lets the local snapshot replace a restored one in
     * NewerPositionSelector; on a tie the restored one is kept.
     */
    public final long revision;
    public final long bookId;
    public final double progress;
    public final String locator;
    public final String chapter;
    public final int currentPage;
    public final int totalPages;
    public final int chapterCurrentPage;
    public final int chapterTotalPages;

    /**
     * Fields are stored without checks, so nothing keeps currentPage within totalPages or
     * chapterCurrentPage within chapterTotalPages.
     */
    public ReaderSessionPosition(long revision, long bookId, double progress, String locator, String chapter, int currentPage, int totalPages, int chapterCurrentPage, int chapterTotalPages) {
        this.revision = revision;
        this.bookId = bookId;
        this.progress = progress;
        this.locator = locator;
        this.chapter = chapter;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.chapterCurrentPage = chapterCurrentPage;
        this.chapterTotalPages = chapterTotalPages;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderSessionPosition)) {
            return false;
        }
        ReaderSessionPosition that = (ReaderSessionPosition) other;
        // revision is compared first, so two snapshots at the same spot but with different
        // revisions are unequal.
        if (this.revision != that.revision) {
            return false;
        }
        if (this.bookId != that.bookId) {
            return false;
        }
        if (Double.compare(this.progress, that.progress) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.locator, that.locator)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.chapter, that.chapter)) {
            return false;
        }
        if (this.currentPage != that.currentPage) {
            return false;
        }
        if (this.totalPages != that.totalPages) {
            return false;
        }
        if (this.chapterCurrentPage != that.chapterCurrentPage) {
            return false;
        }
        return this.chapterTotalPages == that.chapterTotalPages;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so large ids still change the hash; a null
        // locator or chapter contributes 0.
        int result = Long.hashCode(this.revision);
        result = result * 31 + Long.hashCode(this.bookId);
        result = result * 31 + Double.hashCode(this.progress);
        result = result * 31 + (this.locator == null ? 0 : this.locator.hashCode());
        result = result * 31 + (this.chapter != null ? this.chapter.hashCode() : 0);
        result = result * 31 + Integer.hashCode(this.currentPage);
        result = result * 31 + Integer.hashCode(this.totalPages);
        result = result * 31 + Integer.hashCode(this.chapterCurrentPage);
        result = result * 31 + Integer.hashCode(this.chapterTotalPages);
        return result;
    }

    @Override
    public final String toString() {
        return "ReaderSessionPosition(revision=" + this.revision + ", bookId=" + this.bookId + ", progress=" + this.progress + ", locator=" + this.locator + ", chapter=" + this.chapter + ", currentPage=" + this.currentPage + ", totalPages=" + this.totalPages + ", chapterCurrentPage=" + this.chapterCurrentPage + ", chapterTotalPages=" + this.chapterTotalPages + ")";
    }
}
