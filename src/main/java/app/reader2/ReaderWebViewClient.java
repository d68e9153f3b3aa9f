package app.reader2;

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
import kotlin.jvm.internal.Intrinsics;
import strings.StringConcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Reader shell client. It serves the registered local paths itself, refuses every other network
 * load, and reports shell-load and renderer failures to the controller's event bus.
 */
public final class ReaderWebViewClient extends WebViewClient {
    public final ReaderWebController controller;

    public ReaderWebViewClient(ReaderWebController controller) {
        this.controller = controller;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every new page load clears both flags, so pushBookState sends nothing until ready is set
        // again for the new page.
        controller.ready = false;
        controller.rendererCrashed = false;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored. Only a main-frame failure means the shell itself did
        // not load.
        if (request == null || !request.isForMainFrame()) {
            return;
        }
        String code;
        if (error == null || (code = StringConcat.joinWithInt("WebViewError", error.getErrorCode())) == null) {
            // Used only when there is no error object or the code text could not be built.
            code = "WebViewLoadError";
        }
        CharSequence rawDescription;
        String description;
        if (error != null && (rawDescription = error.getDescription()) != null) {
            description = rawDescription.toString();
        } else {
            description = null;
        }
        // The description is never null past this point, so the message check below always gets a
        // string.
        if (description == null) {
            description = "";
        }
        controller.eventBus.invoke(new ReaderError(
                "shell.load",
                code,
                e7.g_2.D0(description) ? "Не удалось запустить читалку" : description,
                true
        ));
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        controller.rendererCrashed = true;
        // didCrash is read only on API 26 and above with a detail object. Otherwise the loss is
        // reported as RenderProcessGone.
        boolean didCrash = Build.VERSION.SDK_INT >= 26 && detail != null
                ? detail.didCrash() : false;
        controller.eventBus.invoke(new ReaderError(
                "renderer",
                didCrash ? "RenderProcessCrash" : "RenderProcessGone",
                "Процесс отображения книги был перезапущен",
                true
        ));
        // Returning true tells WebView the loss was handled, so the app process is not killed
        // along with the renderer.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            WebResourceResponse response = null;
            Uri url = request != null ? request.getUrl() : null;
            // A request without a URL gets a 404 and never reaches the network.
            if (url == null) {
                return LocatorUtils.createEmptyResponse("Not Found", 404);
            }

            // Matchers are tried in registration order, and the first non-null response ends the
            // search.
            ArrayList matchers = (ArrayList) controller.pathRouter.i;
            int size = matchers.size();
            for (int index = 0; index < size; index++) {
                c4.b_2 matcher = (c4.b_2) matchers.get(index);
                String prefix = matcher.b;
                c4.a_2 handler;
                // Only https requests for the matcher's authority and path prefix are served
                if (url.getScheme().equals("http")
                        || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                        || !url.getAuthority().equals(matcher.a) || !url.getPath().startsWith(prefix)) {
                    handler = null;
                } else {
                    handler = matcher.c;
                }
                if (handler == null) {
                    continue;
                }
                // replaceFirst treats the prefix as a regex. The registered prefixes hold only
                // letters and slashes, so they match literally. For example,
                // "/assets/reader_v2/index.html" with "/assets/" leaves "reader_v2/index.html".
                String remaining = url.getPath().replaceFirst(prefix, "");

                switch (handler.a) {
                    case 0:
                        try {
                            d4.a_2 assets = (d4.a_2) handler.b;
                            String assetPath;
                            // One leading slash is dropped, unless the slash is the whole
                            // remainder.
                            if (remaining.length() > 1 && remaining.charAt(0) == '/') {
                                assetPath = remaining.substring(1);
                            } else {
                                assetPath = remaining;
                            }
                            // 2 is AssetManager.ACCESS_STREAMING.
                            InputStream stream = assets.a.getAssets().open(assetPath, 2);
                            // .svgz assets are stored gzip-compressed and are inflated before
                            // serving. The MIME type still comes from the remainder's name.
                            if (assetPath.endsWith(".svgz")) {
                                stream = new GZIPInputStream(stream);
                            }
                            String mimeType = d4.a_2.b(remaining);
                            response = new WebResourceResponse(mimeType, null, stream);
                            break;
                        } catch (IOException e) {
                            Log.e("WebViewAssetLoader", "Error opening asset path: " + remaining, e);
                            // A response with no data is still non-null. It ends the matcher loop
                            // and keeps a failed asset off the network and away from the 403 rule.
                            response = new WebResourceResponse(null, null, null);
                            break;
                        }
                    case 1:
                        try {
                            InputStream stream = ((d4.a_2) handler.b).c(remaining);
                            String mimeType = d4.a_2.b(remaining);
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
                        // Only the "current" book path is served. Any other remainder yields null,
                        // so later matchers and then the block rule apply.
                        if (!Intrinsics.areEqual(e7.g_2.N0(e7.g_2.J0(remaining, '?'), '/'), "current")) {
                            response = null;
                            break;
                        }
                        ReaderWebController bookController = (ReaderWebController) handler.b;
                        BookResource book = bookController.currentBook;
                        // Before any book is opened, the page gets a 404 instead of stale content.
                        if (book == null) {
                            response = LocatorUtils.createEmptyResponse("Book not selected", 404);
                            break;
                        }
                        File bookFile = book.file;
                        // The file is checked again at request time, because currentBook can be
                        // replaced between requests. It must still be a regular file whose
                        // canonical parent is booksDir.
                        if (bookFile.isFile()
                                && Intrinsics.areEqual(bookFile.getCanonicalFile().getParentFile(), bookController.booksDir)) {
                            response = new WebResourceResponse(book.mimeType, null, new FileInputStream(bookFile));
                            // no-store keeps each book out of the WebView cache. nosniff makes the
                            // page trust the declared MIME type.
                            response.setResponseHeaders(j6.v_2.b0(new Pair("Cache-Control", "no-store"),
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

            // Unmatched blob:, data: and about: URLs get default handling. Everything else,
            // including remote http(s), gets a 403.
            String scheme = url.getScheme();
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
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
                // Returning false keeps this navigation inside the WebView. Every other path
                // returns true and cancels the load.
                if (e7.o_2.u0(uri.getScheme(), "https") && e7.o_2.u0(uri.getHost(), "appassets.androidplatform.net")) {
                    return false;
                }
                String scheme = uri.getScheme();
                String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
                String url = null;
                // Only http(s) URLs with a non-empty host and non-empty mailto: links are passed
                // on as ExternalLink. Other schemes are dropped silently.
                if (lowerScheme != null) {
                    if (lowerScheme.equals("http") || lowerScheme.equals("https")) {
                        String host = uri.getHost();
                        if (host != null && !e7.g_2.D0(host)) {
                            url = uri.toString();
                        }
                    } else if (lowerScheme.equals("mailto")) {
                        String schemeSpecificPart = uri.getSchemeSpecificPart();
                        if (schemeSpecificPart != null && !e7.g_2.D0(schemeSpecificPart)) {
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

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
