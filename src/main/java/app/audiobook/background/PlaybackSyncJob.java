/*
 * Runs one of three small database tasks as a coroutine body, with the action code deciding how
 * context and payload are cast. invoke uses create to build a fresh job bound to the given
 * continuation. It then runs that job's invokeSuspend straight through without suspending, so the
 * write or delete happens on the calling thread of the coroutine. The position listener starts
 * action 0, and actions 1 and 2 come from a reader activity through the second constructor.
 */
package app.audiobook.background;

import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.library.BookRepository;
import app.library.model.Note;
import app.library.model.ReadingBookmark;

import com.caldeno.app.audiobook.AudioPlaybackService;
import com.caldeno.app.ui.reader.ReaderActivity;

import androidx.media3.common.Player;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Background task selected by {@link #action}: 0 saves an audiobook position,
 * 1 deletes a bookmark and 2 deletes a note, each delete returning the reloaded list.
 */
public final class PlaybackSyncJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the branch in create, invoke and invokeSuspend. Any value other than 0 or 1 is
     * handled as 2, note deletion.
     */
    public final int action;
    /**
     * The playback service for action 0, a reader activity for actions 1 and 2. Each branch casts
     * it to that type.
     */
    public final ContextWrapper context;
    /**
     * For action 0 this is the book whose position is written. For 1 and 2 it is the book whose
     * bookmarks or notes are reloaded after the delete.
     */
    public final long bookId;
    /**
     * A Player.PositionInfo, ReadingBookmark or Note, matching the action. A mismatch fails with
     * ClassCastException when create or invokeSuspend casts it.
     */
    public final Object payload;

    /**
     * Builds the action-0 job. The context is the playback service, and the payload is the player
     * position that invokeSuspend later stores for this book.
     */
    public PlaybackSyncJob(AudioPlaybackService audioPlaybackService, long bookId, Player.PositionInfo position, Continuation continuation) {
        // The arity given to SuspendLambda is 2, the number of arguments invoke takes.
        super(2, continuation);
        this.action = 0;
        this.context = audioPlaybackService;
        this.bookId = bookId;
        this.payload = position;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Returns a fresh copy with the same action, context, book and payload. Each case must
        // match the casts that invokeSuspend applies for that action.
        switch (this.action) {
            case 0:
                final AudioPlaybackService audioPlaybackService = (AudioPlaybackService) this.context;
                Object position = this.payload;
                return new PlaybackSyncJob(audioPlaybackService, this.bookId, (Player.PositionInfo) position, continuation);
            case 1:
                // The second constructor takes the payload before bookId, the reverse of the first
                // constructor.
                return new PlaybackSyncJob((ReaderActivity) this.context, (ReadingBookmark) this.payload, this.bookId, continuation, 1);
            default:
                return new PlaybackSyncJob((ReaderActivity) this.context, (Note) this.payload, this.bookId, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        int action = this.action;
        Unit unit = Unit.INSTANCE;
        switch (action) {
            case 0:
                // Action 0 discards the result of invokeSuspend and returns unit. Actions 1 and 2 return the
                // reloaded list from invokeSuspend.
                PlaybackSyncJob playbackSyncJob = (PlaybackSyncJob) create((CoroutineScope) scope, (Continuation) continuation);
                playbackSyncJob.invokeSuspend(unit);
                return unit;
            case 1:
                return ((PlaybackSyncJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(unit);
            default:
                return ((PlaybackSyncJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(unit);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int action = this.action;
        long bookId = this.bookId;
        Object payload = this.payload;
        Unit unit = Unit.INSTANCE;
        ContextWrapper context = this.context;
        switch (action) {
            case 0:
                // throwOnFailure rethrows if result holds a failure. invoke always passes Unit,
                // which goes through.
                ResultKt.throwOnFailure(result);
                AudioPlaybackService audioPlaybackService = (AudioPlaybackService) context;
                // Only positionMs is read from the captured PositionInfo. The player itself is not
                // queried here.
                audioPlaybackService.getContainer().databaseHelper.updateAudiobookPosition(bookId, ((Player.PositionInfo) payload).positionMs);
                return unit;
            case 1: {
                ResultKt.throwOnFailure(result);
                ReaderActivity readerActivity = (ReaderActivity) context;
                BookRepository repository = readerActivity.getApp().getRepository();
                ReadingBookmark bookmark = (ReadingBookmark) payload;
                SQLiteOpenHelper helper = repository.databaseHelper;
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                // Removes rows whose id column equals the bookmark's id, bound as a string
                // argument, so id 42 is passed as "42".
                writableDatabase.delete("reading_bookmarks", "id = ?", new String[]{String.valueOf(bookmark.id)});
                // The list is read again after the delete, so the caller gets the book's bookmarks
                // without the removed one.
                return readerActivity.getApp().getRepository().getBookmarks(bookId);
            }
            // Every action other than 0 and 1 lands here and casts the payload to Note.
            default: {
                ResultKt.throwOnFailure(result);
                ReaderActivity readerActivity = (ReaderActivity) context;
                BookRepository repository = readerActivity.getApp().getRepository();
                Note note = (Note) payload;
                SQLiteOpenHelper helper = repository.databaseHelper;
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                writableDatabase.delete("reading_notes", "id = ?", new String[]{String.valueOf(note.id)});
                return readerActivity.getApp().getRepository().getNotes(bookId);
            }
        }
    }

    /**
     * Constructor for actions 1 and 2. The action is stored as given, so create passes the same
     * code back to keep the copy on the same branch.
     */
    public PlaybackSyncJob(ReaderActivity activity, Object payload, long bookId, Continuation continuation, int action) {
        super(2, continuation);
        this.action = action;
        this.context = activity;
        this.payload = payload;
        this.bookId = bookId;
    }
}
