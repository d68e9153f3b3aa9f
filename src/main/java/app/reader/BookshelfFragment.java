/*
 * Runs the library home screen: it builds the shelf views by hand, loads books and audio books in
 * a coroutine, and narrows them by search text and a LibraryFilter before handing them to
 * BookShelfAdapter. applyFilters turns books, audioBooks and filter into filteredBooks,
 * filteredAudioBooks and selectedBook, and from them sets which of the empty, search-empty, shelf
 * and continue-reading views are visible. Audio-book creation is shown in one tracked dialog that
 * showCreationProgress opens and updateCreationProgress rewrites for each AudioBook state it is
 * given. A receiver for the audiobook progress action is registered in onStart and removed in
 * onStop. The binding exists only between onCreateView and onDestroyView, and onDestroyView
 * dismisses the dialog and cancels the load jobs before clearing it.
 */
package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldeno.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import app.common.AuthorityUtils;
import app.common.NoArgActionReference;
import app.common.SearchTextWatcher;
import com.caldeno.app.ui.main.MainActivity;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import app.reader.databinding.FragmentBookshelfBinding;
import app.share.ViewCompatUtils;
import app.di.ApplicationProvider;

import androidx.activity.result.contract.ActivityResultContracts;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CoroutineStart;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every view lookup in this class goes through the binding field, so any method that reads it
 * without a null check may only run while the view exists.
 */
