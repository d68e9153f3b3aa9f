/*
 * Coroutine body that saves a pagination cache's locations through the activity's layout cache
 * under a given key. Each launch gets a fresh instance through create, and invoke then runs it.
 */
package app.reader2;

import com.caldeno.app.ui.reader.ReaderActivity;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class ReaderSaveCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final ReaderActivity activity;
    public final String cacheKey;
    public final ReaderAction position;

    public ReaderSaveCoroutine(ReaderActivity activity, String cacheKey, ReaderAction position, Continuation completion) {
        // Arity 2 matches Function2: the coroutine scope and the completion.
        super(2, completion);
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.position = position;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        String cacheKey = this.cacheKey;
        ReaderAction position = this.position;
        ReaderSaveCoroutine coroutine = new ReaderSaveCoroutine(this.activity, cacheKey, position, completion);
        coroutine.scope = obj;
        return coroutine;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object completion) {
        ReaderSaveCoroutine coroutine = (ReaderSaveCoroutine) create(coroutineScope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // invokeSuspend never suspends, so the save finishes inside this call and invoke can
        // return Unit directly.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A resume that carries a failure result is rethrown here, before any save is attempted.
        ResultKt.throwOnFailure(obj);
        ReaderActivity readerActivity = this.activity;
        String cacheKey = this.cacheKey;
        ReaderAction position = this.position;
        // Any throwable from the save is caught here and does not abort the coroutine. This
        // includes a ClassCastException when position is not a PaginationCache.
        try {
            // position must be a PaginationCache, and its locations are stored under cacheKey.
            readerActivity.layoutCache.getValue().saveLocations(cacheKey, ((PaginationCache) position).locations);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        return Unit.INSTANCE;
    }
}
