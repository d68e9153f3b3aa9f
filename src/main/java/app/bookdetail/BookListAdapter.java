/*
 * Backs a RecyclerView of catalog book cards. onCreateViewHolder inflates a card and binds its
 * five child views. onBindViewHolder fills in title, author, cover and accessibility text, and
 * sets up the download button from the DownloadState stored in progressMap under the book's key.
 * setBooks replaces the whole list using a DiffUtil update, while updateBook swaps in one book
 * matched by source and id. Clicks on the card and on the button go to the two action handlers
 * through DownloadClickListener.
 */
package app.bookdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.catalog.DownloadState;
import app.share.ViewCompatUtils;
import app.library.model.QBooksBook;
import app.reader.ListDiffCallback;
import app.reader.ReaderActionHandler;
import app.reader.databinding.ItemQbooksBookBinding;

import com.caldeno.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for catalog books. progressMap holds download states keyed in the bookKey format and
 * starts empty; QBooksFragment.onDownloadStates fills it.
 */
public final class BookListAdapter extends RecyclerView.Adapter {
    /**
     * Changed in place only by setBooks and updateBook, which also send the matching
     * notifications; other edits would leave rows and notifications out of step.
     */
    public final ArrayList<QBooksBook> books;
    /**
     * Read on every bind, so after it is reassigned, rows only show the new states once they are
     * rebound.
     */
    public Map progressMap;
    public final ReaderActionHandler openDetailsAction;
    public final ReaderActionHandler downloadBookAction;

    public BookListAdapter(ReaderActionHandler openDetailsAction, ReaderActionHandler downloadBookAction) {
        this.openDetailsAction = openDetailsAction;
        this.downloadBookAction = downloadBookAction;
        this.books = new ArrayList<>();
        // Starts as an empty map, so every lookup finds no state and every non-legacy button
        // starts enabled.
        this.progressMap = java.util.Collections.emptyMap();
    }

    /**
     * Example: source "web" and id "42" give "web\n42". The newline keeps source and id apart as
     * long as neither contains one.
     */
    public static String bookKey(QBooksBook book) {
        return book.catalogSource + "\n" + book.id;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Object[] cardArgs = new Object[3];
        BookViewHolder holder = (BookViewHolder) viewHolder;
        Object[] formatArgs = new Object[1];
        QBooksBook book = (QBooksBook) this.books.get(position);
        ItemQbooksBookBinding binding = holder.binding;
        View card = binding.root;
        ProgressBar progressBar = binding.progressBar;
        Context context = card.getContext();
        // Locale.ROOT keeps the upper-casing the same on every device locale.
        formatArgs[0] = book.format.toUpperCase(Locale.ROOT);
        String formatLabel = context.getString(R.string.qbooks_format_label, formatArgs);
        TextView titleView = binding.title;
        String title = book.title;
        cardArgs[0] = title;
        titleView.setText(title);
        TextView authorView = binding.author;
        String author = book.author;
        cardArgs[1] = author;
        cardArgs[2] = formatLabel;
        authorView.setText(author);
        ViewCompatUtils.setCoverImage(binding.cover, book.coverImage);
        // Card text combines title, author and the format label, in that order.
        card.setContentDescription(context.getString(R.string.a11y_qbooks_book_card, cardArgs));
        MaterialButton button = binding.downloadButton;
        // Set first as a fallback, which the description chain below keeps when no state applies.
        button.setContentDescription(context.getString(R.string.a11y_download_qbooks_book, title));
        BookListAdapter adapter = holder.adapter;
        Map progress = adapter.progressMap;
        String source = book.catalogSource;
        // Same key format as bookKey, built inline.
        DownloadState state = (DownloadState) progress.get(source + "\n" + book.id);
        // Disabled while a download runs, and always for legacy books. Example: no state with
        // source "web" is enabled, and a running state is disabled.
        button.setEnabled((state == null || !state.running) && !Intrinsics.areEqual(source, "legacy"));
        // The bar shows only while a download is running.
        progressBar.setVisibility(state != null && state.running ? View.VISIBLE : View.GONE);
        progressBar.setProgress(state != null ? state.progress : 0);
        // A non-null bookId in the state swaps the download icon for the reader icon.
        button.setIconResource((state != null ? state.bookId : null) != null ? R.drawable.ic_nav_reader : R.drawable.ic_download);
        // Priority order: running state gives the loading text with percent, then a bookId gives
        // the read text, then an error gives the retry text with the error, and otherwise the
        // download description set above stays. Example: running at 40 ends with ": 40%".
        button.setContentDescription(state != null && state.running
                ? "Загрузка " + title + ": " + state.progress + "%"
                : (state != null ? state.bookId : null) != null ? "Читать " + title
                : (state != null ? state.error : null) != null
                ? "Повторить загрузку " + title + ": " + state.error : button.getContentDescription());
        // New listeners on each bind keep the captured book matched to the row's current item.
        card.setOnClickListener(new DownloadClickListener(adapter, book, 0));
        button.setOnClickListener(new DownloadClickListener(adapter, book, 1));
    }

    @Override
    public final int getItemCount() {
        return this.books.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.item_qbooks_book, group, false);
        // Tracks the id being checked, so the error names the first child that is missing.
        int missingId = R.id.book_author;
        TextView authorView = (TextView) ViewBindings.findChildViewById(view, R.id.book_author);
        if (authorView != null) {
            missingId = R.id.book_cover;
            ImageView coverView = (ImageView) ViewBindings.findChildViewById(view, R.id.book_cover);
            if (coverView != null) {
                missingId = R.id.book_title;
                TextView titleView = (TextView) ViewBindings.findChildViewById(view, R.id.book_title);
                if (titleView != null) {
                    missingId = R.id.download_button;
                    MaterialButton downloadButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.download_button);
                    if (downloadButton != null) {
                        missingId = R.id.download_progress;
                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, R.id.download_progress);
                        if (progressBar != null) {
                            // The root is cast to MaterialCardView, so the layout's root must be
                            // one.
                            ItemQbooksBookBinding itemQbooksBookBinding = new ItemQbooksBookBinding((MaterialCardView) view, authorView, coverView, titleView, downloadButton, progressBar);
                            return new BookViewHolder(this, itemQbooksBookBinding);
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        // Reached when any of the five children is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public final void setBooks(List<QBooksBook> books) {
        ArrayList current = this.books;
        // Snapshot taken before clearing, because DiffUtil compares the old list with the new one.
        List oldBooks = new ArrayList<>(current);
        // calculateDiff runs on the calling thread and returns only when the diff is done.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(oldBooks, books, this));
        current.clear();
        current.addAll(books);
        // Dispatched after the list holds the new items, so the binds it triggers read new data.
        diff.dispatchUpdatesTo(this);
    }

    public final void updateBook(QBooksBook cachedBook) {
        // Linear scan in which the first book with an equal bookKey wins. Example: keys A, B, C
        // with a cached B replaces index 1. With no match, the list stays unchanged.
        int bookIndex = 0;
        ArrayList current = this.books;
        Iterator iterator = current.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                bookIndex = -1;
                break;
            } else if (Intrinsics.areEqual(bookKey((QBooksBook) iterator.next()), bookKey(cachedBook))) {
                break;
            } else {
                bookIndex++;
            }
        }
        if (bookIndex >= 0) {
            current.set(bookIndex, cachedBook);
            notifyItemChanged(bookIndex);
        }
    }
}
