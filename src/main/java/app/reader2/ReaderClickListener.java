/*
 * Dispatches click events on the reader screen to ReaderActivity by the action number fixed at
 * construction. Most actions submit an AudioBookLambdaMapper with a fixed code to
 * updatePreferences; the rest change layout and overlay visibility, switch contents panels, hide
 * the text selection, open the book or start a coroutine for the current bookmark. Several cases
 * read activity.binding and throw UninitializedPropertyAccessException when it is still null.
 */
package app.reader2;

import android.view.View;

import app.audiobook.background.AudioBookLambdaMapper;
import app.catalog.ReaderActionJobKt;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import app.library.model.Book;
import app.library.model.ReadingBookmark;
import app.reader.databinding.SettingsViews;
import com.caldeno.app.ui.reader.ReaderActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderClickListener implements View.OnClickListener {

    /**
     * Handled values run from 0 to 28; any other value takes the default branch, which hides the
     * selection exactly as 27 does.
     */
    public final int action;
    /**
     * Every case acts on this one activity; the listener keeps no other state, and onClick ignores
     * the clicked view.
     */
    public final ReaderActivity activity;

    public ReaderClickListener(ReaderActivity readerActivity, int action) {
        this.action = action;
        this.activity = readerActivity;
    }

    @Override
    public final void onClick(View view) {
        final ReaderActivity readerActivity = this.activity;
        switch (this.action) {
            // Action 0 only calls applyLayoutMode(false); action 12 makes the same call before
            // opening the settings overlay.
            case 0:
                readerActivity.applyLayoutMode(false);
                break;
            // Mapper codes do not follow action numbers: action 1 sends code 8, action 2 sends
            // code 14 and so on, so reordering cases or codes changes what each button sends to
            // updatePreferences.
            case 1:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(8));
                break;
            case 2:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(14));
                break;
            case 3:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(24));
                break;
            case 4:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(11));
                break;
            case 5:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(21));
                break;
            case 6:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(22));
                break;
            case 7:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(9));
                break;
            case 8:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(16));
                break;
            case 9:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(25));
                break;
            case 10:
                readerActivity.openBook();
                break;
            case 11:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(10));
                break;
            // Order matters here: layout is applied and the settings UI refreshed before the
            // overlay becomes visible, and the system bars are updated only after it is shown; a
            // null binding throws only after the first two calls have already run.
            case 12:
                readerActivity.applyLayoutMode(false);
                readerActivity.updateSettingsUi();
                SettingsViews settingsViews = readerActivity.binding;
                if (settingsViews != null) {
                    View readerSettingsOverlay = settingsViews.readerSettingsOverlay;
                    Intrinsics.checkNotNullExpressionValue(readerSettingsOverlay, "readerSettingsOverlay");
                    readerSettingsOverlay.setVisibility(View.VISIBLE);
                    readerActivity.updateSystemBars();
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            case 13:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(18));
                break;
            case 14:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(15));
                break;
            case 15:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(26));
                break;
            case 16:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(19));
                break;
            case 17:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(17));
                break;
            case 18:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(12));
                break;
            // Switches from the controls overlay to the contents overlay. Controls and settings
            // are set to GONE and contents to VISIBLE. Then the panel for the current tab
            // is shown, the lists are refreshed and the page header visibility is updated.
            case 19:
                // binding is read and checked before each of the three visibility changes;
                // showPanel, refreshLists and updatePageHeaderVisibility run only once the
                // contents overlay is visible.
                SettingsViews settingsViews2 = readerActivity.binding;
                if (settingsViews2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                View readerControlsOverlay = settingsViews2.readerControlsOverlay;
                Intrinsics.checkNotNullExpressionValue(readerControlsOverlay, "readerControlsOverlay");
                readerControlsOverlay.setVisibility(View.GONE);
                SettingsViews settingsViews3 = readerActivity.binding;
                if (settingsViews3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                View readerSettingsOverlay2 = settingsViews3.readerSettingsOverlay;
                Intrinsics.checkNotNullExpressionValue(readerSettingsOverlay2, "readerSettingsOverlay");
                readerSettingsOverlay2.setVisibility(View.GONE);
                SettingsViews settingsViews4 = readerActivity.binding;
                if (settingsViews4 != null) {
                    View readerContentsOverlay = settingsViews4.readerContentsOverlay;
                    Intrinsics.checkNotNullExpressionValue(readerContentsOverlay, "readerContentsOverlay");
                    readerContentsOverlay.setVisibility(View.VISIBLE);
                    readerActivity.showPanel(readerActivity.currentTab);
                    readerActivity.refreshLists();
                    readerActivity.updatePageHeaderVisibility();
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            case 20:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(20));
                break;
            case 21:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(13));
                break;
            case 22:
                readerActivity.updatePreferences(new AudioBookLambdaMapper(23));
                break;
            // Actions 23 to 26 show the controls overlay or one contents panel; 24 to 26 name TOC,
            // BOOKMARKS and QUOTES directly instead of using currentTab as action 19 does.
            case 23:
                readerActivity.showControlsOverlay();
                break;
            case 24:
                readerActivity.showPanel(ReaderPanel.TOC);
                break;
            case 25:
                readerActivity.showPanel(ReaderPanel.BOOKMARKS);
                break;
            case 26:
                readerActivity.showPanel(ReaderPanel.QUOTES);
                break;
            case 27:
                readerActivity.hideSelection();
                break;
            // Nothing happens when no book is loaded. Otherwise the book and the current bookmark
            // are captured at click time and passed to ReaderActionJobKt.readerAction in a
            // coroutine on the activity's lifecycle scope, so the job is cancelled if the activity
            // is destroyed before it finishes.
            case 28:
                final Book book = readerActivity.currentBook;
                if (book != null) {
                    ReadingBookmark bookmark = readerActivity.findCurrentBookmark();
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(readerActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ReaderActionJobKt.readerAction(readerActivity, bookmark, book, continuation));
                    break;
                }
                break;
            default:
                readerActivity.hideSelection();
                break;
        }
    }
}
