/*
 * A Function1 callback that moves the reader's WebView to a picked item, with the kind set at
 * construction choosing the path. kind 0 treats the item as a Note, 1 as a ReaderChapterItem, and
 * any other value as a ReadingBookmark. Notes and bookmarks prefer their cfi locator and fall back
 * to their stored progress fraction. Chapters jump by href through the page's goToChapter script
 * function. Each path then shows the activity's controls overlay and returns Unit.
 */
package app.reader2;

import com.caldeno.app.ui.reader.ReaderActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.library.model.Note;
import app.library.model.ReaderChapterItem;
import app.library.model.ReadingBookmark;
import kotlin.text.StringsKt;

public final class ReaderNavigationHandler implements Function1 {
    public final int kind;
    public final ReaderActivity activity;

    public ReaderNavigationHandler(ReaderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object item) {
        // The item must match kind; an item of another type throws ClassCastException at the cast
        // below.
        switch (kind) {
            case 0: {
                Note note = (Note) item;
                if (note.cfi != null) {
                    String cfi = note.cfi;
                    // A blank cfi counts as missing, so a whitespace-only locator falls through to
                    // the progress jump below.
                    String value = StringsKt.isBlank(cfi) ? null : cfi;
                    if (value != null) {
                        ReaderWebController controller = activity.webController;
                        // webController is a late-initialized activity property. Reading it before
                        // it is set throws UninitializedPropertyAccessException, and nothing
                        // navigates.
                        if (controller == null)
                            Intrinsics.throwUninitializedPropertyAccessException("webController");
                        else
                            controller.navigateToLocator(value);

                        activity.showControlsOverlay();
                        return Unit.INSTANCE;
                    }
                }
                // Reached when cfi is null or blank. navigateToProgress turns a non-finite
                // progress into 0 and clamps it to 0..1.
                ReaderWebController controller = activity.webController;
                if (controller == null)
                    Intrinsics.throwUninitializedPropertyAccessException("webController");
                else
                    controller.navigateToProgress(note.progress);

                activity.showControlsOverlay();
                return Unit.INSTANCE;
            }
            case 1: {
                ReaderChapterItem chapter = (ReaderChapterItem) item;
                // Chapters have no fallback: href is sent as the only argument of the page's
                // goToChapter function.
                ReaderWebController controller = activity.webController;
                if (controller == null)
                    Intrinsics.throwUninitializedPropertyAccessException("webController");
                else
                    controller.callJs("goToChapter", chapter.href);

                activity.showControlsOverlay();
                return Unit.INSTANCE;
            }
            default: {
                ReadingBookmark bookmark = (ReadingBookmark) item;
                if (bookmark.cfi != null) {
                    String cfi = bookmark.cfi;
                    String value = StringsKt.isBlank(cfi) ? null : cfi;
                    if (value != null) {
                        ReaderWebController controller = activity.webController;
                        if (controller == null)
                            Intrinsics.throwUninitializedPropertyAccessException("webController");
                        else
                            controller.navigateToLocator(value);

                        activity.showControlsOverlay();
                        return Unit.INSTANCE;
                    }
                }
                // This is the same fallback as for notes: a bookmark without a usable cfi opens at
                // its stored progress fraction.
                ReaderWebController controller = activity.webController;
                if (controller == null)
                    Intrinsics.throwUninitializedPropertyAccessException("webController");
                else
                    controller.navigateToProgress(bookmark.progress);

                activity.showControlsOverlay();
                return Unit.INSTANCE;
            }
        }
    }
}
