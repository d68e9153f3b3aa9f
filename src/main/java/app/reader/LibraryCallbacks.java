package app.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.l0;

import com.caldeno.app.R;
import com.google.android.material.chip.ChipGroup;

import d1.y0_2;

import java.util.ArrayList;

/**
 * One object serves the filter chips, fragment results and activity results. Only a() depends on
 * mode: 1 starts a LibraryTask for the URI, and any other mode exports the pending audiobook to
 * it.
 */
public final class LibraryCallbacks implements y0_2, e.b_2, e5.i_2 {

    public final int mode;
    public final LibraryFragment fragment;

    public LibraryCallbacks(LibraryFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void c(ChipGroup chipGroup, ArrayList checkedIds) {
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

        LibraryFragment fragment = this.fragment;
        fragment.filter = filter;
        fragment.applyFilter();
    }

    @Override
    public void b(String str, Bundle bundle_1) {
        fragment.loadLibrary();
    }

    @Override
    public void a(Object obj) {
        switch (mode) {
            case 1: {
                Uri uri2 = (Uri) obj;
                // A null URI starts nothing.
                if (uri2 != null) {
                    LibraryFragment fragment = this.fragment;
                    f7.t_2.i(l0.e(fragment), f7.a0_2.b, new LibraryTask(fragment, uri2, null, 2), 2);
                }
                return;
            }
            default: {
                Uri uri = (Uri) obj;
                if (uri != null) {
                    LibraryFragment libraryFragment = this.fragment;
                    // Set when the export was chosen from the book menu, before the file picker
                    // opened.
                    long audioBookId = libraryFragment.pendingExportAudioBookId;
                    Context applicationContext = libraryFragment.M().getApplicationContext();
                    f7.t_2.i(l0.e(libraryFragment.n()), null, new ExportAudioBookTask(audioBookId, applicationContext, uri, libraryFragment, null), 3);
                }
                return;
            }
        }
    }
}
