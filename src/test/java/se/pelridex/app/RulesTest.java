package se.pelridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, each group through the class that holds it. */
public class RulesTest extends AppTest {
    interface Call { void run() throws Exception; }

    static void refused(Call call) {
        try {
            call.run();
        } catch (Exception expected) {
            return;
        }
        fail("accepted");
    }

    @Test
    public void protocolReadsOnlyExactJson() throws Exception {
        refused(() -> NativeProtocol.object("{\"a\":1} trailing"));
        refused(() -> NativeProtocol.object("[1]"));
        refused(() -> NativeProtocol.object("{\"a\":\"" + "x".repeat(40) + "\"}", 16));
        JSONObject value = NativeProtocol.object("{\"text\":\"5\",\"n\":3,\"d\":3.0}");
        refused(() -> NativeProtocol.keys(value, "text", "n"));
        NativeProtocol.keys(value, "text", "n", "d");
        assertEquals("5", NativeProtocol.string(value, "text", 1));
        refused(() -> NativeProtocol.string(value, "n", 10));
        refused(() -> NativeProtocol.string(value, "text", 0));
        assertEquals(3L, NativeProtocol.integer(value, "n"));
        refused(() -> NativeProtocol.integer(value, "d"));
        refused(() -> NativeProtocol.integer(value, "text"));
    }

    @Test
    public void operationsKeepOnlyCheckedPayloads() throws Exception {
        String id = UUID.randomUUID().toString();
        refused(() -> NativeProtocol.operation("export", new JSONObject()));
        refused(() -> NativeProtocol.operation("analyze", new JSONObject().put("text", "x").put("extra", 1)));
        refused(() -> NativeProtocol.operation("analyze", new JSONObject().put("text", "  ")));
        refused(() -> NativeProtocol.operation("solve", new JSONObject().put("latex", "x = 1").put("target", "x")
                .put("values", new JSONObject().put("y", "2"))));
        refused(() -> NativeProtocol.operation("libraryList", new JSONObject().put("offset", -1)));
        refused(() -> NativeProtocol.operation("libraryGet", new JSONObject().put("id", id.toUpperCase())));
        refused(() -> NativeProtocol.operation("libraryDelete", new JSONObject().put("id", id).put("version", 0)));
        refused(() -> NativeProtocol.operation("libraryDelete", new JSONObject().put("id", id).put("version", 2147483648L)));
        JSONObject payload = new JSONObject().put("id", id).put("version", 2147483647L);
        JSONObject checked = NativeProtocol.operation("libraryDelete", payload);
        assertEquals(payload.toString(), checked.toString());
        assertFalse(checked == payload);
        refused(() -> NativeProtocol.request("{\"v\":2,\"id\":\"a\",\"op\":\"hello\",\"documentNonce\":\"n\"}"));
        refused(() -> NativeProtocol.request("{\"v\":1,\"id\":\"a b\",\"op\":\"hello\",\"documentNonce\":\"n\"}"));
        refused(() -> NativeProtocol.request("{\"v\":1,\"id\":\"a\",\"op\":\"hello\"}"));
        refused(() -> NativeProtocol.request("{\"v\":1,\"id\":\"a\",\"op\":\"analyze\",\"lease\":\"l\",\"seq\":0,\"payload\":{}}"));
        refused(() -> NativeProtocol.request("{\"v\":1,\"id\":\"a\",\"op\":\"analyze\",\"lease\":\"l\",\"seq\":1,\"payload\":[]}"));
        NativeProtocol.request("{\"v\":1,\"id\":\"a\",\"op\":\"solve\",\"lease\":\"l\",\"seq\":1,\"payload\":{},\"authEpoch\":2}");
        NativeProtocol.request("{\"v\":1,\"id\":\"a\",\"op\":\"authAck\",\"lease\":\"l\",\"authRevision\":3}");
    }

