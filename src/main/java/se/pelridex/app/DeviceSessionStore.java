/*
 * Describes persistent storage for one device sign-in (server, provider, owner, refresh token),
 * tagged with a generation counter. Record validates its fields when built. load returns a
 * Snapshot that pairs a record with the generation it was read at, and save takes a generation.
 * Failure signals storage that cannot be used.
 */
package se.pelridex.app;

interface DeviceSessionStore {
    final class Snapshot {
        final long generation;
        final Record record;
        Snapshot(long generation, Record record) {
            this.generation = generation;
            this.record = record;
        }
    }

    final class Failure extends Exception {
        Failure() { super("Device session storage unavailable"); }
    }

    final class Record {
        final String server;
        final String provider;
        final String owner;
        final String refresh;

        Record(String server, String provider, String owner, String refresh) {
            // Both origins go through NativeHttps.origin, so stored values are the normalised
            // form.
            this.server = NativeHttps.origin(server);
            this.provider = NativeHttps.origin(provider);
            // The owner must be hex in 8-4-4-4-12 groups. The refresh token must be 1 to 16377
            // printable ASCII characters with no spaces, or an IllegalArgumentException is thrown.
            if (owner == null || !owner.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                    + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}") || refresh == null
                    || !refresh.matches("[!-~]{1,16377}")) {
                throw new IllegalArgumentException("Invalid device session");
            }
            this.owner = owner;
            this.refresh = refresh;
        }
    }

    boolean keepSignedIn();
    Snapshot load(String server, String provider) throws Failure;
    boolean save(long generation, Record record) throws Failure;
    long setKeepSignedIn(boolean enabled) throws Failure;
    long clear() throws Failure;
    long generation();
    long invalidatePendingWrites();
}
