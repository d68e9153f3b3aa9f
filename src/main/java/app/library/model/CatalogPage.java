/*
 * Pairs one page of catalog results of any item type with the URL of the following page, and gives
 * the pair value equality over both fields.
 */
package app.library.model;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CatalogPage<T> {
    public final List<T> books;
    public final String nextPageUrl;

    /**
     * books must be non-null; nextPageUrl may be null, in which case it adds 0 to the hash.
     */
    public CatalogPage(List<T> books, String nextPageUrl) {
        Intrinsics.checkNotNullParameter(books, "books");
        this.books = books;
        this.nextPageUrl = nextPageUrl;
    }

    public String toString() {
        return "CatalogPage(books=" + this.books + ", nextPageUrl=" + this.nextPageUrl + ")";
    }

    public int hashCode() {
        int result = this.books.hashCode() * 31;
        String nextPageUrl = this.nextPageUrl;
        return result + (nextPageUrl == null ? 0 : nextPageUrl.hashCode());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CatalogPage)) {
            return false;
        }
        CatalogPage catalogPage = (CatalogPage) other;
        return Intrinsics.areEqual(this.books, catalogPage.books) && Intrinsics.areEqual(this.nextPageUrl, catalogPage.nextPageUrl);
    }
}
