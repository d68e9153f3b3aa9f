package app.catalog;

import android.support.v4.media.session.ResultKt;

import app.coroutines.Continuation;
import app.coroutines.CoroutineScope;
import app.coroutines.SuspendLambda;
import app.library.model.CatalogBook;
import app.library.model.CatalogPage;
import app.text.StringsKt;
import app.util.CollectionsKt;
import app.util.PreferenceSetter;
import app.util.ResultUtils;
import app.util.StubError;
import app.util.Unit;

import java.util.ArrayList;
import java.util.List;

public final class CatalogPageLoader extends SuspendLambda implements PreferenceSetter {
    public final BookCatalog owner;
    public final String page;
    public final int url;
    public final int query;
    public final String context;
    public Object scope;

    public CatalogPageLoader(int v, int width, BookCatalog catalog, String pageUrl, String manifest, Continuation continuation) {
        super(continuation);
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
            BookCatalog.loadCredentials(catalog);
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
                    throw new StubError();
                }
                fetched = BookCatalog.fetchCatalogPage(catalog, searchText, pageIndex, pageSize, filter);
            } else {
                List books = BookCatalog.fetchBooksJson(catalog, searchText, pageIndex, Math.max(pageSize, 20));
                fetched = new CatalogPage(books, books.size() >= pageSize ? "qbooks-page:" + (pageIndex + 1) : null);
            }
            Iterable books = fetched.books;
            ArrayList copies = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(books));
            for (CatalogBook item : (Iterable<CatalogBook>) books) {
                copies.add(CatalogBook.copyWith(item, null, null, null, null, null, null, null, null, null, catalogSource, 4095));
            }
            CatalogPage loadedPage = new CatalogPage(copies, fetched.nextPageUrl);
            try {
                cache.savePage(BookCatalog.pageCacheKey(pageIndex, catalog, searchText, filter), loadedPage);
                for (Object item : copies) {
                    CatalogBook bookItem = (CatalogBook) item;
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
        Throwable error = ResultUtils.exceptionOrNull(result);
        return error != null
                ? new Failure(BookCatalog.describeError(catalog, "Не удалось загрузить каталог.", error), error)
                : result;
    }
}
