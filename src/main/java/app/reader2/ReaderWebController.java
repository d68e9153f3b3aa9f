/*
 * Drives the reader page in a WebView. It configures the WebView, routes the page's resource
 * requests through pathRouter, and calls the page's JavaScript functions by name through callJs.
 * openBook checks the book file and records it as currentBook, with its start position as
 * bookState. pushBookState sends loadBook only when ready is true and both are set, so a book
 * opened before the page is ready waits. The other navigate, highlight and preference methods send
 * later commands for the current book. ReaderWebViewClient clears ready and rendererCrashed
 * whenever a page starts.
 */
package app.reader2;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.audiobook.background.AudioBookLambdaMapper;
import com.caldeno.app.ui.reader.ReaderActivity;
import compat.WebSettingsApi26;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import app.library.model.Note;
import androidx.core.util.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tasks.ScriptTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.FilteringSequence;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;
import kotlin.ResultKt;

public final class ReaderWebController {
    /**
     * Matches "fb2:" plus a colon-free name, a colon and digits, with an optional second number.
     * For example, "fb2:body:12" and "fb2:body:12:40" match, but "fb2:body:x" does not.
     */
    public static final Regex fb2LocatorPattern = new Regex("^fb2:[^:]+:\\d+(?::\\d+)?$");

    /**
     * Set by ReaderWebViewClient when the renderer process is gone, and cleared when a page starts
     * loading.
     */
    public boolean rendererCrashed;
    /**
     * Holds the start position, preferences and title of the opened book. openBook and
     * updatePreferences replace it, and pushBookState sends it once the page is ready.
     */
    public PendingBook bookState;
    /**
     * An ordered list of prefix → (handler kind, handler object) entries that ReaderWebViewClient
     * tries in order. Kind 0 serves assets and kind 1 serves resources from the Context; kind 2
     * serves the current book from this controller.
     */
    public final ArrayList<Pair<String, Pair<Integer, Object>>> pathRouter;
    public final Function1<ReaderAction, Unit> eventBus;
    public final WebView webView;
    /**
     * This is volatile because shouldInterceptRequest, which WebView calls off the UI thread,
     * reads the book that openBook sets.
     */
    public volatile BookResource currentBook;
    /**
     * While this is false, pushBookState and updatePreferences send nothing to the page.
     */
    public boolean ready;
    public final File booksDir;

    public ReaderWebController(ReaderActivity activity, WebView webView, Function1<ReaderAction, Unit> eventBus) throws IOException {
        this.webView = webView;
        this.eventBus = eventBus;
        Context context = activity.getApplicationContext();
        // The path is canonical so that comparing it with a book file's canonical parent is exact,
        // even when paths contain links or ".." segments.
        File booksDir = new File(context.getFilesDir(), "Books").getCanonicalFile();
        this.booksDir = booksDir;

        ArrayList<Pair<String, Pair<Integer, Object>>> registry = new ArrayList<>();
        registry.add(new Pair<>("/book/", new Pair<>(2, this)));
        registry.add(new Pair<>("/assets/", new Pair<>(0, context)));
        registry.add(new Pair<>("/res/", new Pair<>(1, context)));

        ArrayList<Pair<String, Pair<Integer, Object>>> matchers = new ArrayList<>();
        for (Pair<String, Pair<Integer, Object>> registration : registry) {
            matchers.add(new Pair<>(
                    (String) registration.first,
                    (Pair<Integer, Object>) registration.second
            ));
        }

        this.pathRouter = matchers;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are off, so the page reaches app files only through the
        // intercepted https paths.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 1 is WebSettings.MIXED_CONTENT_NEVER_ALLOW, so the https page may not load http content.
        settings.setMixedContentMode(1);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettingsApi26.apply(settings);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Page scripts reach this controller through a ReaderBridge object named AndroidBridge.
        webView.addJavascriptInterface(new ReaderBridge(this), "AndroidBridge");
        webView.setWebViewClient(new ReaderWebViewClient(this));
        // The "/assets/" matcher serves this URL: the path /assets/reader_v2/index.html becomes
        // the asset "reader_v2/index.html".
        webView.loadUrl("https://appassets.androidplatform.net/assets/reader_v2/index.html");
    }

