package app.bookdetail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import androidx.lifecycle.l0;

import app.catalog.BookRecordCodec;
import app.catalog.FavoritesStore;
import app.library.model.QBooksBook;
import app.reader.BookActionCoroutine;

import com.caldeno.app.ui.qbooks.BookDetailActivity;

import java.util.Set;

import org.json.JSONObject;

/**
 * Kind 0 closes the activity and kind 1 launches the book action coroutine. Any other kind toggles
 * the current book as a favorite.
 */
public final class BookDetailClickListener implements View.OnClickListener {
    public final BookDetailActivity activity;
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
                        int requestId = BookDetailActivity.REQUEST_ID;
                        FavoritesStore favorites = activity.getApp().favorites();
                        QBooksBook book = activity.book;
                        // A null book aborts the click with an exception before any favorite state
                        // changes.
                        if (book == null) {
                            w6.g_2.g("book");
                            throw null;
                        }
                        // Locks on the store so this read-modify-write of the preferences cannot
                        // interleave with another holder of the same lock.
                        synchronized (favorites) {
                            // Legacy books are kept as ids in the book_ids string set. Other
                            // sources are kept as encoded records keyed by recordKey inside one
                            // JSON string.
                            if (w6.g_2.a(book.catalogSource, "legacy")) {
                                SharedPreferences.Editor editor = favorites.prefs.edit();
                                SharedPreferences prefs = favorites.prefs;
                                Set empty = j6.t_2.i;
                                // Falls back to the empty set when nothing is stored, so the first
                                // toggle on a fresh install still works.
                                Set<String> stringSet = prefs.getStringSet("book_ids", empty);
                                editor.putStringSet("book_ids", j6.w_2.m0(stringSet != null ? stringSet : empty, book.id))
                                        .apply();
                            } else {
                                JSONObject records = favorites.readRecords();
                                // An existing key removes the record and a missing key adds it, so
                                // repeated clicks alternate.
                                if (records.has(FavoritesStore.recordKey(book))) {
                                    records.remove(FavoritesStore.recordKey(book));
                                } else {
                                    String key = FavoritesStore.recordKey(book);
                                    e7.d_2 format = BookRecordCodec.format;
                                    String value = BookRecordCodec.encode(book).toString();
                                    records.put(key, value);
                                }
                                // The whole JSON object is rewritten under records-v2 on every
                                // toggle.
                                favorites.prefs.edit().putString("records-v2", records.toString()).apply();
                            }
                        }
                        // Called after the lock is released.
                        activity.onFavoriteToggled();
                        return;
                    }
                case 0:
                    {
                        Activity activity = this.activity;
                        int requestId = BookDetailActivity.REQUEST_ID;
                        activity.finish();
                        return;
                    }
                case 1:
                    {
                        BookDetailActivity activity = this.activity;
                        int requestId = BookDetailActivity.REQUEST_ID;
                        f7.t_2.i(l0.e(activity), null, new BookActionCoroutine(activity, null, 3), 3);
                        return;
                    }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
