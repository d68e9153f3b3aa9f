package app.catalog;

import java.util.Objects;

/** A catalog request that succeeded, with its value (a page, a book list, a file ...). */
public final class Success<T> extends CatalogResult {
    public final T value;

    public Success(T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Success && Objects.equals(value, ((Success<?>) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "Success(value=" + value + ")";
    }
}
