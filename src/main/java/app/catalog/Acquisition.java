/*
 * Immutable value pairing a link and its format with an integer priority, with value equality, a
 * matching hash and a readable text form over all three fields.
 */
package app.catalog;

import kotlin.jvm.internal.Intrinsics;

public final class Acquisition {
   public final String href;
   public final String format;
   public final int priority;

   public Acquisition(int priority, String href, String format) {
      this.href = href;
      this.format = format;
      this.priority = priority;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof Acquisition) {
            Acquisition that = (Acquisition)other;
            // href is compared null-safely, but format is compared through its own equals, so
            // format must be non-null here.
            if (Intrinsics.areEqual(this.href, that.href) && this.format.equals(that.format) && this.priority == that.priority) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   @Override
   public final int hashCode() {
      return (this.href.hashCode() * 31 + this.format.hashCode()) * 31 + Integer.hashCode(this.priority);
   }

   @Override
   public final String toString() {
      return "Acquisition(href=" + this.href + ", format=" + this.format + ", priority=" + this.priority + ")";
   }
}
