/*
 * Drives the page-to-native channel EquationNativeComputeV1 on a signed-in MainActivity, acting as
 * the page. hello obtains a lease, and every later request sends that lease with a sequence number
 * larger than any sent before. The tests cover results for analyze, solve and the library, and a
 * delete that waits on a native confirmation dialog. They also cover a save-to-library flow driven
 * by answering the page's snapshot script, and the error codes or silence returned for duplicate
 * ids, stale sequence numbers, wrong leases, extra fields and bad payloads.
 */
package se.pelridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ComputeBridgeTest extends AppTest {
    static final String BRIDGE = "EquationNativeComputeV1";
    /**
     * Lease from the latest hello; call sends it on every operation.
     */
    String lease;
    /**
     * One counter serves both hello ids and seq, so seq values rise strictly but with gaps,
     * starting at 1 or above.
     */
    int seq;

    JSONObject hello(WebView view) throws Exception {
        // hello carries only a documentNonce, with no lease or seq, and its reply is read at once,
        // so the bridge answers it before post returns.
        JSONObject reply = new JSONObject(post(view, BRIDGE,
                "{\"v\":1,\"id\":\"hello" + (++seq) + "\",\"op\":\"hello\",\"documentNonce\":\"page-1\"}").get(0));
        lease = reply.getString("lease");
        return reply;
    }

    JSONObject call(WebView view, String id, String op, JSONObject payload) throws Exception {
        List<String> replies = post(view, BRIDGE, new JSONObject().put("v", 1).put("id", id).put("op", op)
                .put("lease", lease).put("seq", ++seq).put("payload", payload).toString());
        // Operations are answered after background work, so the reply list is awaited, unlike
        // hello.
        await(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    @Test
    public void signedInPageAnalyzesSolvesAndListsThroughTheBridge() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        WebView view = webView(activity);
        JSONObject hello = hello(view);
        assertTrue(hello.getBoolean("signedIn"));
        assertTrue(hello.getJSONArray("capabilities").toString().contains("libraryDelete"));
        JSONObject analysis = call(view, "a1", "analyze", new JSONObject().put("text", "v = v_0 + a t"));
        // Variables come back in order of first appearance in the text.
        assertEquals("[\"v\",\"v_0\",\"a\",\"t\"]", analysis.getJSONObject("data").getJSONArray("all_variables").toString());
        assertEquals("solve", analysis.getJSONObject("data").getString("mode"));
        JSONObject solved = call(view, "s1", "solve", new JSONObject().put("latex", "v = v_0 + a t")
                .put("target", "v").put("values", new JSONObject().put("v_0", 2).put("a", 3).put("t", 4)));
        // With v_0 = 2, a = 3 and t = 4, v = 2 + 3 * 4 = 14.
        assertEquals(14.0, solved.getJSONObject("data").getDouble("value"), 0);
        assertEquals("v = 14", solved.getJSONObject("data").getString("latex"));
        JSONObject unsolvable = call(view, "s2", "solve", new JSONObject().put("latex", "v^2 = 2 a s")
                .put("target", "v").put("values", new JSONObject()));
        // No values for a and s leave v unsolvable, and the bridge reports status 422 instead of
        // an error code.
        assertEquals(422, unsolvable.getInt("status"));
        JSONObject list = call(view, "l1", "libraryList", new JSONObject().put("offset", 0));
        // The page's list must hold as many items as the server keeps for this account's owner.
        assertEquals(server.library(SignInTest.session(activity).owner).size(),
                list.getJSONObject("data").getJSONArray("items").length());
    }

    @Test
    public void libraryDeleteRunsOnlyAfterTheNativeConfirmation() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        MemoryAuthSession.Session session = SignInTest.session(activity);
        String id = UUID.randomUUID().toString();
        // Creates the entry directly over native HTTPS, with a deadline 20 s from now on the
        // nanoTime clock.
        NativeHttps.libraryCreateBefore(ORIGIN, session.access,
                NativeLibraryProtocol.document(id, "Hastighet", "v = v_0 + a t", "v"), System.nanoTime() + 20_000_000_000L, null);
        WebView view = webView(activity);
        hello(view);
        JSONObject payload = new JSONObject().put("id", id).put("version", 1);
        // Cancel is tried first, then OK; each pass sends a fresh request with its own id and a
        // higher seq.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            List<String> replies = post(view, BRIDGE, new JSONObject().put("v", 1).put("id", "d" + button)
                    .put("op", "libraryDelete").put("lease", lease).put("seq", ++seq).put("payload", payload).toString());
            // The dialog is already showing when post returns, before any reply exists, so the
            // delete waits on the user's choice.
            AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(confirmation.isShowing());
            confirmation.getButton(button).performClick();
            await(() -> !replies.isEmpty());
            JSONObject reply = new JSONObject(replies.get(0));
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals("DELETE_CANCELLED", reply.getString("errorCode"));
                // After a cancel, the entry must still be on the server.
                assertTrue(server.library(session.owner).stream().anyMatch(item -> id.equals(item.optString("id"))));
            } else {
                assertTrue(reply.getJSONObject("data").getBoolean("deleted"));
                assertTrue(server.library(session.owner).stream().noneMatch(item -> id.equals(item.optString("id"))));
            }
        }
    }

    @Test
    public void saveEquationStoresThePageSnapshotInTheAccountLibrary() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        MemoryAuthSession.Session session = SignInTest.session(activity);
        WebView view = webView(activity);
        // Plays the page's snapshot result; it is answered as a JSON-quoted string because script
        // results arrive JSON-encoded.
        String snapshot = new JSONObject().put("href", ROOT).put("latex", "F = m a").put("title", "Kraft")
                .put("target", "F").put("revision", 7).put("busy", false).toString();
        int before = server.library(session.owner).size();
        click(activity, "Save equation to library");
        // The first snapshot answer opens the review step; the second, after the review box is
        // ticked and "Save to account" is clicked, feeds the save.
        answer(view, "equationName", JSONObject.quote(snapshot));
        text(activity, "I have reviewed the equation and the calculation target").performClick();
        click(activity, "Save to account");
        answer(view, "equationName", JSONObject.quote(snapshot));
        await(() -> server.library(session.owner).size() == before + 1);
        // get(before) relies on the new item being appended after the existing ones.
        JSONObject saved = server.library(session.owner).get(before);
        assertEquals("F = m a", saved.getString("latex"));
        assertEquals("Kraft", saved.getString("title"));
        assertEquals("F", saved.getString("target"));
        await(() -> ran(view, "equationName"));
        answer(view, "equationName", JSONObject.quote(snapshot));
        // Once the save is done and a further snapshot is answered, the app tells the page that
        // the save was acknowledged.
        assertTrue(ran(view, "accountSaveAcknowledged"));
    }

    @Test
    public void bridgeRefusesWhatItsRulesRefuse() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        signIn(activity);
        WebView view = webView(activity);
        hello(view);
        JSONObject analyze = new JSONObject().put("text", "x = 1");
        call(view, "once", "analyze", analyze);
        // Reusing an id is refused even with a new, higher seq.
        assertEquals("DUPLICATE_REQUEST", call(view, "once", "analyze", analyze).getString("errorCode"));
        // seq 1 lies below what was already used, so it is refused; the refusal comes back at
        // once.
        List<String> stale = post(view, BRIDGE, new JSONObject().put("v", 1).put("id", "stale").put("op", "analyze")
                .put("lease", lease).put("seq", 1).put("payload", analyze).toString());
        assertEquals("DOCUMENT_DENIED", new JSONObject(stale.get(0)).getString("errorCode"));
        lease = UUID.randomUUID().toString();
        // A random lease that hello never issued is refused the same way.
        assertEquals("DOCUMENT_DENIED", call(view, "wrongLease", "analyze", analyze).getString("errorCode"));
        lease = hello(view).getString("lease");
        List<String> extra = post(view, BRIDGE, new JSONObject().put("v", 1).put("id", "extra").put("op", "analyze")
                .put("lease", lease).put("seq", ++seq).put("payload", analyze).put("debug", true).toString());
        // An unknown top-level key such as debug gets no reply at all, unlike the other refusals.
        assertTrue(extra.isEmpty());
        // A number where text is expected, text of 2049 characters and an upper-case id are each
        // refused as NATIVE_COMPUTE_FAILED.
        assertEquals("NATIVE_COMPUTE_FAILED", call(view, "coerced", "analyze", new JSONObject().put("text", 5)).getString("errorCode"));
        assertEquals("NATIVE_COMPUTE_FAILED", call(view, "long", "analyze",
                new JSONObject().put("text", "x".repeat(2049))).getString("errorCode"));
        assertEquals("NATIVE_COMPUTE_FAILED", call(view, "badId", "libraryGet",
                new JSONObject().put("id", "ABC")).getString("errorCode"));
        // After all these refusals the bridge still answers a valid request.
        assertEquals(200, call(view, "fine", "analyze", analyze).getInt("status"));
    }
}
