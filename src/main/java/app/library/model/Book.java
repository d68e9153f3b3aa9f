/*
 * Holds one library book: its file and format, optional cover bytes, reading state (a progress
 * fraction, CFI, chapter, page counts and locations), timestamps, and the remote id and catalog it
 * came from. progressLabel formats the progress for display. copy changes the title, author,
 * cover, remote id and catalog source and carries every other field over unchanged. Equality and
 * hashing cover all seventeen fields.
 */
package app.library.model;

import c.AuthorityUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class Book {
    public final String author;
    public final String catalogSource;
    /**
     * May be null; hashCode counts a missing cover as 0.
     */
    public final byte[] coverImage;
    public final int currentPage;
    public final long dateAdded;
    public final String filePath;
    public final String fileName;
    public final String format;
    public final long id;
    public final String lastCfi;
    public final String lastChapter;
    public final long lastRead;
    public final String locations;
    public final String remoteId;
    public final double readingProgress;
    public final String title;
    public final int totalPages;

    /**
     * Only fileName must be non-null here; title and author may still be null, even though copy
     * rejects them.
     */
    public Book(long id, String title, String author, String filePath, String fileName, String format, byte[] coverImage, double readingProgress, String lastCfi, String lastChapter, String locations, long dateAdded, long lastRead, int totalPages, int currentPage, String remoteId, String catalogSource) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.id = id;
        this.title = title;
        this.author = author;
        this.filePath = filePath;
        this.fileName = fileName;
        this.format = format;
        this.coverImage = coverImage;
        this.readingProgress = readingProgress;
        this.lastCfi = lastCfi;
        this.lastChapter = lastChapter;
        this.locations = locations;
        this.dateAdded = dateAdded;
        this.lastRead = lastRead;
        this.totalPages = totalPages;
        this.currentPage = currentPage;
        this.remoteId = remoteId;
        this.catalogSource = catalogSource;
    }

    /**
     * Multiplies the progress by 100 and truncates toward zero, so 0.456 gives "45%" and 0.999
     * gives "99%". No clamping is done, so a value above 1 prints a figure above 100%.
     */
    public final String progressLabel() {
        return ((int) (this.readingProgress * 100)) + "%";
    }

    // A set bit in mask keeps the current value of the matching field; the cover image is always replaced
    public static Book copy(Book book, String title, String author, byte[] coverImage, String remoteId, String catalogSource, int mask) {
        // Mask bits are 1 shifted by each field's position in the constructor: title 2, author 4,
        // remoteId 32768, catalogSource 65536. With mask 2 | 4 the original title and author stay,
        // and the remote id and catalog source come from the arguments.
        String newTitle = (mask & 2) != 0 ? book.title : title;
        String newAuthor = (mask & 4) != 0 ? book.author : author;
        String newRemoteId = (mask & 32768) != 0 ? book.remoteId : remoteId;
        String newCatalogSource = (mask & 65536) != 0 ? book.catalogSource : catalogSource;
        // Unlike the constructor, copy throws when the resulting title or author is null.
        Intrinsics.checkNotNullParameter(newTitle, "title");
        Intrinsics.checkNotNullParameter(newAuthor, "author");
        Intrinsics.checkNotNullParameter(book.fileName, "fileName");
        // coverImage is passed straight through with no mask bit, so a caller who wants to keep
        // the old cover must pass book.coverImage.
        return new Book(book.id, newTitle, newAuthor, book.filePath, book.fileName, book.format, coverImage, book.readingProgress, book.lastCfi, book.lastChapter, book.locations, book.dateAdded, book.lastRead, book.totalPages, book.currentPage, newRemoteId, newCatalogSource);
    }

    public String toString() {
        // Arrays.toString prints the individual byte values, or "null" when there is no cover.
        String coverImageText = Arrays.toString(this.coverImage);
        StringBuilder sb = new StringBuilder("Book(id=");
        sb.append(this.id);
        sb.append(", title=");
        sb.append(this.title);
        AuthorityUtils.appendFields(sb, ", author=", this.author, ", filePath=", this.filePath);
        AuthorityUtils.appendFields(sb, ", fileName=", this.fileName, ", format=", this.format);
        sb.append(", coverImage=");
        sb.append(coverImageText);
        sb.append(", readingProgress=");
        sb.append(this.readingProgress);
        sb.append(", lastCfi=");
        sb.append(this.lastCfi);
        AuthorityUtils.appendFields(sb, ", lastChapter=", this.lastChapter, ", locations=", this.locations);
        sb.append(", dateAdded=");
        sb.append(this.dateAdded);
        sb.append(", lastRead=");
        sb.append(this.lastRead);
        sb.append(", totalPages=");
        sb.append(this.totalPages);
        sb.append(", currentPage=");
        sb.append(this.currentPage);
        sb.append(", remoteId=");
        sb.append(this.remoteId);
        sb.append(", catalogSource=");
        sb.append(this.catalogSource);
        sb.append(")");
        return sb.toString();
    }

    public int hashCode() {
        // The cover is hashed by content through Arrays.hashCode; nullable strings add 0 when
        // null, and catalogSource is added last without a trailing multiply.
        int result = AuthorityUtils.hashString(AuthorityUtils.hashString(AuthorityUtils.hashString(AuthorityUtils.hashString(AuthorityUtils.hashString(Long.hashCode(this.id) * 31, 31, this.title), 31, this.author), 31, this.filePath), 31, this.fileName), 31, this.format);
        byte[] coverImage = this.coverImage;
        result = (result + (coverImage == null ? 0 : Arrays.hashCode(coverImage))) * 31;
        result = (Double.hashCode(this.readingProgress) + result) * 31;
        String lastCfi = this.lastCfi;
        result = (result + (lastCfi == null ? 0 : lastCfi.hashCode())) * 31;
        String lastChapter = this.lastChapter;
        result = (result + (lastChapter == null ? 0 : lastChapter.hashCode())) * 31;
        String locations = this.locations;
        result = (result + (locations == null ? 0 : locations.hashCode())) * 31;
        result = (Long.hashCode(this.dateAdded) + result) * 31;
        result = (Long.hashCode(this.lastRead) + result) * 31;
        result = AuthorityUtils.hashInt(this.totalPages, result, 31);
        result = AuthorityUtils.hashInt(this.currentPage, result, 31);
        String remoteId = this.remoteId;
        result = (result + (remoteId == null ? 0 : remoteId.hashCode())) * 31;
        String catalogSource = this.catalogSource;
        return result + (catalogSource != null ? catalogSource.hashCode() : 0);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Book)) {
            return false;
        }
        Book book = (Book) other;
        // readingProgress is compared with Double.compare, so NaN equals NaN while 0.0 and -0.0
        // differ, which is consistent with Double.hashCode.
        return this.id == book.id && Intrinsics.areEqual(this.title, book.title) && Intrinsics.areEqual(this.author, book.author) && Intrinsics.areEqual(this.filePath, book.filePath) && Intrinsics.areEqual(this.fileName, book.fileName) && Intrinsics.areEqual(this.format, book.format) && Intrinsics.areEqual(this.coverImage, book.coverImage) && Double.compare(this.readingProgress, book.readingProgress) == 0 && Intrinsics.areEqual(this.lastCfi, book.lastCfi) && Intrinsics.areEqual(this.lastChapter, book.lastChapter) && Intrinsics.areEqual(this.locations, book.locations) && this.dateAdded == book.dateAdded && this.lastRead == book.lastRead && this.totalPages == book.totalPages && this.currentPage == book.currentPage && Intrinsics.areEqual(this.remoteId, book.remoteId) && Intrinsics.areEqual(this.catalogSource, book.catalogSource);
    }
}