public final class BookshelfFragment extends Fragment {
    /**
     * Set at the end of onCreateView and cleared at the very end of onDestroyView; null whenever
     * no view exists.
     */
    public FragmentBookshelfBinding binding;
    /**
     * LazyKt.lazy defers building the value until its first access, not when the fragment is
     * constructed.
     */
    public final Lazy app = LazyKt.lazy(new ApplicationProvider(this, 2));
    /**
     * Full list of local books that applyFilters reads from; it starts empty, so a first
     * applyFilters shows the empty-library card.
     */
    public List books = CollectionsKt.emptyList();
    /**
     * Subset of books that passes the current query and filter, rebuilt on every applyFilters call
     * and read back as a List.
     */
    public Object filteredBooks = CollectionsKt.emptyList();
    /**
     * Book shown in the continue-reading card, or null when the card is hidden; applyFilters
     * chooses it.
     */
    public Book selectedBook;
    /**
     * Full list of audio books; confirmCreateAudioBook also searches it for one made from a given
     * book.
     */
    public List audioBooks = CollectionsKt.emptyList();
    public Object filteredAudioBooks = CollectionsKt.emptyList();
    /**
     * Most recent loadBooks coroutine; it is kept so the next load or onDestroyView can cancel it.
     */
    public Job loadJob;
    /**
     * Further jobs that onDestroyView cancels together with loadJob.
     */
    public final ArrayList loadJobs = new ArrayList();
    public BookShelfAdapter booksAdapter;
    public ItemListAdapter qBooksShelfAdapter;
    /**
     * Written to the saved state under "audio.export.id" and read back in onViewCreated, so it
     * survives recreation; 0 means no saved value.
     */
    public long audioExportId;
    /**
     * The single creation-progress dialog, or null; showCreationProgress replaces it and
     * onDestroyView dismisses it.
     */
    public AlertDialog dialog;
    public Long creationAudioBookId;
    /**
     * Starts at ALL; applyFilters branches on its ordinal.
     */
    public LibraryFilter filter = LibraryFilter.ALL;
    public final LinkedHashSet generatingBookIds = new LinkedHashSet();
    /**
     * registerForActivityResult must be called before the fragment is created, which is why every
     * launcher is a field initializer; this one ignores the grant result.
     */
    public final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });
    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * fragment is started.
     */
    public final BroadcastReceiver progressReceiver = new AudioBookProgressReceiver(this);
    /**
     * Opened by launchImport with a MIME-type array; the picked document goes to LibraryCallbacks
     * with selector 1.
     */
    public final ActivityResultLauncher importLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new LibraryCallbacks(this, 1));
    /**
     * Creates a document typed audio/mp4; the result goes to LibraryCallbacks with selector 2.
     */
    public final ActivityResultLauncher exportAudioBookLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("audio/mp4"), new LibraryCallbacks(this, 2));

    /**
     * Falls back to the exception's simple class name when it has no message, so an IOException
     * with a null message yields "IOException".
     */
    public static String errorMessage(Throwable th) {
        String message = th.getMessage();
        return message == null ? th.getClass().getSimpleName() : message;
    }

    /**
     * Hide and show transactions do not pass through onResume, so showing the fragment again
     * reloads the shelf here as well.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        // Reloads only when the shelf becomes visible again and the views still exist; after onDestroyView
        // clears the binding this returns early.
        if (hidden || this.binding == null) {
            return;
        }
        loadBooks();
    }

    /**
     * Reloads on every resume; loadBooks cancels any load still running, so frequent resumes leave
     * only the newest load active.
     */
    @Override
    public final void onResume() {
        super.onResume();
        loadBooks();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onViewCreated reads back, so the value survives recreation of the
        // fragment.
        outState.putLong("audio.export.id", this.audioExportId);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context = requireContext();
        // The receiver only hears this one action; onStart and onStop must stay paired, or broadcasts arrive
        // after the views are gone or a registration leaks.
        IntentFilter intentFilter = new IntentFilter("com.caldeno.app.audiobook.PROGRESS");
        int sdkInt = Build.VERSION.SDK_INT;
        BroadcastReceiver receiver = this.progressReceiver;
        // On API 33 and above the receiver is registered as not exported, so other apps cannot
        // deliver this action to it.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            return;
        }
        // Below API 33 the broadcast-permission argument limits senders to holders of the
        // package's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
        if (sdkInt >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            return;
        }
        context.registerReceiver(receiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Any throw from unregisterReceiver, such as the IllegalArgumentException Android raises for a
     * receiver that is not registered, is swallowed so super.onStop still runs.
     */
    @Override
    public final void onStop() {
        try {
            requireContext().unregisterReceiver(this.progressReceiver);
        } catch (Throwable th) {
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Without saved state, as on a first creation, the export id starts at 0.
        this.audioExportId = savedInstanceState != null ? savedInstanceState.getLong("audio.export.id") : 0L;
        // Callbacks the shelf adapter invokes on this fragment
        this.booksAdapter = new BookShelfAdapter(
                new ReaderActionHandler(1, this, BookshelfFragment.class, "openBook", "openBook(Lcom/caldeno/app/model/Book;)V", 0, 0, 0),
                new ReaderActionHandler(1, this, BookshelfFragment.class, "openAudioBook", "openAudioBook(Lcom/caldeno/app/model/AudioBook;)V", 0, 0, 1),
                new NoArgActionReference(0, this, BookshelfFragment.class, "launchImport", "launchImport()V", 0, 0, 2),
                new ReaderActionHandler(1, this, BookshelfFragment.class, "confirmDeleteBook", "confirmDeleteBook(Lcom/caldeno/app/model/Book;)V", 0, 0, 2),
                new BookMenuHandler(2, this, BookshelfFragment.class, "showBookActions", "showBookActions(Landroid/view/View;Lcom/caldeno/app/model/Book;)V", 0, 0, 0),
                new BookMenuHandler(2, this, BookshelfFragment.class, "showAudioBookActions", "showAudioBookActions(Landroid/view/View;Lcom/caldeno/app/model/AudioBook;)V", 0, 0, 1),
                64);

        // Each binding read is null-checked because the field is cleared in onDestroyView; the adapter must
        // be built before it is attached below.
        FragmentBookshelfBinding booksBinding = this.binding;
        Intrinsics.checkNotNull(booksBinding);
        RecyclerView booksRecycler = booksBinding.booksRecycler;
        Context shelfContext = requireContext();
        // Both strips are horizontal lists in normal order, not reversed.
        booksRecycler.setLayoutManager(new LinearLayoutManager(shelfContext, RecyclerView.HORIZONTAL, false));
        FragmentBookshelfBinding booksDecorBinding = this.binding;
        Intrinsics.checkNotNull(booksDecorBinding);
        // The separator sizes go through dpToPx, so the spacing scales with screen density.
        booksDecorBinding.booksRecycler.addItemDecoration(new PageSeparatorDecoration(requireContext(), dpToPx(12), dpToPx(8), dpToPx(8)));
        FragmentBookshelfBinding booksAdapterBinding = this.binding;
        Intrinsics.checkNotNull(booksAdapterBinding);
        RecyclerView booksList = booksAdapterBinding.booksRecycler;
        BookShelfAdapter bookShelfAdapter = this.booksAdapter;
        // booksAdapter was assigned just above; the check only raises Kotlin's
        // uninitialized-property error if that assignment changes.
        if (bookShelfAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("booksAdapter");
            throw null;
        }
        booksList.setAdapter(bookShelfAdapter);

        // The catalog strip adapter gets two callbacks: openQBooks for its status card and
        // openQBooksBookPreview for a tapped entry.
        this.qBooksShelfAdapter = new ItemListAdapter(
                new NoArgActionReference(0, this, BookshelfFragment.class, "openQBooks", "openQBooks()V", 0, 0, 3),
                new ReaderActionHandler(1, this, BookshelfFragment.class, "openQBooksBookPreview", "openQBooksBookPreview(Lcom/caldeno/app/model/QBooksBook;)V", 0, 0, 3));
        FragmentBookshelfBinding qbooksBinding = this.binding;
        Intrinsics.checkNotNull(qbooksBinding);
        RecyclerView qbooksRecycler = qbooksBinding.qbooksHomeRecycler;
        Context qbooksContext = requireContext();
        qbooksRecycler.setLayoutManager(new LinearLayoutManager(qbooksContext, RecyclerView.HORIZONTAL, false));
        FragmentBookshelfBinding qbooksDecorBinding = this.binding;
        Intrinsics.checkNotNull(qbooksDecorBinding);
        qbooksDecorBinding.qbooksHomeRecycler.addItemDecoration(new PageSeparatorDecoration(requireContext(), dpToPx(12), dpToPx(8), dpToPx(8)));
        FragmentBookshelfBinding qbooksAdapterBinding = this.binding;
        Intrinsics.checkNotNull(qbooksAdapterBinding);
        RecyclerView qbooksList = qbooksAdapterBinding.qbooksHomeRecycler;
        ItemListAdapter qbooksAdapter = this.qBooksShelfAdapter;
        if (qbooksAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("qBooksShelfAdapter");
            throw null;
        }
        qbooksList.setAdapter(qbooksAdapter);

        FragmentBookshelfBinding sectionBinding = this.binding;
        Intrinsics.checkNotNull(sectionBinding);
        // The section starts hidden while its adapter shows a loading
        // placeholder, so nothing half-filled is visible.
        sectionBinding.qbooksHomeSection.setVisibility(View.GONE);

        // The loading title and subtitle are resource strings, so the placeholder follows the
        // app's locale.
        ItemListAdapter loadingAdapter = this.qBooksShelfAdapter;
        if (loadingAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("qBooksShelfAdapter");
            throw null;
        }
        String loadingTitle = getString(R.string.qbooks_home_loading_title);
        Intrinsics.checkNotNullExpressionValue(loadingTitle, "getString(...)");
        String loadingSubtitle = getString(R.string.qbooks_home_loading_subtitle);
        Intrinsics.checkNotNullExpressionValue(loadingSubtitle, "getString(...)");
        loadingAdapter.showStatus(loadingTitle, loadingSubtitle);

        FragmentBookshelfBinding searchBinding = this.binding;
        Intrinsics.checkNotNull(searchBinding);
        // A SearchTextWatcher bound to this fragment follows every edit in the search box.
        searchBinding.booksSearchInput.addTextChangedListener(new SearchTextWatcher(0, this));
        FragmentBookshelfBinding headerBinding = this.binding;
        Intrinsics.checkNotNull(headerBinding);
        // Each click target gets an ItemClickListener for this fragment with its own index; the
        // empty-library card below uses index 0.
        headerBinding.headerSearchButton.setOnClickListener(new ItemClickListener(this, 1));
        FragmentBookshelfBinding localAllBinding = this.binding;
        Intrinsics.checkNotNull(localAllBinding);
        localAllBinding.localShelfAllButton.setOnClickListener(new ItemClickListener(this, 2));
        FragmentBookshelfBinding qbooksAllBinding = this.binding;
        Intrinsics.checkNotNull(qbooksAllBinding);
        qbooksAllBinding.qbooksAllButton.setOnClickListener(new ItemClickListener(this, 3));
        FragmentBookshelfBinding continueBinding = this.binding;
        Intrinsics.checkNotNull(continueBinding);
        continueBinding.continueOpenButton.setOnClickListener(new ItemClickListener(this, 4));
        FragmentBookshelfBinding clearBinding = this.binding;
        Intrinsics.checkNotNull(clearBinding);
        clearBinding.clearLibrarySearchButton.setOnClickListener(new ItemClickListener(this, 5));
        FragmentBookshelfBinding filterBinding = this.binding;
        Intrinsics.checkNotNull(filterBinding);
        // Chip selection changes in the filter group go to LibraryCallbacks with selector 3, the
        // same class that handles the launcher results and the refresh result.
        filterBinding.libraryFilterGroup.setOnCheckedStateChangeListener(new LibraryCallbacks(this, 3));
        FragmentBookshelfBinding emptyCardBinding = this.binding;
        Intrinsics.checkNotNull(emptyCardBinding);
        emptyCardBinding.emptyLibraryCard.setOnClickListener(new ItemClickListener(this, 0));

        // Bound to the view lifecycle owner, so the listener for "refresh_my_books_library" is
        // removed when the view is destroyed and re-added with the next view.
        getParentFragmentManager().setFragmentResultListener("refresh_my_books_library", getViewLifecycleOwner(), new LibraryCallbacks(this, 0));
        // Started only after the catalog adapter exists, shows its loading status and the section
        // is hidden.
        QBooksShelf.loadQBooksShelf(this);
    }

    /**
     * Looks for the first audio book made from this book, so the dialog can warn before a finished
     * audio file is replaced.
     */
    public final void confirmCreateAudioBook(Book book) {
        Object next;
        Iterator it = this.audioBooks.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            } else {
                next = it.next();
                // The search stops at the first match; if several audio books share the source id,
                // only the earliest in audioBooks decides the warning.
                if (((AudioBook) next).sourceBookId == book.id) {
                    break;
                }
            }
        }
        AudioBook audioBook = (AudioBook) next;
        // The warning is only added when the match is READY; no match, or a match in any other
        // state, adds nothing.
        String warning = (audioBook != null ? audioBook.status : null) == AudioBookStatus.READY ? "Существующий аудиофайл будет заменён. " : "";
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("Создать аудиокнигу?");
        // concat puts the replacement warning in front of the fixed description, so the warning is
        // read first.
        builder.setMessage(warning.concat("Книга будет отправлена на CMP и озвучена мужским голосом VoiceStudio. Приложение покажет прогресс и сохранит готовый M4A в библиотеке. Создание может занять продолжительное время."));
        AudioBookDialogListener listener = new AudioBookDialogListener(this, book, 1);
        // Same listener class as confirmDeleteBook's positive button, with selector 1 here and 0
        // there.
        builder.setPositiveButton("Начать", listener);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Asks before deleting; the message resource is formatted with the book's title.
     */
    public final void confirmDeleteBook(Book book) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.dialog_delete_book_title);
        String message = getString(R.string.dialog_delete_book_message, book.title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.action_delete, new AudioBookDialogListener(this, book, 0));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /** Opens the system file picker for an EPUB or FB2 book to import (the shelf's add card). */
    public final void launchImport() {
        // The generic XML types are listed so that files the document provider reports as plain
        // XML can be chosen too.
        this.importLauncher.launch(new String[]{"application/epub+zip", "application/x-fictionbook+xml", "application/xml", "text/xml"});
    }

    /** Switches MainActivity to the catalog tab (a tap on the catalog strip's status card). */
    public final void openQBooks() {
        // When the fragment is detached, getActivity is null and instanceof is false, so nothing
        // happens; the same holds in any host other than MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSelectedTabId(R.id.nav_search);
        }
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel: 12 dp at density 2.625 is
     * 31.5, which rounds to 32.
     */
    public final int dpToPx(int dp) {
        return MathKt.roundToInt(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels the previous load first, so two loads never run at once and an older result cannot
     * arrive after a newer one.
     */
    public final void loadBooks() {
        Job job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }
        // Runs on the IO dispatcher in the view lifecycle scope, which is cancelled when the view
        // is destroyed; getViewLifecycleOwner throws if no view exists.
        this.loadJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), Dispatchers.getIO(), CoroutineStart.DEFAULT, new BookActionCoroutine(this));
    }

    /**
     * Фильтрует и ищет книги по запросу пользователя.
     */
    public final void applyFilters() {
        // The binding is read without a null check, so this may only be called while the view
        // exists.
        Editable text = this.binding.booksSearchInput.getText();
        String input = text != null ? text.toString() : null;
        // A null Editable counts as an empty query, and surrounding spaces are trimmed before
        // matching.
        String query = StringsKt.trim((CharSequence) (input == null ? "" : input)).toString();
        Iterable books = this.books;
        Locale locale = Locale.ROOT;
        // Locale.ROOT lower-casing keeps matching independent of the device language; a query of "
        // Tolstoy " becomes "tolstoy" and matches the author "Leo Tolstoy".
        String lowerCase = query.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String queryLower = StringsKt.trim((CharSequence) lowerCase).toString();
        ArrayList matchingBooks = new ArrayList();

        for (Object next : books) {
            Book book = (Book) next;
            boolean matchesQuery = false;
            // A blank query matches every book, so only the filter decides.
            if (StringsKt.isBlank(queryLower)) {
                matchesQuery = true;
            } else {
                String title = book.title.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(title, "toLowerCase(...)");
                // Substring match on the title first, then on the author; either one is enough.
                if (StringsKt.contains(title, queryLower, false)) {
                    matchesQuery = true;
                } else {
                    String author = book.author.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(author, "toLowerCase(...)");
                    if (StringsKt.contains(author, queryLower, false)) {
                        matchesQuery = true;
                    }
                }
            }

            int ordinal = this.filter.ordinal();
            boolean matchesFilter = true;
            // Ordinal 1 keeps books strictly between 0 and 1 progress: 0.4 passes, 0.0 and 1.0 do
            // not.
            if (ordinal == 1) {
                double progress = book.readingProgress;
                matchesFilter = progress > 0.0 && progress < 1.0;
            } else if (ordinal == 3) {
                matchesFilter = book.readingProgress >= 1.0;
            } else if (ordinal != 0 && ordinal != 2) {
                // Ordinals 0 and 2 leave matchesFilter true; any ordinal beyond 3 throws.
                throw new NoWhenBranchMatchedException();
            }
            // Every book passes the third filter; only audio books are narrowed by it

            if (matchesQuery && matchesFilter) {
                matchingBooks.add(next);
            }
        }
        // Replaces the previous result instead of editing it, keeping the books' order.
        this.filteredBooks = matchingBooks;

        Iterable audioBooks = this.audioBooks;
        String audioQueryLower = query.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(audioQueryLower, "toLowerCase(...)");
        // The same trimmed, lower-cased query is used for audio books, so both lists are always
        // searched with identical text.
        String audioQuery = StringsKt.trim((CharSequence) audioQueryLower).toString();
        ArrayList matchingAudioBooks = new ArrayList();

        for (Object next : audioBooks) {
            AudioBook audioBook = (AudioBook) next;
            boolean matchesQuery = false;
            if (StringsKt.isBlank(audioQuery)) {
                matchesQuery = true;
            } else {
                String title = audioBook.title.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(title, "toLowerCase(...)");
                if (StringsKt.contains(title, audioQuery, false)) {
                    matchesQuery = true;
                } else {
                    String author = audioBook.author.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(author, "toLowerCase(...)");
                    if (StringsKt.contains(author, audioQuery, false)) {
                        matchesQuery = true;
                    }
                }
            }

            int ordinal = this.filter.ordinal();
            boolean matchesFilter = true;
            if (ordinal == 0) {
                // no filter
            } else if (ordinal == 1) {
                // In-progress audio means READY with a position strictly inside the track: 30 000
                // ms of a 600 000 ms book passes, 0 ms does not.
                matchesFilter = audioBook.status == AudioBookStatus.READY && audioBook.positionMs > 0 && audioBook.positionMs < audioBook.durationMs;
            } else if (ordinal == 2) {
                // Ordinal 2 keeps only READY audio books, while every text book passes it.
                matchesFilter = audioBook.status == AudioBookStatus.READY;
            } else {
                if (ordinal != 3) {
                    throw new NoWhenBranchMatchedException();
                }
                // Counts the last 2000 ms as finished: with durationMs 600000, a position of
                // 598000 or more passes; a zero duration never does.
                matchesFilter = audioBook.status == AudioBookStatus.READY && audioBook.durationMs > 0 && audioBook.positionMs >= audioBook.durationMs - 2000;
            }

            if (matchesQuery && matchesFilter) {
                matchingAudioBooks.add(next);
            }
        }
        this.filteredAudioBooks = matchingAudioBooks;

        // Cover of each source book, keyed by book id
        Iterable sourceBooks = this.books;
        // Sizes the map from the book count so it can hold every entry without growing, and never
        // below 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(sourceBooks, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap coverByBookId = new LinkedHashMap(capacity);
        for (Object sourceBook : sourceBooks) {
            // If two books share an id, the later one's cover wins.
            coverByBookId.put(((Book) sourceBook).id, ((Book) sourceBook).coverImage);
        }

        BookShelfAdapter bookShelfAdapter = this.booksAdapter;
        if (bookShelfAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("booksAdapter");
            throw null;
        }
        // Each filtered audio book is paired with its source book's cover; the pair holds null
        // when no book has that id, for example after the source book was deleted.
        ArrayList audioBooksWithCover = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) this.filteredAudioBooks, 10));
        for (Object audioBook : (Iterable) this.filteredAudioBooks) {
            Object cover = coverByBookId.get(((AudioBook) audioBook).sourceBookId);
            audioBooksWithCover.add(new Pair(audioBook, cover));
        }
        // Text books and audio books are submitted together, both in their filtered order.
        bookShelfAdapter.submitBooks((List) this.filteredBooks, audioBooksWithCover);

        List allBooks = this.books;
        List filtered = (List) this.filteredBooks;
        List filteredAudio = (List) this.filteredAudioBooks;
        Book selectBook = null;

        // Without a query or filter, offer the most recently opened book, preferring one in progress
        if (StringsKt.isBlank(query) && this.filter == LibraryFilter.ALL) {
            // Example: A read at 100 with progress 0.5, B read at 200 with 1.0, C read at 150 with
            // 0.0; only A is in progress, so A is chosen even though B was opened later.
            ArrayList readingBooks = new ArrayList();
            for (Object o : allBooks) {
                Book b = (Book) o;
                if (b.readingProgress > 0.0 && b.readingProgress < 1.0) {
                    readingBooks.add(o);
                }
            }
            for (Object o : readingBooks) {
                Book candidate = (Book) o;
                // The strict comparison keeps the earlier book in list order when lastRead values
                // tie.
                if (selectBook == null || selectBook.lastRead < candidate.lastRead) {
                    selectBook = candidate;
                }
            }
            // With no book in progress, the most recently read book of the whole library is
            // chosen; an empty library leaves the choice null.
            if (selectBook == null) {
                for (Object o : allBooks) {
                    Book candidate = (Book) o;
                    if (selectBook == null || selectBook.lastRead < candidate.lastRead) {
                        selectBook = candidate;
                    }
                }
            }
        }

        // Stays null while a query or another filter is active, which hides the continue-reading
        // card.
        this.selectedBook = selectBook;

        // Only text books count here: with no books but some audio books, the empty-library card
        // shows and the shelf panel hides.
        boolean libraryEmpty = allBooks.isEmpty();
        // Example: 5 books and a query matching none of them or their audio books gives
        // nothingFound true and hasResults false.
        boolean nothingFound = !libraryEmpty && filtered.isEmpty() && filteredAudio.isEmpty();
        boolean hasResults = !filtered.isEmpty() || !filteredAudio.isEmpty();

        this.binding.emptyLibraryCard.setVisibility(libraryEmpty ? View.VISIBLE : View.GONE);
        this.binding.emptySearchCard.setVisibility(nothingFound ? View.VISIBLE : View.GONE);
        this.binding.bookshelfPanel.setVisibility(libraryEmpty ? View.GONE : View.VISIBLE);
        this.binding.booksRecycler.setVisibility(hasResults ? View.VISIBLE : View.GONE);
        this.binding.continueReadingCard.setVisibility(this.selectedBook == null ? View.GONE : View.VISIBLE);

        // With a blank query the only remaining cause is the filter, so the filter-empty text is
        // shown instead of echoing the query.
        if (nothingFound) {
            this.binding.emptySearchDetailText.setText(
                    !StringsKt.isBlank(query)
                            ? getString(R.string.status_empty_library_search_subtitle, query)
                            : getString(R.string.library_filter_empty)
            );
        }

        if (this.selectedBook != null) {
            // The card fields are filled only when a book was chosen; otherwise the hidden card
            // keeps its old contents.
            ViewCompatUtils.setCoverImage(this.binding.continueCover, this.selectedBook.coverImage);
            this.binding.continueTitle.setText(this.selectedBook.title);
            this.binding.continueAuthor.setText(this.selectedBook.author);
            this.binding.continueProgress.setText(this.selectedBook.progressLabel());
        }
    }

    /**
     * Opens the progress dialog for one creation and sets its text for the current state at once.
     */
    public final void showCreationProgress(AudioBook audioBook) {
        AlertDialog currentDialog = this.dialog;
        // Any earlier creation dialog is dismissed first, so at most one is tracked in this.dialog.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        // Remembered so progress broadcasts can be matched to the creation this dialog shows; onDestroyView
        // clears it.
        this.creationAudioBookId = audioBook.id;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // The title is built from progressPercent with a fixed prefix and a "%" suffix, the same
        // as updateCreationProgress uses for unfinished states.
        builder.setTitle(AuthorityUtils.wrap(audioBook.progressPercent(), "Создание аудиокниги · ", "%"));
        builder.setMessage("Подключение к CMP…");
        // The first button has no listener of its own, so pressing it only closes the dialog while
        // the creation keeps running.
        builder.setPositiveButton("Продолжить в фоне", null);
        // The negative button's listener is bound to this audio book with selector 1.
        BookDialogClickListener cancelListener = new BookDialogClickListener(this, audioBook, 1);
        builder.setNegativeButton("Отменить", cancelListener);
        (this.dialog = builder.show()).setOnDismissListener(new DialogDismissListener(this));
        // Called after show() because AlertDialog creates its buttons only then, and
        // updateCreationProgress hides or relabels them.
        updateCreationProgress(audioBook);
    }

    /**
     * A single OK button with no listener, so pressing it only closes the dialog.
     */
    public final void showErrorDialog(String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.action_ok, null);
        builder.show();
    }

    /**
     * Rewrites the open dialog's title, message and buttons for the given state; with no dialog
     * open it changes nothing.
     */
    public final void updateCreationProgress(AudioBook audioBook) {
        // READY, FAILED and CANCELLED count as terminal; any other status is treated as still
        // running.
        Set finalStatuses = SetsKt.setOf(new AudioBookStatus[]{AudioBookStatus.READY, AudioBookStatus.FAILED, AudioBookStatus.CANCELLED});
        AudioBookStatus status = audioBook.status;
        boolean finished = finalStatuses.contains(status);
        if (this.dialog != null) {
            AlertDialog controller = this.dialog;
            // READY gets a fixed title; every other status shows the percentage title.
            if (status == AudioBookStatus.READY) {
                this.dialog.setTitle("Аудиокнига готова");
            } else {
                this.dialog.setTitle(AuthorityUtils.wrap(audioBook.progressPercent(), "Создание аудиокниги · ", "%"));
            }
            int ordinal = status.ordinal();
            // Ordinal 2 shows the saved text, 3 the error message or a fallback, 4 the
            // cancellation text; other states show counts, e.g. "Обработано 12000 из 48000
            // символов." plus the current chapter or the connecting text.
            final String message = ordinal != 2
                    ? ordinal != 3
                    ? ordinal != 4
                    ? "Обработано " + audioBook.processedCharacters + " из " + audioBook.totalCharacters + " символов.\n" + (audioBook.currentChapter != null ? audioBook.currentChapter : "Подключение к CMP…")
                    : "Изготовление отменено"
                    : (audioBook.errorMessage != null ? audioBook.errorMessage : "Ошибка изготовления")
                    : "Готовая аудиокнига сохранена в библиотеке.";
            controller.setMessage(message);
            if (controller.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                // In a terminal state this view is hidden and the button below
                // reads "Закрыть". Otherwise it shows again.
                controller.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(finished ? View.GONE : View.VISIBLE);
            }
            // The positive label flips to "Закрыть" in a terminal state and back to "Продолжить в
            // фоне" otherwise.
            if (controller.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                controller.getButton(DialogInterface.BUTTON_POSITIVE).setText(finished ? "Закрыть" : "Продолжить в фоне");
            }
        }
    }

    /**
     * Builds the binding by looking up every required child by id instead of calling a generated
     * inflate method.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View rootView = layoutInflater.inflate(R.layout.fragment_bookshelf, container, false);
        // missingId is updated before each lookup, so the exception at the end names the first
        // view that was not found.
        int missingId = R.id.books_recycler;
        RecyclerView booksRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.books_recycler);
        if (booksRecycler != null) {
            missingId = R.id.books_search_input;
            TextInputEditText booksSearchInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.books_search_input);
            if (booksSearchInput != null) {
                missingId = R.id.bookshelf_panel;
                MaterialCardView bookshelfPanel = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.bookshelf_panel);
                if (bookshelfPanel != null) {
                    missingId = R.id.clear_library_search_button;
                    MaterialButton clearLibrarySearchButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.clear_library_search_button);
                    if (clearLibrarySearchButton != null) {
                        missingId = R.id.continue_author;
                        TextView continueAuthor = (TextView) ViewBindings.findChildViewById(rootView, R.id.continue_author);
                        if (continueAuthor != null) {
                            missingId = R.id.continue_cover;
                            ImageView continueCover = (ImageView) ViewBindings.findChildViewById(rootView, R.id.continue_cover);
                            if (continueCover != null) {
                                missingId = R.id.continue_open_button;
                                MaterialButton continueOpenButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.continue_open_button);
                                if (continueOpenButton != null) {
                                    missingId = R.id.continue_progress;
                                    TextView continueProgress = (TextView) ViewBindings.findChildViewById(rootView, R.id.continue_progress);
                                    if (continueProgress != null) {
                                        missingId = R.id.continue_reading_card;
                                        MaterialCardView continueReadingCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.continue_reading_card);
                                        if (continueReadingCard != null) {
                                            missingId = R.id.continue_title;
                                            TextView continueTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.continue_title);
                                            if (continueTitle != null) {
                                                missingId = R.id.empty_library_card;
                                                MaterialCardView emptyLibraryCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.empty_library_card);
                                                if (emptyLibraryCard != null) {
                                                    missingId = R.id.empty_search_card;
                                                    MaterialCardView emptySearchCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.empty_search_card);
                                                    if (emptySearchCard != null) {
                                                        missingId = R.id.empty_search_detail_text;
                                                        TextView emptySearchDetailText = (TextView) ViewBindings.findChildViewById(rootView, R.id.empty_search_detail_text);
                                                        if (emptySearchDetailText != null) {
                                                            missingId = R.id.header_search_button;
                                                            TextView headerSearchButton = (TextView) ViewBindings.findChildViewById(rootView, R.id.header_search_button);
                                                            if (headerSearchButton != null) {
                                                                missingId = R.id.library_filter_all;
                                                                Chip libraryFilterAll = (Chip) ViewBindings.findChildViewById(rootView, R.id.library_filter_all);
                                                                if (libraryFilterAll != null) {
                                                                    missingId = R.id.library_filter_downloaded;
                                                                    Chip libraryFilterDownloaded = (Chip) ViewBindings.findChildViewById(rootView, R.id.library_filter_downloaded);
                                                                    if (libraryFilterDownloaded != null) {
                                                                        missingId = R.id.library_filter_finished;
                                                                        Chip libraryFilterFinished = (Chip) ViewBindings.findChildViewById(rootView, R.id.library_filter_finished);
                                                                        if (libraryFilterFinished != null) {
                                                                            missingId = R.id.library_filter_group;
                                                                            ChipGroup libraryFilterGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, R.id.library_filter_group);
                                                                            if (libraryFilterGroup != null) {
                                                                                missingId = R.id.library_filter_reading;
                                                                                Chip libraryFilterReading = (Chip) ViewBindings.findChildViewById(rootView, R.id.library_filter_reading);
                                                                                if (libraryFilterReading != null) {
                                                                                    missingId = R.id.local_shelf_all_button;
                                                                                    TextView localShelfAllButton = (TextView) ViewBindings.findChildViewById(rootView, R.id.local_shelf_all_button);
                                                                                    if (localShelfAllButton != null) {
                                                                                        missingId = R.id.qbooks_all_button;
                                                                                        TextView qbooksAllButton = (TextView) ViewBindings.findChildViewById(rootView, R.id.qbooks_all_button);
                                                                                        if (qbooksAllButton != null) {
                                                                                            missingId = R.id.qbooks_home_recycler;
                                                                                            RecyclerView qbooksHomeRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.qbooks_home_recycler);
                                                                                            if (qbooksHomeRecycler != null) {
                                                                                                missingId = R.id.qbooks_home_section;
                                                                                                LinearLayout qbooksHomeSection = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.qbooks_home_section);
                                                                                                if (qbooksHomeSection != null) {
                                                                                                    // The layout's root must be a NestedScrollView; any
                                                                                                    // other root type fails this cast.
                                                                                                    NestedScrollView nestedScrollView = (NestedScrollView) rootView;
                                                                                                    // The four filter chips must be present to get this
                                                                                                    // far, but only their ChipGroup is passed into the
                                                                                                    // binding.
                                                                                                    this.binding = new FragmentBookshelfBinding(nestedScrollView, booksRecycler, booksSearchInput, bookshelfPanel, clearLibrarySearchButton, continueAuthor, continueCover, continueOpenButton, continueProgress, continueReadingCard, continueTitle, emptyLibraryCard, emptySearchCard, emptySearchDetailText, headerSearchButton, libraryFilterGroup, localShelfAllButton, qbooksAllButton, qbooksHomeRecycler, qbooksHomeSection);
                                                                                                    Intrinsics.checkNotNullExpressionValue(nestedScrollView, "getRoot(...)");
                                                                                                    return nestedScrollView;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, e.g. a layout without continue_cover names
        // that id's resource here.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    /**
     * Tears down in a fixed order: dialog, tracked ids, jobs, then super, and the binding last.
     */
    @Override
    public final void onDestroyView() {
        AlertDialog currentDialog = this.dialog;
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        // Clearing the dialog and creation id means a later updateCreationProgress call finds no
        // dialog and does nothing.
        this.dialog = null;
        this.creationAudioBookId = null;
        Job job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }
        this.loadJob = null;
        // Every extra job is cancelled and the list emptied, so none keeps running or holds the
        // fragment after the view is gone.
        Iterator it = this.loadJobs.iterator();
        while (it.hasNext()) {
            ((Job) it.next()).cancel(null);
        }
        this.loadJobs.clear();
        // super.onDestroyView runs while the binding is still set; the binding is cleared only
        // after it.
        super.onDestroyView();
        // Cleared last. onHiddenChanged checks for null and skips reloading afterwards.
        this.binding = null;
    }
}
