/*
 * Loads one page of catalog books as a suspendable job and caches it. It detects the catalog type,
 * then fetches either a numbered JSON page or a search results page driven by a cursor. It stamps
 * every book with the current catalog URL and saves the page and each book to the disk cache. It
 * returns a Success with the page, or a Failure built by describeError.
 */
package app.catalog;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import app.library.model.QBooksBook;
import app.library.model.CatalogPage;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.Result;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

public final class CatalogPageLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BookCatalog owner;
    public final String query;
    public final int pageIndex;
    public final int pageSize;
    public final String cursor;
    public Object scope;

    public CatalogPageLoader(int pageIndex, int pageSize, BookCatalog catalog, String query, String cursor, Continuation continuation) {
        super(2, continuation);
        this.owner = catalog;
        this.query = query;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.cursor = cursor;
    }

    /**
     * Each run gets a fresh loader holding the same page arguments plus the coroutine scope.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        int pageSize = this.pageSize;
        String cursor = this.cursor;
        CatalogPageLoader loadState = new CatalogPageLoader(this.pageIndex, pageSize, this.owner, this.query, cursor, continuation);
        loadState.scope = value;
        return loadState;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((CatalogPageLoader) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BookCatalog catalog = this.owner;
        String query = this.query;
        Object result;
        try {
            catalog.loadCredentials();
            CatalogCache cache = catalog.diskCache;
            // The query is trimmed, so the same words with or without surrounding spaces share one
            // request and one cache key.
            String searchText = StringsKt.trim(query).toString();
            // Trailing slashes are dropped, so a URL ending in one or more slashes and the same
            // URL without them give one source value.
            String catalogSource = StringsKt.trimEnd(catalog.settings.getUrl(), new char[]{'/'});
            // Passes false here, whereas the connection check job passes true.
            int ordinal = catalog.detectCatalogType(false).ordinal();
            if (ordinal == 0) {
                throw new IllegalStateException("Сервер не поддерживает книжный каталог. Проверьте адрес каталога.");
            }
            int pageIndex = this.pageIndex;
            int pageSize = this.pageSize;
            String cursor = this.cursor;
            CatalogPage fetched;
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                fetched = catalog.fetchSearchResults(searchText, pageIndex, pageSize, cursor);
            } else {
                // At least 20 books are requested, but the next-page token compares the count with
                // the original pageSize. Example: pageIndex 2 and pageSize 10 request 20 books. If
                // 15 come back, 15 >= 10 gives qbooks-page:3; if 5 come back, there is no next
                // page.
                List books = catalog.fetchBooksJson(searchText, pageIndex, Math.max(pageSize, 20));
                fetched = new CatalogPage(books, books.size() >= pageSize ? "qbooks-page:" + (pageIndex + 1) : null);
            }
            Iterable books = fetched.books;
            ArrayList copies = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(books, 10));
            for (QBooksBook item : (Iterable<QBooksBook>) books) {
                // Each copy carries catalogSource, which the download job compares with the
                // configured catalog URL before downloading.
                copies.add(QBooksBook.copy(item, null, null, null, null, null, null, null, null, null, catalogSource, 4095));
            }
            CatalogPage loadedPage = new CatalogPage(copies, fetched.nextPageUrl);
            try {
                // The page is stored under a key built from page index, query and cursor, then
                // each book under a key built from its id.
                cache.save(BookCatalog.pageCacheKey(pageIndex, catalog, searchText, cursor), loadedPage);
                for (Object item : copies) {
                    QBooksBook bookItem = (QBooksBook) item;
                    cache.saveBook(BookCatalog.cacheKey(catalog, bookItem.id), bookItem);
                }
            } catch (Throwable e) {
                // A failed cache write does not fail the load
                ResultKt.createFailure(e);
            }
            result = new Success(loadedPage);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Every caught error, including the unsupported-type IllegalStateException, becomes a
        // Failure with the load message.
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        return error != null
                ? new Failure(BookCatalog.describeError(catalog, "Не удалось загрузить каталог.", error), error)
                : result;
    }
}
