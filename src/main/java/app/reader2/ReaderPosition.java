/*
 * Holds a reading position: a double progress, optional locator and chapter strings, and overall
 * and in-chapter page numbers. It has value-based equals, hashCode and toString.
 */
package app.reader2;

import java.util.Objects;

import common.AuthorityUtils;

public final class ReaderPosition {
    public final String chapter;
    public final int chapterCurrentPage;
    public final int chapterTotalPages;
    public final int currentPage;
    public final double progress;
    public final String locator;
    public final int totalPages;

    // Bits of defaultsMask pick default values for the first five arguments; chapter pages are always 1.
    public ReaderPosition(double progress, String locator, String chapter, int currentPage, int totalPages, int defaultsMask) {
        this((defaultsMask & 1) != 0 ? 0.0d : progress, (defaultsMask & 2) != 0 ? null : locator, (defaultsMask & 4) != 0 ? null : chapter, (defaultsMask & 8) != 0 ? 1 : currentPage, (defaultsMask & 16) != 0 ? 1 : totalPages, 1, 1);
    }

    /**
     * Stores every value as given with no range checks, so callers decide whether pages start at 1
     * and how progress is scaled.
     */
    public ReaderPosition(double progress, String locator, String chapter, int currentPage, int totalPages, int chapterCurrentPage, int chapterTotalPages) {
        this.progress = progress;
        this.locator = locator;
        this.chapter = chapter;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.chapterCurrentPage = chapterCurrentPage;
        this.chapterTotalPages = chapterTotalPages;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderPosition)) {
            return false;
        }
        ReaderPosition readerPosition = (ReaderPosition) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // Objects.equals lets locator and chapter be null on both sides.
        return Double.compare(this.progress, readerPosition.progress) == 0 && Objects.equals(this.locator, readerPosition.locator) && Objects.equals(this.chapter, readerPosition.chapter) && this.currentPage == readerPosition.currentPage && this.totalPages == readerPosition.totalPages && this.chapterCurrentPage == readerPosition.chapterCurrentPage && this.chapterTotalPages == readerPosition.chapterTotalPages;
    }

    /**
     * Seeds with progress times 31 and adds the locator and chapter hashes, each null counting as
     * 0. combineHash then folds in the page numbers, and chapterTotalPages is added last.
     */
    public int hashCode() {
        int progressHash = Double.hashCode(this.progress) * 31;
        String locator = this.locator;
        int locatorHash = (progressHash + (locator == null ? 0 : locator.hashCode())) * 31;
        String chapter = this.chapter;
        return Integer.hashCode(this.chapterTotalPages) + AuthorityUtils.combineHash(this.chapterCurrentPage, AuthorityUtils.combineHash(this.totalPages, AuthorityUtils.combineHash(this.currentPage, (locatorHash + (chapter != null ? chapter.hashCode() : 0)) * 31, 31), 31), 31);
    }

    /**
     * A null locator or chapter prints as the text null, as in ReaderPosition(progress=0.0,
     * locator=null, chapter=null, currentPage=1, totalPages=1, chapterCurrentPage=1,
     * chapterTotalPages=1).
     */
    public String toString() {
        double progress = this.progress;
        String locator = this.locator;
        String chapter = this.chapter;
        int currentPage = this.currentPage;
        int totalPages = this.totalPages;
        int chapterCurrentPage = this.chapterCurrentPage;
        int chapterTotalPages = this.chapterTotalPages;
        StringBuilder sb = new StringBuilder("ReaderPosition(progress=");
        sb.append(progress);
        sb.append(", locator=");
        sb.append(locator);
        sb.append(", chapter=");
        sb.append(chapter);
        sb.append(", currentPage=");
        sb.append(currentPage);
        sb.append(", totalPages=");
        sb.append(totalPages);
        sb.append(", chapterCurrentPage=");
        sb.append(chapterCurrentPage);
        sb.append(", chapterTotalPages=");
        sb.append(chapterTotalPages);
        sb.append(")");
        return sb.toString();
    }
}
