/*
 * Checks MainActivity's bottom navigation and its continue-reading panel under Robolectric. start
 * builds the activity, with an optional open_tab extra, and idles once. visibleTab reports the tag
 * of the first fragment that is not hidden. Books are stored through addBook before start. The
 * panel and the reader-tab toast appear only after the screen's background work, so those tests
 * poll with waitUntil. Both the panel and the reader tab depend on a last book, and the tests
 * expect that a book whose file is missing never becomes it.
 */
package com.caldeno.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.books.HomeFragment;
import app.library.model.Book;

import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.R;
import com.caldeno.app.ui.reader.ReaderActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> start(String openTab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (openTab != null) {
            intent.putExtra("open_tab", openTab);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String visibleTab(MainActivity activity) {
        // Walks the fragments in getFragments order, so if several are shown the first wins. It
        // returns null when none is shown.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment.getTag();
            }
        }
        return null;
    }

    /** Runs the main looper while the IO work of the screen finishes, until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 100 rounds of a 50 ms sleep plus 50 ms of looper time, about 5 s. The
        // final assertTrue makes a timeout fail here.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Adds a library book; its file exists only when withFile is set. */
    private static long addBook(String title, String author, double progress, long lastRead, boolean withFile) throws IOException {
        CaldenoApplication app = (CaldenoApplication) RuntimeEnvironment.getApplication();
        // The path comes from the title, so two books with the same title would share one file.
        File file = new File(app.getFilesDir(), "Books/" + title + ".fb2");
        if (withFile) {
            file.getParentFile().mkdirs();
            // Writes a single byte: the tests depend only on whether the file exists.
            Files.write(file.toPath(), new byte[] {1});
        }
        // Only title, author, path, progress, the size of 1000 and lastRead vary; the other fields
        // are null or 0.
        return app.databaseHelper.saveBook(new Book(0, title, author, file.getAbsolutePath(), file.getName(), "fb2", null,
                progress, null, null, null, 1000L, lastRead, 0, 0, null, null));
    }

    @Test
    public void appStartShowsFiveTabsAndHome() {
        MainActivity activity = start(null).get();

        assertEquals(5, activity.binding.bottomNavigation.getMenu().size());
        assertEquals(R.id.nav_home, activity.binding.bottomNavigation.getSelectedItemId());
        assertEquals("home", visibleTab(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home") instanceof HomeFragment);
    }

    @Test
    public void openTabSelectsEachTab() {
        // " Catalog " is expected to select the search tab, so the tab name is matched despite
        // spaces and capitals. "unknown" falls back to home.
        String[] names = {" Catalog ", "my-books", "settings", "unknown"};
        int[] items = {R.id.nav_search, R.id.nav_my_books, R.id.nav_profile, R.id.nav_home};
        String[] tags = {"search", "my-books", "profile", "home"};
        for (int i = 0; i < names.length; i++) {
            MainActivity activity = start(names[i]).get();
            assertEquals(names[i], items[i], activity.binding.bottomNavigation.getSelectedItemId());
            assertEquals(names[i], tags[i], visibleTab(activity));
        }

        // A running activity switches tabs on a new intent.
        ActivityController<MainActivity> controller = start(null);
        // newIntent on the running activity switches tabs. "library" selects the same tab as
        // "my-books".
        controller.newIntent(new Intent().putExtra("open_tab", "library"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_my_books, controller.get().binding.bottomNavigation.getSelectedItemId());
        assertEquals("my-books", visibleTab(controller.get()));
    }

    @Test
    public void withoutLastBookThePanelIsHiddenAndReaderTabOnlyToasts() throws Exception {
        // A book whose file is gone is no last book.
        addBook("Книга без файла", "Автор", 0.3, 9_000L, false);
        // The only stored book has no file, so opening the reader tab is expected to show a toast,
        // keep home and start no activity.
        MainActivity activity = start("reader").get();

        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.reader_no_book_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.binding.miniReaderPanel.getVisibility());
        assertEquals("home", visibleTab(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void continuePanelShowsTheLastBookAndOpensIt() throws Exception {
        addBook("Старая книга", "Автор А", 0.9, 1_000L, true);
        // Both books have files; lastRead 5,000 beats 1,000, so the test expects this one in the
        // panel.
        long last = addBook("Последняя книга", "Автор Б", 0.456, 5_000L, true);
        MainActivity activity = start(null).get();

        waitUntil(() -> activity.binding.miniReaderPanel.getVisibility() == View.VISIBLE);
        assertEquals("Последняя книга", activity.binding.miniReaderTitle.getText().toString());
        assertEquals("Автор Б", activity.binding.miniReaderAuthor.getText().toString());
        // 0.456 × 100 = 45.6, shown as 46, so the bar value is expected to round rather than
        // truncate.
        assertEquals(46, activity.binding.miniReaderProgress.getProgress());

        activity.binding.miniReaderOpenButton.performClick();
        // Opening runs after a poll, since the test waits for the started activity rather than
        // checking right after the click.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(last, started.getLongExtra("book_id", -1));
    }
}
