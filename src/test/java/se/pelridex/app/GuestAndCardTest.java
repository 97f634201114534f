/*
 * Tests GuestActivity and the calculation card of MainActivity. The guest page must be the
 * packaged asset android-ui/index.html, intercepted only for a plain GET of ROOT. Once signed in,
 * the guest page's hello, workspace requests and file chooser work. The card dialog opens from a
 * page snapshot answered through answerAll and enables its PDF button only after its own WebView
 * reports ready. It closes on a retire message, and a snapshot with too many values shows a
 * recalculate message instead.
 */
package se.pelridex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pelridex.stubs.ShadowWebViewEngine;

public class GuestAndCardTest extends AppTest {
    @Test
    public void guestPageIsServedFromTheAppAssets() throws Exception {
        GuestActivity activity = launch(GuestActivity.class);
        byte[] packaged;
        try (InputStream in = activity.getAssets().open("android-ui/index.html")) {
            packaged = in.readAllBytes();
        }
        // The loaded document must equal the packaged file byte for byte once decoded as UTF-8.
        assertEquals(new String(packaged, StandardCharsets.UTF_8), engine(webView(activity)).document);
        WebViewClient client = engine(webView(activity)).getWebViewClient();
        // Only a GET of exactly ROOT is answered from assets. Another host, a query string or a
        // POST returns null, which leaves the request to the WebView itself.
        assertEquals(200, client.shouldInterceptRequest(webView(activity), ShadowWebViewEngine.request(ROOT, true, "GET")).getStatusCode());
        assertNull(client.shouldInterceptRequest(webView(activity), ShadowWebViewEngine.request("https://project-auth.example/", true, "GET")));
        assertNull(client.shouldInterceptRequest(webView(activity), ShadowWebViewEngine.request(ROOT + "?page=2", true, "GET")));
        assertNull(client.shouldInterceptRequest(webView(activity), ShadowWebViewEngine.request(ROOT, true, "POST")));
    }

    @Test
    public void signedInGuestPageSendsWorkspaceRequestsAndPicksFiles() throws Exception {
        GuestActivity activity = launch(GuestActivity.class);
        signIn(activity);
        WebView view = webView(activity);
        JSONObject hello = new JSONObject(post(view, "EquationNativeComputeV1",
                "{\"v\":1,\"id\":\"g1\",\"op\":\"hello\",\"documentNonce\":\"guest\"}").get(0));
        assertTrue(hello.getBoolean("signedIn"));
        // A workspace request carries the authEpoch and lease that hello returned.
        List<String> replies = post(view, "EqualibWorkspaceRequestV1", new JSONObject().put("id", "w1")
                .put("path", "/analyze-text").put("payload", new JSONObject().put("text", "E = m c^2"))
                .put("authEpoch", hello.getLong("authEpoch")).put("authLease", hello.getString("lease")).toString());
        await(() -> !replies.isEmpty());
        JSONObject reply = new JSONObject(replies.get(0));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("[\"E\",\"m\",\"c\"]", reply.getJSONObject("data").getJSONArray("all_variables").toString());

        click(activity, "Scan equation");
        // "Scan equation" works by having the page click its file input.
        assertTrue(ran(view, "document.getElementById('file')?.click()"));
        Uri[][] picked = new Uri[1][];
        // Calls the chooser as the page would; the app starts a chooser intent for a result and
        // keeps the callback.
        engine(view).getWebChromeClient().onShowFileChooser(view, value -> picked[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media.test/guest.png");
        // The picked URI returned in the result reaches the page's callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, picked[0]);
    }

    static void answerAll(WebView view, String fragment, String value) {
        List<ShadowWebViewEngine.Script> scripts = engine(view).scripts;
        // Iterates over a copy so matches can be removed from the live list; it does not settle,
        // so callers drain the looper themselves.
        for (ShadowWebViewEngine.Script script : scripts.toArray(new ShadowWebViewEngine.Script[0])) {
            if (script.script.contains(fragment)) {
                scripts.remove(script);
                if (script.callback != null) script.callback.onReceiveValue(value);
            }
        }
    }

    @Test
    public void calculationCardOpensFromThePageSnapshotAndRetires() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        WebView page = webView(activity);
        String snapshot = new JSONObject().put("v", 1).put("equation", "v = v_0 + a t").put("result", "v = 14")
                .put("values", new JSONArray().put(new JSONObject().put("name", "a").put("value", "3"))).toString();
        // Menu item 5 asks the page for the calculation card snapshot.
        MainActivityTest.menu(activity, 5);
        answerAll(page, "EqualibCalculationCard", JSONObject.quote(snapshot));
        settle();
        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        WebView render = (WebView) all(card.getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().get();
        // The PDF button stays disabled until the card's WebView reports that it is ready.
        assertFalse(card.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        await(() -> {
            // Both WebViews are answered on every pass because the page snapshot and cardReady may
            // be requested again while the card loads.
            answerAll(page, "EqualibCalculationCard", JSONObject.quote(snapshot));
            answerAll(render, "cardReady", "true");
            return card.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
        });
        assertTrue(engine(render).document.contains("Card = {") || engine(render).document.contains("window.Card"));
        assertTrue(ran(render, "Card.render(JSON.parse("));
        assertEquals("Spara som PDF", card.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A retire message on the page channel closes the open card.
        post(page, "EqualibCardRetireV1", "retire");
        assertFalse(card.isShowing());

        // 65 values are too many, so the card is refused and the activity shows the recalculate
        // message.
        String tooMany = new JSONObject(snapshot).put("values", new JSONArray(Collections.nCopies(65, "x"))).toString();
        MainActivityTest.menu(activity, 5);
        answerAll(page, "EqualibCalculationCard", JSONObject.quote(tooMany));
        settle();
        assertTrue(shows(activity, "Inget aktuellt resultat. Beräkna igen innan du öppnar beräkningskortet."));
    }
}
