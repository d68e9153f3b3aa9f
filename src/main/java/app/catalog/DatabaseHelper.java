/*
 * Owns the app's SQLite schema and maps rows of its tables to and from model objects. onCreate
 * builds the newest schema in one go, while onUpgrade walks an existing file forward through
 * numbered steps. The static read methods turn the cursor's current row into a model, and the save
 * and get methods wrap them with ContentValues writes and single-row queries. Every column is
 * looked up by name with getColumnIndexOrThrow, so a projection that omits a column fails with
 * IllegalArgumentException instead of reading a wrong slot. The audiobook playback position is
 * written on its own path, apart from the other audiobook fields.
 */
package app.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import app.library.model.Note;
import app.library.model.ReadingBookmark;
import app.library.model.ReadingProgress;
import kotlin.jvm.internal.Intrinsics;

/**
 * Database name and version come from the caller; SQLiteOpenHelper opens the file lazily on the
 * first getReadableDatabase or getWritableDatabase call and then runs onCreate or onUpgrade as
 * needed.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    /**
     * Reads the cursor's current row, so the caller must already have positioned it, as
     * getAudioBook and getAudioBookBySourceBookId do with moveToFirst.
     */
    public static AudioBook readAudioBook(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        long sourceBookId = cursor.getLong(cursor.getColumnIndexOrThrow("source_book_id"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
        String remoteJobId = cursor.getString(cursor.getColumnIndexOrThrow("remote_job_id"));
        String statusValue = cursor.getString(cursor.getColumnIndexOrThrow("status"));
        AudioBookStatus audioBookStatus = null;
        // Linear match of the stored text against each status's value string; a NULL column gives
        // a null statusValue, which matches no entry.
        for (AudioBookStatus entry : AudioBookStatus.getEntries()) {
            if (entry.value.equals(statusValue)) {
                audioBookStatus = entry;
                break;
            }
        }

        // Unknown stored status values are treated as failed
        if (audioBookStatus == null) {
            audioBookStatus = AudioBookStatus.FAILED;
        }

        long processedCharacters = cursor.getLong(cursor.getColumnIndexOrThrow("processed_characters"));
        long totalCharacters = cursor.getLong(cursor.getColumnIndexOrThrow("total_characters"));
        long durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms"));
        long positionMs = cursor.getLong(cursor.getColumnIndexOrThrow("position_ms"));
        String chaptersJson = cursor.getString(cursor.getColumnIndexOrThrow("chapters_json"));
        String currentChapter = cursor.getString(cursor.getColumnIndexOrThrow("current_chapter"));
        String errorMessage = cursor.getString(cursor.getColumnIndexOrThrow("error_message"));
        long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        long updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
        return new AudioBook(id, sourceBookId, title, author, filePath, remoteJobId, audioBookStatus, processedCharacters, totalCharacters, durationMs, positionMs, chaptersJson, currentChapter, errorMessage, createdAt, updatedAt);
    }

    /**
     * Same contract as readAudioBook; the last three columns, current_page, remote_id and
     * catalog_source, are read inline inside the constructor call.
     */
    public static Book readBook(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
        String fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
        String format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
        // A NULL cover column yields a null array here.
        byte[] coverImage = cursor.getBlob(cursor.getColumnIndexOrThrow("cover_image"));
        double readingProgress = cursor.getDouble(cursor.getColumnIndexOrThrow("reading_progress"));
        String lastCfi = cursor.getString(cursor.getColumnIndexOrThrow("last_cfi"));
        String lastChapter = cursor.getString(cursor.getColumnIndexOrThrow("last_chapter"));
        String locations = cursor.getString(cursor.getColumnIndexOrThrow("locations"));
        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        long lastRead = cursor.getLong(cursor.getColumnIndexOrThrow("last_read"));
        int totalPages = cursor.getInt(cursor.getColumnIndexOrThrow("total_pages"));
        return new Book(id, title, author, filePath, fileName, format, coverImage, readingProgress, lastCfi, lastChapter, locations, dateAdded, lastRead, totalPages, cursor.getInt(cursor.getColumnIndexOrThrow("current_page")), cursor.getString(cursor.getColumnIndexOrThrow("remote_id")), cursor.getString(cursor.getColumnIndexOrThrow("catalog_source")));
    }

    /**
     * Maps a reading_bookmarks row; the cursor must already sit on a row and every listed column
     * must be in its projection.
     */
    public static ReadingBookmark readBookmark(Cursor cursor) {
        return new ReadingBookmark(cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getLong(cursor.getColumnIndexOrThrow("book_id")), cursor.getString(cursor.getColumnIndexOrThrow("cfi")), cursor.getDouble(cursor.getColumnIndexOrThrow("progress")), cursor.getInt(cursor.getColumnIndexOrThrow("current_page")), cursor.getInt(cursor.getColumnIndexOrThrow("total_pages")), cursor.getString(cursor.getColumnIndexOrThrow("chapter_title")), cursor.getString(cursor.getColumnIndexOrThrow("label")), cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
    }

    /**
     * Maps a reading_notes row; on upgraded databases highlight_color and kind exist only once the
     * version-6 step of onUpgrade has run.
     */
    public static Note readNote(Cursor cursor) {
        return new Note(cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getLong(cursor.getColumnIndexOrThrow("book_id")), cursor.getString(cursor.getColumnIndexOrThrow("cfi")), cursor.getDouble(cursor.getColumnIndexOrThrow("progress")), cursor.getInt(cursor.getColumnIndexOrThrow("current_page")), cursor.getInt(cursor.getColumnIndexOrThrow("total_pages")), cursor.getString(cursor.getColumnIndexOrThrow("chapter_title")), cursor.getString(cursor.getColumnIndexOrThrow("selected_text")), cursor.getString(cursor.getColumnIndexOrThrow("note_text")), cursor.getLong(cursor.getColumnIndexOrThrow("created_at")), cursor.getString(cursor.getColumnIndexOrThrow("highlight_color")), cursor.getString(cursor.getColumnIndexOrThrow("kind")));
    }

    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                // areEqual compares with equals, so the match is case-sensitive: a column named
                // Title would not match title.
                if (Intrinsics.areEqual(cursor.getString(cursor.getColumnIndexOrThrow("name")), column)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Writes only position_ms for the row with this id; if no row has that id, nothing changes and
     * nothing is reported.
     */
    public final void updateAudiobookPosition(long id, long positionMs) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Negative positions are clamped, e.g. -250 becomes 0, so no negative position is stored
        // through this path.
        if(positionMs < 0L) {
            positionMs = 0L;
        }

        values.put("position_ms", positionMs);
        db.update("audiobooks", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Inserts when id is 0 and returns the new row id; otherwise it updates the row with that id
     * and returns the same id, even if no row matched.
     */
    public final long saveAudioBook(AudioBook audioBook) {
        ContentValues values = new ContentValues();
        values.put("source_book_id", audioBook.sourceBookId);
        values.put("title", audioBook.title);
        values.put("author", audioBook.author);
        values.put("file_path", audioBook.filePath);
        values.put("remote_job_id", audioBook.remoteJobId);
        values.put("status", audioBook.status.value);
        values.put("processed_characters", audioBook.processedCharacters);
        values.put("total_characters", audioBook.totalCharacters);
        values.put("duration_ms", audioBook.durationMs);
        values.put("position_ms", audioBook.positionMs);
        values.put("chapters_json", audioBook.chaptersJson);
        values.put("current_chapter", audioBook.currentChapter);
        values.put("error_message", audioBook.errorMessage);
        values.put("created_at", audioBook.createdAt);
        values.put("updated_at", audioBook.updatedAt);
        long id = audioBook.id;
        if(id == 0L) {
            // source_book_id is UNIQUE, so with CONFLICT_REPLACE a second audiobook for the same
            // source book deletes the old row and inserts a fresh one with a new id and
            // audioBook.positionMs; insertWithOnConflict returns -1 on error.
            return this.getWritableDatabase().insertWithOnConflict("audiobooks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // The playback position is only changed through updateAudiobookPosition
        values.remove("position_ms");
        this.getWritableDatabase().update("audiobooks", values, "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    /**
     * Same insert-or-update split as saveAudioBook, but on update every field, the cover included,
     * is written.
     */
    public final long saveBook(Book book) {
        ContentValues values = new ContentValues();
        values.put("title", book.title);
        values.put("author", book.author);
        values.put("file_path", book.filePath);
        values.put("file_name", book.fileName);
        values.put("format", book.format);
        values.put("cover_image", book.coverImage);
        values.put("reading_progress", book.readingProgress);
        values.put("last_cfi", book.lastCfi);
        values.put("last_chapter", book.lastChapter);
        values.put("locations", book.locations);
        values.put("date_added", book.dateAdded);
        values.put("last_read", book.lastRead);
        values.put("total_pages", book.totalPages);
        values.put("current_page", book.currentPage);
        values.put("remote_id", book.remoteId);
        values.put("catalog_source", book.catalogSource);
        long id = book.id;
        if(id == 0L) {
            // insertOrThrow raises SQLException on a constraint failure, e.g. a second book with
            // the same non-null catalog_source and remote_id pair hits the partial unique index
            // idx_books_catalog.
            return this.getWritableDatabase().insertOrThrow("books", null, values);
        }

        // The update count is ignored, so a nonzero id with no matching row returns that id
        // without writing anything.
        this.getWritableDatabase().update("books", values, "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    public final AudioBook getAudioBook(long id) {
        // With limit 1, moveToFirst fails when no row has the id and the method returns null;
        // try-with-resources closes the cursor after the row is copied into the model.
        try (Cursor cursor = this.getReadableDatabase().query("audiobooks", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null, "1")) {
            return cursor.moveToFirst() ? DatabaseHelper.readAudioBook(cursor) : null;
        }
    }

    public final AudioBook getAudioBookBySourceBookId(long sourceBookId) {
        // source_book_id is UNIQUE in audiobooks, so at most one row can match anyway.
        try (Cursor cursor = this.getReadableDatabase().query("audiobooks", null, "source_book_id = ?", new String[]{String.valueOf(sourceBookId)}, null, null, null, "1")) {
            return cursor.moveToFirst() ? DatabaseHelper.readAudioBook(cursor) : null;
        }
    }

    public final Book getBook(long id) {
        try (Cursor cursor = this.getReadableDatabase().query("books", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null, "1")) {
            return cursor.moveToFirst() ? DatabaseHelper.readBook(cursor) : null;
        }
    }

    public final String getSetting(String key) {
        // The projection holds only value, so index 0 is that column; a missing key returns null.
        try (Cursor cursor = this.getReadableDatabase().query("app_settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public final void putSetting(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // key is the primary key, so REPLACE overwrites an existing entry instead of failing on
        // it.
        db.insertWithOnConflict("app_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Runs only for a new database file and creates the latest schema directly, so none of
     * onUpgrade's steps run on it; books gets no calibre_id column here.
     */
    @Override  // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE books (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    title TEXT NOT NULL,\n    author TEXT NOT NULL,\n    file_path TEXT NOT NULL,\n    file_name TEXT NOT NULL,\n    format TEXT NOT NULL,\n    cover_image BLOB,\n    reading_progress REAL NOT NULL DEFAULT 0,\n    last_cfi TEXT,\n    last_chapter TEXT,\n    locations TEXT,\n    date_added INTEGER NOT NULL,\n    last_read INTEGER NOT NULL,\n    total_pages INTEGER NOT NULL DEFAULT 0,\n    current_page INTEGER NOT NULL DEFAULT 0,\n    remote_id TEXT,\n    catalog_source TEXT\n)");
        db.execSQL("CREATE TABLE app_settings (\n    key TEXT PRIMARY KEY,\n    value TEXT NOT NULL\n)");
        // One row per saved position of a book, pruned by saveReadingProgress to the newest
        // entries.
        db.execSQL("CREATE TABLE reading_progress (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    book_id INTEGER NOT NULL,\n    cfi TEXT,\n    progress REAL NOT NULL,\n    current_page INTEGER NOT NULL DEFAULT 0,\n    chapter_title TEXT,\n    timestamp INTEGER NOT NULL\n)");
        db.execSQL("CREATE TABLE IF NOT EXISTS reading_bookmarks (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    book_id INTEGER NOT NULL,\n    cfi TEXT,\n    progress REAL NOT NULL,\n    current_page INTEGER NOT NULL DEFAULT 0,\n    total_pages INTEGER NOT NULL DEFAULT 0,\n    chapter_title TEXT,\n    label TEXT NOT NULL,\n    created_at INTEGER NOT NULL\n)");
        // The composite index serves lookups by book_id ordered by created_at from newest to
        // oldest.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_reading_bookmarks_book_id\nON reading_bookmarks(book_id, created_at DESC)");
        db.execSQL("CREATE TABLE IF NOT EXISTS reading_notes (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    book_id INTEGER NOT NULL,\n    cfi TEXT,\n    progress REAL NOT NULL,\n    current_page INTEGER NOT NULL DEFAULT 0,\n    total_pages INTEGER NOT NULL DEFAULT 0,\n    chapter_title TEXT,\n    selected_text TEXT,\n    note_text TEXT NOT NULL,\n    created_at INTEGER NOT NULL,\n    highlight_color TEXT,\n    kind TEXT NOT NULL DEFAULT 'note'\n)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_reading_notes_book_id\nON reading_notes(book_id, created_at DESC)");
        db.execSQL("CREATE TABLE IF NOT EXISTS audiobooks (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    source_book_id INTEGER NOT NULL UNIQUE,\n    title TEXT NOT NULL,\n    author TEXT NOT NULL,\n    file_path TEXT NOT NULL DEFAULT '',\n    remote_job_id TEXT,\n    status TEXT NOT NULL DEFAULT 'queued',\n    processed_characters INTEGER NOT NULL DEFAULT 0,\n    total_characters INTEGER NOT NULL DEFAULT 0,\n    duration_ms INTEGER NOT NULL DEFAULT 0,\n    position_ms INTEGER NOT NULL DEFAULT 0,\n    chapters_json TEXT NOT NULL DEFAULT '[]',\n    current_chapter TEXT,\n    error_message TEXT,\n    created_at INTEGER NOT NULL,\n    updated_at INTEGER NOT NULL\n)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audiobooks_status\nON audiobooks(status, updated_at DESC)");
        // Partial unique index: rows where catalog_source or remote_id is NULL are left out, so
        // only fully filled pairs must be unique.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_books_catalog ON books(catalog_source, remote_id) WHERE catalog_source IS NOT NULL AND remote_id IS NOT NULL");
    }

    /**
     * Steps are cumulative and run in ascending order, each guarded by oldVersion < N, so a
     * version-1 file runs all of them and a version-6 file runs only steps 7, 8 and 9; newVersion
     * is never consulted.
     */
    @Override  // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // hasColumn guards make ADD COLUMN steps repeatable, since SQLite rejects adding a column
        // that already exists.
        if(oldVersion < 2 && !DatabaseHelper.hasColumn(db, "books", "calibre_id")) {
            db.execSQL("ALTER TABLE books ADD COLUMN calibre_id TEXT");
        }

        if(oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS reading_bookmarks (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    book_id INTEGER NOT NULL,\n    cfi TEXT,\n    progress REAL NOT NULL,\n    current_page INTEGER NOT NULL DEFAULT 0,\n    total_pages INTEGER NOT NULL DEFAULT 0,\n    chapter_title TEXT,\n    label TEXT NOT NULL,\n    created_at INTEGER NOT NULL\n)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reading_bookmarks_book_id\nON reading_bookmarks(book_id, created_at DESC)");
        }

        if(oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS reading_notes (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    book_id INTEGER NOT NULL,\n    cfi TEXT,\n    progress REAL NOT NULL,\n    current_page INTEGER NOT NULL DEFAULT 0,\n    total_pages INTEGER NOT NULL DEFAULT 0,\n    chapter_title TEXT,\n    selected_text TEXT,\n    note_text TEXT NOT NULL,\n    created_at INTEGER NOT NULL,\n    highlight_color TEXT,\n    kind TEXT NOT NULL DEFAULT 'note'\n)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reading_notes_book_id\nON reading_notes(book_id, created_at DESC)");
        }

        if(oldVersion < 5) {
            if(!DatabaseHelper.hasColumn(db, "books", "remote_id")) {
                db.execSQL("ALTER TABLE books ADD COLUMN remote_id TEXT");
            }

            // Copies calibre_id into remote_id only where remote_id is still NULL; this step has
            // to stay after the version-2 step that may have added calibre_id.
            if(DatabaseHelper.hasColumn(db, "books", "calibre_id")) {
                db.execSQL("UPDATE books SET remote_id = COALESCE(remote_id, calibre_id)");
            }
        }

        if(oldVersion < 6) {
            if(!DatabaseHelper.hasColumn(db, "reading_notes", "highlight_color")) {
                db.execSQL("ALTER TABLE reading_notes ADD COLUMN highlight_color TEXT");
            }

            if(!DatabaseHelper.hasColumn(db, "reading_notes", "kind")) {
                // SQLite allows adding a NOT NULL column only with a non-null default, which
                // 'note' supplies for existing rows.
                db.execSQL("ALTER TABLE reading_notes ADD COLUMN kind TEXT NOT NULL DEFAULT \'note\'");
            }
        }

        if(oldVersion < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS audiobooks (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    source_book_id INTEGER NOT NULL UNIQUE,\n    title TEXT NOT NULL,\n    author TEXT NOT NULL,\n    file_path TEXT NOT NULL DEFAULT '',\n    remote_job_id TEXT,\n    status TEXT NOT NULL DEFAULT 'queued',\n    processed_characters INTEGER NOT NULL DEFAULT 0,\n    total_characters INTEGER NOT NULL DEFAULT 0,\n    duration_ms INTEGER NOT NULL DEFAULT 0,\n    position_ms INTEGER NOT NULL DEFAULT 0,\n    chapters_json TEXT NOT NULL DEFAULT '[]',\n    current_chapter TEXT,\n    error_message TEXT,\n    created_at INTEGER NOT NULL,\n    updated_at INTEGER NOT NULL\n)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audiobooks_status\nON audiobooks(status, updated_at DESC)");
        }

        if(oldVersion < 8 && !DatabaseHelper.hasColumn(db, "audiobooks", "remote_job_id")) {
            db.execSQL("ALTER TABLE audiobooks ADD COLUMN remote_job_id TEXT");
        }

        if(oldVersion < 9) {
            db.execSQL("ALTER TABLE books ADD COLUMN catalog_source TEXT");
            // All existing rows have a NULL catalog_source right after the column is added, so the
            // partial index excludes them and its creation cannot fail on duplicate pairs.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_books_catalog ON books(catalog_source, remote_id) WHERE catalog_source IS NOT NULL AND remote_id IS NOT NULL");
        }
    }

    /**
     * Inserts one progress entry and prunes older ones in a single transaction, so both take
     * effect or neither does.
     */
    public final void saveReadingProgress(ReadingProgress readingProgress) {
        long bookId = readingProgress.bookId;
        this.getWritableDatabase().beginTransaction();
        try {
            // SQLiteOpenHelper hands back its cached open database on each getWritableDatabase
            // call, so every call here works inside the same transaction.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("cfi", readingProgress.cfi);
            values.put("progress", readingProgress.progress);
            values.put("current_page", readingProgress.currentPage);
            values.put("chapter_title", readingProgress.chapterTitle);
            values.put("timestamp", readingProgress.timestamp);
            db.insertOrThrow("reading_progress", null, values);
            // Keep only the 200 newest progress entries of the book
            this.getWritableDatabase().execSQL("DELETE FROM reading_progress\nWHERE book_id = ?\n  AND id NOT IN (\n    SELECT id FROM reading_progress\n    WHERE book_id = ?\n    ORDER BY timestamp DESC\n    LIMIT ?\n  )", new Object[]{bookId, bookId, 200});
            this.getWritableDatabase().setTransactionSuccessful();
        }
        finally {
            // If setTransactionSuccessful was not reached, e.g. because insertOrThrow threw,
            // endTransaction rolls back the insert.
            this.getWritableDatabase().endTransaction();
        }
    }
}
