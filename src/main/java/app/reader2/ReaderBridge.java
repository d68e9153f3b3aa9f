/*
 * JavaScript interface that takes JSON messages from the reader page in a WebView, turns each
 * recognized message type into a ReaderAction, and posts that action through the controller's
 * WebView. Malformed JSON, a version other than 2, an unknown type, or a type whose required field
 * is blank produces no action. Payload values are normalized on the way in: counts and pages are
 * clamped, progress is forced into 0..1, and blank strings become null or drop the entry.
 */
package app.reader2;

import android.webkit.JavascriptInterface;

import common.EventRunnable;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.ResultKt;
import kotlin.Result;
import java.util.List;

public final class ReaderBridge {
    public final ReaderWebController controller;

    public ReaderBridge(ReaderWebController controller) {
        this.controller = controller;
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, not the UI thread, which
     * is why the result is handed off with post.
     */
    @JavascriptInterface
    public final void postMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Object parsed;
        try {
            parsed = new JSONObject(message);
        } catch (Throwable e) {
            // A parse failure is kept as a Result.Failure marker and treated as no message, so bad
            // input is ignored instead of throwing back into JavaScript.
            parsed = ResultKt.createFailure(e);
        }
        ReaderAction action = null;
        JSONObject object = (parsed instanceof Result.Failure) ? null : (JSONObject) parsed;
        // A missing version defaults to 2, so unversioned messages are accepted; any other
        // explicit version is dropped.
        if (object == null || object.optInt("version", 2) != 2) {
            return;
        }
        JSONObject payload = object.optJSONObject("payload");
        if (payload == null) {
            // An empty payload lets every case read its defaults without null checks.
            payload = new JSONObject();
        }
        String type = object.optString("type");
        // optString returns an empty string for a missing type, which matches no case and yields
        // no action.
        if (type != null) {
            switch (type) {
                case "toc": {
                    JSONArray items = payload.optJSONArray("items");
                    if (items == null) {
                        // Falls back to a chapters array and then to an empty one, so a toc
                        // message always yields a TocState, possibly with no entries.
                        items = payload.optJSONArray("chapters");
                        if (items == null) items = new JSONArray();
                    }
                    List list = CollectionsKt.createListBuilder();
                    for (int i = 0, n = items.length(); i < n; i++) {
                        JSONObject entry = items.optJSONObject(i);
                        if (entry == null) continue;
                        String href = entry.optString("href");
                        String label = entry.optString("label");
                        Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                        String label1 = StringsKt.trim((CharSequence) label).toString();
                        Intrinsics.checkNotNull(href);
                        // Entries with a blank href or a blank trimmed label are skipped, just as
                        // non-object elements are skipped above.
                        if (StringsKt.isBlank(href) || StringsKt.isBlank(label1))
                            continue;
                        int depth = entry.optInt("depth", 0), page = entry.optInt("page", 0);
                        // A negative depth or page is clamped to 0; for example, depth -2 becomes
                        // 0.
                        list.add(new ReaderTocEntry(depth < 0 ? 0 : depth, page < 0 ? 0 : page, label1, href));
                    }
                    List entries = CollectionsKt.build(list);
                    action = new TocState(entries);
                    break;
                }

                case "search":
                    // total is clamped at 0. currentIndex is not clamped and defaults to -1 when
                    // absent.
                    action = new SearchState(payload.optInt("total", 0) < 0 ? 0 : payload.optInt("total", 0), payload.optInt("currentIndex", -1), payload.optString("query"));
                    break;
                case "bookReady":
                    // A totalPages of 0 or less becomes 1; a missing value also gives 1.
                    action = new BookReady(payload.optInt("totalPages", 1) < 1 ? 1 : payload.optInt("totalPages", 1));
                    break;
                case "error": {
                    String stage = payload.optString("stage");
                    if (StringsKt.isBlank(stage)) {
                        stage = null;
                    }
                    String code = payload.optString("code");
                    if (StringsKt.isBlank(code)) {
                        code = null;
                    }
                    // Blank stage and code become null. message falls back to a fixed text when
                    // absent, and recoverable defaults to true.
                    action = new ReaderError(stage, code, payload.optString("message", "Не удалось открыть книгу"), payload.optBoolean("recoverable", true));
                    break;
                }
                case "paginationCache": {
                    String locations = payload.optString("locations");
                    if (!StringsKt.isBlank(locations)) {
                        action = new PaginationCache(locations);
                    }
                    break;
                }
                case "selection": {
                    String text = payload.optString("text");
                    Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                    String selected = StringsKt.trim((CharSequence) text).toString();
                    // An empty or whitespace-only selection still yields an action, one that
                    // carries null instead of a ReaderSelection.
                    if (StringsKt.isBlank(selected)) {
                        action = new SelectionChanged(null);
                        break;
                    } else {
                        String locator = LocatorUtils.parseLocator(payload);
                        // Progress is clamped to 0..1 and page numbers to at least 1; for example,
                        // progress 1.3 becomes 1.0 and currentPage 0 becomes 1.
                        double progress = RangesKt.coerceIn(payload.optDouble("progress", 0.0d), 0.0d, 1.0d);
                        int rawCurrentPage = payload.optInt("currentPage", 1);
                        int currentPage = rawCurrentPage < 1 ? 1 : rawCurrentPage;
                        int rawTotalPages = payload.optInt("totalPages", 1);
                        int totalPages = rawTotalPages < 1 ? 1 : rawTotalPages;
                        String chapterText = payload.optString("chapter");
                        String chapter = StringsKt.isBlank(chapterText) ? null : chapterText;
                        action = new SelectionChanged(new ReaderSelection(selected, locator, progress, currentPage, totalPages, chapter));
                        break;
                    }
                }
                case "brightnessDelta":
                    // The delta is passed through unclamped and defaults to 0.0.
                    action = new BrightnessDelta(payload.optDouble("delta", 0.0d));
                    break;
                case "externalLink": {
                    String url = payload.optString("url");
                    if (!StringsKt.isBlank(url)) {
                        action = new ExternalLink(url);
                    }
                    break;
                }
                case "progress": {
                    double progress = RangesKt.coerceIn(payload.optDouble("progress", 0.0d), 0.0, 1.0);
                    String locator = LocatorUtils.parseLocator(payload);
                    String chapterText = payload.optString("chapter");
                    String chapterName = StringsKt.isBlank(chapterText) ? null : chapterText;
                    int rawCurrentPage = payload.optInt("currentPage", 1);
                    int currentPage = rawCurrentPage < 1 ? 1 : rawCurrentPage;
                    int rawTotalPages = payload.optInt("totalPages", 1);
                    int totalPages = rawTotalPages < 1 ? 1 : rawTotalPages;
                    // Chapter pages prefer chapterCurrentPage and chapterTotalPages, and fall back
                    // to chapterPage and chapterTotal when the first key is missing or not
                    // positive. For example, chapterCurrentPage 0 with chapterPage 4 gives 4, and
                    // both missing gives 1.
                    int rawChapterCurrentPage = payload.optInt("chapterCurrentPage", 0);
                    if (rawChapterCurrentPage <= 0) rawChapterCurrentPage = payload.optInt("chapterPage", 1);
                    int chapterCurrentPage = rawChapterCurrentPage < 1 ? 1 : rawChapterCurrentPage;
                    int rawChapterTotalPages = payload.optInt("chapterTotalPages", 0);
                    if (rawChapterTotalPages <= 0) rawChapterTotalPages = payload.optInt("chapterTotal", 1);
                    int chapterTotalPages = rawChapterTotalPages < 1 ? 1 : rawChapterTotalPages;
                    action = new Progress(progress, locator, chapterName, currentPage, totalPages, chapterCurrentPage, chapterTotalPages);
                    break;
                }
                // navigation, shellReady and toggleControls read nothing from the payload and map
                // to shared singleton actions.
                case "navigation":
                    action = NoopAction.INSTANCE;
                    break;
                case "shellReady":
                    action = OpeningAction.INSTANCE;
                    break;
                case "toggleControls":
                    action = ToggleControlsAction.INSTANCE;
                    break;
            }
        }
        // Unknown types and dropped messages end here without posting anything.
        if (action == null) return;
        // Posting moves handling of the action off the bridge thread and onto the thread the
        // WebView runs on.
        controller.webView.post(new EventRunnable(action, controller));
    }
}
