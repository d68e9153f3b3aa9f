/*
 * Resumption object for BookCatalog.searchBooksPage. It records the value it is resumed with, sets
 * the sign bit of resultLabel, and calls searchBooksPage again, passing itself.
 */
package app.catalog;

import app.coroutines.BaseContinuation;

public final class CatalogContinuation extends BaseContinuation {
    public final BookCatalog owner;
    public int label;
    public Object result;
    public int resultLabel;

    public CatalogContinuation(BookCatalog catalog, BaseContinuation continuation) {
        super(continuation);
        this.owner = catalog;
    }

    @Override
    public final Object invokeSuspend(Object v) {
        this.result = v;
        this.resultLabel |= Integer.MIN_VALUE;
        return this.owner.searchBooksPage(null, 0, this);
    }
}
