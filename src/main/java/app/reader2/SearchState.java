/*
 * Immutable ReaderAction describing search results: how many matches there are, which one is
 * current and the query text. equals compares total, currentIndex and query in that order, and
 * hashCode folds the same three fields together, so equal instances share a hash.
 */
package app.reader2;

import kotlin.jvm.internal.Intrinsics;
import common.AuthorityUtils;

public final class SearchState implements ReaderAction {
    public final int total;
    public final int currentIndex;
    public final String query;

    public SearchState(int total, int currentIndex, String query) {
        this.total = total;
        this.currentIndex = currentIndex;
        this.query = query;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchState)) {
            return false;
        }
        SearchState searchState = (SearchState) obj;
        if (this.total != searchState.total) {
            return false;
        }
        if (this.currentIndex != searchState.currentIndex) {
            return false;
        }
        if (!Intrinsics.areEqual(this.query, searchState.query)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode calls query.hashCode() directly, so it needs a non-null query even though
        // equals accepts null through Intrinsics.areEqual.
        return this.query.hashCode() + AuthorityUtils.combineHash(this.currentIndex, Integer.hashCode(this.total) * 31, 31);
    }

    @Override
    public final String toString() {
        // The text starts with "Search(" rather than the class name.
        StringBuilder builder = new StringBuilder("Search(total=");
        builder.append(this.total);
        builder.append(", currentIndex=");
        builder.append(this.currentIndex);
        builder.append(", query=");
        return AuthorityUtils.closeBuilder(builder, this.query, ")");
    }
}
