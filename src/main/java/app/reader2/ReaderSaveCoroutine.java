package app.reader2;

import com.caldeno.app.ui.reader.ReaderActivity;

import java.util.Set;

/**
 * Coroutine body that saves a book's layout locations through the activity's renderer.
 */
public final class ReaderSaveCoroutine extends o6.g_2 implements v6.p_2 {
    public Object scope;
    public final ReaderActivity activity;
    public final String bookId;
    public final ReaderData position;

    public ReaderSaveCoroutine(ReaderActivity activity, String bookId, ReaderData position, m6.d_2 completion) {
        super(completion);
        this.activity = activity;
        this.bookId = bookId;
        this.position = position;
    }

    @Override
    public final m6.d_2 a(Object obj, m6.d_2 completion) {
        String str = this.bookId;
        ReaderData readerData = this.position;
        ReaderSaveCoroutine coroutine = new ReaderSaveCoroutine(this.activity, str, readerData, completion);
        coroutine.scope = obj;
        return coroutine;
    }

    @Override
    public final Object h(Object coroutineScope, Object completion) {
        ReaderSaveCoroutine coroutine = (ReaderSaveCoroutine) a((f7.r_2) coroutineScope, (m6.d_2) completion);
        i6.h_2 unit = i6.h_2.a;
        coroutine.i(unit);
        return unit;
    }

    @Override
    public final Object i(Object obj) {
        android.support.v4.media.session.b_2.m0(obj);
        f7.r_2 coroutineScope = (f7.r_2) this.scope;
        ReaderActivity readerActivity = this.activity;
        String str = this.bookId;
        ReaderData readerData = this.position;
        // Any throwable from the save is caught here and does not abort the coroutine. This
        // includes a ClassCastException when position is not a ReaderLocationsData.
        try {
            Set handledActions = ReaderActivity.handledActions;
            ((ReaderLayoutCache) readerActivity.rendererLazy.a()).saveLocations(str, ((ReaderLocationsData) readerData).locations);
        } catch (Throwable th) {
            android.support.v4.media.session.b_2.t(th);
        }
        return i6.h_2.a;
    }
}
