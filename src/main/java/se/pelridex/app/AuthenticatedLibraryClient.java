/*
 * Saves a library document for one session in fixed steps: check identity, check library status,
 * read the existing copy on update, otherwise create and read back. Each step is checked by guard,
 * so a cancelled call or a session that is no longer current stops between steps. Server replies
 * are validated against the normalised document through NativeLibraryProtocol.receipt. A 401 from
 * any step clears the session, if it is still the current one, before rethrowing.
 */
package se.pelridex.app;

import org.json.JSONObject;

final class AuthenticatedLibraryClient {
    interface Wire {
        String identity(
                MemoryAuthSession.Session session, long deadline, NativeHttps.Cancellation cancellation
        ) throws Exception;

        JSONObject status(
                MemoryAuthSession.Session session, long deadline, NativeHttps.Cancellation cancellation
        ) throws Exception;

        JSONObject create(
                MemoryAuthSession.Session session, JSONObject document, long deadline,
                NativeHttps.Cancellation cancellation
        ) throws Exception;

        JSONObject get(
                MemoryAuthSession.Session session, String id, long deadline,
                NativeHttps.Cancellation cancellation
        ) throws Exception;
    }

    private final MemoryAuthSession ram;
    private final Wire wire;

    AuthenticatedLibraryClient(MemoryAuthSession ram) {
        this(ram, new Wire() {
            @Override
            public String identity(
                    MemoryAuthSession.Session session, long deadline, NativeHttps.Cancellation cancellation
            ) throws Exception {
                return NativeHttps.identityBefore(
                        session.attempt.server, session.access, deadline, cancellation);
            }

            @Override
            public JSONObject status(
                    MemoryAuthSession.Session session, long deadline, NativeHttps.Cancellation cancellation
            ) throws Exception {
                return NativeHttps.libraryStatusBefore(
                        session.attempt.server, session.access, deadline, cancellation);
            }

            @Override
            public JSONObject create(
                    MemoryAuthSession.Session session, JSONObject document, long deadline,
                    NativeHttps.Cancellation cancellation
            ) throws Exception {
                return NativeHttps.libraryCreateBefore(
                        session.attempt.server, session.access, document, deadline, cancellation);
            }

            @Override
            public JSONObject get(
                    MemoryAuthSession.Session session, String id, long deadline,
                    NativeHttps.Cancellation cancellation
            ) throws Exception {
                return NativeHttps.libraryGetBefore(
                        session.attempt.server, session.access, id, deadline, cancellation);
            }
        });
    }

    AuthenticatedLibraryClient(MemoryAuthSession ram, Wire wire) {
        this.ram = ram;
        this.wire = wire;
    }

    /**
     * Cancellation is checked first, then whether the session is still current. A replaced or
     * expired session becomes 401 and triggers the clearing in save.
     */
    private void guard(MemoryAuthSession.Session session, NativeHttps.Cancellation cancellation)
            throws NativeHttps.Failure {
        cancellation.check();
        if (!ram.matches(session, System.currentTimeMillis())) {
            throw new NativeHttps.Failure(401);
        }
    }

    JSONObject save(
            MemoryAuthSession.Session session, JSONObject input, boolean update, long deadline,
            NativeHttps.Cancellation cancellation
    ) throws Exception {
        // The input is normalised before any network call, so the id and the receipt comparison
        // use the same document.
        JSONObject document = NativeLibraryProtocol.document(input);
        try {
            guard(session, cancellation);
            String owner = wire.identity(session, deadline, cancellation);
            guard(session, cancellation);
            if (!session.owner.equals(owner)) throw new NativeHttps.Failure(401);
            JSONObject status = wire.status(session, deadline, cancellation);
            guard(session, cancellation);
            // Saving needs enabled === true and a mode of "vps-postgres" or "supabase". Anything
            // else, including missing fields, is a 503.
            if (!Boolean.TRUE.equals(status.opt("enabled"))
                    || (!"vps-postgres".equals(status.opt("mode"))
                    && !"supabase".equals(status.opt("mode")))) {
                throw new NativeHttps.Failure(503);
            }
            String id = document.getString("id");
            // On update, an existing copy is returned as is, validated by receipt. A 404 falls
            // through to create, and any other failure is rethrown.
            if (update) {
                try {
                    JSONObject existing = wire.get(session, id, deadline, cancellation);
                    guard(session, cancellation);
                    return NativeLibraryProtocol.receipt(existing, document);
                } catch (NativeHttps.Failure failure) {
                    // guard runs before the status is examined, so a session lost during the read
                    // becomes a 401 rather than a create.
                    guard(session, cancellation);
                    if (failure.status != 404) throw failure;
                }
            }
            guard(session, cancellation);
            JSONObject write = wire.create(session, document, deadline, cancellation);
            guard(session, cancellation);
            // The create reply is only validated, and the result is discarded. The read-back below
            // is what the caller receives.
            NativeLibraryProtocol.receipt(write, document);
            JSONObject existing = wire.get(session, id, deadline, cancellation);
            guard(session, cancellation);
            return NativeLibraryProtocol.receipt(existing, document);
        } catch (NativeHttps.Failure failure) {
            if (failure.status == 401) {
                // The lock on ram with the matches check clears the store only if the failing
                // session is still the current one, so a newer sign-in is kept.
                synchronized (ram) {
                    if (ram.matches(session, System.currentTimeMillis())) ram.clear();
                }
            }
            throw failure;
        }
    }

}
