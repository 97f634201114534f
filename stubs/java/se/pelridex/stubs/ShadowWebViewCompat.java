/*
 * STAND-IN for the WebView engine's message channel (androidx.webkit on a WebView that has it).
 * A Robolectric shadow: addWebMessageListener keeps each listener with its WebView, name and
 * origins, and post delivers a page message to it the way the engine would, collecting what the
 * app sends back through the reply proxy.
 */
package se.pelridex.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, List<Object[]>> LISTENERS = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(view, key -> new ArrayList<>()).add(new Object[] {name, origins, listener});
    }

    /**
     * Posts data to the named object from a main-frame document at origin; the returned list
     * fills with the replies. A page whose origin the listener does not allow reaches nothing.
     */
    @SuppressWarnings("unchecked")
    public static List<String> post(WebView view, String name, String origin, String data) {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) { replies.add(new String(message)); }
        };
        for (Object[] entry : LISTENERS.getOrDefault(view, Collections.emptyList())) {
            if (entry[0].equals(name) && ((Set<String>) entry[1]).contains(origin)) {
                ((WebViewCompat.WebMessageListener) entry[2]).onPostMessage(view,
                        new WebMessageCompat(data), Uri.parse(origin), true, proxy);
            }
        }
        return replies;
    }
}
