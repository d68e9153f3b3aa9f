/*
 * Keeps state in one SharedPreferences file chosen by the constructor. That state is either
 * installer status fields written by saveInstallerState, or favorite books held as a JSON object
 * under records-v2 plus a pending id set under book_ids. syncFavorites turns pending ids into
 * records as matching books arrive, and loadRecords reads the object back.
 */
package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import app.library.model.QBooksBook;

import com.caldeno.app.CaldenoApplication;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class InstallerStateStore {
   public final SharedPreferences prefs;

   /** The same preferences, under the name the Settings screen reads. */
   public SharedPreferences getPreferences() {
      return this.prefs;
   }

   /**
    * The two constructors open different preferences files, so data written through a store built
    * one way is not visible through a store built the other way.
    */
   public InstallerStateStore(Context context) {
      this.prefs = context.getSharedPreferences("argus-updater", Context.MODE_PRIVATE);
   }

   public InstallerStateStore(CaldenoApplication application, CatalogCache cache) {
      this.prefs = application.getSharedPreferences("catalog_favorites", Context.MODE_PRIVATE);
   }

   /**
    * The record key joins source and id with a newline, so the same id from two sources gets two
    * keys.
    */
   public static String favoriteKey(QBooksBook book) {
      return book.catalogSource + "\n" + book.id;
   }

   /**
    * A null versionCode removes the stored version_code, so a value from an earlier call does not
    * linger. updated_at is always the current time, and apply writes asynchronously.
    */
   public static void saveInstallerState(InstallerStateStore store, String state, String packageName, String releaseVersion, Long versionCode, String detail) {
      long now = System.currentTimeMillis();
      SharedPreferences.Editor editor = store.prefs.edit().putString("installer_state", state).putString("package_name", packageName)
              .putString("release_version", releaseVersion).putString("detail", detail).putLong("updated_at", now);
      if (versionCode == null) {
         editor.remove("version_code");
      } else {
         editor.putLong("version_code", versionCode);
      }

      editor.apply();
   }

   /**
    * A missing entry reads as {} and unparseable text falls back to an empty object, so callers
    * always get an object they can add to.
    */
   public JSONObject loadRecords() {
      try {
         String stored = this.prefs.getString("records-v2", "{}");
         return new JSONObject(stored);
      } catch (Throwable e) {
         return new JSONObject();
      }
   }

   public synchronized void syncFavorites(List books) {
      try {
         Set empty = Collections.emptySet();
         Set<String> storedIds = this.prefs.getStringSet("book_ids", empty);
         // The set returned by getStringSet must not be modified, so a mutable copy is edited and
         // written back; with no pending ids, nothing is read or written.
         Set remainingIds = CollectionsKt.toMutableSet(storedIds != null ? storedIds : empty);
         if (remainingIds.isEmpty()) {
            return;
         }

         JSONObject records = loadRecords();
         ArrayList matches = new ArrayList<>();
         Iterator iterator = books.iterator();
         while (iterator.hasNext()) {
            QBooksBook book = (QBooksBook)iterator.next();
            if (remainingIds.contains(book.id)) {
               // Only ids that are web addresses on the download host count as matches.
               boolean sameHost;
               try {
                  URI uri = new URI(book.id);
                  // Hosts compare case-insensitively. An id with no host, or an id or downloadUrl
                  // that fails URI parsing, counts as no match and stays pending.
                  sameHost = Arrays.asList("http", "https").contains(uri.getScheme()) && uri.getHost() != null
                          && StringsKt.equals(uri.getHost(), new URI(book.downloadUrl).getHost(), true);
               } catch (Throwable e) {
                  sameHost = false;
               }

               if (sameHost) {
                  matches.add(book);
               }
            }
         }

         int size = matches.size();
         for (int index = 0; index < size; index++) {
            QBooksBook book = (QBooksBook)matches.get(index);
            String key = favoriteKey(book);
            String json = CatalogCache.bookToJson(book).toString();
            records.put(key, json);
            // Each matched id leaves the pending set, so a later sync will not store it again,
            // while unmatched ids wait for a future list.
            remainingIds.remove(book.id);
         }

         this.prefs.edit().putString("records-v2", records.toString()).putStringSet("book_ids", remainingIds).apply();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
