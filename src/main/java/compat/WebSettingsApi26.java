package compat;

import android.webkit.WebSettings;

/** WebView settings that exist from API 26. */
public final class WebSettingsApi26 {
    private WebSettingsApi26() {
    }

    /** The reader loads only its own local origin, so no URL is sent out for Safe Browsing checks. */
    public static void apply(WebSettings settings) {
        settings.setSafeBrowsingEnabled(false);
    }
}
