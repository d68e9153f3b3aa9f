package app.catalog;

/**
 * Every href taken from a feed passes through here together with baseUrl. Both branches resolve
 * the same way whatever id holds.
 */
public final class PathResolver implements v6.l_2 {
    public final String baseUrl;
    public final int id;

    public PathResolver(BookCatalog bookCatalog, String str, int i) {
        this.id = i;
        this.baseUrl = str;
    }

    @Override
    public final Object b(Object obj) {
        String str = (String) obj;
        switch (this.id) {
            case 0:
                w6.g_2.e(str, "pathOrUrl");
                return BookCatalog.resolveUrl(this.baseUrl, str);
            default:
                w6.g_2.e(str, "pathOrUrl");
                return BookCatalog.resolveUrl(this.baseUrl, str);
        }
    }
}
