/*
 * Runs one of three suspendable jobs, chosen by kind. Kind 0 downloads a catalog book into a
 * directory as a .part file with progress reports. Kind 1 saves catalog connection settings and
 * checks that the server offers a supported catalog. Kind 2 stores a reading note for a text
 * selection and returns the book's notes. The generic fields hold different values per kind, so
 * create rebuilds a correctly typed instance before each run, and invokeSuspend finishes the job
 * in one pass with no suspension point. Kinds 0 and 1 turn caught errors into a Failure built by
 * BookCatalog.describeError.
 */
package app.catalog;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import app.library.BookRepository;
import app.library.model.Book;
import app.library.model.QBooksBook;
import app.reader2.ReaderSelection;
import kotlin.text.StringsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Result;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import com.caldeno.app.ui.reader.ReaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;

public final class CatalogJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the coroutine scope for kinds 0 and 1 but the ReaderActivity for kind 2, which is why
     * it is not final.
     */
    public Object scope;
    public final Object owner;
    public final Object book;
    public final Object target;
    public final Object extra;
    public final int kind;

    /**
     * Kind 2 constructor. The activity goes into scope, the book into owner and the selection into
     * book, and invokeSuspend reads them back from those fields.
     */
    public CatalogJob(ReaderActivity activity, Book book, String noteText, String noteKind, Continuation continuation, ReaderSelection location) {
        super(2, continuation);
        this.scope = activity;
        this.owner = book;
        this.book = location;
        this.target = noteText;
        this.extra = noteKind;
        this.kind = 2;
    }

    /**
     * Constructor for kinds 0 and 1. For kind 0, book is the QBooksBook, target the directory and
     * extra the progress listener. For kind 1, they are the URL, login and password.
     */
    public CatalogJob(BookCatalog catalog, Serializable book, Object target, Object extra, Continuation continuation, int kind) {
        super(2, continuation);
        this.owner = catalog;
        this.book = book;
        this.target = target;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.kind) {
            case 0:
                CatalogJob download = new CatalogJob((BookCatalog) this.owner, (QBooksBook) this.book, (File) this.target, (Function1) this.extra, continuation, 0);
                download.scope = value;
                return download;
            case 1:
                CatalogJob check = new CatalogJob((BookCatalog) this.owner, (String) this.book, (String) this.target, (String) this.extra, continuation, 1);
                check.scope = value;
                return check;
            case 2:
            // Kind 2 keeps the activity in scope, so the scope value passed in here is not stored.
            default:
                return new CatalogJob((ReaderActivity) this.scope, (Book) this.owner, (String) this.target, (String) this.extra, continuation, (ReaderSelection) this.book);
        }
    }

    @Override
    public final Object invoke(Object scopeObj, Object completion) {
        int kind = this.kind;
        CoroutineScope scope = (CoroutineScope) scopeObj;
        Continuation continuation = (Continuation) completion;
        // All branches do the same thing: build a fresh job through create and run it once with
        // Unit. The value of that single run is the job's result.
        switch (kind) {
            case 0:
                return ((CatalogJob) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((CatalogJob) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((CatalogJob) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0: {
                // Rethrows if the job was resumed with a failed Result.
                ResultKt.throwOnFailure(result);
                BookCatalog catalog = (BookCatalog) this.owner;
                QBooksBook catalogBook = (QBooksBook) this.book;
                File directory = (File) this.target;
                Function1 progressListener = (Function1) this.extra;
                File partFile = null;
                Object outcome;
                try {
                    catalog.loadCredentials();
                    // A book that remembers a non-blank source catalog can only be downloaded
                    // while that same catalog URL is configured. The page loader stamps that
                    // source on every listed book.
                    if (!StringsKt.isBlank(catalogBook.catalogSource) && !Intrinsics.areEqual(catalogBook.catalogSource, catalog.getCatalogUrl())) {
                        throw new IllegalStateException("Каталог изменился. Откройте книгу в исходном каталоге.");
                    }
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    String format = catalogBook.format;
                    // A blank format falls back to epub. The extension is lowercased with
                    // Locale.US so the file name does not depend on the device language.
                    String extension = StringsKt.isBlank(format) ? "epub" : format;
                    String lowerExtension = extension.toLowerCase(Locale.US);
                    // The download goes to a temporary ".part" file first
                    partFile = new File(directory, UUID.randomUUID() + "." + lowerExtension + ".part");
                    HttpURLConnection connection = catalog.openFollowingRedirects(catalogBook.downloadUrl);
                    try {
                        int responseCode = connection.getResponseCode();
                        // A non-2xx status returns a Failure at once. The finally block still
                        // disconnects, and no file has been opened yet, so nothing needs deleting.
                        if (responseCode < 200 || responseCode >= 300) {
                            return new Failure(BookCatalog.httpErrorMessage(connection.getResponseCode()), null);
                        }
                        long contentLength = connection.getContentLengthLong();
                        InputStream input = connection.getInputStream();
                        try {
                            FileOutputStream output = new FileOutputStream(partFile);
                            try {
                                byte[] buffer = new byte[8192];
                                long copied = 0L;
                                while (true) {
                                    // Checked before every read, so cancelling the job throws
                                    // CancellationException mid-copy, and the outer catch then
                                    // deletes the partial file.
                                    JobKt.ensureActive(getContext());
                                    int read = input.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                    copied += (long) read;
                                    // Progress is sent only when the server gave a length. With -1
                                    // (unknown), the listener hears only the final 100.
                                    if (contentLength > 0L) {
                                        // Example: 4096 of 16384 bytes gives 100 * 4096 / 16384 =
                                        // 25. The long multiply avoids int overflow, and coerceIn
                                        // caps a body longer than announced at 100.
                                        int percent = RangesKt.coerceIn((int) (100 * copied / contentLength), 0, 100);
                                        progressListener.invoke(Integer.valueOf(percent));
                                    }
                                }
                            } catch (Throwable e) {
                                // closeFinally closes the stream while keeping the original
                                // exception as the one thrown.
                                CloseableKt.closeFinally(output, e);
                                throw e;
                            }
                            output.close();
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(input, e);
                            throw e;
                        }
                        input.close();
                    } finally {
                        connection.disconnect();
                    }
                    // A zero-byte download counts as an error, so an empty book is never handed
                    // back.
                    if (partFile.length() <= 0L) {
                        throw new IllegalArgumentException("Каталог вернул пустой файл книги.");
                    }
                    progressListener.invoke(Integer.valueOf(100));
                    // Success carries the .part file itself; it is not renamed here.
                    outcome = new Success(partFile);
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                // Only throwables caught above reach this block; the bad-status Failure was
                // already returned.
                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (error != null) {
                    if (partFile != null && partFile.exists()) {
                        partFile.delete();
                    }
                    // Cancellation is rethrown after cleanup, so the coroutine ends cancelled
                    // instead of reporting a download error.
                    if (error instanceof CancellationException) {
                        throw (CancellationException) error;
                    }
                    outcome = new Failure(BookCatalog.describeError(catalog, "Не удалось скачать книгу.", error), error);
                }
                return outcome;
            }
            case 1: {
                ResultKt.throwOnFailure(result);
                BookCatalog catalog = (BookCatalog) this.owner;
                String url = (String) this.book;
                String login = (String) this.target;
                String password = (String) this.extra;
                Object outcome;
                try {
                    // Settings are saved first, then detectCatalogType(true) probes the server.
                    // The save is not undone if the probe fails.
                    catalog.saveConnection(url, login, password);
                    int ordinal = catalog.detectCatalogType(true).ordinal();
                    // Ordinal 0 means the server answered but offers no supported catalog, which
                    // gives a Failure without a cause. Ordinals 1 and 2 succeed. Any other ordinal
                    // throws, and the catch below turns that into a Failure.
                    if (ordinal != 0) {
                        if (ordinal != 1 && ordinal != 2) {
                            throw new NoWhenBranchMatchedException();
                        }
                        outcome = new Success(Unit.INSTANCE);
                    } else {
                        outcome = new Failure("Сервер доступен, но не вернул поддерживаемый книжный каталог.", null);
                    }
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                // Any caught throwable becomes a Failure with the connection message from
                // describeError. A Success, or the unsupported-catalog Failure, is returned as is.
                return error != null
                        ? new Failure(BookCatalog.describeError(catalog, "Не удалось подключиться к каталогу.", error), error)
                        : outcome;
            }
            default: {
                ResultKt.throwOnFailure(result);
                ReaderActivity activity = (ReaderActivity) this.scope;
                BookRepository repository = activity.getServices().getBookRepository();
                Book currentBook = (Book) this.owner;
                long bookId = currentBook.id;
                ReaderSelection selection = (ReaderSelection) this.book;
                String locator = selection.locator;
                double progress = selection.progress;
                int currentPage = selection.currentPage;
                int totalPages = selection.totalPages;
                String chapterTitle = selection.chapter;
                String selectedText = selection.text;
                String noteText = (String) this.target;
                // The highlight color is read from the activity when the job runs, not when it was
                // created.
                String highlightColor = activity.highlightColor;
                String noteKind = (String) this.extra;
                // Creation time in milliseconds since the epoch.
                long createdAt = System.currentTimeMillis();
                SQLiteOpenHelper helper = (DatabaseHelper) repository.database;
                ContentValues values = new ContentValues();
                values.put("book_id", Long.valueOf(bookId));
                // The selection's locator is stored in the cfi column.
                values.put("cfi", locator);
                values.put("progress", Double.valueOf(progress));
                values.put("current_page", Integer.valueOf(currentPage));
                values.put("total_pages", Integer.valueOf(totalPages));
                values.put("chapter_title", chapterTitle);
                values.put("selected_text", selectedText);
                values.put("note_text", noteText);
                values.put("created_at", Long.valueOf(createdAt));
                values.put("highlight_color", highlightColor);
                values.put("kind", noteKind);
                // insertOrThrow raises an SQLException on a failed insert. Nothing here catches
                // it, so the job ends with that exception.
                helper.getWritableDatabase().insertOrThrow("reading_notes", null, values);
                // Returns the book's notes, read after the insert.
                return activity.getServices().getBookRepository().getNotes(currentBook.id);
            }
        }
    }
}
