/*
 * Bookshelf callbacks. A chip-group change turns the checked chip into a LibraryFilter that is
 * stored on the fragment and applied. Any fragment result reloads the books. A picked URI from an
 * activity result starts a LibraryTask.
 */
package app.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import com.caldeno.app.R;
import com.google.android.material.chip.ChipGroup;

import java.util.List;

import java.util.ArrayList;

/**
 * One object serves the filter chips, fragment results and activity results. Only onActivityResult depends on
 * mode: 1 starts a LibraryTask for the URI, and any other mode exports the pending audiobook to
 * it.
 */
public final class LibraryCallbacks implements FragmentResultListener, ActivityResultCallback, ChipGroup.OnCheckedStateChangeListener {

    public final int mode;
    public final BookshelfFragment fragment;

    public LibraryCallbacks(BookshelfFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(ChipGroup chipGroup, List checkedIds) {
        // Only the first checked id is used, so any further checked chips are ignored.
        Integer checkedId = (Integer) (checkedIds.isEmpty() ? null : checkedIds.get(0));

        // ALL is kept both when nothing is checked and when the id matches none of the three
        // filter chips.
        LibraryFilter filter = LibraryFilter.ALL;
        if (checkedId != null) {
            if (checkedId.intValue() == R.id.library_filter_reading) {
                filter = LibraryFilter.READING;
            } else if (checkedId.intValue() == R.id.library_filter_downloaded) {
                filter = LibraryFilter.DOWNLOADED;
            } else if (checkedId.intValue() == R.id.library_filter_finished) {
                filter = LibraryFilter.FINISHED;
            }
        }

        BookshelfFragment fragment = this.fragment;
        fragment.filter = filter;
        fragment.applyFilters();
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // The request key and bundle are ignored, and any result delivered here reloads the books.
        fragment.loadBooks();
    }

    @Override
    public void onActivityResult(Object result) {
        switch (mode) {
            case 1: {
                Uri uri = (Uri) result;
                // A null URI, as delivered when the user leaves the picker without choosing,
                // starts nothing.
                if (uri != null) {
                    BookshelfFragment fragment = this.fragment;
                    // Runs on the IO dispatcher in the fragment's lifecycle scope, passing the URI
                    // where AudioBookDialogListener mode 0 passes a book.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), Dispatchers.getIO(), CoroutineStart.DEFAULT, new LibraryTask(fragment, uri, null, 2));
                }
                return;
            }
            default: {
                Uri uri = (Uri) result;
                if (uri != null) {
                    BookshelfFragment fragment = this.fragment;
                    // Reads the id that BookMenuItemListener stored before opening the export
                    // launcher.
                    long audioBookId = fragment.audioExportId;
                    Context applicationContext = fragment.requireContext().getApplicationContext();
                    // The view lifecycle scope with an empty context runs on the main dispatcher
                    // and cancels the export if the view is destroyed. The task receives the
                    // application context.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LibraryTask(fragment, uri, audioBookId, applicationContext));
                }
                return;
            }
        }
    }
}
