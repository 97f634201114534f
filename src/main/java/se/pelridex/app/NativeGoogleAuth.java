/*
 * Native Google sign-in for one activity. start runs a new attempt: the server's /auth/config gives
 * the auth provider's publishable key, the Credentials ask Google for an ID token bound to a fresh
 * nonce, the provider exchanges that token for a session, and the server's /auth/me must name the
 * same owner before the session is published into MemoryAuthSession. restore and onForeground bring
 * back a session stored in the DeviceSessionStore (keep me signed in) through a refresh, refresh
 * renews the live session, and logout ends everything. Network steps run on the worker executor and
 * every outcome returns through ui, where it is dropped unless its attempt is still active.
 */
package se.pelridex.app;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONObject;

final class NativeGoogleAuth {
    /**
     * The network steps, as NativeAuthWire passes them to NativeHttps. bootstrap and identity take
     * the server; exchange, refresh and logout go to the auth provider with its publishable key.
     */
    interface Wire {
        JSONObject bootstrap(String server) throws Exception;
        JSONObject exchange(String publishableKey, String idToken, String nonce) throws Exception;
        String identity(String server, String accessToken) throws Exception;
        JSONObject bootstrap(String server, long deadline) throws Exception;
        JSONObject exchange(String publishableKey, String idToken, String nonce, long deadline) throws Exception;
        String identity(String server, String accessToken, long deadline) throws Exception;
        JSONObject refresh(String publishableKey, String refreshToken) throws Exception;
        JSONObject refresh(String publishableKey, String refreshToken, long deadline) throws Exception;
        void logout(String publishableKey, String accessToken) throws Exception;
    }

    /**
     * The device's Google credential provider; at most one request is live at a time.
     */
    interface Credentials {
        void request(String nonce, Callback callback);
        void cancel();
        void clear();
    }

    interface Callback {
        void token(String type, String idToken);
        /** The provider answered, but not with a usable Google ID token. */
        void error();
        void error(AuthFailure failure);
    }

    /** A sign-in that has not finished after two minutes (on the monotonic clock) is expired by expirePending. */
    private static final long PENDING_MILLIS = 120_000L;
    /** A live session this close to its expiry is refreshed by onForeground. */
    private static final long REFRESH_MARGIN_MILLIS = 5 * 60_000L;

    private final MemoryAuthSession ram;
    private final Credentials credentials;
    private final Wire wire;
    private final Executor worker;
    private final Executor ui;
    private final Consumer<Boolean> signedIn;
    private final Consumer<AuthFailure> failure;
    private final Consumer<String> message;
    private final DeviceSessionStore store;
    private final SecureRandom random = new SecureRandom();
    /** The attempt of the interactive sign-in in progress, read and written on ui only. */
    private MemoryAuthSession.Attempt pending;
    private long pendingDeadline;
    /** The attempt of a restore in progress, so that a second restore does not start beside it. */
    private MemoryAuthSession.Attempt restoring;
    /** The publishable key of the last successful bootstrap, kept for refresh and logout. */
    private volatile String publishableKey;
    private boolean destroyed;

    NativeGoogleAuth(MemoryAuthSession ram, Credentials credentials, Wire wire, Executor worker,
            Executor ui, Consumer<Boolean> signedIn, Consumer<AuthFailure> failure,
            Consumer<String> message, DeviceSessionStore store) {
        this.ram = ram;
        this.credentials = credentials;
        this.wire = wire;
        this.worker = worker;
        this.ui = ui;
        this.signedIn = signedIn;
        this.failure = failure;
        this.message = message;
        this.store = store;
    }

    boolean keepSignedIn() {
        return store.keepSignedIn();
    }

    /**
     * Turning it off forgets the stored session; turning it on stores the live one.
     */
    void setKeepSignedIn(boolean enabled) {
        try {
            long generation = store.setKeepSignedIn(enabled);
            MemoryAuthSession.Session session = ram.current(System.currentTimeMillis());
            if (enabled && session != null) remember(generation, session.attempt, session.owner, session.refresh);
        } catch (DeviceSessionStore.Failure ignored) {
            // The choice stays in memory for this run; nothing is stored.
        }
    }

