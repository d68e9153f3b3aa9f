package app.reader2;

import java.io.File;
import java.util.Comparator;


/** Orders files with the most recently modified first. */
public final class RecentFirstComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Arguments are swapped, so later modification times sort first.
        return Long.compare(((File) second).lastModified(), ((File) first).lastModified());
    }
}
