/*
 * Describes a book offered by a remote catalog: its id, download and share links, cover link and
 * optional cover bytes, descriptive metadata, and the catalog it came from. The full constructor
 * enforces the required fields, a mask constructor fills chosen optional values with defaults, and
 * copy derives a changed entry while keeping the id, format and download link. The class is
 * Serializable and compares and hashes all thirteen fields.
 */
package app.library.model;

import c.AuthorityUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.Arrays;

public final class QBooksBook implements Serializable {
    public final String author;
    public final String catalogSource;
    /**
     * Always null when the mask constructor is used; only the full constructor and copy can supply
     * bytes.
     */
    public final byte[] coverImage;
    public final String coverUrl;
    public final String description;
    public final String downloadUrl;
    public final String format;
    public final String id;
    public final String language;
    public final String published;
    public final String publisher;
    public final String shareUrl;
    public final String title;

    /**
     * id, title, downloadUrl and catalogSource must be non-null; author, format and all remaining
     * fields may be null.
     */
    public QBooksBook(String id, String title, String author, String format, String downloadUrl, String shareUrl, String coverUrl, byte[] coverImage, String description, String language, String publisher, String published, String catalogSource) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Intrinsics.checkNotNullParameter(catalogSource, "catalogSource");
        this.id = id;
        this.title = title;
        this.author = author;
        this.format = format;
        this.downloadUrl = downloadUrl;
        this.shareUrl = shareUrl;
        this.coverUrl = coverUrl;
        this.coverImage = coverImage;
        this.description = description;
        this.language = language;
        this.publisher = publisher;
        this.published = published;
        this.catalogSource = catalogSource;
    }

    // A set bit in mask replaces the matching optional value with its default; the cover image is always null
    public QBooksBook(String id, String title, String author, String format, String downloadUrl, String shareUrl, String coverUrl, String description, String language, String publisher, String published, String catalogSource, int mask) {
        // Bits follow the full constructor's parameter positions even though this constructor has
        // no coverImage parameter: shareUrl 32, coverUrl 64, description 256, language 512,
        // publisher 1024, published 2048, catalogSource 4096. For example, mask 32 | 256 drops the
        // share URL and description regardless of what was passed. id, title, author, format and
        // downloadUrl have no bit and are always used as given.
        this(id, title, author, format, downloadUrl, (mask & 32) != 0 ? null : shareUrl, (mask & 64) != 0 ? null : coverUrl, null, (mask & 256) != 0 ? null : description, (mask & 512) != 0 ? null : language, (mask & 1024) != 0 ? null : publisher, (mask & 2048) != 0 ? null : published, (mask & 4096) != 0 ? "" : catalogSource);
    }

    // A set bit in mask keeps the current value of the matching field
    public static QBooksBook copy(QBooksBook qBooksBook, String title, String author, String shareUrl, String coverUrl, byte[] coverImage, String description, String language, String publisher, String published, String catalogSource, int mask) {
        // Here a set bit keeps the original value, the reverse of the mask constructor. It uses
        // the same bit numbers, plus title 2, author 4 and coverImage 128.
        String newTitle = (mask & 2) != 0 ? qBooksBook.title : title;
        String newAuthor = (mask & 4) != 0 ? qBooksBook.author : author;
        String newShareUrl = (mask & 32) != 0 ? qBooksBook.shareUrl : shareUrl;
        String newCoverUrl = (mask & 64) != 0 ? qBooksBook.coverUrl : coverUrl;
        byte[] newCoverImage = (mask & 128) != 0 ? qBooksBook.coverImage : coverImage;
        String newDescription = (mask & 256) != 0 ? qBooksBook.description : description;
        String newLanguage = (mask & 512) != 0 ? qBooksBook.language : language;
        String newPublisher = (mask & 1024) != 0 ? qBooksBook.publisher : publisher;
        String newPublished = (mask & 2048) != 0 ? qBooksBook.published : published;
        String newCatalogSource = (mask & 4096) != 0 ? qBooksBook.catalogSource : catalogSource;
        // Beyond the constructor's checks, copy also throws if the resulting author or the
        // original format is null, so entries built with a null author or format cannot be copied.
        Intrinsics.checkNotNullParameter(qBooksBook.id, "id");
        Intrinsics.checkNotNullParameter(newTitle, "title");
        Intrinsics.checkNotNullParameter(newAuthor, "author");
        Intrinsics.checkNotNullParameter(qBooksBook.format, "format");
        Intrinsics.checkNotNullParameter(qBooksBook.downloadUrl, "downloadUrl");
        Intrinsics.checkNotNullParameter(newCatalogSource, "catalogSource");
        return new QBooksBook(qBooksBook.id, newTitle, newAuthor, qBooksBook.format, qBooksBook.downloadUrl, newShareUrl, newCoverUrl, newCoverImage, newDescription, newLanguage, newPublisher, newPublished, newCatalogSource);
    }

    public String toString() {
        String coverImageText = Arrays.toString(this.coverImage);
        StringBuilder sb = new StringBuilder("QBooksBook(id=");
        sb.append(this.id);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", author=");
        AuthorityUtils.appendFields(sb, this.author, ", format=", this.format, ", downloadUrl=");
        AuthorityUtils.appendFields(sb, this.downloadUrl, ", shareUrl=", this.shareUrl, ", coverUrl=");
        AuthorityUtils.appendFields(sb, this.coverUrl, ", coverImage=", coverImageText, ", description=");
        AuthorityUtils.appendFields(sb, this.description, ", language=", this.language, ", publisher=");
        AuthorityUtils.appendFields(sb, this.publisher, ", published=", this.published, ", catalogSource=");
        return AuthorityUtils.appendAndBuild(sb, this.catalogSource, ")");
    }

    /**
     * id and catalogSource are hashed without null guards because the constructor already rejects
     * null for both; nullable fields add 0, and the cover is hashed by content.
     */
    public int hashCode() {
        int result = AuthorityUtils.hashString(AuthorityUtils.hashString(AuthorityUtils.hashString(AuthorityUtils.hashString(this.id.hashCode() * 31, 31, this.title), 31, this.author), 31, this.format), 31, this.downloadUrl);
        String shareUrl = this.shareUrl;
        result = (result + (shareUrl == null ? 0 : shareUrl.hashCode())) * 31;
        String coverUrl = this.coverUrl;
        result = (result + (coverUrl == null ? 0 : coverUrl.hashCode())) * 31;
        byte[] coverImage = this.coverImage;
        result = (result + (coverImage == null ? 0 : Arrays.hashCode(coverImage))) * 31;
        String description = this.description;
        result = (result + (description == null ? 0 : description.hashCode())) * 31;
        String language = this.language;
        result = (result + (language == null ? 0 : language.hashCode())) * 31;
        String publisher = this.publisher;
        result = (result + (publisher == null ? 0 : publisher.hashCode())) * 31;
        String published = this.published;
        result = (result + (published != null ? published.hashCode() : 0)) * 31;
        return this.catalogSource.hashCode() + result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QBooksBook)) {
            return false;
        }
        QBooksBook qBooksBook = (QBooksBook) other;
        return Intrinsics.areEqual(this.id, qBooksBook.id) && Intrinsics.areEqual(this.title, qBooksBook.title) && Intrinsics.areEqual(this.author, qBooksBook.author) && Intrinsics.areEqual(this.format, qBooksBook.format) && Intrinsics.areEqual(this.downloadUrl, qBooksBook.downloadUrl) && Intrinsics.areEqual(this.shareUrl, qBooksBook.shareUrl) && Intrinsics.areEqual(this.coverUrl, qBooksBook.coverUrl) && Intrinsics.areEqual(this.coverImage, qBooksBook.coverImage) && Intrinsics.areEqual(this.description, qBooksBook.description) && Intrinsics.areEqual(this.language, qBooksBook.language) && Intrinsics.areEqual(this.publisher, qBooksBook.publisher) && Intrinsics.areEqual(this.published, qBooksBook.published) && Intrinsics.areEqual(this.catalogSource, qBooksBook.catalogSource);
    }
}
