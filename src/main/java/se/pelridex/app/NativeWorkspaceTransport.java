/*
 * Turns JSON request messages into authenticated workspace server calls, with at most one request
 * in flight. receive validates the envelope on the calling thread, resolves a session and records
 * it as the active Work. It then runs an identity check and the POST on the worker executor and
 * hands the result to the ui executor, where finish replies through the sink only if that Work is
 * still active and its session still valid. The active and retired state is guarded by the
 * instance monitor. cancelActive and retire cancel in-flight work, so its late result is dropped.
 */
package se.pelridex.app;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

final class NativeWorkspaceTransport {
    /**
     * The network step. The six-argument constructor binds it to NativeHttps using the session's
     * attempt server and access value, and the other constructor takes any implementation.
     */
    interface Wire {
        String identity(MemoryAuthSession.Session session, long deadlineNanos) throws Exception;
        JSONObject post(MemoryAuthSession.Session session, String path, JSONObject payload,
                        long deadlineNanos, NativeHttps.Cancellation cancellation) throws Exception;
    }

    private final String origin;
    private final MemoryAuthSession ram;
    private final Executor worker;
    private final Executor ui;
    private final BooleanSupplier trusted;
    private final Runnable authLost;
    private final Wire wire;
    /**
     * Applied to the Swedish error details before they are placed in response data. By default it
     * returns the message unchanged.
     */
    private Function<String, String> localize = message -> message;
    /**
     * While this is bound, every envelope must carry authEpoch and authLease, and the session
     * comes from this function rather than ram.current.
     */
    private BiFunction<String, Long, MemoryAuthSession.Session> authDocument;
    /**
     * The single in-flight request, or null. retired is never reset; once it is set, receive and
     * finish do nothing.
     */
    private Work active;
    private boolean retired;

    private static final class Work {
        final String id;
        final MemoryAuthSession.Session session;
        final NativeHttps.Cancellation cancel;

        Work(String id, MemoryAuthSession.Session session, NativeHttps.Cancellation cancel) {
            this.id = id;
            this.session = session;
            this.cancel = cancel;
        }
    }

    NativeWorkspaceTransport(String origin, MemoryAuthSession ram, Executor worker, Executor ui,
                             BooleanSupplier trusted, Runnable authLost) {
        this(origin, ram, worker, ui, trusted, authLost, new Wire() {
            @Override public String identity(MemoryAuthSession.Session s, long d) throws Exception {
                return NativeHttps.identityBefore(s.attempt.server, s.access, d);
            }
            @Override public JSONObject post(MemoryAuthSession.Session s, String path, JSONObject p, long d,
                                             NativeHttps.Cancellation c) throws Exception {
                return NativeHttps.workspaceBefore(s.attempt.server, s.access, path, p, d, c);
            }
        });
    }

    NativeWorkspaceTransport(String origin, MemoryAuthSession ram, Executor worker, Executor ui,
                             BooleanSupplier trusted, Runnable authLost, Wire wire) {
        // valid() compares this value with session.attempt.server by exact string equality.
        this.origin = NativeHttps.origin(origin);
        this.ram = ram;
        this.worker = worker;
        this.ui = ui;
        this.trusted = trusted;
        this.authLost = authLost;
        this.wire = wire;
    }

    synchronized void setLocalizer(Function<String, String> localize) {
        this.localize = Objects.requireNonNull(localize);
    }

    synchronized void bindAuthDocument(BiFunction<String, Long, MemoryAuthSession.Session> authDocument) {
        this.authDocument = authDocument;
    }

    /**
     * The cancellation is signalled before active is cleared. finish then drops the pending result
     * because active no longer equals its Work.
     */
    synchronized void cancelActive() {
        if (active != null) {
            active.cancel.cancel();
            active = null;
        }
    }

    synchronized void retire() {
        retired = true;
        cancelActive();
    }

    /**
     * All four checks must hold. This runs at admission, inside the Cancellation predicate while
     * the request runs, and again in finish.
     */
    private boolean valid(MemoryAuthSession.Session session) {
        return !retired && trusted.getAsBoolean()
                && ram.matches(session, System.currentTimeMillis())
                && origin.equals(session.attempt.server);
    }

