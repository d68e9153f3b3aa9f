/*
 * One table-of-contents row from the reader page: a non-null label, a link target, a nesting depth
 * and a page number. ReaderBridge builds these with depth and page already clamped to zero or
 * more, and drops entries whose label or href is blank.
 */
package app.reader2;

import common.AuthorityUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderTocEntry {

    public final int depth;
    public final String href;
    public final String label;
    public final int page;

    public ReaderTocEntry(int depth, int page, String label, String href) {
        // Only label is null-checked; equals also tolerates a null href.
        Intrinsics.checkNotNullParameter(label, "label");
        this.label = label;
        this.href = href;
        this.depth = depth;
        this.page = page;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderTocEntry)) {
            return false;
        }
        ReaderTocEntry entry = (ReaderTocEntry) other;
        if (!Intrinsics.areEqual(label, entry.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(href, entry.href)) {
            return false;
        }
        if (depth != entry.depth) {
            return false;
        }
        return page == entry.page;
    }

    public final int hashCode() {
        int hash = AuthorityUtils.hashCombine((label.hashCode() * 31), 31, href);
        // The hash folds label, href, depth and then page, in the same order equals compares them.
        return Integer.hashCode(page) + AuthorityUtils.combineHash(depth, hash, 31);
    }

    public final String toString() {
        return "ReaderTocEntry(label=" + label + ", href=" + href + ", depth=" + depth + ", page=" + page + ")";
    }

}