    /**
     * Returns a JSONObject when the input parses as one, and otherwise the input itself. For
     * example, "{\"a\":1}" becomes an object, while "abc" or a JSON array text stays a String.
     * Locators therefore reach the page as either objects or strings.
     */
    public static Object parseJsonOrString(String input) {
        Object parsed;
        try {
            parsed = new JSONObject(input);
        } catch (Throwable t) {
            parsed = ResultKt.createFailure(t);
        }
        return !(parsed instanceof Result.Failure) ? parsed : input;
    }

    /**
     * Converts each argument with AudioBookLambdaMapper and joins the results with commas, so
     * three arguments give "a,b,c". It then posts a ScriptTask with the name and that text to the
     * WebView's UI-thread queue. Conversion therefore runs on the caller's thread, and the task
     * runs on the UI thread.
     */
    public final void callJs(final String methodName, Object... args) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append((CharSequence) "");
            int i = 0;
            for (Object obj : args) {
                i++;
                if (i > 1) {
                    sb.append((CharSequence) ",");
                }
                sb.append(new AudioBookLambdaMapper(28).invoke(obj));
            }
            sb.append((CharSequence) "");
            final String argsJson = sb.toString();
            webView.post(new ScriptTask(this, methodName, argsJson));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** A note is drawn as a highlight when it has both quoted text and the locator that is sent. */
    static Boolean hasHighlight(Note note) {
        return note.selectedText != null && !StringsKt.isBlank(note.selectedText)
                && note.cfi != null && !StringsKt.isBlank(note.cfi);
    }

    /**
     * The format of currentBook, or an empty one when no book is open, tells
     * LocatorUtils.extractLocator how to read rawLocator. A null result sends nothing.
     */
    public final void navigateToLocator(String rawLocator) {
        BookResource book = currentBook;
        String format = book != null ? book.format :
                null;

        String locator = LocatorUtils.extractLocator(format != null ? format : "", rawLocator);
        if (locator != null) {
            Object parsed = parseJsonOrString(locator);
            callJs("goToLocator", parsed);
        }
    }

    /**
     * Non-finite input becomes 0 before clamping: 1.7 → 1.0, -0.2 → 0.0, NaN → 0.0, and 0.35 stays
     * 0.35.
     */
    public final void navigateToProgress(double progress) {
        double p;
        double value = progress;
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            p = 0.0;
        } else {
            p = value;
        }

