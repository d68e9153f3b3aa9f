package com.caldeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (README): starts the launcher activity of the manifest in Robolectric, with
 * the OPDS stand-in on 127.0.0.1 as its catalog and the update stand-in as its update server, and
 * writes what the screen then shows.
 *
 *   mvn -q test -Dtest=StartApp [-Dopen_tab=catalog|my-books|profile|reader] [-Dbooks=FOLDER] [-Drelease=FOLDER] [-Dclick=ID]
 *
 * -Dbooks is the folder of EPUB/FB2 books the catalog serves (without it, a few sample FB2 books are
 * written to target/start-app/books). -Drelease is the update stand-in's release folder (without it, a
 * release 1.1.0 is written to target/start-app/release). -Dclick names a view id to click once the screen
 * has settled (e.g. check_updates_button). It writes target/start-app/screen.png, a picture of the window,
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
                activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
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
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            window.layout(0, 0, window.getWidth(), window.getHeight());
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
