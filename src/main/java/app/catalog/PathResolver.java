package app.catalog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Every href taken from a feed passes through here together with baseUrl. Both branches resolve
 * the same way whatever id holds.
 */
public final class PathResolver {
    public final String baseUrl;
    public final int id;

    public PathResolver(BookCatalog bookCatalog, String str, int i) {
        this.id = i;
        this.baseUrl = str;
    }

    public final Object b(Object obj) {
        String str = (String) obj;
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(str, "pathOrUrl");
                return BookCatalog.resolveUrl(this.baseUrl, str);
            default:
                Intrinsics.checkNotNullParameter(str, "pathOrUrl");
                return BookCatalog.resolveUrl(this.baseUrl, str);
        }
    }
}
