package app.catalog;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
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
    public final String page;
    public final int url;
    public final int query;
    public final String context;
    public Object scope;

    public CatalogPageLoader(int v, int width, BookCatalog catalog, String pageUrl, String manifest, Continuation continuation) {
        super(2, continuation);
        this.owner = catalog;
        this.page = pageUrl;
        this.url = v;
        this.query = width;
        this.context = manifest;
    }

    @Override
    public final Continuation create(Object v, Continuation continuation) {
        int i = this.query;
        String str = this.context;
        CatalogPageLoader loadState = new CatalogPageLoader(this.url, i, this.owner, this.page, str, continuation);
        loadState.scope = v;
        return loadState;
    }

    @Override
    public final Object invoke(Object scope2, Object continuation) {
        return ((CatalogPageLoader) create((CoroutineScope) scope2, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BookCatalog catalog = this.owner;
        String pageUrl = this.page;
        Object result;
        try {
            catalog.loadCredentials();
            CatalogCache cache = catalog.diskCache;
            String searchText = StringsKt.trim(pageUrl).toString();
            String catalogSource = StringsKt.trimEnd(catalog.prefsOwner.getUrl(), new char[]{'/'});
            int ordinal = catalog.detectCatalogType(false).ordinal();
            if (ordinal == 0) {
                throw new IllegalStateException("Сервер не поддерживает книжный каталог. Проверьте адрес каталога.");
            }
            int pageIndex = this.url;
            int pageSize = this.query;
            String filter = this.context;
            CatalogPage fetched;
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                fetched = catalog.fetchSearchResults(searchText, pageIndex, pageSize, filter);
            } else {
                List books = catalog.fetchBooksJson(searchText, pageIndex, Math.max(pageSize, 20));
                fetched = new CatalogPage(books, books.size() >= pageSize ? "qbooks-page:" + (pageIndex + 1) : null);
            }
            Iterable books = fetched.books;
            ArrayList copies = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(books, 10));
            for (QBooksBook item : (Iterable<QBooksBook>) books) {
                copies.add(QBooksBook.copy(item, null, null, null, null, null, null, null, null, null, catalogSource, 4095));
            }
            CatalogPage loadedPage = new CatalogPage(copies, fetched.nextPageUrl);
            try {
                cache.save(BookCatalog.pageCacheKey(pageIndex, catalog, searchText, filter), loadedPage);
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
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        return error != null
                ? new Failure(BookCatalog.describeError(catalog, "Не удалось загрузить каталог.", error), error)
                : result;
    }
}
