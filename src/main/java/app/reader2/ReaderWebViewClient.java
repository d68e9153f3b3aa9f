/*
 * Serves and guards the reader WebView for ReaderWebController. shouldInterceptRequest answers
 * https requests whose path matches a pathRouter prefix from assets, resources or the current
 * book. It lets blob, data and about URLs through and answers every other request with 403.
 * shouldOverrideUrlLoading keeps navigation on the app-assets host and turns other http, https and
 * mailto links into ExternalLink events. A page start clears the controller's ready and
 * rendererCrashed flags. Main-frame load errors and renderer loss go to the controller's event bus
 * as ReaderError values.
 */
package app.reader2;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.Pair;
import android.content.Context;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import kotlin.jvm.internal.Intrinsics;
import strings.StringConcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;

public final class ReaderWebViewClient extends WebViewClient {
    public final ReaderWebController controller;

    public ReaderWebViewClient(ReaderWebController controller) {
        this.controller = controller;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new page invalidates readiness, so pushBookState and updatePreferences send nothing
        // until ready is set again.
        controller.ready = false;
        controller.rendererCrashed = false;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed subresource such as an image is ignored; only a failed main document is
        // reported.
        if (request == null || !request.isForMainFrame()) {
            return;
        }
        String code;
        // The code is built from the numeric error code with StringConcat.joinWithInt; without an
        // error object it is "WebViewLoadError".
        if (error == null || (code = StringConcat.joinWithInt("WebViewError", error.getErrorCode())) == null) {
            code = "WebViewLoadError";
        }
        CharSequence rawDescription;
        String description;
        if (error != null && (rawDescription = error.getDescription()) != null) {
            description = rawDescription.toString();
        } else {
            description = null;
        }
        if (description == null) {
            description = "";
        }
        // A blank or missing description is replaced by a fixed user-facing message.
        controller.eventBus.invoke(new ReaderError(
                "shell.load",
                code,
                StringsKt.isBlank(description) ? "Не удалось запустить читалку" : description,
                true
        ));
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        controller.rendererCrashed = true;
        // didCrash is checked only on API 26 and later. Older devices and a null detail report
        // RenderProcessGone.
        boolean didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null
                ? detail.didCrash() : false;
        controller.eventBus.invoke(new ReaderError(
                "renderer",
                didCrash ? "RenderProcessCrash" : "RenderProcessGone",
                "Процесс отображения книги был перезапущен",
                true
        ));
        // Returning true tells WebView the app handled the loss, so the app process is not killed
        // along with the renderer.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            WebResourceResponse response = null;
            Uri url = request != null ? request.getUrl() : null;
            if (url == null) {
                // A request without a URL gets a 404 rather than going to the network.
                return LocatorUtils.createEmptyResponse("Not Found", 404);
            }

            ArrayList<androidx.core.util.Pair<String, androidx.core.util.Pair<Integer, Object>>> matchers = controller.pathRouter;
            int size = matchers.size();
            // Matchers are tried in pathRouter order, and the first non-null response wins. The
            // book handler returns null for other file names, which lets later matchers or the
            // fallback below run.
            for (int index = 0; index < size; index++) {
                androidx.core.util.Pair<String, androidx.core.util.Pair<Integer, Object>> matcher = matchers.get(index);
                String prefix = matcher.first;
                androidx.core.util.Pair<Integer, Object> handler;
                // Only https requests for the matcher's authority and path prefix are served
                if (url.getScheme().equals("http")
                        || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                        || !"appassets.androidplatform.net".equals(url.getAuthority()) || !url.getPath().startsWith(prefix)) {
                    handler = null;
                } else {
                    handler = matcher.second;
                }
                if (handler == null) {
                    continue;
                }
                // Strips the prefix, so "/assets/reader_v2/app.js" becomes "reader_v2/app.js".
                // replaceFirst reads the prefix as a regex, which matches literally for these
                // plain prefixes.
                String remaining = url.getPath().replaceFirst(prefix, "");

                switch (handler.first) {
                    case 0:
                        try {
                            Context context = (Context) handler.second;
                            String assetPath;
                            // A leading slash is dropped only when something follows it, so
                            // "/x.css" becomes "x.css" but "/" stays as it is.
                            if (remaining.length() > 1 && remaining.charAt(0) == '/') {
                                assetPath = remaining.substring(1);
                            } else {
                                assetPath = remaining;
                            }
                            InputStream stream = context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                            // .svgz assets are gzip-compressed SVG, so the stream is unwrapped
                            // before the page receives it.
                            if (assetPath.endsWith(".svgz")) {
                                stream = new GZIPInputStream(stream);
                            }
                            String mimeType = guessMimeType(remaining);
                            response = new WebResourceResponse(mimeType, null, stream);
                            break;
                        } catch (IOException e) {
                            Log.e("WebViewAssetLoader", "Error opening asset path: " + remaining, e);
                            // A missing asset gets a response with no MIME type and no data,
                            // instead of falling through to the other matchers.
                            response = new WebResourceResponse(null, null, null);
                            break;
                        }
                    case 1:
                        try {
                            // openResource needs a "type/name" path such as "raw/intro.txt". Its
                            // IllegalArgumentException for other shapes is not caught here and
                            // leaves through the outer catch.
                            InputStream stream = openResource((Context) handler.second, remaining);
                            String mimeType = guessMimeType(remaining);
                            response = new WebResourceResponse(mimeType, null, stream);
                            break;
                        } catch (Resources.NotFoundException e) {
                            Log.e("WebViewAssetLoader", "Resource not found from the path: " + remaining, e);
                        } catch (IOException e) {
                            Log.e("WebViewAssetLoader", "Error opening resource from the path: " + remaining, e);
                        }
                        response = new WebResourceResponse(null, null, null);
                        break;
                    default: {
                        // Keeps the text before '?' and then the part after the last '/'. So
                        // "current" and "x/current?v=2" match, while "cover.jpg" yields null and
                        // the loop goes on.
                        if (!Intrinsics.areEqual(StringsKt.substringAfterLast(StringsKt.substringBefore(remaining, '?', remaining), '/', remaining), "current")) {
                            response = null;
                            break;
                        }
                        ReaderWebController bookController = (ReaderWebController) handler.second;
                        BookResource book = bookController.currentBook;
                        if (book == null) {
                            response = LocatorUtils.createEmptyResponse("Book not selected", 404);
                            break;
                        }
                        File bookFile = book.file;
                        // The file and its folder are checked again at serve time, so a book
                        // deleted or moved after openBook gets a 404.
                        if (bookFile.isFile()
                                && Intrinsics.areEqual(bookFile.getCanonicalFile().getParentFile(), bookController.booksDir)) {
                            response = new WebResourceResponse(book.mime, null, new FileInputStream(bookFile));
                            // no-store keeps WebView from caching the book, because the same URL
                            // serves whichever book is current. nosniff makes the page keep the
                            // given MIME type.
                            response.setResponseHeaders(MapsKt.mapOf(new Pair("Cache-Control", "no-store"),
                                    new Pair("X-Content-Type-Options", "nosniff")));
                            break;
                        }
                        response = LocatorUtils.createEmptyResponse("Book not found", 404);
                        break;
                    }
                }

                if (response != null) {
                    break;
                }
            }
            if (response != null) {
                return response;
            }

            String scheme = url.getScheme();
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
            // Unmatched URLs get a 403 unless their scheme is blob, data or about, which are left
            // to the default handling.
            if (lowerScheme != null
                    && (lowerScheme.equals("blob") || lowerScheme.equals("data") || lowerScheme.equals("about"))) {
                return super.shouldInterceptRequest(view, request);
            }
            return LocatorUtils.createEmptyResponse("Blocked", 403);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null) {
            Uri uri = request.getUrl();
            if (uri != null) {
                // Navigation to https on the app-assets host loads in the WebView by returning
                // false; every other URL is blocked by returning true.
                if (StringsKt.equals(uri.getScheme(), "https", true) && StringsKt.equals(uri.getHost(), "appassets.androidplatform.net", true)) {
                    return false;
                }
                String scheme = uri.getScheme();
                String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
                String url = null;
                // Only http or https with a non-blank host, or mailto with a non-blank address
                // part, become ExternalLink events. For example, "mailto:" and "tel:123" are
                // blocked without an event.
                if (lowerScheme != null) {
                    if (lowerScheme.equals("http") || lowerScheme.equals("https")) {
                        String host = uri.getHost();
                        if (host != null && !StringsKt.isBlank(host)) {
                            url = uri.toString();
                        }
                    } else if (lowerScheme.equals("mailto")) {
                        String schemeSpecificPart = uri.getSchemeSpecificPart();
                        if (schemeSpecificPart != null && !StringsKt.isBlank(schemeSpecificPart)) {
                            url = uri.toString();
                        }
                    }
                }
                if (url != null) {
                    controller.eventBus.invoke(new ExternalLink(url));
                }
            }
        }
        return true;
    }

    /** The MIME type from the file name's extension; unknown ones are served as plain text. */
    static String guessMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        // A ".js" path with no MimeTypeMap entry still gets text/javascript instead of the
        // text/plain fallback.
        if (mime == null && path.endsWith(".js")) {
            mime = "text/javascript";
        }
        return mime == null ? "text/plain" : mime;
    }

    /** Opens "type/name" (e.g. "drawable/icon.png") from the app's resources. */
    static InputStream openResource(Context context, String path) throws IOException {
        // Limit -1 keeps empty parts, so "a/b/c" (3 parts) and "drawable" (1 part) are rejected,
        // while "drawable/" passes with an empty name.
        String[] parts = path.split("/", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Incorrect resource path: " + path);
        }
        String name = parts[1];
        int dot = name.lastIndexOf('.');
        // Resource names have no extension, so "icon.png" is looked up as "icon"; a name with no
        // dot is used whole.
        String baseName = dot >= 0 ? name.substring(0, dot) : name;
        // getIdentifier returns 0 for an unknown name. getValue then throws
        // Resources.NotFoundException, which the resource branch of shouldInterceptRequest
        // catches.
        int id = context.getResources().getIdentifier(baseName, parts[0], context.getPackageName());
        TypedValue value = new TypedValue();
        context.getResources().getValue(id, value, true);
        // File-backed resources resolve to a string holding the file path. Other values, such as
        // colors, are rejected with an IOException.
        if (value.type != TypedValue.TYPE_STRING) {
            throw new IOException("Resource is not a file: " + path);
        }
        return context.getResources().openRawResource(id);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
