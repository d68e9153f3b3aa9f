/*
 * Runs eleven unrelated coroutine bodies from one suspend-lambda class, picked by kind: attaching
 * a lifecycle scope's observer, refreshing catalog download states, fetching an OPDS navigation
 * feed, saving a book, applying a loaded bookshelf, finding the local copy of a catalog book,
 * finishing the reader, reading a cached layout file, checking for an app update, and downloading
 * and installing one. The coroutine runtime calls create to copy the captured pair into a fresh
 * instance, and invoke then runs invokeSuspend once with Unit. No branch of invokeSuspend has a
 * suspension point, so each value is returned directly. Shared state is held elsewhere: a
 * MutableStateFlow of download states updated by compare-and-set, plus monitors on the layout
 * cache and the update manager.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.util.AtomicFile;
import android.widget.Toast;

import app.bookdetail.QBooksFragment;
import app.books.HomeFragment;
import app.reader2.ReaderLayoutCache;
import app.catalog.BookCatalog;
import app.catalog.CatalogType;
import app.catalog.DownloadState;
import app.catalog.InstallerStateStore;
import app.update2.UpdateClient;
import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.R;
import com.caldeno.app.ui.reader.ReaderActivity;
import downloads.DownloadTracker;
import app.library.BookRepository;
import app.update2.InstallLock;
import app.library.model.AudioBook;
import app.library.model.Book;
import app.library.model.QBooksBook;
import app.reader.BookshelfFragment;
import app.reader.ReaderCoroutine;
import settings.SettingsFragment;
import app.update2.UpdateManager;
import app.update2.AvailableUpdate;
import app.update2.Failed;
import app.update2.Incompatible;
import app.update2.InstallFailed;
import app.update2.InstallResult;
import app.update2.InstalledApp;
import app.update2.Manifest;
import app.update2.UpToDate;
import app.update2.Release;
import app.update2.SemanticVersion;
import app.update2.UpdateAvailable;
import app.update2.UpdateConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * This is one coroutine body for eleven tasks chosen by kind. For each task, first and second hold
 * the two values it captured.
 */