        double clamped = RangesKt.coerceIn(p, 0.0, 1.0);
        callJs("goToProgress", clamped);
    }

    /**
     * Accepts only a regular file directly inside booksDir, in epub or fb2 format in any letter
     * case. A file in Books/sub or outside Books gets an IllegalArgumentException. On success it
     * records currentBook and bookState and then tries to send them.
     */
    public final void openBook(File file, String format, String locator, double progress, String cachedLocations, ReaderPreferences preferences, String title) {
        try {
            File canonicalFile = file.getCanonicalFile();
            File parentDir = canonicalFile.getParentFile();
            // Because canonical parents are compared, a path like Books/../other.epub resolves
            // outside booksDir and fails.
            if (!Intrinsics.areEqual(parentDir, booksDir)) {
                throw new IllegalArgumentException("Книга находится вне внутреннего каталога приложения");
            }
            if (!canonicalFile.isFile()) {
                throw new IllegalArgumentException("Файл книги не найден");
            }

            Locale locale = Locale.US;

            String lowerCaseFormat = format.toLowerCase(locale);
            String normalizedFormat = lowerCaseFormat;
            if ("epub".equals(normalizedFormat) || "fb2".equals(normalizedFormat)) {
                String mimeType;
                switch (normalizedFormat) {
                    case "epub":
                        mimeType = "application/epub+zip";
                        break;
                    case "fb2":
                        mimeType = "application/xml";
                        break;
                    default:
                        throw new IllegalStateException("Unsupported book format");
                }

                // This is set before bookState and the push, so the "/book/current" route already
                // serves this file when loadBook reaches the page.
                currentBook = new BookResource(canonicalFile, mimeType, normalizedFormat);

                String extractedLocator = LocatorUtils.extractLocator(normalizedFormat, locator);
                double p;
                if (Double.isInfinite(progress) || Double.isNaN(progress)) {
                    p = 0.0;
                } else {
                    p = progress;
                }

                double progressValue = RangesKt.coerceIn(p, 0.0, 1.0);
                this.bookState = new PendingBook(
                        normalizedFormat,
                        extractedLocator,
                        progressValue,
                        cachedLocations,
                        preferences,
                        title
                );

                // Sends loadBook at once if the page is ready; otherwise bookState waits for a
                // later pushBookState call.
                pushBookState();
            } else {
                throw new IllegalArgumentException("Поддерживаются только EPUB и FB2");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns silently unless bookState, currentBook and ready are all set, so it can simply be
     * called again later. The payload holds the fixed book route, the lowercase format, the
     * locator, the clamped progress, cachedLocations, the preferences JSON and the title.
     */
    public final void pushBookState() {
        try {
            PendingBook book = this.bookState;
            if (book != null && ready && currentBook != null) {
                JSONObject root = new JSONObject()
                        .put("url", "https://appassets.androidplatform.net/book/current");
                String format = book.format.toLowerCase(Locale.US);
                root.put("format", format);

                Object locator;
                // parseJsonOrString returns its non-null input when parsing fails, so only a null
                // stored locator becomes JSON null.
                if (book.locator == null || (locator = parseJsonOrString(book.locator)) == null) {
                    locator = JSONObject.NULL;
                }
                JSONObject payload = root.put("locator", locator);

                double progress = book.progress;
                double clampedProgress = !Double.isInfinite(progress) && !Double.isNaN(progress)
                        ? RangesKt.coerceIn(progress, 0.0, 1.0) : RangesKt.coerceIn(0.0, 0.0, 1.0);
                payload.put("progress", clampedProgress);

                Object cachedLocations = book.cachedLocations;
                // JSONObject.NULL keeps the key with a JSON null, because org.json's put with a
                // null value removes the key instead.
                payload.put("cachedLocations", cachedLocations == null ? JSONObject.NULL : cachedLocations);
                payload.put("preferences", book.preferences.toJson());
                payload.put("title", book.title);
                callJs("loadBook", payload);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Does nothing without currentBook. It keeps the notes that pass hasHighlight and converts
     * each cfi with the book's format, skipping null results. It sends the rest as {id, locator,
     * color} objects; an empty list still sends an empty array.
     */
    public final void pushHighlights(List<Note> notes) {
        try {
            BookResource book = currentBook;
            if (book != null) {
                String format = book.format;
                JSONArray items = new JSONArray();

                // Passing true makes the sequence keep, not drop, the notes for which hasHighlight
                // holds.
                Iterator iterator = new FilteringSequence(
                        CollectionsKt.asSequence(notes),
                        true,
                        (Function1<Note, Boolean>) ReaderWebController::hasHighlight
                ).iterator();
                while (iterator.hasNext()) {
                    Note note = (Note) iterator.next();
                    String locator = LocatorUtils.extractLocator(format, note.cfi);
                    if (locator == null) continue;

                    items.put(new JSONObject()
                            .put("id", String.valueOf(note.id))
                            .put("locator", parseJsonOrString(locator))
                            .put("color", note.highlightColor)
                    );
                }

                callJs("setHighlights", new Object[] {
                        items
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Does nothing before openBook has set bookState. It replaces the stored state and sends the
     * preferences to a ready page. Non-finite progress keeps the previous progress.
     */
    public final void updatePreferences(String rawLocator, double progress, ReaderPreferences preferences) {
        PendingBook existing = bookState;
        if (existing == null) return;

        String format = existing.format;
        // The new locator replaces the stored one, even when extraction yields null.
        String locator = LocatorUtils.extractLocator(format, rawLocator);

        double incomingProgress = progress;

        // For example, a stored 0.25 with an incoming NaN keeps 0.25, while an incoming 1.3 is
        // clamped to 1.0.
        double progressVal = Double.isInfinite(incomingProgress) || Double.isNaN(incomingProgress) ?
                existing.progress :
                incomingProgress;

        double finalProgress = RangesKt.coerceIn(progressVal, 0.0, 1.0);
        String cachedLocations = existing.cachedLocations;
        bookState = new PendingBook(format, locator, finalProgress, cachedLocations, preferences, existing.title);
        // A page that already shows the book gets the new preferences at once; otherwise loadBook
        // carries them.
        if (ready && currentBook != null) {
            callJs("applyPreferences", preferences.toJson());
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