    void start(String server) {
        if (destroyed) return;
        credentials.cancel();
        restoring = null;
        MemoryAuthSession.Attempt attempt;
        try {
            attempt = ram.begin(server, BuildConfig.AUTH_PROVIDER_ORIGIN);
        } catch (RuntimeException error) {
            failure.accept(AuthFailure.BOOTSTRAP_FAILED);
            return;
        }
        pending = attempt;
        pendingDeadline = SystemClock.elapsedRealtime() + PENDING_MILLIS;
        long deadline = System.nanoTime() + PENDING_MILLIS * 1_000_000L;
        long storeGeneration = store.generation();
        message.accept("Kontrollerar inloggningstjänsten …");
        background(attempt, AuthFailure.BOOTSTRAP_FAILED, () -> {
            String key = bootstrap(attempt.server, deadline);
            ui.execute(() -> {
                if (!current(attempt)) return;
                String nonce = nonce();
                message.accept("Väntar på Google-inloggning …");
                credentials.request(nonce, new Callback() {
                    @Override public void token(String type, String idToken) {
                        if (!current(attempt)) return;
                        if (idToken == null || !idToken.matches("[!-~]{1,16377}")) {
                            fail(attempt, AuthFailure.GOOGLE_TOKEN_INVALID);
                            return;
                        }
                        message.accept("Verifierar inloggningen …");
                        // finish reports its own identity failures; an exchange failure ends here.
                        background(attempt, AuthFailure.EXCHANGE_FAILED, () -> finish(attempt,
                                Tokens.from(wire.exchange(key, idToken, nonce, deadline)),
                                deadline, storeGeneration, AuthFailure.IDENTITY_FAILED));
                    }

                    @Override public void error() {
                        if (current(attempt)) fail(attempt, AuthFailure.GOOGLE_TOKEN_INVALID);
                    }

                    @Override public void error(AuthFailure reason) {
                        if (current(attempt)) fail(attempt, reason == null ? AuthFailure.GOOGLE_OTHER : reason);
                    }
                });
            });
        });
    }

