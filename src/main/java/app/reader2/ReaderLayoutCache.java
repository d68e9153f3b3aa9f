/*
 * Caches location text on disk in the reader-layout folder of the app cache directory, one file
 * per book and layout. computeCacheKey hashes the book's identity and layout inputs into a
 * 64-character hex key, and locationFile maps that key to a .locations file. saveLocations writes
 * the file atomically and then trims the folder to the twelve newest such files, and loadLocations
 * reads it back. Callers get the key from ensureLayout first, then load or save with it.
 */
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
import kotlin.jvm.functions.Function1;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import common.AuthorityUtils;

public final class ReaderLayoutCache {
    /**
     * Matches exactly the names locationFile builds, so pruning leaves any other file in the
     * directory alone.
     */
    public static final Regex LOCATIONS_PATTERN = new Regex("^[a-f0-9]{64}\\.locations$");
    public final File directory;

    public ReaderLayoutCache(Context context) {
        File file = new File(context.getCacheDir(), "reader-layout");
        file.mkdirs();
        this.directory = file;
    }

    /**
     * Changing the book's canonical name, length or modification time, the width or height, or any
     * of the six preferences yields a new key. The hashed text starts like
     * reader-v2-1|book.epub|1024|... Checked exceptions such as IOException from getCanonicalFile
     * are rethrown unchanged.
     */
    public static String computeCacheKey(File bookFile, ReaderPreferences preferences, int width, int height) {
        try {
            File canonicalFile = bookFile.getCanonicalFile();
            List parts = ArraysKt.asList(new Object[]{"reader-v2-1", canonicalFile.getName(), canonicalFile.length(), canonicalFile.lastModified(), width, height, preferences.fontName, preferences.fontSize, preferences.lineHeight, preferences.margin, preferences.textAlign, preferences.verticalScroll});
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String joined = CollectionsKt.joinToString(parts, "|", "", "", -1, "...", null);
            Charset charset = Charsets.UTF_8;
            byte[] bytes = joined.getBytes(charset);
            byte[] bytesDigest = digest.digest(bytes);
            // locationFile accepts only 64 lowercase hex characters, so this mapping must give two
            // per byte of the 32-byte digest, joined with no separator.
            return ArraysKt.joinToString(bytesDigest, "", "", "", -1, "...", (Function1) new AudioBookLambdaMapper(27));
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only lets the method end without a value.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only a whole match of 64 lowercase hex characters is accepted, so the key holds no path
     * separator and the file stays inside directory. Anything else throws
     * IllegalArgumentException.
     */
    public final File locationFile(String cacheKey) {
        Pattern pattern = Pattern.compile("[a-f0-9]{64}");
        if (!pattern.matcher(cacheKey).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return new File(this.directory, AuthorityUtils.concat(cacheKey, ".locations"));
    }

    /** Deletes cached location files beyond the twelve most recently modified. */
    public final void pruneOldFiles() {
        // listFiles gives null when the directory is missing or cannot be listed, and then nothing
        // is pruned.
        File[] files = this.directory.listFiles();
        if (files == null) {
            return;
        }
        ArrayList candidates = new ArrayList();
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getName();
                if (LOCATIONS_PATTERN.matches(name)) {
                    candidates.add(file);
                }
            }
        }
        // Newest first, keep twelve, delete the rest: with 15 matching files, the 3 oldest are
        // deleted.
        Iterator it = CollectionsKt.drop(CollectionsKt.sortedWith(candidates, new RecentFirstComparator()), 12).iterator();
        while (it.hasNext()) {
            new AtomicFile((File) it.next()).delete();
        }
    }

    /**
     * Synchronized with loadLocations on this instance, so a read does not interleave with a write
     * through the same cache object. The 5 MiB limit counts UTF-8 bytes, not characters.
     */
    public final synchronized void saveLocations(String cacheKey, String locations) throws IOException {
        Charset charset = Charsets.UTF_8;
        byte[] bytes = locations.getBytes(charset);
        // Blank or oversized (over 5 MiB) location data is not cached.
        if (StringsKt.isBlank(locations) || bytes.length > 5242880L) {
            return;
        }
        this.directory.mkdirs();
        AtomicFile atomicFile = new AtomicFile(locationFile(cacheKey));
        // finishWrite puts the written data in place, so a reader sees the old or the new content,
        // not a partial write. On failure, failWrite discards the data, the exception is rethrown
        // and pruning is skipped.
        FileOutputStream stream = atomicFile.startWrite();
        try {
            stream.write(bytes);
            stream.flush();
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            atomicFile.failWrite(stream);
            throw e;
        }
        pruneOldFiles();
    }

    /** The cache key for this book and layout; old entries beyond the newest twelve are pruned. */
    public final String ensureLayout(File file, ReaderPreferences preferences, int screenWidth, int screenHeight) {
        pruneOldFiles();
        return computeCacheKey(file, preferences, screenWidth, screenHeight);
    }

    /**
     * The saved locations for the key, or null when there are none, they are blank, larger than
     * 5 MiB, or cannot be read.
     */
    public final synchronized String loadLocations(String cacheKey) {
        // A malformed key throws from locationFile before any file check, rather than returning
        // null.
        File file = locationFile(cacheKey);
        if (!file.isFile() || file.length() > 5242880L) {
            return null;
        }
        try (FileInputStream stream = new AtomicFile(file).openRead()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) >= 0) {
                buffer.write(chunk, 0, read);
            }
            String text = new String(buffer.toByteArray(), Charsets.UTF_8);
            return StringsKt.isBlank(text) ? null : text;
        } catch (IOException e) {
            Log.w("ReaderLayoutCache", "Cannot read saved locations", e);
            return null;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
