package app.audiobook.background;

import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.catalog.DatabaseHelper;
import app.library.BookRepository;
import app.library.model.Note;
import app.library.model.ReadingBookmark;

import com.caldeno.app.audiobook.AudioPlaybackService;
import com.caldeno.app.ui.reader.ReaderActivity;

/**
 * Background task selected by {@link #action}: 0 saves an audiobook position,
 * 1 deletes a bookmark and 2 deletes a note, each delete returning the reloaded list.
 */
public final class PlaybackSyncJob extends o6.g_2 implements v6.p_2 {
    public final int action;
    public final ContextWrapper context;
    public final long bookId;
    public final Object payload;

    /**
     * Builds the action-0 job. The context is the playback service, and the payload is the player
     * position that i() later stores for this book.
     */
    public PlaybackSyncJob(AudioPlaybackService audioPlaybackService, long bookId, j1.z0_2 position, m6.d_2 continuation) {
        super(continuation);
        this.action = 0;
        this.context = audioPlaybackService;
        this.bookId = bookId;
        this.payload = position;
    }

    @Override
    public final m6.d_2 a(Object scope, m6.d_2 continuation) {
        // Returns a fresh copy with the same action, context, book and payload. Each case must
        // match the casts that i() applies for that action.
        switch (this.action) {
            case 0:
                final AudioPlaybackService audioPlaybackService = (AudioPlaybackService) this.context;
                Object position = this.payload;
                return new PlaybackSyncJob(audioPlaybackService, this.bookId, (j1.z0_2) position, continuation);
            case 1:
                // Actions 1 and 2 use the five-argument constructor, which takes the payload
                // before the book id.
                return new PlaybackSyncJob((ReaderActivity) this.context, (ReadingBookmark) this.payload, this.bookId, continuation, 1);
            default:
                return new PlaybackSyncJob((ReaderActivity) this.context, (Note) this.payload, this.bookId, continuation, 2);
        }
    }

    @Override
    public final Object h(Object scope, Object continuation) {
        int action = this.action;
        i6.h_2 unit = i6.h_2.a;
        switch (action) {
            case 0:
                // Action 0 discards the result of i() and returns unit. Actions 1 and 2 return the
                // reloaded list from i().
                PlaybackSyncJob playbackSyncJob = (PlaybackSyncJob) a((f7.r_2) scope, (m6.d_2) continuation);
                i6.h_2 unit2 = i6.h_2.a;
                playbackSyncJob.i(unit2);
                return unit2;
            case 1:
                return ((PlaybackSyncJob) a((f7.r_2) scope, (m6.d_2) continuation)).i(unit);
            default:
                return ((PlaybackSyncJob) a((f7.r_2) scope, (m6.d_2) continuation)).i(unit);
        }
    }

    @Override
    public final Object i(Object result) {
        int action = this.action;
        long bookId = this.bookId;
        Object payload = this.payload;
        i6.h_2 unit = i6.h_2.a;
        ContextWrapper context = this.context;
        switch (action) {
            case 0:
                android.support.v4.media.session.b_2.m0(result);
                AudioPlaybackService audioPlaybackService = (AudioPlaybackService) context;
                ((DatabaseHelper) audioPlaybackService.getContainer().getDatabase().helper).updateAudiobookPosition(bookId, ((j1.z0_2) payload).f);
                return unit;
            case 1: {
                android.support.v4.media.session.b_2.m0(result);
                ReaderActivity readerActivity = (ReaderActivity) context;
                BookRepository repository = readerActivity.getApp().getRepository();
                ReadingBookmark bookmark = (ReadingBookmark) payload;
                SQLiteOpenHelper helper = (DatabaseHelper) repository.databaseHelper;
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                // The row is deleted before the reload, so the returned list no longer holds this
                // bookmark. The id is passed as a string because SQLite selection arguments are
                // strings.
                writableDatabase.delete("reading_bookmarks", "id = ?", new String[]{String.valueOf(bookmark.id)});
                // The reload is keyed by the job's bookId, not by any field of the deleted
                // bookmark.
                return readerActivity.getApp().getRepository().getBookmarks(bookId);
            }
            default: {
                android.support.v4.media.session.b_2.m0(result);
                ReaderActivity readerActivity2 = (ReaderActivity) context;
                BookRepository repository = readerActivity2.getApp().getRepository();
                Note note = (Note) payload;
                SQLiteOpenHelper helper = (DatabaseHelper) repository.databaseHelper;
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                // Any action other than 0 or 1 ends here, so the payload must be a Note.
                writableDatabase.delete("reading_notes", "id = ?", new String[]{String.valueOf(note.id)});
                return readerActivity2.getApp().getRepository().getNotes(bookId);
            }
        }
    }

    /**
     * Used for actions 1 and 2. For action 1 the payload must be a ReadingBookmark; for any other
     * value it must be a Note.
     */
    public PlaybackSyncJob(ReaderActivity activity, Object payload, long bookId, m6.d_2 continuation, int action) {
        super(continuation);
        this.action = action;
        this.context = activity;
        this.payload = payload;
        this.bookId = bookId;
    }
}
