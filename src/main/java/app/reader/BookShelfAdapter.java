/*
 * Shows a shelf of cards in a RecyclerView: library books and audiobook entries built from
 * submitted lists, followed by an optional add card. submitBooks turns both lists into list items,
 * diffs them against the current contents through ListDiffCallback, then replaces the items and
 * dispatches the changes, while updateBook swaps a single book in place. The item list is the
 * shared state that counts, ids, view types and binding all index into, with the slot after the
 * last item kept for the add card. onCreateViewHolder builds a book-card binding or an add card by
 * view type, and onBindViewHolder fills it and sets click listeners that carry the adapter and the
 * bound model.
 */
package app.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldeno.app.R;
import com.google.android.material.card.MaterialCardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import app.reader.databinding.ItemBookBinding;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import app.audiobook.background.AudioBookLambdaMapper;
import app.catalog.ActionRunner;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import app.share.ViewCompatUtils;
import app.common.AuthorityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Positions run over items, with one more position after them for the add card; stable ids are
 * switched on in the constructor, so every position needs an id from getItemId.
 */
public final class BookShelfAdapter extends RecyclerView.Adapter {
    public final Function1 onClick;
    public final Function1 onDownloadClick;
    public final Function0 onAddClick;
    public final Function1 onLongClick;
    public final Function2 onMenuAction;
    public final Function2 onSecondaryMenuAction;
    public final boolean showAddCard;
    /**
     * Backing list of ListItem values in display order; submitBooks and updateBook change it in
     * place and the field is never reassigned.
     */
    public final ArrayList items;

    public BookShelfAdapter(Function1 onClick, Function1 onDownloadClick, Function0 onAddClick, Function1 onLongClick, Function2 onMenuAction, Function2 onSecondaryMenuAction, int mask) {
        // Each set bit of mask selects the default value of one argument.
        Function1 downloadClick = (mask & 2) != 0 ? new AudioBookLambdaMapper(5) : onDownloadClick;
        // Bits 16 and 32 leave the two menu callbacks null and bit 2 swaps in a default download
        // handler; bits 1, 4 and 8 are not read, so onClick, onAddClick and onLongClick are always
        // taken as passed.
        Function2 menuAction = (mask & 16) != 0 ? null : onMenuAction;
        Function2 secondaryMenuAction = (mask & 32) != 0 ? null : onSecondaryMenuAction;
        // The add card has no parameter of its own and is shown only when bit 64 is set, e.g. mask
        // 66 gives the default download handler plus an add card.
        boolean addCard = (mask & 64) != 0;
        this.onClick = onClick;
        this.onDownloadClick = downloadClick;
        this.onAddClick = onAddClick;
        this.onLongClick = onLongClick;
        this.onMenuAction = menuAction;
        this.onSecondaryMenuAction = secondaryMenuAction;
        this.showAddCard = addCard;
        this.items = new ArrayList();
        // setHasStableIds is only allowed while no observer is registered; a freshly built adapter
        // has none, so this guard does not fire here.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        // Counted through countItems so the add-card slot is included, e.g. 5 items with
        // showAddCard give 6, and an empty list gives 0.
        return countItems(this.items);
    }

    @Override
    public final long getItemId(int position) {
        // getOrNull yields null at the add-card position, so the add card always gets
        // Long.MAX_VALUE as its id.
        ListItem listItem = (ListItem) CollectionsKt.getOrNull(this.items, position);
        return listItem != null ? listItem.id : Long.MAX_VALUE;
    }

