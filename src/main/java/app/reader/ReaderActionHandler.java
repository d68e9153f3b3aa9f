/*
 * Routes one argument to a screen action, with kind choosing the branch and the type the receiver
 * is cast to. Kinds 0 to 3 use a BookshelfFragment, 4 and 5 a HomeFragment, 6 and 7 a
 * QBooksFragment, and 8, 9 and every other value a ReaderActivity. Kind 8 dispatches the reader's
 * ReaderAction events, updating the activity's progress, chapter list, selection panel, brightness
 * preferences, layout cache and error state. Kind 9 and the default branch launch a
 * ReaderBookCoroutine that stores a bookmark or a note for the open book. If a kind is paired with
 * the wrong receiver type, the cast throws ClassCastException.
 */
package app.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import kotlin.ResultKt;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;
import com.caldeno.app.ui.qbooks.BookDetailActivity;
import com.caldeno.app.ui.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import app.bookdetail.QBooksFragment;
import app.books.HomeFragment;
import app.catalog.CatalogFunction;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;
import app.reader.databinding.SettingsViews;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.jvm.functions.Function1;
import app.library.model.AudioBook;
import app.library.model.Book;
import app.library.model.Note;
import app.library.model.QBooksBook;
import app.library.model.ReaderChapterItem;
import app.library.model.ReadingBookmark;
import app.reader2.BookReady;
import app.reader2.BrightnessDelta;
import app.reader2.ExternalLink;
import app.reader2.NoopAction;
import app.reader2.OpeningAction;
import app.reader2.PaginationCache;
import app.reader2.Progress;
import app.reader2.ReaderAction;
import app.reader2.ReaderError;
import app.reader2.ReaderPosition;
import app.reader2.ReaderPreferences;
import app.reader2.ReaderSaveCoroutine;
import app.reader2.ReaderSelection;
import app.reader2.ReaderTocEntry;
import app.reader2.ReaderWebController;
import app.reader2.SearchState;
import app.reader2.SelectionChanged;
import app.reader2.TocState;
import app.reader2.ToggleControlsAction;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderActionHandler extends FunctionReferenceImpl implements Function1 {
    /**
     * 0 opens a book in the reader, 1 handles an audio book tap, 2 asks to delete a book, 3, 4 and
     * 6 open book details, 5 opens the reader from home, 7 launches a book action, 8 handles
     * reader events, 9 saves a bookmark, and any other value saves a note.
     */
    public final int kind;

    public ReaderActionHandler(int arity, Object receiver, Class owner, String name, String descriptor, int flags, int implFlags, int kind) {
        super(arity, receiver, owner, name, descriptor, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                Book book = (Book) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                BookshelfFragment bookshelfFragment = (BookshelfFragment) this.receiver;
                // The reader receives the book through the "book_id" extra, holding the book's id.
                bookshelfFragment.startActivity(new Intent(bookshelfFragment.requireContext(), ReaderActivity.class).putExtra("book_id", book.id));
                return Unit.INSTANCE;
            }
            case 1: {
                AudioBook audioBook = (AudioBook) obj;
                Intrinsics.checkNotNullParameter(audioBook, "p0");
                BookshelfFragment bookshelfFragment = (BookshelfFragment) this.receiver;
                // Branches on the enum ordinal, so reordering the audio book status constants
                // changes what each status does. Ordinals 0 and 1 call showCreationProgress, 2
                // opens the player, and 3 and 4 show the retry dialog. Any other ordinal throws.
                switch (audioBook.status.ordinal()) {
                    case 0:
                    case 1:
                        bookshelfFragment.showCreationProgress(audioBook);
                        break;
                    case 2: {
                        Context context = bookshelfFragment.requireContext();
                        long audioBookId = audioBook.id;
                        Intent intent = new Intent(context, AudioBookPlayerActivity.class).putExtra("audio_book_id", audioBookId);
                        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                        bookshelfFragment.startActivity(intent);
                        break;
                    }
                    case 3:
                    case 4: {
                        // Failed or cancelled creation shows a dialog that only offers a retry,
                        // with no negative button.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(bookshelfFragment.requireContext());
                        builder.setTitle("Аудиокнига не создана");
                        String message = audioBook.errorMessage;
                        // A null errorMessage falls back to the cancelled-creation text.
                        if (message == null) {
                            message = "Создание было отменено. Можно запустить его повторно.";
                        }
                        builder.setMessage(message);
                        // Listener mode 0 restarts creation for this audio book.
                        BookDialogClickListener listener = new BookDialogClickListener(bookshelfFragment, audioBook, 0);
                        builder.setPositiveButton("Создать снова", listener);
                        builder.show();
                        break;
                    }
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Book book = (Book) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                ((BookshelfFragment) this.receiver).confirmDeleteBook(book);
                return Unit.INSTANCE;
            }
            case 3: {
                QBooksBook book = (QBooksBook) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                BookshelfFragment bookshelfFragment = (BookshelfFragment) this.receiver;
                bookshelfFragment.startActivity(BookDetailActivity.createIntent(bookshelfFragment.requireContext(), book));
                return Unit.INSTANCE;
            }
            case 4: {
                QBooksBook book = (QBooksBook) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                HomeFragment homeFragment = (HomeFragment) this.receiver;
                homeFragment.startActivity(BookDetailActivity.createIntent(homeFragment.requireContext(), book));
                return Unit.INSTANCE;
            }
            case 5: {
                Book book = (Book) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                HomeFragment homeFragment = (HomeFragment) this.receiver;
                homeFragment.startActivity(new Intent(homeFragment.requireContext(), ReaderActivity.class).putExtra("book_id", book.id));
                return Unit.INSTANCE;
            }
            case 6: {
                QBooksBook book = (QBooksBook) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                QBooksFragment qBooksFragment = (QBooksFragment) this.receiver;
                qBooksFragment.startActivity(BookDetailActivity.createIntent(qBooksFragment.requireContext(), book));
                return Unit.INSTANCE;
            }
            case 7: {
                QBooksBook book = (QBooksBook) obj;
                Intrinsics.checkNotNullParameter(book, "p0");
                QBooksFragment qBooksFragment = (QBooksFragment) this.receiver;
                // The coroutine runs in the view lifecycle scope, so it is cancelled when the
                // fragment's view is destroyed; BookActionCoroutine is given mode 4.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(qBooksFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BookActionCoroutine(qBooksFragment, book, 4));
                return Unit.INSTANCE;
            }
            case 8: {
                ReaderAction action = (ReaderAction) obj;
                Intrinsics.checkNotNullParameter(action, "p0");
                ReaderActivity readerActivity = (ReaderActivity) this.receiver;
                // While the activity is finishing, every action is ignored.
                if (!readerActivity.isFinishing()) {
                    if (action.equals(OpeningAction.INSTANCE)) {
                        SettingsViews settingsViews = readerActivity.binding;
                        if (settingsViews == null) {
                            // Touching binding before it is assigned throws
                            // UninitializedPropertyAccessException, as lateinit does.
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        settingsViews.openingText.setText("Открываю книгу…");
                    } else if (action.equals(ToggleControlsAction.INSTANCE)) {
                        readerActivity.toggleControls();
                    } else if (!action.equals(NoopAction.INSTANCE)) {
                        if (action instanceof BookReady) {
                            readerActivity.isContentReady = true;
                            int totalPages = ((BookReady) action).totalPages;
                            // A page count of 1 or less keeps the stored total. For example,
                            // BookReady with 240 pages sets totalPages to 240 and keeps every
                            // other field, while BookReady with 1 page leaves the position
                            // untouched.
                            if (totalPages > 1) {
                                ReaderPosition readerPosition = readerActivity.progress;
                                ReaderPosition updated = new ReaderPosition(readerPosition.progress, readerPosition.locator, readerPosition.chapter, readerPosition.currentPage, totalPages, readerPosition.chapterCurrentPage, readerPosition.chapterTotalPages);
                                readerActivity.progress = updated;
                            }
                            // Progress is saved and the loading view hidden before the UI update,
                            // and webController must be set by now for the highlight push.
                            readerActivity.persistProgress();
                            SettingsViews settingsViews = readerActivity.binding;
                            if (settingsViews == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            settingsViews.loadingView.setVisibility(View.GONE);
                            readerActivity.updateProgressUi();
                            ReaderWebController readerWebController = readerActivity.webController;
                            if (readerWebController == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webController");
                                throw null;
                            }
                            // Saved quotes are sent to the page once the content is ready.
                            readerWebController.pushHighlights(readerActivity.quotes);
                        } else if (action instanceof Progress) {
                            String locator;
                            String chapter;
                            // Only locator and chapter fall back to the current values when the
                            // event leaves them null; progress and all four page numbers always
                            // come from the event.
                            ReaderPosition position = new ReaderPosition(((Progress) action).progress, (locator = ((Progress) action).locator) == null ? readerActivity.progress.locator : locator, (chapter = ((Progress) action).chapter) == null ? readerActivity.progress.chapter : chapter, ((Progress) action).currentPage, ((Progress) action).totalPages, ((Progress) action).chapterCurrentPage, ((Progress) action).chapterTotalPages);
                            readerActivity.progress = position;
                            readerActivity.persistProgress();
                            readerActivity.updateProgressUi();
                            readerActivity.refreshChapterMarks();
                            // Besides the immediate persistProgress, a delayed save is also
                            // scheduled, with false passed.
                            readerActivity.scheduleProgressSave(false);
                        } else if (action instanceof TocState) {
                            Iterable entries = ((TocState) action).chapters;
                            // The capacity is the collection size when known, or 10 otherwise.
                            ArrayList chapterItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
                            int index = 0;
                            for (Object item : entries) {
                                int next = index + 1;
                                // The index turns negative only after it passes Integer.MAX_VALUE,
                                // and that case throws instead of storing a negative index.
                                if (index < 0) {
                                    CollectionsKt.throwIndexOverflow();
                                    throw null;
                                }
                                ReaderTocEntry readerTocEntry = (ReaderTocEntry) item;
                                // Chapter indexes count from 0 in TOC order.
                                chapterItems.add(new ReaderChapterItem(index, readerTocEntry.label, readerTocEntry.href));
                                index = next;
                            }
                            readerActivity.chapters = chapterItems;
                            readerActivity.refreshChapterMarks();
                            readerActivity.refreshLists();
                        } else if (action instanceof SelectionChanged) {
                            ReaderSelection readerSelection = ((SelectionChanged) action).selection;
                            ReaderSelection activeSelection;
                            if (readerSelection != null) {
                                ReaderPosition readerPosition = readerActivity.progress;
                                double progress = readerPosition.progress;
                                int currentPage = readerPosition.currentPage;
                                int totalPages = readerPosition.totalPages;
                                String chapter = readerPosition.chapter;
                                String text = readerSelection.text;
                                String locator = readerSelection.locator;
                                Intrinsics.checkNotNullParameter(text, "text");
                                // Text and locator come from the event, while progress, page
                                // numbers and chapter come from the current reader position, so
                                // the stored selection records where the reader was.
                                activeSelection = new ReaderSelection(text, locator, progress, currentPage, totalPages, chapter);
                            } else {
                                activeSelection = null;
                            }
                            readerActivity.activeSelection = activeSelection;
                            // A null selection only hides the panel; the highlight colour and hint
                            // are left as they are.
                            if (activeSelection == null) {
                                SettingsViews settingsViews = readerActivity.binding;
                                if (settingsViews == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                                settingsViews.selectionPanel.setVisibility(View.GONE);
                            } else {
                                // The colour is cleared before updateHighlightSelection, so a new
                                // selection starts with none chosen.
                                readerActivity.highlightColor = null;
                                readerActivity.updateHighlightSelection();
                                SettingsViews panelViews = readerActivity.binding;
                                if (panelViews == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                                panelViews.selectionPanel.setVisibility(View.VISIBLE);
                                SettingsViews hintViews = readerActivity.binding;
                                if (hintViews == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                                // The hint is hidden while the selection panel is open, and the
                                // system bars are updated to match.
                                hintViews.hintView.setVisibility(View.GONE);
                                readerActivity.updateSystemBars();
                            }
                        } else if (action instanceof ExternalLink) {
                            Object parsed;
                            String url = ((ExternalLink) action).url;
                            try {
                                // A parse failure is caught as a Result failure and turned into
                                // null, so the link is ignored without a message.
                                parsed = Uri.parse(url);
                            } catch (Throwable error) {
                                parsed = ResultKt.createFailure(error);
                            }
                            Uri uri = parsed instanceof Result.Failure ? null : (Uri) parsed;
                            if (uri != null) {
                                String scheme = uri.getScheme();
                                String lowerScheme;
                                if (scheme != null) {
                                    // Locale.ROOT keeps the lowercasing independent of the device
                                    // language, so "HTTPS" matches https.
                                    lowerScheme = scheme.toLowerCase(Locale.ROOT);
                                    Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
                                } else {
                                    lowerScheme = null;
                                }
                                if (lowerScheme != null) {
                                    // Only web and mail links are opened
                                    Intent intent;
                                    // Each hash case is confirmed with equals, so a different
                                    // scheme with the same hash still returns without opening
                                    // anything, as does a link with no scheme.
                                    switch (lowerScheme.hashCode()) {
                                        case 3213448:
                                            if (!lowerScheme.equals("http")) {
                                                return Unit.INSTANCE;
                                            }
                                            intent = new Intent(Intent.ACTION_VIEW, uri);
                                            break;
                                        case 99617003:
                                            if (!lowerScheme.equals("https")) {
                                                return Unit.INSTANCE;
                                            }
                                            intent = new Intent(Intent.ACTION_VIEW, uri);
                                            break;
                                        case -1081572750:
                                            if (!lowerScheme.equals("mailto")) {
                                                return Unit.INSTANCE;
                                            }
                                            // mailto links open a compose screen through
                                            // ACTION_SENDTO, and web links through ACTION_VIEW.
                                            intent = new Intent(Intent.ACTION_SENDTO, uri);
                                            break;
                                        default:
                                            return Unit.INSTANCE;
                                    }
                                    Object started;
                                    try {
                                        readerActivity.startActivity(intent);
                                        started = Unit.INSTANCE;
                                    } catch (Throwable error) {
                                        started = ResultKt.createFailure(error);
                                    }
                                    // Any failure to start the activity, such as no app to handle
                                    // it, only shows a short toast.
                                    if (started instanceof Result.Failure) {
                                        Toast.makeText(readerActivity, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else if (action instanceof BrightnessDelta) {
                            ReaderPreferences readerPreferences = readerActivity.preferences;
                            // The brightness change applies only when the gesture is enabled and
                            // the app is not following system brightness; it is passed to
                            // updatePreferences as a CatalogFunction with mode 2.
                            if (readerPreferences.brightnessGesture && !readerPreferences.systemBrightness) {
                                readerActivity.updatePreferences(new CatalogFunction(2, action));
                            }
                        } else if (action instanceof PaginationCache) {
                            String cacheKey = readerActivity.layoutCacheKey;
                            // The pagination cache is written on the IO dispatcher and only when a
                            // layout cache key is set; otherwise the event is dropped.
                            if (cacheKey != null) {
                                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(readerActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ReaderSaveCoroutine(readerActivity, cacheKey, action, null));
                            }
                        } else if (action instanceof ReaderError) {
                            // Once content is ready, errors from stages outside fatalErrorStages
                            // only show a toast and keep the book open. Errors before readiness,
                            // or from listed stages, switch the activity to the error state and
                            // clear the ready flag.
                            if (readerActivity.isContentReady) {
                                Set fatalStages = ReaderActivity.fatalErrorStages;
                                ReaderError readerError = (ReaderError) action;
                                if (!fatalStages.contains(readerError.stage)) {
                                    Toast.makeText(readerActivity, readerError.message, Toast.LENGTH_SHORT).show();
                                    return Unit.INSTANCE;
                                }
                            }
                            // A fatal error clears the ready flag, so later errors also show the
                            // error state until BookReady sets the flag again.
                            readerActivity.isContentReady = false;
                            readerActivity.showErrorState(((ReaderError) action).message, ((ReaderError) action).recoverable);
                        } else if (!(action instanceof SearchState)) {
                            throw new NoWhenBranchMatchedException();
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 9: {
                ReadingBookmark bookmark = (ReadingBookmark) obj;
                Intrinsics.checkNotNullParameter(bookmark, "p0");
                ReaderActivity readerActivity = (ReaderActivity) this.receiver;
                Book book = readerActivity.currentBook;
                // With no book open, the bookmark is dropped; otherwise ReaderBookCoroutine stores
                // it with mode 1 and the book's id.
                if (book != null) {
                    long bookId = book.id;
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(readerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReaderBookCoroutine(readerActivity, bookmark, bookId, null, 1));
                }
                return Unit.INSTANCE;
            }
            default: {
                Note note = (Note) obj;
                Intrinsics.checkNotNullParameter(note, "p0");
                ReaderActivity readerActivity = (ReaderActivity) this.receiver;
                Book book = readerActivity.currentBook;
                // As with bookmarks, a note is dropped when no book is open, and mode 2 saves it
                // against the current book's id.
                if (book != null) {
                    long bookId = book.id;
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(readerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReaderBookCoroutine(readerActivity, note, bookId, null, 2));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
