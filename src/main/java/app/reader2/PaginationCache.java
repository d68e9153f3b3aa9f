/*
 * Immutable ReaderAction value carrying one locations string, with value equality: two instances
 * are equal when their strings are equal, and hashCode and toString derive from the same string.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import common.AuthorityUtils;

public final class PaginationCache implements ReaderAction {
    public final String locations;

    public PaginationCache(String locations) {
        this.locations = locations;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PaginationCache)) {
            return false;
        }
        PaginationCache paginationCache = (PaginationCache) obj;
        if (!Intrinsics.areEqual(this.locations, paginationCache.locations)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode requires a non-null locations, unlike equals, which compares nulls through
        // Intrinsics.areEqual.
        return this.locations.hashCode();
    }

    @Override
    public final String toString() {
        return AuthorityUtils.format("PaginationCache(locations=", this.locations, ")");
    }
}
