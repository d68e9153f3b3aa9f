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

/**
 * Takes JSON messages from page script and turns each known type into a ReaderAction for the host.
 */
public final class ReaderBridge {
    public final ReaderWebController host;

    public ReaderBridge(ReaderWebController host) {
        this.host = host;
    }

    /**
     * Script calls arrive off the UI thread, so the action is posted to the web view rather than
     * handled here.
     */
    @JavascriptInterface
    public final void postMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Object parsed;
        // Text that is not a JSON object is caught, and the check below turns it into null, so it
        // is dropped without error.
        try {
            parsed = new JSONObject(message);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        ReaderAction act = null;
        JSONObject object = (parsed instanceof Result.Failure) ? null : (JSONObject) parsed;
        // A missing version counts as 2. Any other version drops the message.
        if (object == null || object.optInt("version", 2) != 2) {
            return;
        }
        // A missing payload becomes an empty object, so every field below takes its default.
        JSONObject optJSONObject = object.optJSONObject("payload");
        if (optJSONObject == null) {
            optJSONObject = new JSONObject();
        }
        String optString = object.optString("type");
        if (optString != null) {
            switch (optString) {
                case "toc": {
                    // "items" is read first and "chapters" is the fallback. With neither, the
                    // result is an empty table of contents.
                    JSONArray items = optJSONObject.optJSONArray("items");
                    if (items == null) {
                        items = optJSONObject.optJSONArray("chapters");
                        if (items == null) items = new JSONArray();
                    }
                    List list = CollectionsKt.createListBuilder();
                    for (int i = 0, n = items.length(); i < n; i++) {
                        JSONObject positions = items.optJSONObject(i);
                        if (positions == null) continue;
                        String href = positions.optString("href");
                        String label = positions.optString("label");
                        Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                        String label1 = StringsKt.trim((CharSequence) label).toString();
                        Intrinsics.checkNotNull(href);
                        // Entries with a blank href or a blank trimmed label are skipped. Negative
                        // depth or page becomes 0.
                        if (StringsKt.isBlank(href) || StringsKt.isBlank(label1))
                            continue;
                        int depth = positions.optInt("depth", 0), opt = positions.optInt("page", 0);
                        list.add(new ReaderTocEntry(depth < 0 ? 0 : depth, opt < 0 ? 0 : opt, label1, href));
                    }
                    List entries = CollectionsKt.build(list);
                    act = new TocState(entries);
                    break;
                }

                case "search":
                    // A negative total becomes 0. currentIndex defaults to -1 and is passed
                    // through unclamped.
                    act = new SearchState(optJSONObject.optInt("total", 0) < 0 ? 0 : optJSONObject.optInt("total", 0), optJSONObject.optInt("currentIndex", -1), optJSONObject.optString("query"));
                    break;
                case "bookReady":
                    act = new BookReady(optJSONObject.optInt("totalPages", 1) < 1 ? 1 : optJSONObject.optInt("totalPages", 1));
                    break;
                case "error": {
                    String stage = optJSONObject.optString("stage");
                    // Blank stage and code become null. The message falls back to a fixed text,
                    // and recoverable defaults to true.
                    if (StringsKt.isBlank(stage)) {
                        stage = null;
                    }
                    String code = optJSONObject.optString("code");
                    if (StringsKt.isBlank(code)) {
                        code = null;
                    }
                    act = new ReaderError(stage, code, optJSONObject.optString("message", "Не удалось открыть книгу"), optJSONObject.optBoolean("recoverable", true));
                    break;
                }
                case "paginationCache": {
                    String locations = optJSONObject.optString("locations");
                    // Blank cache data produces no action.
                    if (!StringsKt.isBlank(locations)) {
                        act = new PaginationCache(locations);
                    }
                    break;
                }
                case "selection": {
                    String text = optJSONObject.optString("text");
                    Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                    String selected = StringsKt.trim((CharSequence) text).toString();
                    // A blank or whitespace-only selection still sends an event, but with no
                    // selection attached.
                    if (StringsKt.isBlank(selected)) {
                        act = new SelectionChanged(null);
                        break;
                    } else {
                        String parseLocator = LocatorUtils.parseLocator(optJSONObject);
                        double progress = RangesKt.coerceIn(optJSONObject.optDouble("progress", 0.0d), 0.0d, 1.0d);
                        int currentPage = optJSONObject.optInt("currentPage", 1);
                        // Page numbers below 1 become 1.
                        int currentPage2 = currentPage < 1 ? 1 : currentPage;
                        int totalPages = optJSONObject.optInt("totalPages", 1);
                        int totalPages2 = totalPages < 1 ? 1 : totalPages;
                        String chapterText = optJSONObject.optString("chapter");
                        String chapter = StringsKt.isBlank(chapterText) ? null : chapterText;
                        act = new SelectionChanged(new ReaderSelection(selected, parseLocator, progress, currentPage2, totalPages2, chapter));
                        break;
                    }
                }
                case "brightnessDelta":
                    act = new BrightnessDelta(optJSONObject.optDouble("delta", 0.0d));
                    break;
                case "externalLink": {
                    String url = optJSONObject.optString("url");
                    if (!StringsKt.isBlank(url)) {
                        act = new ExternalLink(url);
                    }
                    break;
                }
                case "progress": {
                    double progress2 = RangesKt.coerceIn(optJSONObject.optDouble("progress", 0.0d), 0.0, 1.0);
                    String locator = LocatorUtils.parseLocator(optJSONObject);
                    String chapterText = optJSONObject.optString("chapter");
                    String chapterName = StringsKt.isBlank(chapterText) ? null : chapterText;
                    int currentPage3 = optJSONObject.optInt("currentPage", 1);
                    int currentPage4 = currentPage3 < 1 ? 1 : currentPage3;
                    int totalPages3 = optJSONObject.optInt("totalPages", 1);
                    int totalPages4 = totalPages3 < 1 ? 1 : totalPages3;
                    int chapterCurrentPage = optJSONObject.optInt("chapterCurrentPage", 0);
                    // A chapter page of 0 or less falls back to the older "chapterPage" key. For
                    // example, {chapterCurrentPage: 0, chapterPage: 4} gives 4, and with neither
                    // key the result is 1.
                    if (chapterCurrentPage <= 0) chapterCurrentPage = optJSONObject.optInt("chapterPage", 1);
                    int chapterCurrentPage2 = chapterCurrentPage < 1 ? 1 : chapterCurrentPage;
                    int chapterTotalPages = optJSONObject.optInt("chapterTotalPages", 0);
                    // The chapter total uses the same fallback, here to "chapterTotal", then is
                    // clamped to at least 1.
                    if (chapterTotalPages <= 0) chapterTotalPages = optJSONObject.optInt("chapterTotal", 1);
                    int chapterTotalPages2 = chapterTotalPages < 1 ? 1 : chapterTotalPages;
                    act = new Progress(progress2, locator, chapterName, currentPage4, totalPages4, chapterCurrentPage2, chapterTotalPages2);
                    break;
                }
                case "navigation":
                    act = NoopAction.INSTANCE;
                    break;
                case "shellReady":
                    act = OpeningAction.INSTANCE;
                    break;
                case "toggleControls":
                    act = ToggleControlsAction.INSTANCE;
                    break;
            }
        }
        // Unknown or missing types, and cases that built nothing, end here without posting.
        if (act == null) return;
        host.webView.post(new EventRunnable(act, host, 25));
    }
}