    /**
     * Malformed envelopes, bad ids and unknown paths are dropped with no reply. Once the request
     * is parsed, an oversized non-OCR payload gets 413, a missing or invalid session 401, and a
     * busy slot or a rejected executor 429.
     */
    synchronized void receive(String message, Consumer<String> sink) {
        if (retired || message == null) return;
        JSONObject envelope;
        // The raw message is size-capped and parsed by NativeProtocol.object. A parse failure is
        // dropped without a reply.
        try { envelope = NativeProtocol.object(message, 29_360_128); }
        catch (IllegalArgumentException ignored) { return; }
        // A cancel only takes effect when its id equals the active Work's id. Mismatches and parse
        // errors are ignored without a reply.
        if (envelope.has("cancel")) {
            try {
                NativeProtocol.keys(envelope, "cancel");
                Work current = active;
                if (current != null && current.id.equals(NativeProtocol.string(envelope, "cancel", 64))) {
                    cancelActive();
                }
            } catch (Exception ignored) {
                // Malformed cancel messages are ignored.
            }
            return;
        }
        String id;
        String path;
        JSONObject payload;
        long authEpoch = 0;
        String authLease = null;
        int budgetMillis;
        try {
            // The set of accepted keys depends on whether an auth document function is bound.
            if (authDocument == null) {
                NativeProtocol.keys(envelope, "id", "path", "payload");
            } else {
                NativeProtocol.keys(envelope, "id", "path", "payload", "authEpoch", "authLease");
                authEpoch = NativeProtocol.integer(envelope, "authEpoch");
                authLease = NativeProtocol.string(envelope, "authLease", 128);
            }
            id = NativeProtocol.string(envelope, "id", 64);
            // Ids are limited to ASCII letters, digits, '_' and '-', at most 64 characters,
            // because they are echoed back in every reply.
            if (!id.matches("[A-Za-z0-9_-]+")) return;
            path = NativeProtocol.string(envelope, "path", 32);
            if (!(path.equals("/analyze-text") || path.equals("/solve") || path.equals("/ocr"))) return;
            payload = envelope.getJSONObject("payload");
            // Non-OCR payloads over 65,536 UTF-8 bytes are rejected once the id is known, so the
            // caller can match the 413 reply. OCR payloads are checked field by field instead.
            if (!path.equals("/ocr")
                    && payload.toString().getBytes(StandardCharsets.UTF_8).length > 65_536) {
                sink.accept(response(id, 413, new JSONObject()));
                return;
            }
            // The OCR budget comes from the payload's profile. The image, mime and mode reads only
            // validate the fields, and their values are discarded. Non-OCR requests get 35,000 ms.
            if (path.equals("/ocr")) {
                String profile = NativeHttps.workspaceOcrProfile(payload);
                budgetMillis = NativeHttps.workspaceOcrBudgetMillis(profile);
                NativeProtocol.string(payload, "image", 27_962_028);
                NativeProtocol.string(payload, "mime", 32);
                NativeProtocol.string(payload, "mode", 32);
            } else budgetMillis = 35_000;
        } catch (Exception ignored) {
            return;
        }
        MemoryAuthSession.Session session = authDocument == null
                ? ram.current(System.currentTimeMillis())
                : authDocument.apply(authLease, authEpoch);
        if (session == null || !valid(session)) {
            sink.accept(response(id, 401, error("Logga in med Google för att fortsätta.")));
            return;
        }
        // With an auth document bound, a request from a different auth attempt replaces the active
        // one. A request from the same attempt gets 429 below.
        if (authDocument != null && active != null && active.session.attempt != session.attempt) {
            cancelActive();
        }
        if (active != null) {
            sink.accept(response(id, 429, error("En begäran pågår redan.")));
            return;
        }
        // The predicate re-evaluates valid() for the captured session, so retire, loss of trust or
        // a session change aborts the running work.
        NativeHttps.Cancellation cancel = new NativeHttps.Cancellation(() -> valid(session));
        Work work = new Work(id, session, cancel);
        // active is set before execute so a second receive sees the slot as busy. It is cleared
        // again if the executor rejects the task.
        active = work;
        // For example, a 35,000 ms budget gives a deadline of now + 35,000,000,000 ns.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        try {
            worker.execute(() -> {
                JSONObject result;
                try {
                    cancel.check();
                    // The identity call gets at most 30 s and never runs past the overall
                    // deadline. With a 20,000 ms budget, for example, it gets the 20 s deadline.
                    String owner = wire.identity(session, Math.min(deadline, System.nanoTime() + 30_000_000_000L));
                    cancel.check();
                    // A mismatched owner is treated as 401, so finish clears this exact session.
                    if (!session.owner.equals(owner)) throw new NativeHttps.Failure(401);
                    result = wire.post(session, path, payload, deadline, cancel);
                } catch (Exception error) {
                    // Failures keep their own status, and any other exception is reported as 502.
                    int status = error instanceof NativeHttps.Failure ? ((NativeHttps.Failure) error).status : 502;
                    result = new JSONObject();
                    try {
                        result.put("status", status).put("data", error(status == 401
                                ? "Logga in med Google för att fortsätta."
                                : "Serverbegäran kunde inte slutföras."));
                        // The order decides the tag: an encoding error first, then a 408 or 499
                        // status or a passed deadline as ABORTED, then a plain IOException or a
                        // 3xx Failure as NETWORK_ERROR. For example, a 500 Failure before the
                        // deadline carries no tag.
                        if (error instanceof CharacterCodingException) {
                            result.put("transportError", "INVALID_UTF8");
                        } else if (status == 408 || status == 499 || System.nanoTime() >= deadline) {
                            result.put("transportError", "ABORTED");
                        } else if (error instanceof IOException && (!(error instanceof NativeHttps.Failure)
                                || status >= 300 && status < 400)) {
                            result.put("transportError", "NETWORK_ERROR");
                        }
                    } catch (Exception ignored) { }
                }
                JSONObject finished = result;
                // finish runs on the ui executor and takes the lock again before touching active.
                ui.execute(() -> finish(work, finished, sink));
            });
        } catch (RejectedExecutionException busy) {
            active = null;
            sink.accept(response(id, 429, error("Försök igen.")));
        }
    }

    /**
     * Results for work that was cancelled, superseded or retired are dropped without a reply.
     */
    private synchronized void finish(Work work, JSONObject result, Consumer<String> sink) {
        if (retired || active != work) return;
        active = null;
        int status = result.optInt("status", 502);
        // Only when exactly this session was cleared does authLost run. Otherwise the result
        // continues to the validity check below.
        if (status == 401 && trusted.getAsBoolean() && ram.clearExact(work.session) != null) {
            authLost.run();
            sink.accept(response(work.id, 401, error("Logga in med Google för att fortsätta.")));
            return;
        }
        // A reply is never sent for a session that is no longer valid.
        if (!valid(work.session)) return;
        // Missing or non-object data becomes an empty object.
        JSONObject data = result.optJSONObject("data") == null
                ? new JSONObject() : result.optJSONObject("data");
        String response = response(work.id, status, data);
        // The tag is added by reparsing the serialized reply. If that fails, no reply is sent.
        if (result.has("transportError")) {
            try {
                response = new JSONObject(response)
                        .put("transportError", result.getString("transportError"))
                        .toString();
            } catch (Exception ignored) {
                return;
            }
        }
        sink.accept(response);
    }

    /**
     * Wraps the localized message as {"detail": …}.
     */
    private JSONObject error(String detail) {
        String localized = localize.apply(detail);
        JSONObject data = new JSONObject();
        try { data.put("detail", localized); } catch (Exception ignored) { }
        return data;
    }

    /**
     * ok is true only for 2xx statuses. For example, 413 gives ok false and 200 gives ok true.
     */
    private static String response(String id, int status, JSONObject data) {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("ok", status >= 200 && status < 300)
                    .put("status", status)
                    .put("data", data)
                    .toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
