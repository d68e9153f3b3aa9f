/*
 * Coroutine body that writes one audiobook position, given as a book id and milliseconds, through
 * the service container's database helper. create copies the three fields onto a job bound to a
 * new continuation, and invoke runs that copy's invokeSuspend at once.
 */
package app.audiobook.background;

import com.caldeno.app.audiobook.AudioPlaybackService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PositionSaveJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long bookId;
    /**
     * The position is fixed at construction. Nothing here reads the player, so later playback does
     * not change what gets written.
     */
    public final long positionMs;
    public final AudioPlaybackService service;

    /**
     * The arity 2 matches invoke's two arguments, scope and continuation.
     */
    public PositionSaveJob(AudioPlaybackService audioPlaybackService, long bookId, long positionMs, Continuation continuation) {
        super(2, continuation);
        this.service = audioPlaybackService;
        this.bookId = bookId;
        this.positionMs = positionMs;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new PositionSaveJob(this.service, this.bookId, this.positionMs, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Always returns unit. The database write runs synchronously inside invokeSuspend.
        PositionSaveJob positionSaveJob = (PositionSaveJob) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        positionSaveJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if result holds a failure. invoke passes Unit, which goes through.
        ResultKt.throwOnFailure(result);
        AudioPlaybackService audioPlaybackService = this.service;
        audioPlaybackService.getContainer().databaseHelper.updateAudiobookPosition(this.bookId, this.positionMs);
        return Unit.INSTANCE;
    }
}
