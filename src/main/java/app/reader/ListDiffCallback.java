/*
 * Answers DiffUtil's questions for either of two adapters, the mode being fixed by the constructor
 * used. In mode 0 it matches shelf ListItems by id, then compares their book or audiobook data and
 * cover bytes, taking both sizes from BookShelfAdapter.countItems so the add-card slot is part of
 * the diff. In mode 1 it matches QBooksBook entries by BookListAdapter.bookKey, then compares
 * title, author, format and cover bytes.
 */
package app.reader;

import app.bookdetail.BookListAdapter;
import app.library.model.Book;
import app.library.model.QBooksBook;
import androidx.recyclerview.widget.DiffUtil;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Diff callback for two adapters. The mode decides which fields hold the old and new lists, and
 * getNewListSize and getOldListSize return the new and old sizes.
 */
public final class ListDiffCallback extends DiffUtil.Callback {
    // 0: shelf items of a BookShelfAdapter, 1: books of a BookListAdapter
    public final int mode;
    public final List oldList;
    /**
     * Mode 0 stores the adapter here and the new items in extraData; mode 1 stores the new book
     * list here.
     */
    public final Object newSource;
    public final Object extraData;

    public ListDiffCallback(BookShelfAdapter adapter, List old, List newItems) {
        super();
        this.mode = 0;
        this.newSource = adapter;
        this.oldList = old;
        this.extraData = newItems;
    }

    public ListDiffCallback(List old, List books, BookListAdapter adapter) {
        super();
        this.mode = 1;
        this.oldList = old;
        this.newSource = books;
        this.extraData = adapter;
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        switch (this.mode) {
            case 0: {
                // Past the end of a list, as at the add-card slot, getOrNull gives null; two nulls
                // match, so the add card counts as the same unchanged entry.
                ListItem oldItem = (ListItem) CollectionsKt.getOrNull(this.oldList, oldItemPosition);
                ListItem newItem = (ListItem) CollectionsKt.getOrNull((List) this.extraData, newItemPosition);
                if (oldItem == null || newItem == null) {
                    return Intrinsics.areEqual(oldItem, newItem);
                }
                if ((oldItem instanceof BookItem) && (newItem instanceof BookItem)) {
                    Book oldBook = ((BookItem) oldItem).book;
                    Book newBook = ((BookItem) newItem).book;
                    // Both books go through the same copy call before equals, and the cover bytes
                    // are then compared by content.
                    if (!Book.copy(oldBook, null, null, null, null, null, 98310).equals(Book.copy(newBook, null, null, null, null, null, 98310))) {
                        return false;
                    }
                    byte[] oldCover = oldBook.coverImage;
                    byte[] newCover = newBook.coverImage;
                    // Covers match when they are the same array, or both non-null with equal
                    // bytes.
                    return oldCover == newCover || (oldCover != null && newCover != null && Arrays.equals(oldCover, newCover));
                }
                // A book never has the same contents as an audiobook entry.
                if (!(oldItem instanceof DownloadItem) || !(newItem instanceof DownloadItem)) {
                    return false;
                }
                DownloadItem oldDownload = (DownloadItem) oldItem;
                DownloadItem newDownload = (DownloadItem) newItem;
                if (!Intrinsics.areEqual(oldDownload.audioBook, newDownload.audioBook)) {
                    return false;
                }
                byte[] oldCover = oldDownload.cover;
                byte[] newCover = newDownload.cover;
                return oldCover == newCover || (oldCover != null && newCover != null && Arrays.equals(oldCover, newCover));
            }
            default:
                QBooksBook oldBook = (QBooksBook) this.oldList.get(oldItemPosition);
                QBooksBook newBook = (QBooksBook) ((List) this.newSource).get(newItemPosition);
                // Fields other than title, author, format and cover are not compared, so changes
                // limited to them cause no rebind.
                return Intrinsics.areEqual(oldBook.title, newBook.title) && Intrinsics.areEqual(oldBook.author, newBook.author) && Intrinsics.areEqual(oldBook.format, newBook.format) && (oldBook.coverImage == newBook.coverImage || (oldBook.coverImage != null && newBook.coverImage != null && Arrays.equals(oldBook.coverImage, newBook.coverImage)));
        }
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        switch (this.mode) {
            case 0:
                ListItem oldItem = (ListItem) CollectionsKt.getOrNull(this.oldList, oldItemPosition);
                ListItem newItem = (ListItem) CollectionsKt.getOrNull((List) this.extraData, newItemPosition);
                // Two non-null items match by id alone. Their contents are compared in areContentsTheSame.
                return (oldItem == null || newItem == null) ? Intrinsics.areEqual(oldItem, newItem) : oldItem.id == newItem.id;
            default:
                return Intrinsics.areEqual(BookListAdapter.bookKey((QBooksBook) this.oldList.get(oldItemPosition)), BookListAdapter.bookKey((QBooksBook) ((List) this.newSource).get(newItemPosition)));
        }
    }

    @Override
    public final int getNewListSize() {
        // In mode 0 the sizes include the add-card slot, e.g. 3 new items with the add card shown
        // give 4.
        return this.mode != 0 ? ((List) this.newSource).size() : ((BookShelfAdapter) this.newSource).countItems((List) this.extraData);
    }

    @Override
    public final int getOldListSize() {
        return this.mode != 0 ? this.oldList.size() : ((BookShelfAdapter) this.newSource).countItems(this.oldList);
    }
}
