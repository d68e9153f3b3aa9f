package app.catalog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Every href taken from a feed passes through here together with baseUrl. Both branches resolve
 * the same way whatever kind holds.
 */
public final class PathResolver {
    public final String baseUrl;
    public final int kind;

    public PathResolver(BookCatalog bookCatalog, String baseUrl, int kind) {
        this.kind = kind;
        this.baseUrl = baseUrl;
    }

    public final Object resolve(Object value) {
        String pathOrUrl = (String) value;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(pathOrUrl, "pathOrUrl");
                return BookCatalog.resolveUrl(this.baseUrl, pathOrUrl);
            default:
                Intrinsics.checkNotNullParameter(pathOrUrl, "pathOrUrl");
                return BookCatalog.resolveUrl(this.baseUrl, pathOrUrl);
        }
    }
}
