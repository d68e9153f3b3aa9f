package app.library.model;

import w6.g_2;

import java.util.List;

/**
 * One page of catalog results; nextPageUrl may be null and then hashes as 0.
 */
public final class CatalogPage {
    public final List books;
    public final String nextPageUrl;

    public CatalogPage(List books, String nextPageUrl) {
        g_2.e(books, "books");
        this.books = books;
        this.nextPageUrl = nextPageUrl;
    }

    public String toString() {
        return "CatalogPage(books=" + this.books + ", nextPageUrl=" + this.nextPageUrl + ")";
    }

    public int hashCode() {
        // List hashing and equality follow element order, so the same books in another order make
        // a different page.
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
        return g_2.a(this.books, catalogPage.books) && g_2.a(this.nextPageUrl, catalogPage.nextPageUrl);
    }
}