    void restore(String server) {
        if (destroyed || ram.current(System.currentTimeMillis()) != null) return;
        if ((pending != null && ram.active(pending)) || (restoring != null && ram.active(restoring))) return;
        String origin;
        try {
            origin = NativeHttps.origin(server);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        DeviceSessionStore.Snapshot stored;
        try {
            stored = store.keepSignedIn() ? store.load(origin, BuildConfig.AUTH_PROVIDER_ORIGIN) : null;
        } catch (DeviceSessionStore.Failure unavailable) {
            stored = null;
        }
        if (stored == null || stored.record == null) {
            ram.recoveryUnavailable(origin);
            return;
        }
        DeviceSessionStore.Record record = stored.record;
        long storeGeneration = stored.generation;
        MemoryAuthSession.Attempt attempt = ram.beginRestore(origin, BuildConfig.AUTH_PROVIDER_ORIGIN);
        restoring = attempt;
        long deadline = System.nanoTime() + PENDING_MILLIS * 1_000_000L;
        background(attempt, AuthFailure.VERIFICATION_FAILED, () -> {
            String key = bootstrap(attempt.server, deadline);
            Tokens tokens;
            try {
                tokens = Tokens.from(wire.refresh(key, record.refresh, deadline));
            } catch (NativeHttps.Failure refused) {
                // The provider no longer accepts the stored token, so the record is dead.
                if (refused.status == 400 || refused.status == 401) forget();
                throw refused;
            }
            if (!record.owner.equals(tokens.owner)) throw new IllegalStateException("Owner changed");
            finish(attempt, tokens, deadline, storeGeneration, AuthFailure.VERIFICATION_FAILED);
        });
    }

    /**
     * Restores when nothing is live, and refreshes a live session that is about to expire.
     */
    void onForeground(String server) {
        MemoryAuthSession.Session session = ram.current(System.currentTimeMillis());
        if (session == null) restore(server);
        else if (session.expires - System.currentTimeMillis() < REFRESH_MARGIN_MILLIS) refresh();
    }

    void refresh() {
        if (destroyed) return;
        MemoryAuthSession.Session session = ram.beginRefresh(System.currentTimeMillis());
        if (session == null) return;
        long deadline = System.nanoTime() + 60_000_000_000L;
        long storeGeneration = store.generation();
        message.accept("Förnyar sessionen …");
        Runnable task = () -> {
            try {
                String key = publishableKey != null ? publishableKey : bootstrap(session.attempt.server, deadline);
                Tokens tokens = Tokens.from(wire.refresh(key, session.refresh, deadline));
                if (!session.owner.equals(wire.identity(session.attempt.server, tokens.access, deadline))
                        || !ram.rotate(session, tokens.access, tokens.refresh, tokens.owner,
                        tokens.expires(), System.currentTimeMillis())) {
                    throw new IllegalStateException("Rotation refused");
                }
                remember(storeGeneration, session.attempt, tokens.owner, tokens.refresh);
                post(() -> { if (!destroyed) signedIn.accept(true); });
            } catch (Exception error) {
                ram.abandonRefresh(session);
                post(() -> { if (!destroyed) failure.accept(AuthFailure.VERIFICATION_FAILED); });
            }
        };
        try {
            worker.execute(task);
        } catch (RejectedExecutionException busy) {
            ram.abandonRefresh(session);
            failure.accept(AuthFailure.VERIFICATION_FAILED);
        }
    }

    void logout() {
        credentials.cancel();
        credentials.clear();
        MemoryAuthSession.Session session = ram.current(System.currentTimeMillis());
        pending = null;
        restoring = null;
        ram.logout();
        forget();
        String key = publishableKey;
        if (session != null && key != null) {
            try {
                worker.execute(() -> {
                    try {
                        wire.logout(key, session.access);
                    } catch (Exception ignored) {
                        // The session is already gone here; the provider lets it expire.
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // Revocation is best effort.
            }
        }
        post(() -> { if (!destroyed) signedIn.accept(false); });
    }

    /**
     * The page is gone: the session in memory goes and writes still under way are refused, while
     * the stored session stays for the next restore.
     */
    void documentLost() {
        credentials.cancel();
        pending = null;
        restoring = null;
        ram.clear();
        store.invalidatePendingWrites();
        post(() -> { if (!destroyed) signedIn.accept(false); });
    }

    void expirePending() {
        MemoryAuthSession.Attempt attempt = pending;
        if (attempt == null || SystemClock.elapsedRealtime() <= pendingDeadline) return;
        if (ram.active(attempt) && ram.current(System.currentTimeMillis()) == null) {
            fail(attempt, AuthFailure.TIMED_OUT);
        } else {
            pending = null;
        }
    }

    void destroy() {
        destroyed = true;
        credentials.cancel();
        pending = null;
        restoring = null;
        ram.destroy();
    }

    private boolean current(MemoryAuthSession.Attempt attempt) {
        return !destroyed && (attempt == pending || attempt == restoring) && ram.active(attempt);
    }

    private String nonce() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private String bootstrap(String server, long deadline) throws Exception {
        JSONObject config = wire.bootstrap(server, deadline);
        NativeProtocol.keys(config, "publishableKey");
        String key = NativeProtocol.string(config, "publishableKey", 256);
        NativeHttps.publishable(key);
        publishableKey = key;
        return key;
    }

    /**
     * The server must name the owner that the provider named; the session is then published and,
     * with keep me signed in, its refresh token stored.
     */
    private void finish(MemoryAuthSession.Attempt attempt, Tokens tokens, long deadline,
            long storeGeneration, AuthFailure reason) {
        String owner;
        try {
            owner = wire.identity(attempt.server, tokens.access, deadline);
        } catch (Exception error) {
            post(() -> fail(attempt, reason));
            return;
        }
        post(() -> {
            if (!current(attempt)) return;
            if (!tokens.owner.equals(owner) || !ram.publish(attempt, tokens.access, tokens.refresh,
                    owner, tokens.expires(), System.currentTimeMillis())) {
                fail(attempt, reason);
                return;
            }
            pending = null;
            restoring = null;
            remember(storeGeneration, attempt, owner, tokens.refresh);
            signedIn.accept(true);
        });
    }

    private void remember(long generation, MemoryAuthSession.Attempt attempt, String owner, String refresh) {
        try {
            if (store.keepSignedIn()) {
                store.save(generation, new DeviceSessionStore.Record(attempt.server, attempt.provider, owner, refresh));
            }
        } catch (DeviceSessionStore.Failure | IllegalArgumentException ignored) {
            // The session still works for this run; it is only not kept.
        }
    }

    private void forget() {
        try {
            store.clear();
        } catch (DeviceSessionStore.Failure ignored) {
            // Nothing is stored then either.
        }
    }

    private void fail(MemoryAuthSession.Attempt attempt, AuthFailure reason) {
        if (destroyed || (attempt != pending && attempt != restoring)) return;
        if (attempt == pending) credentials.cancel();
        pending = null;
        restoring = null;
        if (ram.active(attempt)) ram.clear();
        failure.accept(reason);
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step on the worker; any exception it throws ends the attempt with the given failure.
     */
    private void background(MemoryAuthSession.Attempt attempt, AuthFailure reason, Step step) {
        try {
            worker.execute(() -> {
                try {
                    if (ram.active(attempt)) step.run();
                } catch (Exception error) {
                    post(() -> fail(attempt, reason));
                }
            });
        } catch (RejectedExecutionException busy) {
            fail(attempt, reason);
        }
    }

    private void post(Runnable action) {
        try {
            ui.execute(action);
        } catch (RejectedExecutionException ignored) {
            // The activity is gone.
        }
    }

    /**
     * The provider's token reply: access_token, refresh_token, expires_in (seconds) and user.id.
     */
    private static final class Tokens {
        final String access;
        final String refresh;
        final String owner;
        final long lifetimeSeconds;

        private Tokens(String access, String refresh, String owner, long lifetimeSeconds) {
            this.access = access;
            this.refresh = refresh;
            this.owner = owner;
            this.lifetimeSeconds = lifetimeSeconds;
        }

        static Tokens from(JSONObject reply) throws Exception {
            String access = NativeProtocol.string(reply, "access_token", 16377);
            String refresh = NativeProtocol.string(reply, "refresh_token", 16377);
            long lifetime = NativeProtocol.integer(reply, "expires_in");
            String owner = NativeProtocol.string(reply.getJSONObject("user"), "id", 36);
            if (access.isEmpty() || refresh.isEmpty() || lifetime < 60 || lifetime > 86_400) {
                throw new IllegalArgumentException("Token reply");
            }
            return new Tokens(access, refresh, owner, lifetime);
        }

        long expires() {
            return System.currentTimeMillis() + lifetimeSeconds * 1000L;
        }
    }
}
