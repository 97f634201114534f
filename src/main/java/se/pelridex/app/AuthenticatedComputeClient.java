/*
 * Runs a compute operation for the signed-in session held in MemoryAuthSession. It first confirms
 * over the wire that the server still reports the session's owner, then sends the operation. A
 * Cancellation ends the work once the session is replaced, expires, is marked inactive, or the
 * nanoTime deadline passes. A 401 clears exactly that session and, when the clear returns a
 * generation, rethrows the 401 carrying that generation.
 */
package se.pelridex.app;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AuthenticatedComputeClient implements NativeComputeBridge.Transport {
    /**
     * Network seam: the one-argument constructor uses NativeHttps, and the two-argument one
     * accepts any implementation.
     */
    interface Wire {
        String identity(MemoryAuthSession.Session session, long deadline) throws Exception;
        JSONObject compute(
                MemoryAuthSession.Session session, String operation, JSONObject request, long deadline,
                NativeHttps.Cancellation cancellation
        ) throws Exception;
    }

    private final MemoryAuthSession ram;
    private final Wire wire;

    AuthenticatedComputeClient(MemoryAuthSession ram) {
        this(ram, new Wire() {
            @Override
            public String identity(MemoryAuthSession.Session session, long deadline) throws Exception {
                return NativeHttps.identityBefore(session.attempt.server, session.access, deadline);
            }

            @Override
            public JSONObject compute(
                    MemoryAuthSession.Session session, String operation, JSONObject request,
                    long deadline, NativeHttps.Cancellation cancellation
            ) throws Exception {
                // libraryDelete is the only operation sent to its own endpoint, and the only one
                // given the cancellation and a connection factory.
                if (operation.equals("libraryDelete")) {
                    return NativeHttps.libraryDeleteBefore(
                            session.attempt.server, session.access, request, deadline, cancellation,
                            url -> (HttpsURLConnection) url.openConnection());
                }
                return NativeHttps.computeBefore(
                        session.attempt.server, session.access, operation, request, deadline);
            }
        });
    }

    AuthenticatedComputeClient(MemoryAuthSession ram, Wire wire) {
        this.ram = ram;
        this.wire = wire;
    }

    JSONObject compute(String operation, JSONObject body) throws Exception {
        // Deadlines are System.nanoTime values: 30_000_000_000 ns is 30 seconds from now.
        return computeBefore(operation, body, System.nanoTime() + 30_000_000_000L);
    }

    @Override
    public JSONObject compute(String operation, JSONObject body, long deadline) throws Exception {
        return computeBefore(operation, body, deadline);
    }

    JSONObject computeBefore(String operation, JSONObject body, long deadline) throws Exception {
        // The session is read at the current wall-clock time. If none is current it is null, and
        // computeFor throws 401.
        return computeFor(ram.current(System.currentTimeMillis()), operation, body, deadline);
    }

    @Override
    public JSONObject computeFor(MemoryAuthSession.Session session, String operation, JSONObject body, long deadline) throws Exception {
        // Default hooks: the call stays active while this exact session still matches, and a 401
        // clears only this exact session.
        return computeFor(session, operation, body, deadline,
                () -> ram.matches(session, System.currentTimeMillis()), () -> ram.clearExact(session));
    }

    @Override
    public JSONObject computeFor(
            MemoryAuthSession.Session session, String operation, JSONObject body, long deadline,
            BooleanSupplier active, Supplier<Long> clearExactSession
    ) throws Exception {
        // The request is built before the null-session check, so both failure paths run this step
        // first.
        JSONObject request = NativeProtocol.operation(operation, body);
        if (session == null) throw new NativeHttps.Failure(401);
        // Checked between steps: all three conditions must hold, or the next check() stops the
        // call.
        NativeHttps.Cancellation cancellation = new NativeHttps.Cancellation(() ->
                active.getAsBoolean() && ram.matches(session, System.currentTimeMillis())
                        && System.nanoTime() < deadline);
        try {
            cancellation.check();
            String owner = wire.identity(session, deadline);
            cancellation.check();
            // A mismatched owner means the token now belongs to someone else, so the call is
            // treated as unauthorized.
            if (!session.owner.equals(owner)) throw new NativeHttps.Failure(401);
            JSONObject result = wire.compute(session, operation, request, deadline, cancellation);
            cancellation.check();
            // A delete must report deleted === true. Any other value, including a missing field,
            // becomes a 502.
            if (operation.equals("libraryDelete") && !Boolean.TRUE.equals(result.opt("deleted"))) {
                throw new NativeHttps.Failure(502);
            }
            return result;
        } catch (NativeHttps.Failure failure) {
            if (failure.status == 401) {
                Long generation = clearExactSession.get();
                // A null generation means clearExactSession cleared nothing, and the original
                // failure is rethrown unchanged.
                if (generation != null) throw new NativeHttps.Failure(401, generation);
            }
            throw failure;
        }
    }

    /**
     * Clears exactly this session and returns the generation after the reset, or null when the
     * session was no longer current; the bridge reports that generation with the 401.
     */
    static Long clearExact(MemoryAuthSession ram, MemoryAuthSession.Session session) {
        return ram.clearExact(session);
    }
}
