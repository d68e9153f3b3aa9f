package app.audiobook.background;

import android.content.ContextWrapper;

import app.library.BookRepository;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.audiobook.AudioBookGenerationService;
import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import kotlin.Unit;

/**
 * One class for two jobs, chosen by kind. 0 finishes cancelling an audiobook for
 * AudioBookGenerationService; 1 loads an audiobook and its source book for
 * AudioBookPlayerActivity.
 */
public final class AudioBookCoroutine extends o6.g_2 implements v6.p_2 {
    public final int kind;
    public final ContextWrapper owner;
    public final long audioBookId;

    public AudioBookCoroutine(ContextWrapper owner, long audioBookId, m6.d_2 completion, int kind) {
        super(completion);
        this.kind = kind;
        this.owner = owner;
        this.audioBookId = audioBookId;
    }

    /**
     * Makes a fresh instance with the same owner and id. The owner cast throws ClassCastException
     * if kind does not match the owner's type.
     */
    @Override
    public final m6.d_2 a(Object value, m6.d_2 completion) {
        switch (kind) {
            case 0:
                return new AudioBookCoroutine((AudioBookGenerationService) this.owner, audioBookId, completion, 0);
            default:
                return new AudioBookCoroutine((AudioBookPlayerActivity) this.owner, audioBookId, completion, 1);
        }
    }

    /**
     * Always runs i on a new copy, so this instance is never reused. Kind 0 discards i's result
     * and returns Unit.
     */
    @Override
    public final Object h(Object scope, Object continuation) {
        final int kind = this.kind;
        final f7.r_2 coroutineScope = (f7.r_2) scope;
        final m6.d_2 completion = (m6.d_2) continuation;
        switch (kind) {
            case 0:
                AudioBookCoroutine coroutine = (AudioBookCoroutine) a(coroutineScope, completion);
                final Unit unit = Unit.INSTANCE;
                coroutine.i(unit);
                return unit;
            default:
                return ((AudioBookCoroutine) a(coroutineScope, completion)).i(Unit.INSTANCE);
        }
    }

    @Override
    public final Object i(Object result) {
        final int kind = this.kind;
        final long id = this.audioBookId;
        final ContextWrapper owner = this.owner;
        switch (kind) {
            case 0:
                android.support.v4.media.session.b_2.m0(result);
                AudioBookGenerationService service = (AudioBookGenerationService) owner;
                final int zero = AudioBookGenerationService.zero;
                // A missing record skips all cleanup, and the id then stays in cancelledIds.
                final AudioBook audioBook = service.getApp().getAudioBookRepository().findById(id);
                if (audioBook != null) {
                    final String remoteJobId = audioBook.remoteJobId;
                    // The server job is cancelled before local cleanup, and only when a remote id
                    // was recorded.
                    if (remoteJobId != null) {
                        service.getApp().getAudioJobCleanup().cancelRemoteJob(remoteJobId);
                    }
                    service.getApp().getAudioJobCleanup().cleanup();
                    service.getApp().getAudioBookRepository().getAudioFile(id).delete();
                    // Re-reads after deleting the file so that a record removed meanwhile is not
                    // written back as CANCELLED.
                    if (service.getApp().getAudioBookRepository().findById(id) != null) {
                        service.saveAudioBook(AudioBook.copy$default(audioBook, null, null, AudioBookStatus.CANCELLED, 0L, 0L, 0L, null, null, null, 0L, 61375));
                    }
                    // Runs last, after the status has been saved.
                    service.cancelledIds.remove(new Long(id));
                }
                return Unit.INSTANCE;
            default:
                android.support.v4.media.session.b_2.m0(result);
                i6.e_2 holder = ((AudioBookPlayerActivity) owner).progressTracker;
                // The book lookup needs the audiobook's sourceBookId, so a missing audiobook
                // yields a null book too.
                final AudioBook audioBook2 = ((CaldenoApplication) holder.a()).getAudioBookRepository().findById(id);
                Book book;
                if (audioBook2 != null) {
                    book = ((BookRepository) ((CaldenoApplication) holder.a()).getRepositories().bookRepository).findById(audioBook2.sourceBookId);
                } else {
                    book = null;
                }
                return new i6.b_2(audioBook2, book);
        }
    }
}
