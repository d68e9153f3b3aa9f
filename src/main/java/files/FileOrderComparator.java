package files;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cache files by modification time: kind 1 oldest first (the least recently used are
 * deleted first), kind 2 newest first (the most recently used are kept).
 */
public final class FileOrderComparator implements Comparator<File> {
    public final int kind;

    public FileOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File a, File b) {
        int oldestFirst = Long.compare(a.lastModified(), b.lastModified());
        return kind == 1 ? oldestFirst : -oldestFirst;
    }
}
