package app.audiobook.background;

import com.caldeno.app.audiobook.AudioPlaybackService;

import app.catalog.DatabaseHelper;

/**
 * Saves a position given in milliseconds directly, instead of reading it from a player position
 * object.
 */
public final class PositionSaveJob extends o6.g_2 implements v6.p_2 {
    public final long bookId;
    public final long positionMs;
    public final AudioPlaybackService service;

    public PositionSaveJob(AudioPlaybackService audioPlaybackService, long bookId, long positionMs, m6.d_2 continuation) {
        super(continuation);
        this.service = audioPlaybackService;
        this.bookId = bookId;
        this.positionMs = positionMs;
    }

    @Override
    public final m6.d_2 a(Object scope, m6.d_2 continuation) {
        // Copies the book, position and service, and attaches the new continuation.
        return new PositionSaveJob(this.service, this.bookId, this.positionMs, continuation);
    }

    @Override
    public final Object h(Object scope, Object continuation) {
        // Always returns unit. The database write runs synchronously inside i().
        PositionSaveJob positionSaveJob = (PositionSaveJob) a((f7.r_2) scope, (m6.d_2) continuation);
        i6.h_2 unit = i6.h_2.a;
        positionSaveJob.i(unit);
        return unit;
    }

    @Override
    public final Object i(Object result) {
        android.support.v4.media.session.b_2.m0(result);
        AudioPlaybackService audioPlaybackService = this.service;
        ((DatabaseHelper) audioPlaybackService.getContainer().getDatabase().helper).updateAudiobookPosition(this.bookId, this.positionMs);
        return i6.h_2.a;
    }
}
