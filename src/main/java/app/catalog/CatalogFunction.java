/*
 * Runs one of three jobs chosen by kind, with state holding its input: decode a stored record into
 * a QBooksBook, call openMyBooks on a HomeFragment, or return a copy of ReaderPreferences with
 * brightness changed by a BrightnessDelta action. Checked exceptions from any branch are rethrown
 * unchecked.
 */
package app.catalog;

import app.books.HomeFragment;
import app.library.model.QBooksBook;
import app.reader2.BrightnessDelta;
import app.reader2.ReaderAction;
import app.reader2.ReaderPreferences;

import kotlin.Unit;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

// One callback class for several actions; kind picks which one runs.
public final class CatalogFunction implements Function1 {
   public final int kind;
   public final Object state;

   public CatalogFunction(int kind, Object state) {
      this.kind = kind;
      this.state = state;
   }

   /**
    * The store-based form always uses kind 0 and keeps only the records object as state.
    */
   public CatalogFunction(InstallerStateStore store, JSONObject records) {
      this.kind = 0;
      this.state = records;
   }

   @Override
   public final Object invoke(Object value) {
      try {
         int kind = this.kind;
         Object state = this.state;
         switch(kind) {
         case 0: {
            // getString throws for a missing key outside the inner try, so that error reaches the
            // caller; only stored text that fails to parse yields null.
            String stored = ((JSONObject)state).getString((String)value);
            QBooksBook book;
            try {
               book = CatalogCache.bookFromJson(new JSONObject(stored));
            } catch (Throwable e) {
               book = null;
            }
            return book;
         }
         case 1: {
            HomeFragment fragment = (HomeFragment)state;
            fragment.openMyBooks();
            return Unit.INSTANCE;
         }
         default: {
            ReaderAction action = (ReaderAction)state;
            ReaderPreferences preferences = (ReaderPreferences)value;
            // Brightness plus delta is rounded and clamped to 10..100, so 95 with +10 gives 100
            // and 5 with -10 gives 10.
            return ReaderPreferences.copy(preferences, null, 0, 0.0, 0, null, null, false, null, false, false, false,
                    RangesKt.coerceIn(MathKt.roundToInt(preferences.brightness + ((BrightnessDelta)action).delta), 10, 100), null, false, false, false, false,
                    129023);
         }
         }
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