    @Override
    public final int getItemViewType(int position) {
        ArrayList arrayList = this.items;
        // Item positions are view type 1 and the add card is type 2. onCreateViewHolder inflates the book layout
        // only for type 1.
        if (position < arrayList.size()) {
            return 1;
        }
        return 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int percent;
        String label;
        if (holder instanceof BookViewHolder) {
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            // Only type-1 positions get a BookViewHolder, so position is always below items.size().
            ListItem listItem = (ListItem) this.items.get(position);
            BookShelfAdapter bookShelfAdapter = bookViewHolder.adapter;
            Intrinsics.checkNotNullParameter(listItem, "item");
            // A recycled holder keeps the listeners and visibility of an earlier bind, so both
            // branches below set every view and listener again.
            MaterialCardView card = bookViewHolder.binding.root;
            ImageView coverView = bookViewHolder.binding.bookCover;
            ProgressBar progressBar = bookViewHolder.binding.bookProgressBar;
            TextView progressText = bookViewHolder.binding.bookProgressText;
            TextView authorView = bookViewHolder.binding.bookAuthor;
            TextView titleView = bookViewHolder.binding.bookTitle;
            Context context = card.getContext();
            if (listItem instanceof BookItem) {
                Book book = ((BookItem) listItem).book;
                String title = book.title;
                String author = book.author;
                titleView.setText(title);
                authorView.setText(author);
                progressText.setText(book.progressLabel());
                // readingProgress is scaled by 100 and truncated, e.g. 0.426 becomes 42.
                progressBar.setProgress((int) (book.readingProgress * 100));
                ViewCompatUtils.setCoverImage(coverView, book.coverImage);
                Object[] descriptionArgs = {book.title, author, book.progressLabel()};
                card.setContentDescription(context.getString(R.string.a11y_book_card, descriptionArgs));
                card.setOnClickListener(new BookActionListener(bookShelfAdapter, book, 0));
                // With no onLongClick callback the listener is set to null, clearing one left by
                // an earlier bind.
                BookLongClickListener bookLongClickListener = bookShelfAdapter.onLongClick == null ? null : new BookLongClickListener(bookShelfAdapter, book);
                card.setOnLongClickListener(bookLongClickListener);
                ActionRunner actionRunner = new ActionRunner(bookShelfAdapter, book, 1);
                bookViewHolder.binding.bookActions.setVisibility(View.VISIBLE);
                bookViewHolder.binding.bookActions.setOnClickListener(new ShelfClickListener(2, actionRunner));
                return;
            }
            if (!(listItem instanceof DownloadItem)) {
                throw new NoWhenBranchMatchedException();
            }
            AudioBook audioBook = ((DownloadItem) listItem).audioBook;
            AudioBookStatus audioBookStatus = audioBook.status;
            String author = audioBook.author;
            String title = audioBook.title;
            // Outside GENERATING and QUEUED the bar shows playback position as a share of
            // duration, clamped to 0–100, with a zero duration giving 0; e.g. 90 000 ms of 600 000
            // ms gives 15.
            if (audioBookStatus != AudioBookStatus.GENERATING && audioBookStatus != AudioBookStatus.QUEUED) {
                long durationMs = audioBook.durationMs;
                percent = durationMs > 0L ? RangesKt.coerceIn((int) ((audioBook.positionMs * 100L) / durationMs), 0, 100) : 0;
            } else {
                percent = audioBook.progressPercent();
            }
            // Labels are picked by status ordinal, so they follow the declaration order of the
            // AudioBookStatus constants; an ordinal above 4 throws.
            int ordinal = audioBook.status.ordinal();
            if (ordinal == 0) {
                label = "В очереди на создание";
            } else if (ordinal == 1) {
                // This label takes progressPercent directly rather than percent.
                label = AuthorityUtils.wrap(audioBook.progressPercent(), "Создание · ", "%");
            } else if (ordinal == 2) {
                label = AuthorityUtils.wrap(percent, "Аудиокнига · ", "%");
            } else if (ordinal == 3) {
                label = "Ошибка создания";
            } else if (ordinal == 4) {
                label = "Создание отменено";
            } else {
                throw new NoWhenBranchMatchedException();
            }
            titleView.setText(title);
            authorView.setText(author);
            progressText.setText(label);
            progressBar.setProgress(percent);
            ViewCompatUtils.setCoverImage(coverView, ((DownloadItem) listItem).cover);
            card.setContentDescription(title + ". " + author + ". " + label);
            // Audiobook cards get no long-click action, so a listener left by an earlier book bind
            // is cleared.
            card.setOnLongClickListener(null);
            card.setOnClickListener(new BookActionListener(bookShelfAdapter, audioBook, 1));
            ActionRunner actionRunner = new ActionRunner(bookShelfAdapter, audioBook, 2);
            bookViewHolder.binding.bookActions.setVisibility(View.VISIBLE);
            bookViewHolder.binding.bookActions.setOnClickListener(new ShelfClickListener(2, actionRunner));
            return;
        }
        if (holder instanceof ShelfAddViewHolder) {
            ShelfAddViewHolder shelfAddViewHolder = (ShelfAddViewHolder) holder;
            shelfAddViewHolder.binding.setOnClickListener(new ShelfClickListener(1, shelfAddViewHolder.adapter));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than 1 builds the add card.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_book, parent, false);
            int missingId = R.id.book_actions;
            // missingId tracks the id being looked up, so the exception names the first missing view.
            TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.book_actions);
            if (textView != null) {
                missingId = R.id.book_author;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.book_author);
                if (textView2 != null) {
                    missingId = R.id.book_cover;
                    ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.book_cover);
                    if (imageView != null) {
                        missingId = R.id.book_progress_bar;
                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, R.id.book_progress_bar);
                        if (progressBar != null) {
                            missingId = R.id.book_progress_text;
                            TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.book_progress_text);
                            if (textView3 != null) {
                                missingId = R.id.book_title;
                                TextView textView4 = (TextView) ViewBindings.findChildViewById(view, R.id.book_title);
                                if (textView4 != null) {
                                    // The inflated root is cast, so the book layout's root must be
                                    // a MaterialCardView.
                                    return new BookViewHolder(this, new ItemBookBinding((MaterialCardView) view, textView, textView2, imageView, progressBar, textView3, textView4));
                                }
                            }
                        }
                    }
                }
            }
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
        View addCard = inflater.inflate(R.layout.item_shelf_add, parent, false);
        Objects.requireNonNull(addCard, "rootView");
        // The add-card layout's root is used directly as the card, so it must be a
        // MaterialCardView.
        MaterialCardView card = (MaterialCardView) addCard;
        return new ShelfAddViewHolder(this, card);
    }

    // One extra slot for the add card when it is shown.
    public final int countItems(List list) {
        // An empty list counts 0, so the add card appears only next to at least one item;
        // ListDiffCallback uses this for both diff sizes.
        if (list.isEmpty()) {
            return 0;
        }
        return list.size() + (this.showAddCard ? 1 : 0);
    }

    /** Redraws the card of one book in place, e.g. once its cover has been read. */
    public final void updateBook(Book book) {
        // Only BookItem entries are matched, by book id; the first match is replaced and rebound,
        // and an unknown id changes nothing.
        for (int i = 0; i < this.items.size(); i++) {
            Object item = this.items.get(i);
            if (item instanceof BookItem && ((BookItem) item).book.id == book.id) {
                this.items.set(i, new BookItem(book));
                notifyItemChanged(i);
                return;
            }
        }
    }

    public final void submitBooks(List books, List audioBooks) {
        Intrinsics.checkNotNullParameter(books, "books");
        ArrayList bookItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(books, 10));
        Iterator it = books.iterator();
        while (it.hasNext()) {
            bookItems.add(new BookItem((Book) it.next()));
        }
        // Each entry of audioBooks is a pair of an AudioBook and its cover bytes.
        ArrayList audioItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(audioBooks, 10));
        Iterator it2 = audioBooks.iterator();
        while (it2.hasNext()) {
            Pair pair = (Pair) it2.next();
            audioItems.add(new DownloadItem((AudioBook) pair.getFirst(), (byte[]) pair.getSecond()));
        }
        // Audiobook entries come first, then books: 2 audiobooks and 3 books fill positions 0–1
        // and 2–4, with the add card at 5 when shown.
        List merged = CollectionsKt.plus((java.util.Collection) audioItems, (Iterable) bookItems);
        ArrayList items = this.items;
        // The diff runs against a copy of the old contents before the live list is cleared and
        // refilled, and updates are dispatched only afterwards, so the notifications match the new
        // data.
        List previous = CollectionsKt.toList(items);
        // The add-card slot is null on both sides of the diff and matches itself, so it stays the
        // same unchanged entry; with an empty old list it comes in as an insertion.
        DiffUtil.DiffResult calculateDiff = DiffUtil.calculateDiff(new ListDiffCallback(this, previous, merged));
        items.clear();
        items.addAll(merged);
        calculateDiff.dispatchUpdatesTo(this);
    }
}
