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
 * Diff callback for two adapters. The mode decides which fields hold the old and new lists, and g
 * and h return the new and old sizes.
 */
public final class ListDiffCallback extends DiffUtil.Callback {
    // 0: shelf items of a BookShelfAdapter, 1: books of a BookListAdapter
    public final int mode;
    public final List oldList;
    public final Object newSource;
    public final Object extraData;

    /**
     * Shelf mode: the new list is newItems, kept in extraData. newSource holds the adapter, which
     * supplies the sizes.
     */
    public ListDiffCallback(BookShelfAdapter adapter, List old, List newItems) {
        super();
        this.mode = 0;
        this.newSource = adapter;
        this.oldList = old;
        this.extraData = newItems;
    }

    /**
     * Book-list mode: the new list is books, kept in newSource. extraData holds the adapter.
     */
    public ListDiffCallback(List old, List books, BookListAdapter adapter) {
        super();
        this.mode = 1;
        this.oldList = old;
        this.newSource = books;
        this.extraData = adapter;
    }

    @Override
    public final boolean areContentsTheSame(int i, int i2) {
        switch (this.mode) {
            case 0: {
                // Sizes come from countItems. With the add card shown, one position in each list
                // lies past the end and has no ListItem.
                ListItem listItem = (ListItem) CollectionsKt.getOrNull(this.oldList, i);
                ListItem listItem2 = (ListItem) CollectionsKt.getOrNull((List) this.extraData, i2);
                if (listItem == null || listItem2 == null) {
                    return Intrinsics.areEqual(listItem, listItem2);
                }
                if ((listItem instanceof BookItem) && (listItem2 instanceof BookItem)) {
                    Book book = ((BookItem) listItem).book;
                    Book book2 = ((BookItem) listItem2).book;
                    // Both books go through the same copy before equals. Cover bytes are checked
                    // afterwards by content, because arrays under equals compare by reference.
                    if (!Book.copy(book, null, null, null, null, null, 98310).equals(Book.copy(book2, null, null, null, null, null, 98310))) {
                        return false;
                    }
                    byte[] coverImage = book.coverImage;
                    byte[] coverImage2 = book2.coverImage;
                    // Covers match when both are null, are the same array, or hold equal bytes. A
                    // null cover never matches a non-null one.
                    return coverImage == coverImage2 || (coverImage != null && coverImage2 != null && Arrays.equals(coverImage, coverImage2));
                }
                // A book item and a download item never match.
                if (!(listItem instanceof DownloadItem) || !(listItem2 instanceof DownloadItem)) {
                    return false;
                }
                DownloadItem downloadItem = (DownloadItem) listItem;
                DownloadItem downloadItem2 = (DownloadItem) listItem2;
                if (!Intrinsics.areEqual(downloadItem.audioBook, downloadItem2.audioBook)) {
                    return false;
                }
                byte[] cover = downloadItem.cover;
                byte[] cover2 = downloadItem2.cover;
                return cover == cover2 || (cover != null && cover2 != null && Arrays.equals(cover, cover2));
            }
            default:
                BookListAdapter bookListAdapter = (BookListAdapter) this.extraData;
                QBooksBook qBooksBook = (QBooksBook) this.oldList.get(i);
                QBooksBook qBooksBook2 = (QBooksBook) ((List) this.newSource).get(i2);
                bookListAdapter.getClass();
                return Intrinsics.areEqual(qBooksBook.title, qBooksBook2.title) && Intrinsics.areEqual(qBooksBook.author, qBooksBook2.author) && Intrinsics.areEqual(qBooksBook.format, qBooksBook2.format) && (qBooksBook.coverImage == qBooksBook2.coverImage || (qBooksBook.coverImage != null && qBooksBook2.coverImage != null && Arrays.equals(qBooksBook.coverImage, qBooksBook2.coverImage)));
        }
    }

    @Override
    public final boolean areItemsTheSame(int i, int i2) {
        switch (this.mode) {
            case 0:
                ListItem listItem = (ListItem) CollectionsKt.getOrNull(this.oldList, i);
                ListItem listItem2 = (ListItem) CollectionsKt.getOrNull((List) this.extraData, i2);
                // Two non-null items match by id alone. Their contents are compared in a.
                return (listItem == null || listItem2 == null) ? Intrinsics.areEqual(listItem, listItem2) : listItem.id == listItem2.id;
            default:
                // A book's identity is its bookKey.
                return Intrinsics.areEqual(BookListAdapter.bookKey((QBooksBook) this.oldList.get(i)), BookListAdapter.bookKey((QBooksBook) ((List) this.newSource).get(i2)));
        }
    }

    @Override
    public final int getNewListSize() {
        return this.mode != 0 ? ((List) this.newSource).size() : ((BookShelfAdapter) this.newSource).countItems((List) this.extraData);
    }

    @Override
    public final int getOldListSize() {
        return this.mode != 0 ? this.oldList.size() : ((BookShelfAdapter) this.newSource).countItems(this.oldList);
    }
}
