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
 * One object serves the filter chips, fragment results and activity results. Only a() depends on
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
        // Only the first checked chip counts. No selection, or an unknown chip ID, falls back to
        // ALL.
        Integer i1 = (Integer) (checkedIds.isEmpty() ? null : checkedIds.get(0));

        LibraryFilter filter = LibraryFilter.ALL;
        if (i1 != null) {
            if (i1.intValue() == R.id.library_filter_reading) {
                filter = LibraryFilter.READING;
            } else if (i1.intValue() == R.id.library_filter_downloaded) {
                filter = LibraryFilter.DOWNLOADED;
            } else if (i1.intValue() == R.id.library_filter_finished) {
                filter = LibraryFilter.FINISHED;
            }
        }

        BookshelfFragment fragment = this.fragment;
        fragment.filter = filter;
        fragment.applyFilters();
    }

    @Override
    public void onFragmentResult(String str, Bundle bundle_1) {
        fragment.loadBooks();
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (mode) {
            case 1: {
                Uri uri2 = (Uri) obj;
                // A null URI starts nothing.
                if (uri2 != null) {
                    BookshelfFragment fragment = this.fragment;
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), Dispatchers.getIO(), CoroutineStart.DEFAULT, new LibraryTask(fragment, uri2, null, 2));
                }
                return;
            }
            default: {
                Uri uri = (Uri) obj;
                if (uri != null) {
                    BookshelfFragment libraryFragment = this.fragment;
                    // Set when the export was chosen from the book menu, before the file picker
                    // opened.
                    long audioBookId = libraryFragment.audioExportId;
                    Context applicationContext = libraryFragment.requireContext().getApplicationContext();
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(libraryFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LibraryTask(libraryFragment, uri, audioBookId, applicationContext));
                }
                return;
            }
        }
    }
}
