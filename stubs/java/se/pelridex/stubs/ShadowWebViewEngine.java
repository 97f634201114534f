/*
 * STAND-IN for the WebView engine, which Robolectric, the app's host here, does not have. A
 * Robolectric shadow: loadUrl loads the main document the way the engine would, through the
 * WebViewClient's shouldInterceptRequest first and then over HTTPS, and fires onPageStarted,
 * onReceivedError or onReceivedHttpError, and onPageFinished on the main looper. No script runs:
 * every evaluateJavascript call is kept with its callback, so a page stand-in can answer it.
 */
package se.pelridex.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    public static final class Script {
        public final String script;
        public final ValueCallback<String> callback;

        Script(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }
    }

    @RealObject private WebView real;
    /** Every script the app asked the page to run, oldest first. */
    public final List<Script> scripts = Collections.synchronizedList(new ArrayList<>());
    /** The main document of the last finished load, or null. */
    public volatile String document;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> load(url));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(new Script(script, callback));
    }

    private void load(String url) {
        WebViewClient client = getWebViewClient();
        if (client == null || wasDestroyCalled()) return;
        WebResourceRequest request = request(url, true, "GET");
        client.onPageStarted(real, url, null);
        if (wasDestroyCalled()) return;
        try {
            WebResourceResponse local = client.shouldInterceptRequest(real, request);
            int status;
            byte[] page;
            if (local != null) {
                status = local.getStatusCode();
                try (InputStream in = local.getData()) {
                    page = in == null ? new byte[0] : in.readAllBytes();
                }
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                status = connection.getResponseCode();
                try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    page = in == null ? new byte[0] : in.readAllBytes();
                }
            }
            if (status >= 400) {
                client.onReceivedHttpError(real, request,
                        new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
            } else {
                document = new String(page, StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException unreachable) {
            client.onReceivedError(real, request, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        }
        if (!wasDestroyCalled()) client.onPageFinished(real, url);
    }

    /** A request as the engine hands it to the WebViewClient. */
    public static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
