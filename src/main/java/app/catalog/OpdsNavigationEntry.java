package app.catalog;

/**
 * A titled link to another catalog feed. Both fields are always set from parsed, non-empty values.
 */
public final class OpdsNavigationEntry {
    public final String title;
    public final String url;

    public OpdsNavigationEntry(String title, String url) {
        w6.g_2.e(title, "title");
        w6.g_2.e(url, "url");
        this.title = title;
        this.url = url;
    }

    /**
     * Two entries are equal when both title and url match. hashCode is derived from the same two
     * fields.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpdsNavigationEntry)) {
            return false;
        }
        OpdsNavigationEntry otherEntry = (OpdsNavigationEntry) other;
        if (!w6.g_2.a(this.title, otherEntry.title)) {
            return false;
        }
        if (!w6.g_2.a(this.url, otherEntry.url)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = this.title.hashCode() * 31;
        return this.url.hashCode() + i;
    }

    @Override
    public final String toString() {
        return "OpdsNavigationEntry(title=" + this.title + ", url=" + this.url + ")";
    }
}
