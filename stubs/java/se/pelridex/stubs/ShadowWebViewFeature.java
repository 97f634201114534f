/*
 * STAND-IN for the installed WebView's feature list: the engine stand-in offers message
 * listeners (ShadowWebViewCompat) and nothing else.
 */
package se.pelridex.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
