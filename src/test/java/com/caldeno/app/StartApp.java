package com.caldeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.session.MediaSessionService;
import androidx.recyclerview.widget.RecyclerView;

import app.audiobook.background.EncryptedDeviceStore;
import app.audiobook.background.TtsStub;
import app.audiobook.listeners.Chapter;
import app.library.model.AudioBookStatus;

import com.caldeno.app.audiobook.AudioBookGenerationService;
import com.caldeno.app.audiobook.AudioPlaybackService;
import com.caldeno.app.ui.audiobook.AudioBookPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The app's start command (README): starts the launcher activity of the manifest in Robolectric, with
 * the OPDS stand-in on 127.0.0.1 as its catalog and the update stand-in as its update server, and
 * writes what the screen then shows.
 *
 *   mvn -q test -Dtest=StartApp [-Dopen_tab=catalog|my-books|profile|reader] [-Dbooks=FOLDER] [-Drelease=FOLDER] [-Dclick=ID]
 *       [-Daudiobook[=BOOK]]
 *
 * -Dbooks is the folder of EPUB/FB2 books the catalog serves (without it, a few sample FB2 books are
 * written to target/start-app/books). -Drelease is the update stand-in's release folder (without it, a
 * release 1.1.0 is written to target/start-app/release). -Dclick names a view id to click once the screen
 * has settled (e.g. check_updates_button). -Daudiobook makes BOOK (an EPUB/FB2; without it, a two-chapter FB2) an audiobook
 * through the TTS stand-in, as the user does from Settings and My books, and ends on the player. It writes target/start-app/screen.png, a picture of the window,
 * and target/start-app/screen.txt, the texts visible on it, one a line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        File out = new File("target/start-app");
        out.mkdirs();
        String books = System.getProperty("books", "");
        File booksDir = books.isEmpty() ? sampleBooks(new File(out, "books")) : new File(books);
        String release = System.getProperty("release", "");
        File releaseDir = release.isEmpty() ? sampleRelease(new File(out, "release")) : new File(release);
        Process updates = new ProcessBuilder("python3", "stubs/update_server.py", releaseDir.getAbsolutePath(), "--host", "127.0.0.1",
                "--port", "0").redirectErrorStream(true).start();
        try (OpdsStandIn catalog = new OpdsStandIn(booksDir)) {
            CaldenoApplication app = (CaldenoApplication) RuntimeEnvironment.getApplication();
            app.getSettingsRepository().putString("QBooksUrl", catalog.url);
            String updateUrl = new BufferedReader(new InputStreamReader(updates.getInputStream(), StandardCharsets.UTF_8)).readLine();
            app.getSettingsRepository().putString("UpdateServerUrl", updateUrl.substring("listening on ".length()).trim());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String openTab = System.getProperty("open_tab", "");
            if (!openTab.isEmpty()) {
                launch.putExtra("open_tab", openTab);
            }
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            View window = activity.getWindow().getDecorView();
            List<String> texts = settle(window);
            String click = System.getProperty("click", "");
            if (!click.isEmpty()) {
                click(activity, click);
                texts = settle(window);
            }
            String audiobook = System.getProperty("audiobook");
            if (audiobook != null) {
                activity = makeAudiobook(app, activity, audiobook.matches("|true") ? sampleAudiobook(new File(out, "kurochka.fb2")) : new File(audiobook));
                window = activity.getWindow().getDecorView();
                texts = settle(window);
            }

            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(out, "screen.png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            File txt = new File(out, "screen.txt");
            Files.write(txt.toPath(), texts, StandardCharsets.UTF_8);
            System.out.println("Started " + launcher.getName() + " with catalog " + catalog.url + "; wrote " + png + " and " + txt);
        } finally {
            updates.destroy();
        }
    }

    private static void click(Activity activity, String id) {
        activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
    }

    /** Runs the main looper and lays the window out until the condition holds (three minutes at most). */
    private static void await(View window, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 180_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                List<String> texts = new ArrayList<>();
                collectTexts(window, texts);
                throw new AssertionError("timed out on a screen showing " + texts);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout(window);
            Thread.sleep(100);
        }
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * -Daudiobook: what a user does, through the screens: pairs the device in Settings with the code the TTS stand-in
     * prints, imports the book in My books from the file picker, creates its audiobook from the book's menu and, once
     * the card is ready, opens the player. Robolectric, as the host, starts the generation service that the app asks
     * for and binds the player to the playback service.
     */
    private static Activity makeAudiobook(CaldenoApplication app, Activity main, File book) throws Exception {
        try (TtsStub tts = new TtsStub()) {
            tts.pointAppAt(app);
            View window = main.getWindow().getDecorView();
            click(main, "nav_profile");
            settle(window);
            click(main, "audio_pair_button");
            AlertDialog pairing = (AlertDialog) ShadowDialog.getLatestDialog();
            editText(pairing.getWindow().getDecorView()).setText(tts.code);
            pairing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(window, () -> !new EncryptedDeviceStore(app).readDecrypted().isEmpty());

            click(main, "nav_my_books");
            settle(window);
            click(main, "empty_library_card");
            Intent picker;
            do { // past the app's earlier requests (the notification permission)
                picker = shadowOf(main).getNextStartedActivityForResult().intent;
            } while (!Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction()));
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(book.getAbsoluteFile())));
            await(window, () -> window.findViewById(R.id.book_actions) != null);
            window.findViewById(R.id.book_actions).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_create_audiobook));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(window, () -> shadowOf(app).peekNextStartedService() != null);
            Intent start = shadowOf(app).getNextStartedService();
            Robolectric.buildService(AudioBookGenerationService.class, start).create().startCommand(0, 1);
            long id = start.getLongExtra("audio_book_id", -1);
            await(window, () -> app.getAudioBookRepository().find(id).status == AudioBookStatus.READY);
            settle(window);

            ((RecyclerView) main.findViewById(R.id.books_recycler)).getChildAt(0).performClick();
            Intent player = shadowOf(main).getNextStartedActivity();
            ComponentName playback = new ComponentName(app, AudioPlaybackService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(playback, Robolectric.buildService(AudioPlaybackService.class).create().get()
                    .onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(playback)));
            AudioBookPlayerActivity screen = Robolectric.buildActivity(AudioBookPlayerActivity.class, player).setup().get();
            await(screen.getWindow().getDecorView(), () -> screen.isAttached);
            StringBuilder chapters = new StringBuilder();
            for (Chapter chapter : screen.chapters) {
                chapters.append(chapters.length() == 0 ? "" : ", ").append(chapter.title).append(" @").append(chapter.startMs).append(" ms");
            }
            System.out.println("Audiobook " + id + " ready; the player opened it with chapters: " + chapters);
            return screen;
        }
    }

    /** A two-chapter FB2 for -Daudiobook without a file. */
    private static File sampleAudiobook(File file) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description>"
                + "<title-info><author><first-name>Народная</first-name><last-name>сказка</last-name></author><book-title>Курочка Ряба</book-title>"
                + "</title-info></description><body><section><title><p>Первая глава</p></title><p>Жили-были дед и баба.</p></section>"
                + "<section><title><p>Вторая глава</p></title><p>Снесла курочка яичко, не простое, а золотое.</p></section></body></FictionBook>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A release 1.1.0 of this app for the update stand-in: its APK is only bytes, enough for the check and the download. */
    private static File sampleRelease(File dir) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "caldeno-1.1.0.apk").toPath(), "sample release".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "version.txt").toPath(), "1.1.0".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "package.txt").toPath(), "com.caldeno.app".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Runs the main looper (and its clock) until the visible texts stay the same for two seconds (thirty at most). */
    private static List<String> settle(View window) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        long stableSince = System.currentTimeMillis();
        long deadline = stableSince + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout(window);
            List<String> now = new ArrayList<>();
            collectTexts(window, now);
            if (!now.equals(texts)) {
                texts = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2_000) {
                break;
            }
            Thread.sleep(100);
        }
        return texts;
    }

    private static void layout(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static File sampleBooks(File dir) throws Exception {
        OpdsStandIn.writeFb2(dir, "tishina.fb2", "Тишина над рекой", "Анна", "Лесная", "prose_contemporary");
        OpdsStandIn.writeFb2(dir, "zvezdy.fb2", "Звёзды над Тавридой", "Игорь", "Светлов", "sf");
        OpdsStandIn.writeFb2(dir, "sad.fb2", "Старый сад", "Мария", "Озерова", "prose_classic");
        OpdsStandIn.writeFb2(dir, "sled.fb2", "След на снегу", "Павел", "Корнеев", "detective");
        return dir;
    }
}
