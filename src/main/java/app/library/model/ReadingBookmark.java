/*
 * Records a saved reading position for a book: the CFI, a progress value, page numbers, chapter
 * title, a label and the creation time, with value equality over all nine fields.
 */
package app.library.model;

import c.AuthorityUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ReadingBookmark {
    public final long bookId;
    public final String cfi;
    public final String chapterTitle;
    public final long createdAt;
    public final int currentPage;
    public final long id;
    public final String label;
    public final double progress;
    public final int totalPages;

    /**
     * No argument is null-checked, so cfi, chapterTitle and label may all be null, and no range is
     * enforced on progress or the page numbers.
     */
    public ReadingBookmark(long id, long bookId, String cfi, double progress, int currentPage, int totalPages, String chapterTitle, String label, long createdAt) {
        this.id = id;
        this.bookId = bookId;
        this.cfi = cfi;
        this.progress = progress;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.chapterTitle = chapterTitle;
        this.label = label;
        this.createdAt = createdAt;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("ReadingBookmark(id=");
        sb.append(this.id);
        sb.append(", bookId=");
        sb.append(this.bookId);
        sb.append(", cfi=");
        sb.append(this.cfi);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(", currentPage=");
        sb.append(this.currentPage);
        sb.append(", totalPages=");
        sb.append(this.totalPages);
        sb.append(", chapterTitle=");
        AuthorityUtils.appendFields(sb, this.chapterTitle, ", label=", this.label, ", createdAt=");
        sb.append(this.createdAt);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Mixes the fields in constructor order, multiplying by 31 after each one; a null cfi or
     * chapterTitle adds 0, and the final createdAt term is added without a multiply.
     */
    public int hashCode() {
        int result = Long.hashCode(this.id) * 31;
        result = (Long.hashCode(this.bookId) + result) * 31;
        String cfi = this.cfi;
        result = (result + (cfi == null ? 0 : cfi.hashCode())) * 31;
        result = (Double.hashCode(this.progress) + result) * 31;
        result = AuthorityUtils.hashInt(this.currentPage, result, 31);
        result = AuthorityUtils.hashInt(this.totalPages, result, 31);
        String chapterTitle = this.chapterTitle;
        result = AuthorityUtils.hashString((result + (chapterTitle != null ? chapterTitle.hashCode() : 0)) * 31, 31, this.label);
        return Long.hashCode(this.createdAt) + result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReadingBookmark)) {
            return false;
        }
        ReadingBookmark readingBookmark = (ReadingBookmark) other;
        // progress is compared with Double.compare rather than ==, so two bookmarks with NaN
        // progress are equal while 0.0 and -0.0 are not, which matches Double.hashCode.
        return this.id == readingBookmark.id && this.bookId == readingBookmark.bookId && Intrinsics.areEqual(this.cfi, readingBookmark.cfi) && Double.compare(this.progress, readingBookmark.progress) == 0 && this.currentPage == readingBookmark.currentPage && this.totalPages == readingBookmark.totalPages && Intrinsics.areEqual(this.chapterTitle, readingBookmark.chapterTitle) && Intrinsics.areEqual(this.label, readingBookmark.label) && this.createdAt == readingBookmark.createdAt;
    }
}
