/*
 * Dispatches clicks on the book detail screen by kind: 0 closes the activity, 1 launches a
 * BookActionCoroutine built with 3 in the activity's lifecycle scope, and any other kind toggles
 * the current book in the favorites store and then calls onFavoriteToggled. The toggle runs while
 * holding the store's monitor, so toggles that synchronize on the same store object cannot
 * interleave their reads and writes. Any throwable, checked ones included, leaves through rethrow
 * with its own type.
 */
package app.bookdetail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import app.catalog.CatalogCache;
import app.catalog.InstallerStateStore;
import app.library.model.QBooksBook;
import app.reader.BookActionCoroutine;

import com.caldeno.app.ui.qbooks.BookDetailActivity;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import org.json.JSONObject;

public final class BookDetailClickListener implements View.OnClickListener {
    public final BookDetailActivity activity;
    /**
     * Fixed at construction; 0 and 1 pick the two fixed actions, and every other value means the
     * favorite toggle.
     */
    public final int kind;

    public BookDetailClickListener(BookDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (kind) {
                default:
                    {
                        BookDetailActivity activity = this.activity;
                        InstallerStateStore favorites = activity.getApp().getCatalogFavorites();
                        QBooksBook book = activity.book;
                        // An unset book fails with an uninitialized-property error naming book
                        // before the store is touched.
                        if (book == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("book");
                            throw null;
                        }
                        // Each toggle reads the stored value, changes it and writes it back while
                        // holding this lock. apply() updates the in-memory preferences at once, so
                        // the next toggle reads the new value even before the disk write ends.
                        synchronized (favorites) {
                            // Legacy books are kept as ids in the book_ids string set. Other
                            // sources are kept as encoded records keyed by favoriteKey inside one
                            // JSON string.
                            if (Intrinsics.areEqual(book.catalogSource, "legacy")) {
                                SharedPreferences.Editor editor = favorites.prefs.edit();
                                SharedPreferences prefs = favorites.prefs;
                                // Default used when book_ids was never written, so the first
                                // toggle adds the id to an empty set.
                                Set empty = SetsKt.emptySet();
                                Set<String> storedIds = prefs.getStringSet("book_ids", empty);
                                // Kotlin's minus and plus return new sets, so the set returned by
                                // getStringSet is not changed. Example: stored {"a","b"} with id
                                // "b" writes {"a"}, and with id "c" writes {"a","b","c"}.
                                editor.putStringSet("book_ids", storedIds != null && storedIds.contains(book.id) ? SetsKt.minus(storedIds, book.id) : SetsKt.plus(storedIds != null ? storedIds : empty, book.id))
                                        .apply();
                            } else {
                                // Presence of the book's favoriteKey in the loaded records decides
                                // between removal and insertion.
                                JSONObject records = favorites.loadRecords();
                                if (records.has(InstallerStateStore.favoriteKey(book))) {
                                    records.remove(InstallerStateStore.favoriteKey(book));
                                } else {
                                    String key = InstallerStateStore.favoriteKey(book);
                                    // The record is the book's JSON turned into a string, so each
                                    // entry is a string nested inside the outer JSON object.
                                    String value = CatalogCache.bookToJson(book).toString();
                                    records.put(key, value);
                                }
                                // The whole object is written back under records-v2 and replaces
                                // the previous string.
                                favorites.prefs.edit().putString("records-v2", records.toString()).apply();
                            }
                        }
                        // Runs after the lock is released, once the write has been queued.
                        activity.onFavoriteToggled();
                        return;
                    }
                case 0:
                    {
                        Activity activity = this.activity;
                        activity.finish();
                        return;
                    }
                case 1:
                    {
                        BookDetailActivity activity = this.activity;
                        // Uses default dispatch and start mode; onClick returns without waiting
                        // for the coroutine.
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BookActionCoroutine(activity, 3));
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // rethrow is declared to return a RuntimeException only so this throw statement
            // compiles; it throws the original throwable itself.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails and the original object is thrown
        // unchanged.
        throw (T) thrown;
    }
}