public final class AppTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the branch in create, invoke and invokeSuspend. Kinds 0 to 9 have their own cases,
     * and any other value falls to the default case, which is the update install (kind 10).
     */
    public final int kind;
    /**
     * The second captured value. It is final because every kind sets it at construction. For kind
     * 0 it holds the LifecycleCoroutineScopeImpl.
     */
    public final Object second;
    /**
     * Not final, because for kind 0 create stores the coroutine scope here after construction. For
     * the other kinds it holds the first captured value.
     */
    public Object first;

    /**
     * Builds a kind 0 task. first stays null until create copies in the scope that the coroutine
     * runs in.
     */
    public AppTask(LifecycleCoroutineScopeImpl observer, Continuation continuation) {
        super(2, continuation);
        this.kind = 0;
        this.second = observer;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Each launch gets a fresh instance of the same kind. For kind 0 the scope argument is
        // stored in first.
        switch (this.kind) {
            case 0:
                {
                    // The copy gets the new continuation but keeps the same observer, so each
                    // launch shares that observer and gets its own scope.
                    AppTask coroutine = new AppTask((LifecycleCoroutineScopeImpl) this.second, continuation);
                    coroutine.first = scope;
                    return coroutine;
                }
            // The casts check the captured types when each run is created. A first or second of
            // the wrong type throws ClassCastException here, before the body starts.
            case 1:
                return new AppTask((List) this.first, (DownloadTracker) this.second, continuation, 1);
            case 2:
                return new AppTask((BookCatalog) this.first, (String) this.second, continuation, 2);
            case 3:
                return new AppTask((BookshelfFragment) this.first, (Book) this.second, continuation, 3);
            case 4:
                return new AppTask((BookshelfFragment) this.first, (Serializable) this.second, continuation, 4);
            case 5:
                return new AppTask((HomeFragment) this.first, (Book) this.second, continuation, 5);
            case 6:
                return new AppTask((QBooksFragment) this.first, (QBooksBook) this.second, continuation, 6);
            case 7:
                return new AppTask((Ref.ObjectRef) this.first, (ReaderActivity) this.second, continuation, 7);
            case 8:
                return new AppTask((ReaderActivity) this.first, (String) this.second, continuation, 8);
            case 9:
                return new AppTask((SettingsFragment) this.first, (InstalledApp) this.second, continuation, 9);
            default:
                // Any kind not matched above creates a kind 10 copy. A new instance is made even
                // for that kind, so this template instance is never resumed itself.
                return new AppTask((SettingsFragment) this.first, (AvailableUpdate) this.second, continuation, 10);
        }
    }

    /**
     * Receives the scope and completion from the coroutine builder, makes a fresh copy through
     * newRun, and runs its body once with Unit standing in as a successful resume value.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        int kind = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        // Some kinds discard runBody's result and return Unit, while others return what it produced.
        switch (kind) {
            case 0:
                {
                    // Running the copy rather than this instance keeps per-run fields, such as
                    // first for kind 0, apart from the captured template.
                    AppTask coroutine = (AppTask) newRun(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.runBody(unit);
                    return unit;
                }
            case 1:
                {
                    AppTask coroutine = (AppTask) newRun(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.runBody(unit);
                    return unit;
                }
            case 2:
                // Kind 2 returns the navigation feed list, or an empty list for a catalog that is
                // not OPDS.
                return ((AppTask) newRun(coroutineScope, continuation)).runBody(Unit.INSTANCE);
            case 3:
                {
                    AppTask coroutine = (AppTask) newRun(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.runBody(unit);
                    return unit;
                }
            case 4:
                {
                    AppTask coroutine = (AppTask) newRun(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.runBody(unit);
                    return unit;
                }
            case 5:
                {
                    AppTask coroutine = (AppTask) newRun(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.runBody(unit);
                    return unit;
                }
            case 6:
                // Kind 6 returns the matching local Book, or null when the repository has none.
                return ((AppTask) newRun(coroutineScope, continuation)).runBody(Unit.INSTANCE);
            case 7:
                {
                    AppTask coroutine = (AppTask) newRun(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.runBody(unit);
                    return unit;
                }
            case 8:
                // Kind 8 returns the cached layout text, or null when the file is missing, too
                // large, blank or unreadable.
                return ((AppTask) newRun(coroutineScope, continuation)).runBody(Unit.INSTANCE);
            case 9:
                // Kind 9 returns an update-check result object: UpToDate, UpdateAvailable,
                // Incompatible or Failed.
                return ((AppTask) newRun(coroutineScope, continuation)).runBody(Unit.INSTANCE);
            default:
                // Kind 10 returns the InstallResult from the installer, or an InstallFailed built
                // from the error.
                return ((AppTask) newRun(coroutineScope, continuation)).runBody(Unit.INSTANCE);
        }
    }

    /**
     * Holds every body in one switch. Each branch first rethrows a failed resume value through
     * throwOnFailure, then does its work without suspending.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        // Starts at 1 so that an update check where only the remote version parses still offers an
        // update. Only kind 9 uses it.
        int comparison = 1;
        // Loop counter for cancelling the bookshelf's old load jobs in kind 4. It must start at
        // zero.
        int index = 0;
        Integer order = null;
        // Stays null for most paths. Kind 9 sets it to the comparison result, and kind 8 falls
        // back to it, still null, when reading fails.
        Object comparisonResult = null;
        switch (kind) {
            case 0:
                {
                    ResultKt.throwOnFailure(result);
                    CoroutineScope coroutineScope = (CoroutineScope) this.first;
                    LifecycleCoroutineScopeImpl observer = (LifecycleCoroutineScopeImpl) this.second;
                    // The lifecycle is read fresh on each run, so the state check below sees its
                    // current value.
                    Lifecycle lifecycle = observer.getLifecycle$lifecycle_common();
                    // At INITIALIZED or later the observer is added to the lifecycle. Otherwise it
                    // is not added, and the job found under Job.Key in the scope's context, if
                    // any, is cancelled.
                    if (lifecycle.getCurrentState().compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                        lifecycle.addObserver(observer);
                    } else {
                        // The scope's own Job, looked up by key, is what gets cancelled. A scope
                        // without a Job is left alone.
                        Job job = (Job) coroutineScope.getCoroutineContext().get(Job.Key);
                        if (job != null) {
                            job.cancel((java.util.concurrent.CancellationException) null);
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    ResultKt.throwOnFailure(result);
                    // first holds the catalog books to refresh, and second holds the tracker that
                    // owns the repository and the state flow.
                    Iterable books = (List) this.first;
                    DownloadTracker tracker = (DownloadTracker) this.second;
                    BookRepository bookRepository = tracker.repository;
                    for (QBooksBook qBooksBook : (Iterable<QBooksBook>) books) {
                        // The tracker's key identifies this book's entry in the state map. Two
                        // books with the same key write to the same entry, and the later one in
                        // the list wins.
                        String key = tracker.keyFor(qBooksBook);
                        String remoteId = qBooksBook.id;
                        String source = qBooksBook.catalogSource;
                        // A blank catalogSource falls back to the
                        // repository path, so lookups still have a source.
                        if (StringsKt.isBlank(source)) {
                            source = bookRepository.getPath();
                        }
                        // The repository lookup happens once per book, outside the retry loop, so
                        // a lost compareAndSet does not query the repository again.
                        Book book = bookRepository.findBookByRemoteId(remoteId, source);
                        MutableStateFlow states = tracker.downloadStates;
                        Object expected;
                        Map snapshot;
                        // Compare-and-set loop on the shared download state map.
                        do {
                            // The map is never changed in place. Each pass builds a new map and
                            // swaps it in with compareAndSet, so a failed swap re-reads the state and
                            // recomputes the entry.
                            expected = null;
                            // Each pass rereads the flow's current value, so a retry after another
                            // writer's swap starts from that writer's map.
                            Object current = states.getValue();
                            if (current == expected) {
                                current = null;
                            }
                            snapshot = (Map) current;
                            DownloadState existing = (DownloadState) snapshot.get(key);
                            // Entries still running are left as they are, and the same snapshot is
                            // written back.
                            if (existing == null || !existing.running) {
                                DownloadState updated;
                                // A book already in the repository gets state 100 with its id.
                                // Otherwise an existing entry without a bookId is kept, and
                                // anything else is reset to a new state 0.
                                if (book != null) {
                                    // For example, a book stored with id 42 becomes
                                    // DownloadState(100, 42, null, 10), whatever its old entry
                                    // held.
                                    long bookId = book.id;
                                    Long boxedId = bookId;
                                    updated = new DownloadState(100, boxedId, null, 10);
                                } else {
                                    // An entry with a null bookId is kept as it is. This keeps
                                    // state for a book not yet in the repository, while an entry
                                    // that still names a bookId for a book no longer found is
                                    // replaced by a fresh state.
                                    updated = (DownloadState) snapshot.get(key);
                                    if (updated != null) {
                                        if (updated.bookId != null) {
                                            updated = null;
                                        }
                                    } else {
                                        updated = null;
                                    }
                                    if (updated == null) {
                                        updated = new DownloadState(0, null, null, 15);
                                    }
                                }
                                // An empty map becomes a singleton. Otherwise a LinkedHashMap copy
                                // keeps the existing entry order.
                                if (snapshot.isEmpty()) {
                                    snapshot = Collections.singletonMap(key, updated);
                                    Intrinsics.checkNotNullExpressionValue(snapshot, "singletonMap(...)");
                                } else {
                                    // A copy is needed because the old map may still be held by
                                    // readers of the flow. Putting into it directly would change
                                    // their view without compareAndSet.
                                    LinkedHashMap copy = new LinkedHashMap<>(snapshot);
                                    snapshot = copy;
                                    copy.put(key, updated);
                                }
                            }
                            if (current != null) {
                                // If the stored value was the flow's null marker, expected stays that
                                // marker, so the swap is checked against what was actually stored.
                                expected = current;
                            }
                        } while (!states.compareAndSet(expected, snapshot));
                    }
                    // Books are processed one at a time, so each book's entry is committed in its
                    // own swap.
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    ResultKt.throwOnFailure(result);
                    // first is the catalog client and second is an optional feed URL.
                    BookCatalog catalogClient = (BookCatalog) this.first;
                    // Credentials are loaded before the catalog type is detected. Only OPDS
                    // catalogs fetch the author feed, and a null second falls back to the base URL.
                    catalogClient.loadCredentials();
                    return catalogClient.detectCatalogType(false) != CatalogType.OPDS ? CollectionsKt.emptyList() : catalogClient.fetchNavigationFeed(((String) this.second) == null ? catalogClient.getBaseUrl() : ((String) this.second));
                }
            // Kinds 3 and 5 do the same thing for different fragments. Each writes the captured
            // Book back through the application's repository, then returns Unit.
            case 3:
                ResultKt.throwOnFailure(result);
                ((CaldenoApplication) ((BookshelfFragment) this.first).app.getValue()).getBookRepository().updateBook((Book) this.second);
                return Unit.INSTANCE;
            case 4:
                {
                    Unit unit = Unit.INSTANCE;
                    ResultKt.throwOnFailure(result);
                    // second holds the load result that was produced before this body was
                    // launched.
                    BookshelfFragment fragment = (BookshelfFragment) this.first;
                    // A null binding means the view is gone, so the result is dropped.
                    if (fragment.binding != null) {
                        Serializable loadResult = (Serializable) this.second;
                        // loadResult is either a Pair of books and audio books, or the
                        // Throwable of a failed load, shown in the error dialog.
                        if (!(loadResult instanceof Throwable)) {
                            Pair pair = (Pair) loadResult;
                            List books = (List) pair.getFirst();
                            List audioBooks = (List) pair.getSecond();
                            // The new lists are stored on the fragment before applyFilters runs,
                            // so filtering sees the fresh data and not the previous load.
                            fragment.books = books;
                            fragment.audioBooks = audioBooks;
                            // Finds the first audio book whose id equals creationAudioBookId. When
                            // that id is null, no element matches and candidate ends as null. For
                            // example, ids [3, 7] with a creation id of 7 stop on the second
                            // element.
                            Iterator iterator = audioBooks.iterator();
                            Object candidate;
                            long audioBookId;
                            Long creationId;
                            do {
                                if (!iterator.hasNext()) {
                                    candidate = null;
                                    break;
                                }
                                candidate = iterator.next();
                                audioBookId = ((AudioBook) candidate).id;
                                creationId = fragment.creationAudioBookId;
                            } while (creationId == null || audioBookId != creationId.longValue());
                            AudioBook exported = (AudioBook) candidate;
                            if (exported != null) {
                                // Only an audio book that matches the tracked creation id updates
                                // the creation progress display.
                                fragment.updateCreationProgress(exported);
                            }
                            fragment.applyFilters();
                            // Only the first eight books get a ReaderCoroutine job, or every book
                            // when the list has fewer than eight.
                            Iterable firstBooks = CollectionsKt.take(books, 8);
                            // Earlier load jobs are cancelled and cleared before new ones start,
                            // so only the jobs for the latest list stay alive.
                            ArrayList loadJobs = fragment.loadJobs;
                            int size = loadJobs.size();
                            // size is read once before the loop, which is fine because cancelling
                            // a job does not remove it from the list.
                            while (index < size) {
                                Object job = loadJobs.get(index);
                                index++;
                                ((Job) job).cancel((java.util.concurrent.CancellationException) null);
                            }
                            loadJobs.clear();
                            for (Book book : (Iterable<Book>) firstBooks) {
                                // Each job runs in the view lifecycle owner's scope, so these jobs
                                // are cancelled when the fragment's view is destroyed.
                                loadJobs.add(BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReaderCoroutine(fragment, book, null)));
                            }
                        }
                        // For a Throwable result this is the only branch taken, and the lists and
                        // jobs above stay as they were.
                        Throwable error = loadResult instanceof Throwable ? (Throwable) loadResult : null;
                        if (error != null) {
                            // The error text is built by BookshelfFragment.errorMessage and put
                            // into a string resource template before the dialog is shown.
                            String message = fragment.getString(R.string.dialog_load_books_failed, BookshelfFragment.errorMessage(error));
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                            fragment.showErrorDialog(message);
                        }
                    }
                    return unit;
                }
            case 5:
                ResultKt.throwOnFailure(result);
                ((CaldenoApplication) ((HomeFragment) this.first).app.getValue()).getBookRepository().updateBook((Book) this.second);
                return Unit.INSTANCE;
            case 6:
                {
                    ResultKt.throwOnFailure(result);
                    QBooksFragment qBooksFragment = (QBooksFragment) this.first;
                    // The repository is taken from the fragment's application, and its path serves
                    // as the fallback source below.
                    BookRepository bookRepository = qBooksFragment.getApp().getBookRepository();
                    QBooksBook qBooksBook = (QBooksBook) this.second;
                    String remoteId = qBooksBook.id;
                    String source = qBooksBook.catalogSource;
                    // This uses the same blank-source fallback as the download-state refresh. The
                    // result is the matching Book or null.
                    return bookRepository.findBookByRemoteId(remoteId, StringsKt.isBlank(source) ? qBooksFragment.getApp().getBookRepository().getPath() : source);
                }
            case 7:
                {
                    // second is read before throwOnFailure here, unlike the other kinds, and the
                    // result is the same because it is only a field read.
                    Activity readerActivity = (ReaderActivity) this.second;
                    ResultKt.throwOnFailure(result);
                    // The toast is shown only when the ObjectRef's element is set and the activity is still alive.
                    // Finishing is skipped for a destroyed activity.
                    if (((Ref.ObjectRef) this.first).element != null && !readerActivity.isDestroyed()) {
                        // The message is shown with the activity as its context before finish
                        // runs, so the toast is queued while the activity is still alive.
                        Toast.makeText(readerActivity,
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0443\u044e \u043f\u043e\u0437\u0438\u0446\u0438\u044e",
                                Toast.LENGTH_SHORT).show();
                    }
                    if (!readerActivity.isDestroyed()) {
                        // Finishing happens whether or not the toast was shown, so the reader
                        // always closes unless it is already destroyed.
                        readerActivity.finish();
                    }
                    return Unit.INSTANCE;
                }
            case 8:
                {
                    ResultKt.throwOnFailure(result);
                    ReaderActivity readerActivity = (ReaderActivity) this.first;
                    // The cache object serves both as the lookup for file locations and as the
                    // lock for reading.
                    ReaderLayoutCache cache = readerActivity.layoutCache.getValue();
                    String key = (String) this.second;
                    String text;
                    // Reads hold the cache's monitor, so they never interleave with other code
                    // synchronized on the same cache.
                    synchronized (cache) {
                        Object content;
                        done: {
                            Throwable error;
                            failed: {
                                FileInputStream stream;
                                try {
                                    // The key given in second maps to a file through locationFile.
                                    // A failure there or in openRead, such as a missing file, is
                                    // caught and becomes the failure path.
                                    File file = cache.locationFile(key);
                                    // Reading through AtomicFile gives the file's last committed
                                    // contents rather than a half-written one.
                                    stream = new AtomicFile(file).openRead();
                                } catch (Throwable e) {
                                    error = e;
                                    break failed;
                                }
                                boolean blank;
                                complete: {
                                    try {
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        // Reads in 8192-byte chunks into a growing buffer and
                                        // decodes the text only after end of stream, so a
                                        // multi-byte UTF-8 character split across chunks still
                                        // decodes correctly.
                                        byte[] chunk = new byte[8192];
                                        long total = 0L;
                                        while (true) {
                                            int read = stream.read(chunk);
                                            if (read < 0) {
                                                String decoded = buffer.toString(Charsets.UTF_8.name());
                                                content = decoded;
                                                blank = StringsKt.isBlank(decoded);
                                                break complete;
                                            }
                                            total += (long) read;
                                            // Files larger than 5 MiB are not loaded.
                                            if (total > 5242880L) {
                                                break;
                                            }
                                            // Only bytes under the limit are buffered, so the
                                            // buffer never holds more than 5 MiB.
                                            buffer.write(chunk, 0, read);
                                        }
                                    } catch (Throwable e) {
                                        try {
                                            throw e;
                                        } catch (Throwable rethrown) {
                                            try {
                                                // A read error closes the stream with the error
                                                // passed to closeFinally, so a failure in close is
                                                // attached to it as suppressed. The original error
                                                // is then rethrown and recorded as the failure.
                                                CloseableKt.closeFinally(stream, e);
                                                throw rethrown;
                                            } catch (Throwable closeError) {
                                                error = closeError;
                                                break failed;
                                            }
                                        }
                                    }
                                    try {
                                        // This is reached only when the size limit was exceeded.
                                        // The stream is closed and the result is null, with no
                                        // failure recorded.
                                        stream.close();
                                        content = null;
                                        break done;
                                    } catch (Throwable e) {
                                        error = e;
                                        break failed;
                                    }
                                }
                                try {
                                    // Decoded text that is blank is returned as
                                    // null, and the stream is closed either way.
                                    if (blank) {
                                        content = null;
                                    }
                                    // A close failure after a successful read still turns the
                                    // whole read into a failure, even though the text was decoded.
                                    stream.close();
                                    break done;
                                } catch (Throwable e) {
                                    error = e;
                                }
                            }
                            // Open, read and close failures are wrapped here. The Result.Failure check
                            // below then turns any failure into null, so this case returns either
                            // text or null.
                            content = ResultKt.createFailure(error);
                        }
                        // Unwraps the outcome. Text passes through, and a Result.Failure becomes
                        // comparisonResult, which is still null in this branch.
                        text = (String) (!(content instanceof Result.Failure) ? content : comparisonResult);
                    }
                    return text;
                }
            case 9:
                {
                    ResultKt.throwOnFailure(result);
                    SettingsFragment settingsFragment = (SettingsFragment) this.first;
                    // The update manager comes from the fragment's application, and its client
                    // performs the manifest fetch.
                    UpdateManager updateManager = settingsFragment.getApp().getUpdateManager();
                    UpdateConfig config = settingsFragment.updateConfig;
                    InstalledApp installedApp = (InstalledApp) this.second;
                    // Fails with a null check before any network call if the fragment has no
                    // update config.
                    Intrinsics.checkNotNullParameter(config, "config");
                    String packageName = installedApp.packageName;
                    Object checkResult;
                    try {
                        // The fetch runs inside the try, so any Exception from it or from the
                        // checks below becomes a Failed result instead of leaving the coroutine.
                        Manifest manifest = updateManager.client.fetchManifest(config);
                        // A missing manifest is reported as UpToDate with no manifest.
                        if (manifest == null) {
                            checkResult = new UpToDate(null);
                        } else {
                            Release release = manifest.release;
                            String packageKind = release.packageKind;
                            String remotePackage = manifest.androidPackageName;
                            String trimmedPackage;
                            // A null or blank remote package name skips the package check.
                            // Otherwise the trimmed name must equal the installed package exactly.
                            if (remotePackage == null || (trimmedPackage = StringsKt.trim((CharSequence) remotePackage).toString()) == null || StringsKt.isBlank(trimmedPackage)) {
                                trimmedPackage = null;
                            }
                            if (trimmedPackage != null && !trimmedPackage.equals(packageName)) {
                                String message = "Argus \u043e\u0442\u0434\u0430\u0451\u0442 \u043f\u0430\u043a\u0435\u0442 "
                                        + trimmedPackage
                                        + ", \u0430 \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438\u043c\u0435\u0435\u0442 \u043f\u0430\u043a\u0435\u0442 "
                                        + packageName + ".";
                                // An Incompatible result carries a message that names both package
                                // names.
                                checkResult = new Incompatible(message);
                            } else if (!packageKind.equalsIgnoreCase("apk")) {
                                String message = "Argus \u043e\u0442\u0434\u0430\u043b packageKind=" + packageKind
                                        + ", \u0430 updater-kit \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e APK.";
                                checkResult = new Incompatible(message);
                            } else {
                                // The local version is trimmed, and a blank value is treated like
                                // a null one, which leads to the Incompatible result further down.
                                String versionName = installedApp.versionName;
                                if (versionName != null) {
                                    String localVersion = StringsKt.trim((CharSequence) versionName).toString();
                                    if (localVersion != null) {
                                        if (StringsKt.isBlank(localVersion)) {
                                            localVersion = null;
                                        }
                                        if (localVersion != null) {
                                            // Semantic comparison when both versions parse, text comparison otherwise.
                                            String remoteVersion = release.cleanVersion();
                                            SemanticVersion remote = SemanticVersion.parse(remoteVersion);
                                            SemanticVersion local = SemanticVersion.parse(localVersion);
                                            // If both versions parse, compareWith decides. If only
                                            // the local version parses, comparison becomes -1 and
                                            // no update is offered. If only the remote version
                                            // parses, comparison keeps its initial 1 and an update
                                            // is offered.
                                            if (remote != null && local != null) {
                                                comparison = remote.compareWith(local);
                                            } else if (remote == null) {
                                                // Neither version parses, so they are compared as
                                                // text, with a null remote treated as "". For
                                                // example, "1.10" against "1.9" compares '1' with
                                                // '9', gives a negative result, and offers no
                                                // update.
                                                comparison = local != null ? -1 : (remoteVersion == null ? "" : remoteVersion).compareToIgnoreCase(localVersion);
                                            }
                                            // order and comparisonResult are set together, so a
                                            // non-null comparisonResult means order is safe to
                                            // unbox below.
                                            order = comparison;
                                            comparisonResult = order;
                                        }
                                    }
                                }
                                // comparisonResult stays null when the local versionName is null
                                // or blank, and that case is reported as Incompatible. Only a
                                // positive comparison offers an update; zero or negative gives
                                // UpToDate with the manifest.
                                if (comparisonResult != null) {
                                    if (order.intValue() <= 0) {
                                        checkResult = new UpToDate(manifest);
                                    } else {
                                        // The update keeps the config, the installed app and the
                                        // manifest, so the install step can later find its
                                        // download target and version details.
                                        AvailableUpdate availableUpdate = new AvailableUpdate(config, installedApp, manifest);
                                        checkResult = new UpdateAvailable(availableUpdate);
                                    }
                                } else {
                                    checkResult = new Incompatible("Argus \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u043b \u0441\u0432\u0435\u0434\u0435\u043d\u0438\u044f, \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 \u0434\u043b\u044f \u0441\u0440\u0430\u0432\u043d\u0435\u043d\u0438\u044f \u0432\u0435\u0440\u0441\u0438\u0439.");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception's own message is used when present. Otherwise a fixed
                        // fallback text is used, and Failed keeps the exception alongside it.
                        String message = e.getMessage();
                        String text = message == null
                                ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0430\u043b\u0438\u0447\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0432 Argus."
                                : message;
                        checkResult = new Failed(text, e);
                    }
                    return checkResult;
                }
            default:
                {
                    ResultKt.throwOnFailure(result);
                    // first is the settings fragment, used only to reach the application's update
                    // manager, and second is the chosen update.
                    UpdateManager updateManager = ((SettingsFragment) this.first).getApp().getUpdateManager();
                    AvailableUpdate availableUpdate = (AvailableUpdate) this.second;
                    InstallResult installResult;
                    // Synchronizing on updateManager keeps one download-and-install at a time
                    // among callers using this monitor.
                    synchronized (updateManager) {
                        Intrinsics.checkNotNullParameter(availableUpdate, "update");
                        // The download target comes from the update manager and is computed before
                        // any download starts.
                        File file = updateManager.downloadTarget(availableUpdate);
                        Object lock;
                        finished: {
                            reported: {
                                try {
                                    try {
                                        // The install runs only if the download returns normally.
                                        // A download exception skips it and goes to the failure
                                        // handling.
                                        UpdateClient.download(file, availableUpdate);
                                        installResult = updateManager.installer.install(file, availableUpdate);
                                    } catch (Exception e) {
                                        String message = e.getMessage();
                                        String text = message == null
                                                ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u0438\u043b\u0438 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f."
                                                : message;
                                        InstallerStateStore stateStore = updateManager.stateStore;
                                        String installedPackage = availableUpdate.installedApp.packageName;
                                        Release release = availableUpdate.manifest.release;
                                        // Before reporting, the failure is saved to the installer
                                        // state store as "failed", together with the package name,
                                        // release version, resolved version code and message.
                                        InstallerStateStore.saveInstallerState(stateStore, "failed", installedPackage, release.version, release.resolveVersionCode(), text);
                                        installResult = new InstallFailed(text);
                                        break reported;
                                    }
                                } catch (Throwable e) {
                                    // A Throwable that is not an Exception, or one thrown while
                                    // saving the failed state, releases the lock before
                                    // propagating, since the normal release below is skipped on
                                    // that path.
                                    updateManager.lock.release();
                                    throw e;
                                }
                                // Both the success and the reported-failure paths pick the same
                                // lock and release it right after, so every exit from the install
                                // attempt releases it.
                                lock = updateManager.lock;
                                break finished;
                            }
                            lock = updateManager.lock;
                        }
                        ((InstallLock) lock).release();
                    }
                    // The result is returned after the monitor and lock are released, so the
                    // caller receives it with neither held.
                    return installResult;
                }
        }
    }

    /**
     * Goes through create, so each run gets a new instance of the same kind that holds the
     * captured values.
     */
    private Continuation newRun(Object scope, Continuation continuation) {
        return create(scope, continuation);
    }

    /**
     * Calls invokeSuspend directly, because no branch suspends and so no resume through the
     * continuation is needed.
     */
    private Object runBody(Object result) {
        return invokeSuspend(result);
    }

    /** A task for a launch or withContext block; create() gives each run its own instance. */
    public AppTask(Object first, Object second, int kind) {
        // Passes a null continuation. This template is meant only to be copied by create, which
        // supplies the real continuation.
        this(first, second, null, kind);
    }

    /**
     * kind selects the task, and first and second must match the types cast in create() for that kind.
     */
    public AppTask(Object first, Object second, Continuation continuation, int kind) {
        // The arity of 2 matches the Function2 signature that invoke takes, namely the scope and
        // the completion.
        super(2, continuation);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
