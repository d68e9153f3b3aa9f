/*
 * Starts MainActivity under Robolectric and checks the HomeFragment it adds under the tag "home".
 * With a local OPDS catalog, the catalog strip and three banners are filled, including a cover.
 * With an empty address, an error row is shown. A book saved in the database appears in the
 * library strip on the next start. Each mode chip switches to the search tab and gives the catalog
 * fragment there its mode. waitUntil lets background IO finish while moving the main looper clock,
 * and shows searches a view tree for an exact text.
 */
package app.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bookdetail.QBooksFragment;
import app.library.model.Book;

import com.caldeno.app.CaldenoApplication;
import com.caldeno.app.OpdsStandIn;
import com.caldeno.app.R;
import com.caldeno.app.ui.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The rule gives each test a new temporary folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CaldenoApplication app = (CaldenoApplication) RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // setup() runs the activity through create, start and resume. The idle call then runs
        // posted fragment transactions, so the "home" fragment can be found.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static HomeFragment home(MainActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
    }

    /** Runs the main looper (and its frames) while the IO work of the screen finishes, until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits for at most 200 rounds of 50 ms, about 10 s. Each round sleeps in real time for
        // background threads and moves the looper clock by the same 50 ms for delayed tasks and
        // frames.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The final assert makes a timeout fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches the views depth first and stops at the first TextView whose text equals the given
     * text exactly, not as a substring.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void homeListsBooksFromTheStandIn() throws Exception {
        File books = folder.newFolder("books");
        OpdsStandIn.writeFb2(books, "a.fb2", "Тишина над рекой", "Анна", "Лесная", "prose_contemporary");
        OpdsStandIn.writeFb2(books, "b.fb2", "Звёзды над Тавридой", "Игорь", "Светлов", "sf");
        // Only this third book gets a cover, added below by rewriting its FB2.
        File withCover = OpdsStandIn.writeFb2(books, "c.fb2", "Старый сад", "Мария", "Озерова", "prose_classic");
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        // Adds a coverpage before book-title whose href "#c.png" points at a binary element with
        // id c.png. That binary is inserted before the closing FictionBook tag and holds the
        // base64 text with content type image/png.
        Files.write(withCover.toPath(), new String(Files.readAllBytes(withCover.toPath()), StandardCharsets.UTF_8)
                .replace("<book-title>", "<coverpage><image href=\"#c.png\"/></coverpage><book-title>")
                .replace("</FictionBook>", "<binary id=\"c.png\" content-type=\"image/png\">" + png + "</binary></FictionBook>")
                .getBytes(StandardCharsets.UTF_8));
        try (OpdsStandIn catalog = new OpdsStandIn(books)) {
            app.getSettingsRepository().putString("QBooksUrl", catalog.url);
            HomeFragment home = home(start());

            // The banner order is not fixed, so the three titles are compared as sets once the
            // strip and featuredBooks both hold three books.
            waitUntil(() -> home.binding.catalogRecycler.getAdapter().getItemCount() == 3 && home.featuredBooks.size() == 3);
            assertEquals(new HashSet<>(Arrays.asList("Тишина над рекой", "Звёзды над Тавридой", "Старый сад")),
                    new HashSet<>(Arrays.asList(home.binding.homeBannerTitle1.getText().toString(),
                            home.binding.homeBannerTitle2.getText().toString(), home.binding.homeBannerTitle3.getText().toString())));
            // The recycler's children are only the rows it has bound, so this shows the title was
            // actually drawn.
            assertTrue(shows(home.binding.catalogRecycler, "Звёзды над Тавридой"));
            // The banners get the cover the catalog serves.
            waitUntil(() -> home.featuredBooks.stream().anyMatch(book -> book.coverImage != null));
        }
    }

    @Test
    public void withoutACatalogHomeShowsTheErrorStatus() throws InterruptedException {
        app.getSettingsRepository().putString("QBooksUrl", "");
        HomeFragment home = home(start());

        String error = app.getString(R.string.qbooks_home_error_title);
        // With no address set, the error title appears as a row inside the catalog recycler
        // itself.
        waitUntil(() -> shows(home.binding.catalogRecycler, error));
    }

    @Test
    public void libraryStripShowsTheLibraryBooks() throws InterruptedException {
        HomeFragment empty = home(start());
        // The first start sees an empty library, so the empty view must be shown.
        waitUntil(() -> empty.binding.downloadedEmpty.getVisibility() == View.VISIBLE);

        app.databaseHelper.saveBook(new Book(0, "Моя книга", "Автор", "/books/my.fb2", "my.fb2", "fb2", null,
                0.0, null, null, null, 1000L, 0L, 0, 0, null, null));
        // A second start builds a new activity and fragment, which read the library again and now
        // include the saved book.
        HomeFragment home = home(start());
        waitUntil(() -> home.binding.downloadedRecycler.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, home.binding.downloadedEmpty.getVisibility());
        assertEquals(View.VISIBLE, home.binding.downloadedRecycler.getVisibility());
    }

    @Test
    public void modeChipsOpenTheCatalogTabInTheirMode() {
        MainActivity activity = start();
        // The chips line up by index with the modes array below.
        View[] chips = {home(activity).binding.chipBooks, home(activity).binding.chipAuthors,
                home(activity).binding.chipGenres, home(activity).binding.chipRecommendations};
        String[] modes = {"all", "authors", "genres", "selection"};
        for (int i = 0; i < chips.length; i++) {
            // Each round goes back to the home tab first, because the previous chip click moved to
            // the search tab.
            activity.selectTab(R.id.nav_home);
            shadowOf(Looper.getMainLooper()).idle();
            chips[i].performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.id.nav_search, activity.binding.bottomNavigation.getSelectedItemId());
            // The catalog fragment is found by the tag "search", and its mode must match the chip
            // just clicked.
            QBooksFragment catalog = (QBooksFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
            assertEquals(modes[i], catalog.getCatalogMode());
        }
    }
}
