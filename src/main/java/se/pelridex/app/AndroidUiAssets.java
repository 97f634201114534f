/*
 * Serves the packaged web UI from the app's assets instead of the network when a WebView request
 * matches. A fixed table maps request paths to asset names, and guest mode allows a
 * few more paths, including the page root. A request gets an asset response only if it is a plain
 * GET over https to the expected origin, with no user info, query or fragment. Every other request
 * returns null, which leaves it to the WebView's normal loading.
 */
package se.pelridex.app;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class AndroidUiAssets {
    /**
     * Keys are exact raw URL paths and values are file names relative to the android-ui asset
     * folder. A path missing from this table is never served unless the guest-mode branch of
     * intercept names it.
     */
    private static final Map<String, String> FILES;

    static {
        Map<String, String> f = new LinkedHashMap<>();
        // Each of these top-level files gets the "/static/" prefix, so "equalib.css" is served at
        // "/static/equalib.css".
        for (String name : new String[] {"equalib_s3_native_transport.js", "equalib_s3_cloud_library.js", "equalib_ui.js", "equalib.css", "equalib_logo.html", "equalib_logo.css", "equalib_logo.js"}) {
            f.put("/static/" + name, name);
        }
        f.put("/static/equalib_feedback.css", "equalib_feedback.css");
        f.put("/static/equalib_comparison.js", "equalib_comparison.js");
        f.put("/static/equalib_calculation_card.js", "equalib_calculation_card.js");
        f.put("/static/equalib_math_editor.css", "equalib_math_editor.css");
        f.put("/static/equalib_math_editor.js", "equalib_math_editor.js");
        // Vendor entries keep their subfolders on both sides, so the folder layout under
        // android-ui must match the URL layout.
        f.put("/static/vendor/mathlive-0.111.1/LICENSE.txt", "vendor/mathlive-0.111.1/LICENSE.txt");
        f.put("/static/vendor/mathlive-0.111.1/THIRD_PARTY_NOTICES.md", "vendor/mathlive-0.111.1/THIRD_PARTY_NOTICES.md");
        f.put("/static/vendor/mathlive-0.111.1/fonts/FONT-NOTICES.txt", "vendor/mathlive-0.111.1/fonts/FONT-NOTICES.txt");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_AMS-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_AMS-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Caligraphic-Bold.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Caligraphic-Bold.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Caligraphic-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Caligraphic-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Fraktur-Bold.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Fraktur-Bold.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Fraktur-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Fraktur-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Main-Bold.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Main-Bold.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Main-BoldItalic.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Main-BoldItalic.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Main-Italic.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Main-Italic.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Main-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Main-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Math-BoldItalic.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Math-BoldItalic.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Math-Italic.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Math-Italic.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_SansSerif-Bold.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_SansSerif-Bold.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_SansSerif-Italic.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_SansSerif-Italic.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_SansSerif-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_SansSerif-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Script-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Script-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Size1-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Size1-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Size2-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Size2-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Size3-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Size3-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Size4-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Size4-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/KaTeX_Typewriter-Regular.woff2", "vendor/mathlive-0.111.1/fonts/KaTeX_Typewriter-Regular.woff2");
        f.put("/static/vendor/mathlive-0.111.1/fonts/OFL.txt", "vendor/mathlive-0.111.1/fonts/OFL.txt");
        f.put("/static/vendor/mathlive-0.111.1/licenses/KaTeX-MIT.txt", "vendor/mathlive-0.111.1/licenses/KaTeX-MIT.txt");
        f.put("/static/vendor/mathlive-0.111.1/mathlive-fonts.css", "vendor/mathlive-0.111.1/mathlive-fonts.css");
        f.put("/static/vendor/mathlive-0.111.1/mathlive.min.js", "vendor/mathlive-0.111.1/mathlive.min.js");
        f.put("/static/equalib_logo_1d955c45a1a5786b.html", "equalib_logo_1d955c45a1a5786b.html");
        f.put("/static/equalib_logo_d61d9e0abfa90352.css", "equalib_logo_d61d9e0abfa90352.css");
        f.put("/static/equalib_native_sync.css", "equalib_native_sync.css");
        // The unmodifiable wrapper stops any caller from changing the table after class
        // initialisation.
        FILES = Collections.unmodifiableMap(f);
    }

    private AndroidUiAssets() {}

    /**
     * Ordinary interception. With the flag false, main-frame requests are always refused.
     */
    static WebResourceResponse intercept(Context context, String origin, WebResourceRequest request) {
        return intercept(context, origin, request, false);
    }

    static WebResourceResponse intercept(
            Context context, String origin, WebResourceRequest request, boolean guestMode) {
        // Because && binds tighter than ||, a main-frame request is refused only outside guest
        // mode. Redirects and non-GET methods are always refused.
        if (context == null || origin == null || request == null || request.isForMainFrame() && !guestMode || request.isRedirect() || !"GET".equals(request.getMethod())) {
            return null;
        }
        String name;
        try {
            // A malformed URL throws here and ends in the catch below, which returns null.
            URI uri = new URI(request.getUrl().toString());
            // The request must use https and have the same origin as the given one, with both
            // sides passed through NativeHttps.origin before they are compared. Query strings,
            // fragments and user info are refused outright rather than ignored.
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !"https".equals(uri.getScheme()) || !NativeHttps.origin(origin)
                    .equals(NativeHttps.origin(uri.getScheme() + "://" + uri.getRawAuthority()))) {
                return null;
            }
            // This test can only pass in guest mode. There a main-frame load is served only for
            // "/", so deep links are not mapped to index.html.
            if (request.isForMainFrame() && !"/".equals(uri.getRawPath())) {
                return null;
            }
            // The lookup uses the raw path, so a percent-encoded spelling of a listed path does
            // not match and gets null.
            name = FILES.get(uri.getRawPath());
            // Guest mode adds paths on top of the table. The later assignments overwrite any table
            // result for the same path.
            if (guestMode) {
                if ("/static/equalib.js".equals(uri.getRawPath())) {
                    name = "equalib.js";
                }
                if ("/static/image_editor.js".equals(uri.getRawPath())) {
                    name = "image_editor.js";
                }
                if ("/static/mathjax-tex-svg.js".equals(uri.getRawPath())) {
                    name = "mathjax-tex-svg.js";
                }
                if ("/".equals(uri.getRawPath())) {
                    name = "index.html";
                } else if ("/static/web_auth.js".equals(uri.getRawPath())) {
                    name = "web_auth.js";
                } else if ("/static/equalib_s3_app_shell.js".equals(uri.getRawPath())) {
                    name = "equalib_s3_app_shell.js";
                } else if ("/static/equalib_s3_saved_equations.js".equals(uri.getRawPath())) {
                    name = "equalib_s3_saved_equations.js";
                }
            }
            // An unknown path falls through to the network by returning null, not an error.
            if (name == null) {
                return null;
            }
        } catch (Exception ignored) {
            return null;
        }
        // The MIME type comes only from the extension, and anything unmatched counts as
        // JavaScript. For example, "fonts/OFL.txt" gets text/plain and "mathlive.min.js" gets
        // application/javascript.
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css" : name.endsWith(".woff2") ? "font/woff2" : name.endsWith(".txt") || name.endsWith(".md") ? "text/plain" : "application/javascript";
        // woff2 fonts are binary, so no charset is sent for them. Every text type is declared
        // UTF-8.
        String encoding = name.endsWith(".woff2") ? null : "UTF-8";
        // no-store keeps the WebView from caching packaged files, so each load reads the current
        // assets.
        Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
        try {
            // The open stream is handed to the WebResourceResponse, which the WebView reads, so it
            // is not closed here.
            InputStream stream = context.getAssets().open("android-ui/" + name);
            return new WebResourceResponse(
                    type, encoding, 200, "OK", headers, stream);
        } catch (IOException ignored) {
            // A listed but missing asset gets a 503 with an empty body rather than null, so the
            // request is still answered locally and does not go to the network.
            return new WebResourceResponse(
                    type, encoding, 503, "Packaged UI unavailable", headers,
                    new ByteArrayInputStream(new byte[0]));
        }
    }
}
