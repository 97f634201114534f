/*
 * Renders one LaTeX formula offline in a WebView. The constructor builds a complete HTML page in
 * memory and loads it from a random per-instance URL on the asset origin. The WebViewClient
 * answers every request itself through resource, which serves only that page and the two bundled
 * MathJax scripts and returns a 403 response for anything else. theme and languageChanged later
 * patch the live page by script instead of reloading it. release can be called more than once;
 * after the first call, requests are blocked and theme or language calls do nothing.
 */
package se.pelridex.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Offline MathJax renderer; the WebView never receives a content URI. */
final class NativeMathPreview extends WebView {
    static final String ROOT = "https://appassets.androidplatform.net/equalib/";
    static final String SCRIPT = ROOT + "mathjax-tex-svg.js";
    static final String CONFIG = ROOT + "equalib-math-config.js";
    /**
     * released is volatile because shouldInterceptRequest runs on a WebView background thread
     * while release runs on the UI thread, and resource has to see the flag once it is set.
     */
    private final String latex,documentUrl,documentHtml;private final int baseSize;private volatile boolean released;

    NativeMathPreview(Activity activity,String latex,int baseSize,String themeId){
        // The fresh UUID in the page URL means the HTML goes only to this instance's own request
        // for exactly this address; any other path under the root gets the blocked response.
        super(activity);this.latex=latex;this.baseSize=baseSize;documentUrl=ROOT+"preview-"+UUID.randomUUID()+".html";
        documentHtml=html(latex,baseSize,themeId,NativeStrings.language(activity));WebSettings s=getSettings();
        s.setJavaScriptEnabled(true);s.setDomStorageEnabled(false);s.setAllowFileAccess(false);s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);s.setAllowUniversalAccessFromFileURLs(false);s.setBlockNetworkLoads(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Text zoom follows the system font scale, so a fontScale of 1.15 gives 115 percent,
        // applied on top of the pixel size baked into the page.
        s.setTextZoom(Math.round(activity.getResources().getConfiguration().fontScale*100));setFocusable(true);setFocusableInTouchMode(true);
        setContentDescription(latex);setHorizontalScrollBarEnabled(true);
        setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                // Requests that arrive for a different WebView are refused rather than served from
                // this instance's page or assets.
                return view==NativeMathPreview.this?resource(request.getUrl().toString(),request.isForMainFrame()):blocked();}
            // Returning true tells the WebView that the app handled the dead renderer, so the app
            // process is not killed; release then detaches and destroys this view, which cannot be
            // reused.
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){release();return true;}
            // Returning true cancels every navigation, so links inside the page never leave the
            // preview.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){return true;}
        });
        loadUrl(documentUrl);
    }

    /**
     * With document false this form can only return a script or the blocked response, never the
     * page HTML.
     */
    WebResourceResponse resource(String url){return resource(url,false);}
    private WebResourceResponse resource(String url,boolean document){
        // After release nothing is served, even for requests already in flight.
        if(released)return blocked();
        try{
            // The page is served only for a main-frame request whose URL matches exactly, and
            // no-store keeps it out of the cache.
            if(document&&documentUrl.equals(url))return new WebResourceResponse("text/html","UTF-8",200,"OK",
                    Collections.singletonMap("Cache-Control","no-store"),
                    new ByteArrayInputStream(documentHtml.getBytes(StandardCharsets.UTF_8)));
            // Each script URL maps to the asset file of the same name; a missing asset throws
            // IOException, which is swallowed so the request ends with the 403 below.
            if(SCRIPT.equals(url)||CONFIG.equals(url))return new WebResourceResponse("application/javascript","UTF-8",
                    getContext().getAssets().open(SCRIPT.equals(url)?"mathjax-tex-svg.js":"equalib-math-config.js"));
        }catch(IOException ignored){}
        return blocked();
    }
    private static WebResourceResponse blocked(){return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",
            Collections.<String,String>emptyMap(),new ByteArrayInputStream(new byte[0]));}

    /**
     * Drops the alpha byte and prints the low 24 bits as six uppercase hex digits, so 0xFF1A2B3C
     * becomes "#1A2B3C".
     */
    private static String color(int value){return String.format(Locale.ROOT,"#%06X",value&0xffffff);}
    /**
     * The config script is listed before the MathJax script so that it is in place when MathJax
     * loads. The inline script waits for the startup promise, typesets the formula as inline
     * rather than display math and swaps the result into the math div. A rendering failure is
     * swallowed, so the div stays empty.
     */
    static String html(String latex,int fontPx,String themeId,String language){
        NativeThemePalette p=NativeThemePalette.forId(themeId);
        // Keep the payload in HTML text; JSON alone would still permit a literal "</script>".
        String tex=JSONObject.quote(latex).replace("<","\\u003c").replace(">","\\u003e")
                .replace("&","\\u0026").replace("\u2028","\\u2028").replace("\u2029","\\u2029");
        // Any language other than "en" produces the Swedish lang attribute and label. The policy
        // allows only inline scripts and scripts from the asset origin, inline styles and data:
        // images, and it forbids all connections, fonts and frames.
        return "<!doctype html><html lang='"+("en".equals(language)?"en":"sv")+"'><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                +"<meta name='referrer' content='no-referrer'>"
                +"<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; script-src 'unsafe-inline' https://appassets.androidplatform.net; style-src 'unsafe-inline'; img-src data:; connect-src 'none'; font-src 'none'; frame-src 'none'\">"
                +"<style>html,body{margin:0;padding:0;background:"+color(p.surface)+";color:"+color(p.text)+";font-size:"+fontPx+"px}"
                +"#math{overflow:auto;padding:8px 0}mjx-container{margin:0!important}svg{max-width:none!important}</style>"
                +"<script src='"+CONFIG+"'></script><script src='"+SCRIPT+"'></script></head>"
                +"<body><div id='math' role='region' tabindex='0' aria-label='"+("en".equals(language)?"Equation preview, scroll for long equations":"Formelförhandsvisning, rulla för långa formler")+"'></div><script>"
                +"MathJax.startup.promise.then(()=>{MathJax.startup.document.addStyleSheet();"
                +"const m=document.getElementById('math');return MathJax.tex2svgPromise("+tex+",{display:false}).then(n=>m.replaceChildren(n));}).catch(()=>{});"
                +"</script></body></html>";
    }

    /**
     * Changes the native background and the page's inline colors without reloading, so the
     * rendered formula is kept; the font size stays as it was set at construction.
     */
    void theme(String themeId){if(released)return;NativeThemePalette p=NativeThemePalette.forId(themeId);setBackgroundColor(p.surface);
        evaluateJavascript("document.documentElement.style.background="+JSONObject.quote(color(p.surface))+";document.body.style.background="+JSONObject.quote(color(p.surface))+";document.body.style.color="+JSONObject.quote(color(p.text))+";",null);}
    /**
     * Reads the current language on each call and writes it unchanged into the lang attribute. The
     * label uses the same English-or-Swedish choice as html, and the optional chaining leaves the
     * label alone if the math div is absent.
     */
    void languageChanged(){if(released)return;String next=NativeStrings.language(getContext());evaluateJavascript("document.documentElement.lang="+JSONObject.quote(next)+";document.getElementById('math')?.setAttribute('aria-label',"+JSONObject.quote("en".equals(next)?"Equation preview, scroll for long equations":"Formelförhandsvisning, rulla för långa formler")+");",null);}
    /**
     * The flag is set first, so a second call returns at once, including one from
     * onRenderProcessGone after an explicit release. The view is removed from its parent and
     * loading is stopped before destroy, after which it must not be used.
     */
    void release(){if(released)return;released=true;if(getParent() instanceof ViewGroup)((ViewGroup)getParent()).removeView(this);
        stopLoading();
        destroy();}
}
