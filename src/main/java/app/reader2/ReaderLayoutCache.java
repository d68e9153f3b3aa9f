package app.reader2;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.audiobook.background.AudioBookLambdaMapper;
import app.text.ByteStream;
import app.text.StringUtils;
import app.text.TextCharsets;
import collections.ArrayUtils;
import collections.ByteArrayUtils;
import collections.CollectionUtils;
import common.AuthorityUtils;

public final class ReaderLayoutCache {
    /**
     * Only names of 64 lowercase hex digits plus ".locations" count as cache entries; other files
     * in the directory are never pruned.
     */
    public static final ByteStream LOCATIONS_PATTERN = new ByteStream("^[a-f0-9]{64}\\.locations$");
    public final File directory;

    public ReaderLayoutCache(Context context) {
        File file = new File(context.getCacheDir(), "reader-layout");
        file.mkdirs();
        this.directory = file;
    }

    /**
     * The key changes with the book's name, size or modification time, the viewport size, or any
     * listed layout preference. Changing the leading tag invalidates every existing entry.
     */
    public static String computeCacheKey(File bookFile, ReaderPreferences preferences, int width, int height) {
        try {
            File canonicalFile = bookFile.getCanonicalFile();
            List parts = ArrayUtils.asList(new Object[]{"reader-v2-1", canonicalFile.getName(), canonicalFile.length(), canonicalFile.lastModified(), width, height, preferences.fontName, preferences.fontSize, preferences.lineHeight, preferences.margin, preferences.textAlign, preferences.verticalScroll});
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String joined = CollectionUtils.joinToString(parts, "|", null, 62);
            Charset charset = TextCharsets.DEFAULT;
            byte[] bytes = joined.getBytes(charset);
            byte[] bytesDigest = digest.digest(bytes);
            // locationFile accepts only 64 lowercase hex characters, so this mapping must give two
            // per byte of the 32-byte digest.
            return ByteArrayUtils.joinToString(bytesDigest, new AudioBookLambdaMapper(27));
        } catch (Throwable thrown) {
            // Checked exceptions, such as an I/O failure in getCanonicalFile, escape undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public final File locationFile(String cacheKey) {
        Pattern pattern = Pattern.compile("[a-f0-9]{64}");
        if (!pattern.matcher(cacheKey).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return new File(this.directory, AuthorityUtils.concat(cacheKey, ".locations"));
    }

    /** Deletes cached location files beyond the twelve most recently modified. */
    public final void pruneOldFiles() {
        File[] files = this.directory.listFiles();
        if (files == null) {
            return;
        }
        ArrayList candidates = new ArrayList();
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getName();
                if (LOCATIONS_PATTERN.pattern.matcher(name).matches()) {
                    candidates.add(file);
                }
            }
        }
        // After newest-first sorting, dropping twelve leaves only the older files to delete.
        Iterator it = CollectionUtils.drop(12, CollectionUtils.sortedWith(candidates, new RecentFirstComparator())).iterator();
        while (it.hasNext()) {
            new AtomicFile((File) it.next()).delete();
        }
    }

    /**
     * Synchronized so concurrent saves and prunes on one instance don't interleave.
     */
    public final synchronized void saveLocations(String cacheKey, String locations) throws IOException {
        Charset charset = TextCharsets.DEFAULT;
        byte[] bytes = locations.getBytes(charset);
        // Blank or oversized (over 5 MiB) location data is not cached.
        if (StringUtils.isBlank(locations) || bytes.length > 5242880L) {
            return;
        }
        this.directory.mkdirs();
        AtomicFile atomicFile = new AtomicFile(locationFile(cacheKey));
        FileOutputStream stream = atomicFile.startWrite();
        try {
            stream.write(bytes);
            stream.flush();
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            // failWrite discards the partial write and leaves any earlier file intact. The
            // exception still propagates and pruning is skipped.
            atomicFile.failWrite(stream);
            throw e;
        }
        pruneOldFiles();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
