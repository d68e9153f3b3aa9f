/*
 * Immutable ReaderAction snapshot of a reading position: an overall progress double, optional
 * locator and chapter strings, and page counters for the whole book and for the current chapter.
 * equals, hashCode and toString all visit the seven fields in declaration order, so two snapshots
 * are equal only when every field matches.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import common.AuthorityUtils;

public final class Progress implements ReaderAction {
    public final double progress;
    public final String locator;
    public final String chapter;
    public final int currentPage;
    public final int totalPages;
    public final int chapterCurrentPage;
    public final int chapterTotalPages;

    public Progress(double progress, String locator, String chapter, int currentPage, int totalPages, int chapterCurrentPage, int chapterTotalPages) {
        this.progress = progress;
        this.locator = locator;
        this.chapter = chapter;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.chapterCurrentPage = chapterCurrentPage;
        this.chapterTotalPages = chapterTotalPages;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Progress)) {
            return false;
        }
        Progress progress = (Progress) obj;
        // Double.compare rather than ==, so two NaN progress values count as equal and 0.0 differs
        // from -0.0, which matches the Double.hashCode used below.
        if (Double.compare(this.progress, progress.progress) != 0) {
            return false;
        }
        // locator and chapter may be null; Intrinsics.areEqual treats two nulls as equal.
        if (!Intrinsics.areEqual(this.locator, progress.locator)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.chapter, progress.chapter)) {
            return false;
        }
        if (this.currentPage != progress.currentPage) {
            return false;
        }
        if (this.totalPages != progress.totalPages) {
            return false;
        }
        if (this.chapterCurrentPage != progress.chapterCurrentPage) {
            return false;
        }
        if (this.chapterTotalPages != progress.chapterTotalPages) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from progress and is multiplied by 31 before each following field is
        // folded in, with a null locator or chapter contributing 0; the page counters are then
        // combined through AuthorityUtils.combineHash in field order, and chapterTotalPages is
        // added last.
        int progressHash = Double.hashCode(this.progress) * 31;
        String locator = this.locator;
        int locatorHash = (progressHash + (locator == null ? 0 : locator.hashCode())) * 31;
        String chapter = this.chapter;
        return Integer.hashCode(this.chapterTotalPages) + AuthorityUtils.combineHash(this.chapterCurrentPage, AuthorityUtils.combineHash(this.totalPages, AuthorityUtils.combineHash(this.currentPage, (locatorHash + (chapter != null ? chapter.hashCode() : 0)) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "Progress(progress=" + this.progress + ", locator=" + this.locator + ", chapter=" + this.chapter + ", currentPage=" + this.currentPage + ", totalPages=" + this.totalPages + ", chapterCurrentPage=" + this.chapterCurrentPage + ", chapterTotalPages=" + this.chapterTotalPages + ")";
    }
}
