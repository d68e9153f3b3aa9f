package app.reader2;

import java.io.File;
import java.util.Comparator;

import binding.ViewBinder;

/** Orders files with the most recently modified first. */
public final class RecentFirstComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Arguments are swapped, so later modification times sort first.
        return ViewBinder.compare(((File) second).lastModified(), ((File) first).lastModified());
    }
}
