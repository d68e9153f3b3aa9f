/*
 * Immutable ReaderAction that carries a book's page count. Equality and hashing depend only on
 * totalPages, so two instances with the same count are equal.
 */
package app.reader2;

import common.AuthorityUtils;

public final class BookReady implements ReaderAction {

    /**
     * ReaderBridge raises this to at least 1 before construction; the constructor accepts any
     * value.
     */
    public final int totalPages;

    public BookReady(int totalPages) {
        this.totalPages = totalPages;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BookReady)) {
            return false;
        }
        BookReady book = (BookReady) other;
        return totalPages == book.totalPages;
    }

    public final int hashCode() {
        return Integer.hashCode(totalPages);
    }

    public final String toString() {
        return AuthorityUtils.formatInt(totalPages, "BookReady(totalPages=", ")");
    }

}
