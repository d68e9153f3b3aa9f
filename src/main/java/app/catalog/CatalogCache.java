/*
 * Disk cache for catalog data: pages and book records as UTF-8 JSON files, cover images as raw
 * bytes, and one-byte marker files whose modification time records when metadata was last tried
 * for an identity. Every file name comes from sha256Hex of its key, so keys of any length map to
 * fixed names. Writes go through writeAtomically and then prune their folder to a cap, and the
 * instance methods other than trimCoverCache hold lock so a write and its trim are not interleaved
 * with another caller. Write failures are ignored and unparseable book files are deleted, so
 * problems show up as cache misses.
 */
package app.catalog;

import android.util.AtomicFile;

import app.library.model.CatalogPage;
import app.library.model.QBooksBook;

import com.caldeno.app.CaldenoApplication;

import files.FileOrderComparator;

import format.ByteFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogCache {
   private static final int MAX_BOOK_ENTRIES = 512;
   private static final int MAX_COVER_ENTRIES = 96;
   /**
    * 48 MiB total for covers; trimCoverCache deletes until both this and the 96-file cap hold.
    */
   private static final long MAX_COVER_BYTES = 50331648L;
   private static final int MAX_COVER_BYTES_PER_ENTRY = 1048576;
   private static final int MAX_METADATA_ATTEMPT_ENTRIES = 512;
   /**
    * Seven days in milliseconds; hasRecentAttempt treats a marker younger than this as recent.
    */
   private static final long METADATA_ATTEMPT_COOLDOWN_MS = 604800000L;
   private static final int MAX_PAGE_ENTRIES = 128;
   /**
    * Strips one trailing bracketed tag, such as [litres], [litres.ru] or a two- or three-letter
    * code like [en], together with the spaces around it, from titles in bookFromJson.
    */
   public static final Regex TRAILING_TAG_PATTERN = new Regex("\\s*\\[(?:litres(?:\\.ru)?|[a-z]{2,3})]\\s*$", RegexOption.IGNORE_CASE);
   public final File pagesDir;
   public final File booksDir;
   public final File attemptsDir;
   public final File coversDir;
   public final Object lock;

   /**
    * Pages, books and attempt markers live under the no-backup files folder, while covers go under
    * the cache folder, which the system may clear on its own; mkdirs does nothing when a folder
    * already exists.
    */
   public CatalogCache(CaldenoApplication app) {
      File root = new File(app.getNoBackupFilesDir(), "CatalogCache-v1");
      root.mkdirs();
      File dir = new File(root, "pages");
      dir.mkdirs();
      this.pagesDir = dir;
      dir = new File(root, "books");
      dir.mkdirs();
      this.booksDir = dir;
      dir = new File(root, "metadata-attempts");
      dir.mkdirs();
      this.attemptsDir = dir;
      dir = new File(app.getCacheDir(), "catalog-v1/covers");
      dir.mkdirs();
      this.coversDir = dir;
      this.lock = new Object();
   }

   // Returns the trimmed value, or null when the key is missing, null or blank.
   public static String optNonBlank(JSONObject json, String key) {
      if (!json.isNull(key)) {
         String value = StringsKt.trim(json.optString(key)).toString();
         if (!StringsKt.isBlank(value)) {
            return value;
         }
      }

      return null;
   }

   /**
    * The digest bytes of the UTF-8 value are joined with no separator, each formatted by
    * ByteFormatter. Any failure from the digest is rethrown unchecked.
    */
   public static String sha256Hex(String value) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
         return ArraysKt.joinToString(hash, "", "", "", -1, "...", new ByteFormatter(4));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns null unless id and the tag-stripped title are both non-blank, so a title made only of
    * a tag like [en] drops the record. A missing author falls back to a fixed author string and a
    * missing format to epub. downloadUrl is kept even when blank, and the optional fields go
    * through optNonBlank.
    */
   public static QBooksBook bookFromJson(JSONObject json) {
      String id = StringsKt.trim(json.optString("id")).toString();
      String rawTitle = json.optString("title");
      String title = StringsKt.trim(TRAILING_TAG_PATTERN.replace(rawTitle, "")).toString();
      String downloadUrl = StringsKt.trim(json.optString("downloadUrl")).toString();
      if (!StringsKt.isBlank(id) && !StringsKt.isBlank(title)) {
         String catalogSource = json.optString("catalogSource");
         String rawAuthor = StringsKt.trim(json.optString("author")).toString();
         String author = StringsKt.isBlank(rawAuthor)
                 ? "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0430\u0432\u0442\u043e\u0440"
                 : rawAuthor;
         String rawFormat = StringsKt.trim(json.optString("format")).toString();
         String format = StringsKt.isBlank(rawFormat) ? "epub" : rawFormat;
         String shareUrl = optNonBlank(json, "shareUrl");
         String coverUrl = optNonBlank(json, "coverUrl");
         String description = optNonBlank(json, "description");
         String language = optNonBlank(json, "language");
         String publisher = optNonBlank(json, "publisher");
         String published = optNonBlank(json, "published");
         return new QBooksBook(id, title, author, format, downloadUrl, shareUrl, coverUrl, description, language, publisher, published, catalogSource, 128);
      }

      return null;
   }

   /**
    * Absent optional fields are written as JSON null rather than omitted, and optNonBlank turns
    * them back into null on load.
    */
   public static JSONObject bookToJson(QBooksBook book) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", book.id);
      json.put("catalogSource", book.catalogSource);
      json.put("title", book.title);
      json.put("author", book.author);
      json.put("format", book.format);
      json.put("downloadUrl", book.downloadUrl);
      Object shareUrl = book.shareUrl;
      json.put("shareUrl", shareUrl == null ? JSONObject.NULL : shareUrl);
      Object coverUrl = book.coverUrl;
      json.put("coverUrl", coverUrl == null ? JSONObject.NULL : coverUrl);
      Object description = book.description;
      json.put("description", description == null ? JSONObject.NULL : description);
      Object language = book.language;
      json.put("language", language == null ? JSONObject.NULL : language);
      Object publisher = book.publisher;
      json.put("publisher", publisher == null ? JSONObject.NULL : publisher);
      Object published = book.published;
      json.put("published", published == null ? JSONObject.NULL : published);
      return json;
   }

   /**
    * Keeps the first maxEntries files in FileOrderComparator(2) order and deletes the rest, so
    * with 130 files and a cap of 128 the last two in that order go. Subfolders are skipped, and a
    * null listing does nothing.
    */
   public static void trimFilesTo(File dir, int maxEntries) {
      File[] files = dir.listFiles();
      if (files != null) {
         ArrayList list = new ArrayList<>();
         for (File file : files) {
            if (file.isFile()) {
               list.add(file);
            }
         }

         Iterator iterator = CollectionsKt.drop(CollectionsKt.sortedWith(list, new FileOrderComparator(2)), maxEntries).iterator();
         while (iterator.hasNext()) {
            ((File)iterator.next()).delete();
         }
      }
   }

   /**
    * AtomicFile writes to a separate file and replaces the target only in finishWrite, so a crash
    * mid-write leaves the old contents. On failure, failWrite discards the partial file before the
    * error is rethrown.
    */
   public static void writeAtomically(File file, byte[] bytes) throws IOException {
      File parent = file.getParentFile();
      if (parent != null) {
         parent.mkdirs();
      }

      AtomicFile atomicFile = new AtomicFile(file);
      FileOutputStream stream = atomicFile.startWrite();

      try {
         stream.write(bytes);
         atomicFile.finishWrite(stream);
      } catch (Throwable e) {
         atomicFile.failWrite(stream);
         throw e;
      }
   }

   /**
    * The marker's timestamp is refreshed even when the marker already exists, because
    * hasRecentAttempt measures age from lastModified. As a result, every attempt restarts the
    * seven-day window.
    */
   public final void recordAttempt(String identity) {
      synchronized (this.lock) {
         try {
            File file = new File(attemptsDir, sha256Hex(identity));
            if (!file.exists()) {
               writeAtomically(file, new byte[]{1});
            }

            file.setLastModified(System.currentTimeMillis());
            trimFilesTo(attemptsDir, MAX_METADATA_ATTEMPT_ENTRIES);
         } catch (Throwable e) {
            // Cache write failures are ignored.
         }
      }
   }

   public final QBooksBook loadBook(String key) {
      QBooksBook book;
      synchronized (this.lock) {
         File file = new File(booksDir, sha256Hex(key).concat(".json"));
         book = null;
         if (file.isFile()) {
            try {
               file.setLastModified(System.currentTimeMillis());
               // A file that fails to parse is deleted, but JSON that parses yet lacks an id or
               // title returns null and stays on disk.
               book = bookFromJson(new JSONObject(FilesKt.readText(file, StandardCharsets.UTF_8)));
            } catch (Throwable e) {
               // Unreadable entries are dropped.
               file.delete();
            }
         }
      }

      return book;
   }

   /**
    * This method does not lock by itself, and saveCover calls it while holding lock. Example: 100
    * covers totalling 40 MiB give an excess of 4, so the first 4 in FileOrderComparator(1) order
    * are deleted. With 90 covers totalling 60 MiB, files are deleted in that order until at most
    * 48 MiB remain.
    */
   public final void trimCoverCache() {
      File[] files = this.coversDir.listFiles();
      int excessCount = 0;
      List covers;
      if (files != null) {
         Collection coverFiles = new ArrayList<>();
         for (File file : files) {
            if (file.isFile()) {
               coverFiles.add(file);
            }
         }

         covers = CollectionsKt.sortedWith(coverFiles, new FileOrderComparator(1));
      } else {
         covers = null;
      }

      if (covers == null) {
         covers = Collections.emptyList();
      }

      Iterator iterator = covers.iterator();
      long totalBytes = 0L;
      while (iterator.hasNext()) {
         totalBytes += ((File)iterator.next()).length();
      }

      int overflow = covers.size() - MAX_COVER_ENTRIES;
      // Fewer than 96 files give a negative overflow, which leaves excessCount at 0.
      if (overflow >= 0) {
         excessCount = overflow;
      }

      for (File file : (List<File>)covers) {
         if (excessCount <= 0 && totalBytes <= MAX_COVER_BYTES) {
            break;
         }

         totalBytes -= file.length();
         file.delete();
         excessCount--;
      }
   }

   /**
    * No marker means not recent, and a marker dated in the future gives a negative age, which is
    * also not recent.
    */
   public final boolean hasRecentAttempt(String identity) {
      boolean recent;
      synchronized (this.lock) {
         File file = new File(attemptsDir, sha256Hex(identity));
         if (file.isFile()) {
            long age = System.currentTimeMillis() - file.lastModified();
            recent = 0L <= age && age <= METADATA_ATTEMPT_COOLDOWN_MS;
         } else {
            recent = false;
         }
      }

      return recent;
   }

   public final void saveBook(String key, QBooksBook book) {
      synchronized (this.lock) {
         try {
            File file = new File(booksDir, sha256Hex(key).concat(".json"));
            String text = bookToJson(book).toString();
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            writeAtomically(file, bytes);
            trimFilesTo(booksDir, MAX_BOOK_ENTRIES);
         } catch (Throwable e) {
            // Cache write failures are ignored.
         }
      }
   }

   public final void saveCover(String url, byte[] imageBytes) {
      synchronized (this.lock) {
         // Empty images and images over 1 MiB are skipped without writing anything.
         if (imageBytes.length != 0 && imageBytes.length <= MAX_COVER_BYTES_PER_ENTRY) {
            try {
               writeAtomically(new File(coversDir, sha256Hex(url)), imageBytes);
               trimCoverCache();
            } catch (Throwable e) {
               // Cache write failures are ignored.
            }
         }
      }
   }

   public final void save(String identity, CatalogPage page) {
      synchronized (this.lock) {
         try {
            JSONObject json = new JSONObject();
            // Each page file stores its write time as savedAtMillis, alongside the next-page link
            // (or JSON null) and the books serialized by bookToJson.
            json.put("savedAtMillis", System.currentTimeMillis());
            Object nextPageUrl = page.nextPageUrl;
            json.put("nextPageUrl", nextPageUrl == null ? JSONObject.NULL : nextPageUrl);
            JSONArray books = new JSONArray();
            Iterator iterator = page.books.iterator();
            while (iterator.hasNext()) {
               books.put(bookToJson((QBooksBook)iterator.next()));
            }

            json.put("books", books);
            File file = new File(pagesDir, sha256Hex(identity) + ".json");
            String text = json.toString();
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            writeAtomically(file, bytes);
            trimFilesTo(pagesDir, MAX_PAGE_ENTRIES);
         } catch (Throwable e) {
            // Cache write failures are ignored.
         }
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
