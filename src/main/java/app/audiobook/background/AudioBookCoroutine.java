/*
 * Runs one of two suspend bodies, chosen by kind, on behalf of an owner context and an audiobook
 * id. With kind 0 the owner is the generation service, and the body cancels that audiobook: it
 * cancels any remote job, runs the job cleanup, deletes the local audio file, saves the record as
 * CANCELLED if it still exists and removes the id from the service's cancelledIds. With any other
 * kind the owner is the player activity, and the body loads the audiobook and its source book and
 * returns both as a Pair. invoke builds a fresh instance through create and runs invokeSuspend on
 * it, so fields are never changed after construction.
 */
package app.audiobook.background;

import android.content.ContextWrapper;

import app.library.BookRepository;

import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.audiobook.AudioBookGenerationService;
import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AudioBookCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the body: 0 for the service cancel path, any other value for the player lookup;
     * create turns every non-zero value into 1.
     */
    public final int kind;
    public final ContextWrapper owner;
    public final long audioBookId;

    /**
     * The arity 2 passed to SuspendLambda matches the two arguments of invoke, the scope and the
     * continuation.
     */
    public AudioBookCoroutine(ContextWrapper owner, long audioBookId, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.owner = owner;
        this.audioBookId = audioBookId;
    }

    /**
     * The value argument (the scope) is ignored; only owner, id and kind are carried into the
     * copy. The cast on owner throws ClassCastException when the owner type does not match kind,
     * e.g. kind 0 with a player activity.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (kind) {
            case 0:
                return new AudioBookCoroutine((AudioBookGenerationService) this.owner, audioBookId, completion, 0);
            default:
                return new AudioBookCoroutine((AudioBookPlayerActivity) this.owner, audioBookId, completion, 1);
        }
    }

    /**
     * Always runs invokeSuspend on a new copy, so this instance is never reused. Kind 0 discards its result
     * and returns Unit.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        final int kind = this.kind;
        final CoroutineScope coroutineScope = (CoroutineScope) scope;
        final Continuation completion = (Continuation) continuation;
        switch (kind) {
            case 0:
                AudioBookCoroutine coroutine = (AudioBookCoroutine) create(coroutineScope, completion);
                final Unit unit = Unit.INSTANCE;
                coroutine.invokeSuspend(unit);
                return unit;
            default:
                return ((AudioBookCoroutine) create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        final int kind = this.kind;
        final long id = this.audioBookId;
        final ContextWrapper owner = this.owner;
        switch (kind) {
            case 0:
                // Rethrows if the value this resumed with is a failed Result, before any side
                // effect.
                ResultKt.throwOnFailure(result);
                AudioBookGenerationService service = (AudioBookGenerationService) owner;
                final AudioBook audioBook = service.getApp().getAudioBookRepository().findById(id);
                // When no record exists for the id, the body does nothing, and the id also stays
                // in cancelledIds.
                if (audioBook != null) {
                    final String remoteJobId = audioBook.remoteJobId;
                    if (remoteJobId != null) {
                        // The remote job is cancelled only for records that carry a job id; the
                        // cleanup and file deletion below run in either case.
                        service.getApp().getAudioJobCleanup().cancelRemoteJob(remoteJobId);
                    }
                    service.getApp().getAudioJobCleanup().run();
                    // The result of delete is ignored, so a missing or undeletable file does not
                    // stop the cancellation.
                    service.getApp().getAudioBookRepository().getAudioFile(id).delete();
                    // A second lookup is made after the cleanup, and the CANCELLED copy is saved
                    // only if the record is still found, so a record removed in between is not
                    // written back.
                    if (service.getApp().getAudioBookRepository().findById(id) != null) {
                        // The copy is built from the record read at the start, not from the second
                        // lookup.
                        service.saveAudioBook(AudioBook.copy(audioBook, null, null, AudioBookStatus.CANCELLED, 0L, 0L, 0L, null, null, null, 0L, 61375));
                    }
                    service.cancelledIds.remove(id);
                }
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                Lazy app = ((AudioBookPlayerActivity) owner).app;
                // Uses find rather than findById as in the cancel branch; the application object
                // comes from the activity's lazy field on each use.
                final AudioBook audioBook2 = ((CaldenoApplication) app.getValue()).getAudioBookRepository().find(id);
                Book book;
                // The source book is looked up only when the audiobook exists, so the Pair is
                // (null, null) for an unknown id and may be (audiobook, null) if getBook finds
                // nothing.
                if (audioBook2 != null) {
                    book = ((CaldenoApplication) app.getValue()).databaseHelper.getBook(audioBook2.sourceBookId);
                } else {
                    book = null;
                }
                return new Pair(audioBook2, book);
        }
    }
}
