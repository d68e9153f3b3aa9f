/*
 * Pairs a catalog page with the wall-clock time it was saved, and decides whether that copy is
 * still young enough to use.
 */
package app.catalog;

import app.library.model.CatalogPage;

import kotlin.jvm.internal.Intrinsics;

public final class CachedPage {
   public final CatalogPage page;
   public final long savedAtMillis;

   public CachedPage(CatalogPage page, long savedAtMillis) {
      this.page = page;
      this.savedAtMillis = savedAtMillis;
   }

   /**
    * Fresh only when maxAgeMs is positive and the age is between 0 and maxAgeMs inclusive, so a
    * save time in the future gives a negative age and counts as stale. Saved 3000 ms ago with
    * maxAgeMs 5000 is fresh, and maxAgeMs 0 is never fresh.
    */
   public static boolean isFresh(CachedPage cachedPage, long maxAgeMs) {
      long now = System.currentTimeMillis();
      if (maxAgeMs > 0L) {
         long age = now - cachedPage.savedAtMillis;
         if (0L <= age && age <= maxAgeMs) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CachedPage)) {
         return false;
      } else {
         CachedPage that = (CachedPage)other;
         if (!Intrinsics.areEqual(this.page, that.page)) {
            return false;
         } else {
            return this.savedAtMillis == that.savedAtMillis;
         }
      }
   }

   @Override
   public final int hashCode() {
      int result = this.page.hashCode() * 31;
      return Long.hashCode(this.savedAtMillis) + result;
   }

   @Override
   public final String toString() {
      return "CachedPage(page=" + this.page + ", savedAtMillis=" + this.savedAtMillis + ")";
   }
}
