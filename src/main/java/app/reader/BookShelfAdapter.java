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
import com.google.android.material.datepicker.n_2;

import app.audiobook.background.AudioBookLambdaMapper;
import app.catalog.ActionRunner;
import app.library.model.AudioBook;
import app.library.model.AudioBookStatus;
import app.library.model.Book;
import app.share.ViewCompatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Shelf of book and download items, with an optional add card as the last position.
 */
public final class BookShelfAdapter extends s3.g0_2 {
    public final w6.f onClick;
    public final v6.l_2 onDownloadClick;
    public final w6.f onAddClick;
    public final v6.l_2 onLongClick;
    public final v6.p_2 onMenuAction;
    public final v6.p_2 onSecondaryMenuAction;
    public final boolean showAddCard;
    public final ArrayList items;

    public BookShelfAdapter(v6.l_2 onClick, ReaderActionHandler onDownloadClick, v6.a_2 onAddClick, v6.l_2 onLongClick, BookMenuHandler onMenuAction, BookMenuHandler onSecondaryMenuAction, int mask) {
        // Each set bit of mask selects the default value of one argument.
        v6.l_2 downloadClick = (mask & 2) != 0 ? new AudioBookLambdaMapper(5) : onDownloadClick;
        BookMenuHandler menuAction = (mask & 16) != 0 ? null : onMenuAction;
        BookMenuHandler secondaryMenuAction = (mask & 32) != 0 ? null : onSecondaryMenuAction;
        // Bits 1, 4 and 8 are never tested, so onClick, onAddClick and onLongClick are always used
        // as passed. Bit 2 swaps in AudioBookLambdaMapper(5), bits 16 and 32 null the menu
        // handlers, and bit 64 turns the add card on.
        boolean addCard = (mask & 64) != 0;
        this.onClick = (w6.f) onClick;
        this.onDownloadClick = downloadClick;
        this.onAddClick = (w6.f) onAddClick;
        this.onLongClick = onLongClick;
        this.onMenuAction = menuAction;
        this.onSecondaryMenuAction = secondaryMenuAction;
        this.showAddCard = addCard;
        this.items = new ArrayList();
        // Stable IDs can only be switched before any observer registers, so this runs in the
        // constructor. Switching them later throws.
        if (this.a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        this.b = true;
    }

    @Override
    public final int a() {
        return countItems(this.items);
    }

    @Override
    public final long b(int i) {
        ListItem listItem = (ListItem) j6.j.z0(i, this.items);
        // The add-card position has no item and gets Long.MAX_VALUE, so no item id may equal that
        // value.
        return listItem != null ? listItem.id : Long.MAX_VALUE;
    }

    @Override
    public final int c(int i) {
        ArrayList arrayList = this.items;
        // Item positions are view type 1 and the add card is type 2. e inflates the book layout
        // only for type 1.
        if (i < arrayList.size()) {
            return 1;
        }
        return 2;
    }

    @Override
    public final void d(s3.e1_2 holder, int i) {
        int clamp;
        String str;
        if (holder instanceof BookViewHolder) {
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            // Only type-1 positions get a BookViewHolder, so i is always below items.size().
            ListItem listItem = (ListItem) this.items.get(i);
            BookShelfAdapter bookShelfAdapter = bookViewHolder.adapter;
            w6.g_2.e(listItem, "item");
            MaterialCardView materialCardView = (MaterialCardView) bookViewHolder.binding.a;
            ImageView imageView = (ImageView) bookViewHolder.binding.d;
            ProgressBar progressBar = (ProgressBar) bookViewHolder.binding.e;
            TextView textView = (TextView) bookViewHolder.binding.f;
            TextView textView2 = (TextView) bookViewHolder.binding.b;
            TextView textView3 = (TextView) bookViewHolder.binding.g;
            Context context = materialCardView.getContext();
            if (listItem instanceof BookItem) {
                Book book = ((BookItem) listItem).book;
                String str2 = book.title;
                String str3 = book.author;
                textView3.setText(str2);
                textView2.setText(str3);
                textView.setText(book.progressLabel());
                // The fraction is scaled to a percent and truncated: 0.456 gives 45.
                progressBar.setProgress((int) (book.readingProgress * 100));
                ViewCompatUtils.setCoverImage(imageView, book.coverImage);
                Object[] objArr = {book.title, str3, book.progressLabel()};
                materialCardView.setContentDescription(context.getString(R.string.a11y_book_card, objArr));
                materialCardView.setOnClickListener(new BookActionListener(bookShelfAdapter, book, 0));
                // With no long-click handler the listener is set to null. This clears any listener
                // left on a recycled card.
                BookLongClickListener bookLongClickListener = bookShelfAdapter.onLongClick == null ? null : new BookLongClickListener(bookShelfAdapter, book);
                materialCardView.setOnLongClickListener(bookLongClickListener);
                ActionRunner actionRunner = new ActionRunner(bookShelfAdapter, book, 1);
                ((TextView) bookViewHolder.binding.c).setVisibility(0);
                ((TextView) bookViewHolder.binding.c).setOnClickListener(new n_2(2, actionRunner));
                return;
            }
            // Any other ListItem subtype throws.
            if (!(listItem instanceof DownloadItem)) {
                throw new d1.y_2();
            }
            AudioBook audioBook = ((DownloadItem) listItem).audioBook;
            AudioBookStatus audioBookStatus = audioBook.status;
            String str4 = audioBook.author;
            String str5 = audioBook.title;
            // While queued or generating, the bar shows creation progress. Otherwise it shows the
            // playback position as a percent.
            if (audioBookStatus != AudioBookStatus.GENERATING && audioBookStatus != AudioBookStatus.QUEUED) {
                long durationMs = audioBook.durationMs;
                // Long arithmetic keeps positionMs * 100 from overflowing. A zero or negative
                // duration gives 0 instead of dividing by zero. For example, 90000 of 300000 ms
                // gives 30.
                clamp = durationMs > 0L ? a4.b_2.A((int) ((audioBook.positionMs * 100L) / durationMs), 0, 100) : 0;
            } else {
                clamp = audioBook.progressPercent();
            }
            // Labels follow the declaration order of AudioBookStatus, and any ordinal above 4
            // throws. Reordering or adding constants changes which label shows.
            int i2 = audioBook.status.ordinal();
            if (i2 == 0) {
                str = "В очереди на создание";
            } else if (i2 == 1) {
                str = c.m_2.e(audioBook.progressPercent(), "Создание · ", "%");
            } else if (i2 == 2) {
                str = c.m_2.e(clamp, "Аудиокнига · ", "%");
            } else if (i2 == 3) {
                str = "Ошибка создания";
            } else if (i2 == 4) {
                str = "Создание отменено";
            } else {
                throw new d1.y_2();
            }
            textView3.setText(str5);
            textView2.setText(str4);
            textView.setText(str);
            progressBar.setProgress(clamp);
            ViewCompatUtils.setCoverImage(imageView, ((DownloadItem) listItem).cover);
            materialCardView.setContentDescription(str5 + ". " + str4 + ". " + str);
            // Downloads have no long-click action. Clearing the listener stops a recycled book
            // card from keeping its old one.
            materialCardView.setOnLongClickListener(null);
            materialCardView.setOnClickListener(new BookActionListener(bookShelfAdapter, audioBook, 1));
            ActionRunner actionRunner2 = new ActionRunner(bookShelfAdapter, audioBook, 2);
            ((TextView) bookViewHolder.binding.c).setVisibility(0);
            ((TextView) bookViewHolder.binding.c).setOnClickListener(new n_2(2, actionRunner2));
            return;
        }
        if (holder instanceof ShelfAddViewHolder) {
            ShelfAddViewHolder shelfAddViewHolder = (ShelfAddViewHolder) holder;
            ((MaterialCardView) shelfAddViewHolder.binding.i).setOnClickListener(new n_2(1, shelfAddViewHolder.adapter));
        }
    }

    @Override
    public final s3.e1_2 e(ViewGroup viewGroup, int i2) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        if (i2 == 1) {
            View inflate = from.inflate(R.layout.item_book, viewGroup, false);
            int i3 = R.id.book_actions;
            // i3 tracks the id being looked up, so the exception names the first missing view.
            TextView textView = (TextView) k1.i_2.x(inflate, R.id.book_actions);
            if (textView != null) {
                i3 = R.id.book_author;
                TextView textView2 = (TextView) k1.i_2.x(inflate, R.id.book_author);
                if (textView2 != null) {
                    i3 = R.id.book_cover;
                    ImageView imageView = (ImageView) k1.i_2.x(inflate, R.id.book_cover);
                    if (imageView != null) {
                        i3 = R.id.book_progress_bar;
                        ProgressBar progressBar = (ProgressBar) k1.i_2.x(inflate, R.id.book_progress_bar);
                        if (progressBar != null) {
                            i3 = R.id.book_progress_text;
                            TextView textView3 = (TextView) k1.i_2.x(inflate, R.id.book_progress_text);
                            if (textView3 != null) {
                                i3 = R.id.book_title;
                                TextView textView4 = (TextView) k1.i_2.x(inflate, R.id.book_title);
                                if (textView4 != null) {
                                    return new BookViewHolder(this, new o.j3_2((MaterialCardView) inflate, textView, textView2, imageView, progressBar, textView3, textView4));
                                }
                            }
                        }
                    }
                }
            }
            throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i3)));
        }
        View inflate2 = from.inflate(R.layout.item_shelf_add, viewGroup, false);
        Objects.requireNonNull(inflate2, "rootView");
        MaterialCardView materialCardView = (MaterialCardView) inflate2;
        return new ShelfAddViewHolder(this, new a1.a_2((Object) materialCardView));
    }

    // One extra slot for the add card when it is shown.
    public final int countItems(List list) {
        // An empty list counts as 0 even when showAddCard is set, so the add card never shows on
        // its own.
        if (list.isEmpty()) {
            return 0;
        }
        return list.size() + (this.showAddCard ? 1 : 0);
    }

    public final void submitBooks(List list, List list2) {
        w6.g_2.e(list, "books");
        ArrayList arrayList = new ArrayList(j6.l_2.v0(list));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new BookItem((Book) it.next()));
        }
        // Each entry of list2 is a pair of an AudioBook and its cover bytes.
        ArrayList arrayList2 = new ArrayList(j6.l_2.v0(list2));
        Iterator it2 = list2.iterator();
        while (it2.hasNext()) {
            i6.b_2 pair = (i6.b_2) it2.next();
            arrayList2.add(new DownloadItem((AudioBook) pair.i, (byte[]) pair.j));
        }
        ArrayList merged = j6.j.C0(arrayList2, arrayList);
        ArrayList arrayList3 = this.items;
        List previous = j6.j.G0(arrayList3);
        // The diff is computed against the old contents before items is replaced, and dispatched
        // only afterwards, so the adapter already reports the new list when notified. Passing this
        // makes both sizes include the add card.
        s3.k calculateDiff = s3.o_2.c(new ListDiffCallback(this, previous, merged));
        arrayList3.clear();
        arrayList3.addAll(merged);
        calculateDiff.a(this);
    }
}
