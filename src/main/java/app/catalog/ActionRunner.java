/*
 * Lets one Function1 type serve three callbacks: target and argument are bound at construction,
 * and invoke's value is the per-call input. Each branch casts all three to the types it expects,
 * so pairing a kind with the wrong payload fails with ClassCastException.
 */
package app.catalog;

import android.view.View;

import app.library.model.AudioBook;
import app.library.model.Book;
import app.reader.BookShelfAdapter;

import downloads.DownloadTracker;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// One callback class for several actions; kind picks which one runs.
public final class ActionRunner implements Function1 {
   public final int kind;
   public final Object target;
   public final Object argument;

   public ActionRunner(Object target, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0: {
         DownloadTracker tracker = (DownloadTracker)this.target;
         String key = (String)this.argument;
         int progress = (Integer)value;
         // Mask 12 sets bits 4 and 8, so bookId and error become null while progress is kept and
         // running stays true. For example, progress 40 gives progress 40, running true, and both
         // nulls.
         DownloadTracker.update(tracker, key, new DownloadState(progress, null, null, 12));
         return Unit.INSTANCE;
      }
      case 1: {
         BookShelfAdapter adapter = (BookShelfAdapter)this.target;
         Book book = (Book)this.argument;
         View anchor = (View)value;
         Function2 onSettings = adapter.onMenuAction;
         // An unset adapter callback makes the tap a no-op, and Unit is returned either way.
         if (onSettings != null) {
            onSettings.invoke(anchor, book);
         }
         return Unit.INSTANCE;
      }
      default: {
         BookShelfAdapter adapter = (BookShelfAdapter)this.target;
         AudioBook book = (AudioBook)this.argument;
         View anchor = (View)value;
         Function2 onOpen = adapter.onSecondaryMenuAction;
         if (onOpen != null) {
            onOpen.invoke(anchor, book);
         }
         return Unit.INSTANCE;
      }
      }
   }
}
