/*
 * Runs as a coroutine body that looks up an audio book by id in the app's repository and copies
 * its file into the content URI given by the caller, returning the number of bytes copied. create
 * binds the same book id, context, URI and fragment to a new completion, and invoke runs that
 * fresh copy with Unit as its start value. The output stream is opened through the context's
 * content resolver and the input stream from the book's file path. On success the input is closed
 * before the output, and a failure closes both and passes the error on.
 */
package app.reader;

import android.content.Context;
import android.net.Uri;
import kotlin.ResultKt;

import com.caldeno.app.CaldenoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import app.library.model.AudioBook;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.ByteStreamsKt;

public final class AudioBookExportContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BookshelfFragment fragment;
    public final long bookId;
    public final Context context;
    public final Uri uri;

    /**
     * Arity 2 matches the scope and continuation arguments that invoke receives.
     */
    public AudioBookExportContinuation(long bookId, Context context, Uri uri, BookshelfFragment fragment, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
        this.bookId = bookId;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Every run gets its own instance carrying the same four values, so state is never shared
        // between launches.
        Continuation audioBookExportContinuation = new AudioBookExportContinuation(this.bookId, this.context, this.uri, this.fragment, completion);
        return audioBookExportContinuation;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((AudioBookExportContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // Throws straight away if the value this coroutine is resumed with is a failure.
            ResultKt.throwOnFailure(result);
            AudioBook book = ((CaldenoApplication) this.fragment.app.getValue()).getAudioBookRepository().find(this.bookId);
            // The lookup happens before any stream is opened, so an unknown id writes nothing to
            // the URI.
            if (book == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            Number copiedBytes;
            // The content resolver may return null, and that case is rejected inside the try
            // below.
            OutputStream output = this.context.getContentResolver().openOutputStream(this.uri);
            // On failure both streams are closed and the first error is rethrown
            try {
                if (output == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                FileInputStream input = new FileInputStream(new File(book.filePath));
                long copied;
                try {
                    // Copies through an 8192-byte buffer until the input ends, and the total count
                    // comes back as a long.
                    copied = ByteStreamsKt.copyTo(input, output, 8192);
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(input, th2);
                    throw th2;
                }
                input.close();
                // The count is boxed so invokeSuspend can return it as the coroutine's Object
                // result.
                copiedBytes = Long.valueOf(copied);
            } catch (Throwable th) {
                CloseableKt.closeFinally(output, th);
                throw th;
            }
            output.close();
            return copiedBytes;
        } catch (Throwable undeclared) {
            // Any throwable is rethrown unchanged, so checked IO errors reach the caller without a
            // throws clause.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
