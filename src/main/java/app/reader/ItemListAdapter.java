/*
 * RecyclerView adapter whose mode, fixed by the constructor used, selects one of three item kinds
 * kept in the shared items list: shelf entries, ReadingBookmark rows or Note rows.
 * onCreateViewHolder inflates the mode's layout and builds its binding by looking up each child
 * view. onBindViewHolder fills that binding and attaches click listeners carrying the adapter and
 * the item. In mode 0, showBooks and showStatus replace the whole list through DiffUtil, while
 * updateBook swaps a single book in place.
 */
package app.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldeno.app.R;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.reader2.NoteClickListener;
import app.library.model.Note;
import app.library.model.ReadingBookmark;
import app.reader.databinding.ItemBookmarkBinding;
import app.reader.databinding.ItemReadingNoteBinding;
import app.reader2.ClickDispatcher;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import app.library.model.QBooksBook;
import app.reader.databinding.ItemQbooksShelfBookBinding;
import app.reader.databinding.ItemQbooksShelfStatusBinding;
import app.share.ViewCompatUtils;
import kotlin.Function;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * List adapter shared by three screens: the QBooks shelf (mode 0),
 * reader bookmarks (mode 1) and reading notes (mode 2).
 */
public final class ItemListAdapter extends RecyclerView.Adapter {
    /**
     * Set once by the chosen constructor. Every override branches on it, so the entries in items
     * must be of the kind this mode casts them to.
     */
    public final int mode;
    public final Function host;
    /**
     * Holds a Function0 in mode 0 and a Function1 otherwise, which is why both fields use the
     * general Function type.
     */
    public final Function listener;
    /**
     * onBindViewHolder casts its entries to ShelfItem in mode 0, ReadingBookmark in mode 1 and
     * Note in mode 2.
     */
    public final ArrayList items;

    public ItemListAdapter(Function1 host, Function1 listener) {
        super();
        mode = 1;
        this.host = host;
        this.listener = listener;
        items = new ArrayList<>();
    }