    @Test
    public void ocrReplyPutsThePreferredFormulaFirst() throws Exception {
        NativeOcrResult single = NativeOcrResult.from(new JSONObject().put("latex", " x^2 \n"));
        assertEquals("x^2", single.latex);
        assertEquals(1, single.candidates.size());
        assertFalse(single.requireChoice);
        NativeOcrResult several = NativeOcrResult.from(new JSONObject().put("latex", "b").put("requireChoice", true)
                .put("candidates", new org.json.JSONArray().put(new JSONObject().put("latex", "a"))
                        .put(new JSONObject().put("latex", "b"))));
        assertEquals("b", several.candidates.get(0).latex);
        assertEquals("a", several.candidates.get(1).latex);
        assertEquals(2, several.candidates.size());
        assertTrue(several.requireChoice);
        refused(() -> NativeOcrResult.from(new JSONObject().put("latex", "a").put("requireChoice", "yes")));
        refused(() -> NativeOcrResult.from(new JSONObject().put("latex", "a\u0007")));
        refused(() -> NativeOcrResult.from(new JSONObject().put("latex", "a")
                .put("candidates", new org.json.JSONArray().put(new JSONObject().put("latex", 5)))));
        org.json.JSONArray others = new org.json.JSONArray();
        for (int index = 1; index <= 7; index++) others.put(new JSONObject().put("latex", "x_" + index));
        assertEquals(8, NativeOcrResult.from(new JSONObject().put("latex", "y").put("candidates", others)).candidates.size());
        others.put(new JSONObject().put("latex", "x_8"));
        refused(() -> NativeOcrResult.from(new JSONObject().put("latex", "y").put("candidates", others)));
    }

    @Test
    public void deviceStoreKeepsTheTokenSealedAndRefusesPassedGenerations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeystoreSessionStore store = new AndroidKeystoreSessionStore(context);
        String owner = UUID.randomUUID().toString();
        String provider = BuildConfig.AUTH_PROVIDER_ORIGIN;
        DeviceSessionStore.Record record = new DeviceSessionStore.Record(ROOT, provider, owner, "refresh-secret-1");
        long generation = store.generation();
        assertTrue(store.save(generation, record));
        assertEquals("refresh-secret-1", store.load(ROOT, provider).record.refresh);
        assertFalse(context.getSharedPreferences("equalib-device-session", Context.MODE_PRIVATE)
                .getAll().toString().contains("refresh-secret-1"));
        long passed = store.generation();
        store.invalidatePendingWrites();
        assertFalse(store.save(passed, record));
        store.clear();
        assertNull(store.load(ROOT, provider).record);
        assertTrue(store.save(store.generation(), record));
        store.setKeepSignedIn(false);
        assertFalse(store.keepSignedIn());
        assertNull(store.load(ROOT, provider).record);
        assertFalse(store.save(store.generation(), record));
        store.setKeepSignedIn(true);
    }

    @Test
    public void pendingSignInExpiresAsTimedOut() {
        MemoryAuthSession ram = new MemoryAuthSession();
        List<AuthFailure> failures = new ArrayList<>();
        List<String> nonces = new ArrayList<>();
        NativeGoogleAuth.Credentials silent = new NativeGoogleAuth.Credentials() {
            @Override public void request(String nonce, NativeGoogleAuth.Callback callback) { nonces.add(nonce); }
            @Override public void cancel() {}
            @Override public void clear() {}
        };
        NativeGoogleAuth auth = new NativeGoogleAuth(ram, silent, new NativeAuthWire(), Runnable::run, Runnable::run,
                signedIn -> fail("signed in"), failures::add, message -> {}, new AndroidKeystoreSessionStore(RuntimeEnvironment.getApplication()));
        auth.start(ROOT);
        assertEquals(1, nonces.size());
        auth.expirePending();
        assertTrue(failures.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        auth.expirePending();
        assertEquals(List.of(AuthFailure.TIMED_OUT), failures);
        assertNull(ram.current(System.currentTimeMillis()));
    }
}
