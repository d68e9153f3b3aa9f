/*
 * Immutable snapshot of a download: progress, whether it is running, an optional book id and an
 * optional error text. The constructor takes a bit mask of arguments to replace with defaults, and
 * equality, hash and text cover all four fields.
 */
package app.catalog;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadState {
   public final int progress;
   public final boolean running;
   public final Long bookId;
   public final String error;

   // Each set bit of defaults replaces the matching argument with its default; running is true unless bit 2 is set.
   public DownloadState(int progress, Long bookId, String error, int defaults) {
      // Example: defaults 12 (8 + 4) keeps progress, leaves running true and nulls bookId and
      // error, while defaults 3 (1 + 2) gives progress 0 and running false.
      int progressValue = (defaults & 1) != 0 ? 0 : progress;
      boolean runningValue = (defaults & 2) == 0;
      Long bookIdValue = (defaults & 4) != 0 ? null : bookId;
      String errorValue = (defaults & 8) != 0 ? null : error;
      this.progress = progressValue;
      this.running = runningValue;
      this.bookId = bookIdValue;
      this.error = errorValue;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DownloadState)) {
         return false;
      } else {
         DownloadState that = (DownloadState)other;
         if (this.progress != that.progress) {
            return false;
         } else if (this.running != that.running) {
            return false;
         } else if (!Intrinsics.areEqual(this.bookId, that.bookId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.error, that.error)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Uses the usual 31-multiplier combination over the four fields, with a null bookId or error
      // contributing 0, so the hash agrees with equals.
      int result = Integer.hashCode(this.progress) * 31;
      result = (Boolean.hashCode(this.running) + result) * 31;
      Long bookId = this.bookId;
      result = (result + (bookId == null ? 0 : bookId.hashCode())) * 31;
      String error = this.error;
      return result + (error != null ? error.hashCode() : 0);
   }

   @Override
   public final String toString() {
      return "DownloadState(progress=" + this.progress + ", running=" + this.running + ", bookId=" + this.bookId + ", error=" + this.error + ")";
   }
}