    @Override
    public final int getItemCount() {
        switch (mode) {
            case 0:
                return items.size();
            case 1:
                return items.size();
            default:
                return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (mode) {
            // Shelf entries get view type 1 for a book and 2 for a status row, the only two types
            // onCreateViewHolder accepts. Any other ShelfItem subtype throws
            // NoWhenBranchMatchedException.
            case 0: {
                ShelfItem item = (ShelfItem) items.get(position);
                int viewType;
                if (item instanceof ShelfBookItem) {
                    viewType = 1;
                } else {
                    if (!(item instanceof ShelfStatusItem)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    viewType = 2;
                }
                return viewType;
            }
            default:
                // Bookmarks and notes each have a single row layout, so they use the default view
                // type.
                return super.getItemViewType(position);
        }
    }

    /**
     * The holder must be the class that onCreateViewHolder created for this mode and view type, or the casts
     * below fail.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case 0: {
                ShelfItem item = (ShelfItem) items.get(position);
                if (item instanceof ShelfBookItem) {
                    ShelfBookViewHolder bookHolder = (ShelfBookViewHolder) holder;
                    // The description's three format arguments are filled in order: title, author,
                    // then the upper-cased format.
                    Object[] descriptionArgs = new Object[3];
                    QBooksBook book = ((ShelfBookItem) item).book;
                    ItemQbooksShelfBookBinding binding = bookHolder.binding;
                    View card = binding.root;
                    Context context = card.getContext();
                    // Locale.ROOT keeps upper-casing independent of the device language, so epub
                    // always becomes EPUB.
                    String format = book.format.toUpperCase(Locale.ROOT);
                    TextView titleView = binding.bookTitle;
                    String title = book.title;
                    descriptionArgs[0] = title;
                    titleView.setText(title);
                    TextView authorView = binding.bookAuthor;
                    String author = book.author;
                    descriptionArgs[1] = author;
                    descriptionArgs[2] = format;
                    authorView.setText(author);
                    binding.bookFormat.setText(format);
                    ViewCompatUtils.setCoverImage(binding.bookCover, book.coverImage);
                    card.setContentDescription(context.getString(R.string.a11y_qbooks_book_card, descriptionArgs));
                    ItemListAdapter adapter = bookHolder.adapter;
                    // A new listener is created on every bind, which ties the click to the book
                    // shown now even after a recycled holder is rebound to another position.
                    card.setOnClickListener(new ShelfClickListener(4, adapter, book));
                } else {
                    if (!(item instanceof ShelfStatusItem)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    ShelfStatusViewHolder statusHolder = (ShelfStatusViewHolder) holder;
                    ShelfStatusItem status = (ShelfStatusItem) item;
                    ItemQbooksShelfStatusBinding binding = statusHolder.binding;
                    TextView titleView = binding.statusTitle;
                    View card = binding.root;
                    String title = status.title;
                    titleView.setText(title);
                    TextView detailView = binding.statusDetail;
                    String detail = status.detail;
                    detailView.setText(detail);
                    // For title Offline and detail Retry later, the description reads "Offline.
                    // Retry later".
                    card.setContentDescription(title + ". " + detail);
                    ItemListAdapter adapter = statusHolder.adapter;
                    card.setOnClickListener(new ShelfClickListener(3, adapter));
                }
                return;
            }
            case 1: {
                Object[] descriptionArgs = new Object[2];
                BookmarkViewHolder bookmarkHolder = (BookmarkViewHolder) holder;
                Object[] metaArgs = new Object[1];
                ReadingBookmark bookmark = (ReadingBookmark) items.get(position);
                ItemBookmarkBinding binding = bookmarkHolder.binding;
                Context context = binding.root.getContext();
                TextView titleView = binding.bookmarkTitleText;
                String title = bookmark.label;
                titleView.setText(title);
                TextView metaView = binding.bookmarkMetaText;
                // Progress is scaled to a whole percent and clamped. For example, 0.456 gives 45
                // because the cast truncates, 1.2 gives 120 and then 100, and -0.1 gives -10 and
                // then 0.
                metaArgs[0] = RangesKt.coerceIn((int) (bookmark.progress * 100), 0, 100);
                descriptionArgs[0] = title;
                metaView.setText(context.getString(R.string.reader_bookmark_meta, metaArgs));
                View card = binding.root;
                // The meta text is read back from the view, so the description carries the same
                // formatted percentage the user sees.
                descriptionArgs[1] = metaView.getText();
                card.setContentDescription(context.getString(R.string.a11y_bookmark_item, descriptionArgs));
                View deleteButton = binding.deleteBookmarkButton;
                deleteButton.setContentDescription(context.getString(R.string.a11y_delete_bookmark, title));
                ItemListAdapter adapter = bookmarkHolder.adapter;
                // The card and the delete button get dispatchers that differ only in their last
                // argument, 0 and 1.
                card.setOnClickListener(new ClickDispatcher(adapter, bookmark, 0));
                deleteButton.setOnClickListener(new ClickDispatcher(adapter, bookmark, 1));
                return;
            }
            default: {
                NoteViewHolder noteHolder = (NoteViewHolder) holder;
                Note note = (Note) items.get(position);
                ItemListAdapter adapter = noteHolder.adapter;
                ItemReadingNoteBinding binding = noteHolder.binding;
                View card = binding.root;
                View deleteButton = binding.deleteNoteButton;
                TextView metaView = binding.noteMetaText;
                Context context = card.getContext();
                TextView quoteView = binding.noteQuoteText;
                String quote = note.selectedText;
                // A note without quoted text only shows its position
                if (quote != null) {
                    // A blank quote is treated like a null quote and gets the same
                    // fallback text.
                    if (StringsKt.isBlank(quote)) {
                        quote = null;
                    }
                    // Reached only after a blank quote was set to null above; a non-blank quote is
                    // shown unchanged.
                    if (quote == null) {
                        quote = context.getString(R.string.reader_note_position_only);
                    }
                } else {
                    quote = context.getString(R.string.reader_note_position_only);
                }
                quoteView.setText(quote);
                binding.noteBodyText.setText(note.noteText);
                // Uses the same clamped percentage as bookmarks, formatted with the bookmark meta
                // string.
                metaView.setText(context.getString(R.string.reader_bookmark_meta,
                        RangesKt.coerceIn((int) (note.progress * 100), 0, 100)));
                // Built from the views' final texts, so the description includes the fallback
                // quote when one was used.
                card.setContentDescription(context.getString(R.string.a11y_note_item, quoteView.getText(), metaView.getText()));
                deleteButton.setContentDescription(context.getString(R.string.a11y_delete_note));
                // As with bookmarks, the card and delete listeners differ only in their last
                // argument.
                card.setOnClickListener(new NoteClickListener(adapter, note, 0));
                deleteButton.setOnClickListener(new NoteClickListener(adapter, note, 1));
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        switch (mode) {
            case 0: {
                // Type 1 skips the block below and builds the book layout, while type 2 builds the
                // status layout inside it.
                LayoutInflater inflater = LayoutInflater.from(group.getContext());
                // Only types 1 and 2 from getItemViewType are accepted here; any other type is an
                // IllegalStateException.
                if (viewType != 1) {
                    if (viewType != 2) {
                        String message = "Unsupported QBooks shelf item view type: " + viewType;
                        throw new IllegalStateException(message);
                    }
                    View view = inflater.inflate(R.layout.item_qbooks_shelf_status, group, false);
                    // missingId is updated before each lookup, so the thrown message names the
                    // first child view that was not found.
                    int missingId = R.id.status_detail;
                    TextView detailView = (TextView) ViewBindings.findChildViewById(view, R.id.status_detail);
                    if (detailView != null) {
                        missingId = R.id.status_title;
                        TextView titleView = (TextView) ViewBindings.findChildViewById(view, R.id.status_title);
                        if (titleView != null) {
                            // The layout's root must be a MaterialCardView, or this cast throws
                            // ClassCastException.
                            MaterialCardView card = (MaterialCardView) view;
                            ItemQbooksShelfStatusBinding binding = new ItemQbooksShelfStatusBinding(card, detailView, titleView);
                            return new ShelfStatusViewHolder(this, binding);
                        }
                    }
                    String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
                    throw new NullPointerException(message);
                }
                // Book rows require author, cover, format and title views, checked in that order.
                View view = inflater.inflate(R.layout.item_qbooks_shelf_book, group, false);
                int missingId = R.id.book_author;
                TextView authorView = (TextView) ViewBindings.findChildViewById(view, R.id.book_author);
                if (authorView != null) {
                    missingId = R.id.book_cover;
                    ImageView coverView = (ImageView) ViewBindings.findChildViewById(view, R.id.book_cover);
                    if (coverView != null) {
                        missingId = R.id.book_format;
                        TextView formatView = (TextView) ViewBindings.findChildViewById(view, R.id.book_format);
                        if (formatView != null) {
                            missingId = R.id.book_title;
                            TextView titleView = (TextView) ViewBindings.findChildViewById(view, R.id.book_title);
                            if (titleView != null) {
                                MaterialCardView card = (MaterialCardView) view;
                                ItemQbooksShelfBookBinding binding = new ItemQbooksShelfBookBinding(card, authorView, coverView, formatView, titleView);
                                return new ShelfBookViewHolder(this, binding);
                            }
                        }
                    }
                }
                String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
                throw new NullPointerException(message);
            }
            case 1: {
                // Bookmark rows require meta text, title text and a delete button, checked in that
                // order.
                View view = LayoutInflater.from(group.getContext()).inflate(R.layout.item_bookmark, group, false);
                int missingId = R.id.bookmark_meta_text;
                TextView metaView = (TextView) ViewBindings.findChildViewById(view, R.id.bookmark_meta_text);
                if (metaView != null) {
                    missingId = R.id.bookmark_title_text;
                    TextView titleView = (TextView) ViewBindings.findChildViewById(view, R.id.bookmark_title_text);
                    if (titleView != null) {
                        missingId = R.id.delete_bookmark_button;
                        ImageButton deleteButton = (ImageButton) ViewBindings.findChildViewById(view, R.id.delete_bookmark_button);
                        if (deleteButton != null) {
                            MaterialCardView card = (MaterialCardView) view;
                            ItemBookmarkBinding binding = new ItemBookmarkBinding(card, metaView, titleView, deleteButton);
                            return new BookmarkViewHolder(this, binding);
                        }
                    }
                }
                String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
                throw new NullPointerException(message);
            }
            default: {
                // Note rows require a delete button and body, meta and quote views. A missing one
                // throws NullPointerException with its resource name.
                View view = LayoutInflater.from(group.getContext())
                        .inflate(R.layout.item_reading_note, group, false);
                int missingId = R.id.delete_note_button;
                ImageButton deleteButton = (ImageButton) ViewBindings.findChildViewById(view, R.id.delete_note_button);
                if (deleteButton != null) {
                    missingId = R.id.note_body_text;
                    TextView bodyView = (TextView) ViewBindings.findChildViewById(view, R.id.note_body_text);
                    if (bodyView != null) {
                        missingId = R.id.note_meta_text;
                        TextView metaView = (TextView) ViewBindings.findChildViewById(view, R.id.note_meta_text);
                        if (metaView != null) {
                            missingId = R.id.note_quote_text;
                            TextView quoteView = (TextView) ViewBindings.findChildViewById(view, R.id.note_quote_text);
                            if (quoteView != null) {
                                MaterialCardView card = (MaterialCardView) view;
                                ItemReadingNoteBinding binding = new ItemReadingNoteBinding(card, deleteButton, bodyView, metaView, quoteView);
                                return new NoteViewHolder(this, binding);
                            }
                        }
                    }
                }
                String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
                throw new NullPointerException(message);
            }
        }
    }

    public void showBooks(List list) {
        // Presized to the list's size, or to 10 when the argument is not a Collection.
        ArrayList newItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (QBooksBook book : (List<QBooksBook>) list) {
            newItems.add(new ShelfBookItem(book));
        }
        ArrayList items = this.items;
        // The old contents are copied before clearing because DiffUtil must compare the previous
        // list with the new one. Updates are dispatched only after items holds the new list, so
        // counts match the notifications.
        List oldItems = CollectionsKt.toList(items);
        // calculateDiff runs on the calling thread, so long lists are compared there before the
        // swap.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(oldItems, newItems));
        items.clear();
        items.addAll(newItems);
        diff.dispatchUpdatesTo(this);
    }

    public void showStatus(String title, String detail) {
        // Replaces the whole shelf, including any books, with exactly one status row, diffed
        // against the previous contents the same way as showBooks.
        List newItems = CollectionsKt.listOf(new ShelfStatusItem(title, detail));
        ArrayList items = this.items;
        List oldItems = CollectionsKt.toList(items);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(oldItems, newItems));
        items.clear();
        items.addAll(newItems);
        diff.dispatchUpdatesTo(this);
    }

    public void updateBook(QBooksBook book) {
        ArrayList items = this.items;
        int size = items.size();
        int index = 0;
        int i = 0;
        // Linear scan for the first ShelfBookItem whose book id equals the given one under
        // Objects.equals. Status rows are skipped, and index stays in step with i.
        while (true) {
            if (i >= size) {
                index = -1;
                break;
            }
            Object next = items.get(i);
            i++;
            ShelfItem item = (ShelfItem) next;
            if (item instanceof ShelfBookItem && Objects.equals(((ShelfBookItem) item).book.id, book.id)) {
                break;
            }
            index++;
        }
        // With no match, the list is left untouched and no notification is sent.
        if (index < 0) {
            return;
        }
        // Only the matched position is replaced and rebound. For example, with items [book A, book
        // B] and an updated B, index 1 changes and A keeps its holder.
        items.set(index, new ShelfBookItem(book));
        notifyItemRangeChanged(index, 1);
    }

    /**
     * Mode 2 constructor for notes. The byte argument is unused and only gives this constructor a
     * signature different from the bookmark one.
     */
    public ItemListAdapter(Function1 host, Function1 listener, byte b) {
        super();
        mode = 2;
        this.host = host;
        this.listener = listener;
        items = new ArrayList<>();
    }

    /**
     * Mode 0 constructor for the shelf. Its parameters are stored crosswise: the book click goes
     * into host and the status click into listener.
     */
    public ItemListAdapter(Function0 onStatusClick, Function1 onBookClick) {
        super();
        mode = 0;
        host = onBookClick;
        listener = onStatusClick;
        items = new ArrayList<>();
    }
}
