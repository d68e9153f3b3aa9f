/*
 * An immutable navigation item pairing a title with a URL, as built by OpdsParser.parseNavigation.
 * Two entries are equal, and hash alike, only when both fields match.
 */
package app.catalog;

import kotlin.jvm.internal.Intrinsics;

public final class OpdsNavigationEntry {
    public final String title;
    public final String url;

    public OpdsNavigationEntry(String title, String url) {
        // Either argument being null makes this throw before any field is set.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        this.title = title;
        this.url = url;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpdsNavigationEntry)) {
            return false;
        }
        OpdsNavigationEntry otherEntry = (OpdsNavigationEntry) other;
        if (!Intrinsics.areEqual(this.title, otherEntry.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, otherEntry.url)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 31 * title hash + url hash, the same two fields equals compares, so equal entries always
        // hash alike.
        int result = this.title.hashCode() * 31;
        return this.url.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "OpdsNavigationEntry(title=" + this.title + ", url=" + this.url + ")";
    }
}
