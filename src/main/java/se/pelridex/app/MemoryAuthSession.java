/*
 * Holds the in-memory sign-in state: the current attempt, the token session it produced, one
 * refresh in progress, and the attempt that first presented a given owner. A generation counter
 * goes up on every reset, and attempts carry the generation they were made in, so any reset makes
 * every earlier attempt and session inactive. All public methods lock the instance. The expected
 * order is begin or beginRestore, then publish, then current, beginRefresh and rotate or
 * abandonRefresh, ending in lose, logout, clear or destroy.
 */
package se.pelridex.app;

import java.util.Objects;
import java.util.function.BooleanSupplier;

final class MemoryAuthSession {
  /**
   * External gate checked on every activity test; while it returns false, no attempt counts as
   * active and no session survives current.
   */
  private BooleanSupplier authority = () -> true;
  private long generation;
  private Attempt active;
  private Attempt presentation;
  private Session session;
  private Session refreshing;
  private String presentationOwner;
  /**
   * A reason reported by authPhase after lose or logout; a successful publish clears it.
   */
  private String retirement;
  private boolean destroyed;

  synchronized void bindAuthority(BooleanSupplier requested) {
    authority = Objects.requireNonNull(requested);
  }

  synchronized boolean idle(long expected) {
    return generation == expected && active == null && session == null;
  }

  synchronized long generation() {
    return generation;
  }

  synchronized Attempt begin(String serverRequest, String providerRequest) {
    return begin(serverRequest, providerRequest, false);
  }

  synchronized Attempt beginRestore(String serverRequest, String providerRequest) {
    return begin(
        serverRequest,
        providerRequest,
        true);
  }

  /**
   * A restore for the same server and provider as the presentation, with the authority holding,
   * resets only the work and keeps the presentation. Any other begin also drops the presentation.
   * The generation still advances even when destroyed, and then the method throws.
   */
  private Attempt begin(String serverRequest, String providerRequest, boolean acquire) {
    String server = NativeHttps.origin(serverRequest);
    String provider = NativeHttps.origin(providerRequest);
    if (acquire
        && presentation != null
        && server.equals(presentation.server)
        && provider.equals(presentation.provider)
        && authority.getAsBoolean()) {
      clearWork();
    } else {
      clear();
    }
    if (destroyed) {
      throw new IllegalStateException("Destroyed");
    }
    active = new Attempt(generation, server, provider);
    return active;
  }

  synchronized boolean active(Attempt attempt) {
    return !destroyed
        && authority.getAsBoolean()
        && attempt != null
        && active == attempt
        && attempt.generation == generation;
  }

  synchronized boolean publish(
      Attempt attempt, String access, String refresh, String owner, long expires, long now) {
    return publishBound(attempt, access, refresh, owner, expires, now, 0, false);
  }

  synchronized boolean publish(
      Attempt attempt,
      String access,
      String refresh,
      String owner,
      long expires,
      long now,
      long deadline) {
    return publishBound(attempt, access, refresh, owner, expires, now, deadline, true);
  }

  private boolean publishBound(
      Attempt attempt,
      String access,
      String refresh,
      String owner,
      long expires,
      long now,
      long deadline,
      boolean bounded) {
    // The owner must be a UUID in the 8-4-4-4-12 hex form, expires must be later than now, and a
    // bounded deadline is compared through a nanoTime difference, so it is past once deadline
    // minus nanoTime is zero or less.
    if (!active(attempt)
        || access == null
        || access.isEmpty()
        || refresh == null
        || refresh.isEmpty()
        || owner == null
        || !owner.matches(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        || expires <= now
        || (bounded && deadline - System.nanoTime() <= 0)) {
      return false;
    }
    // The presentation changes only when the owner changes. A rotation for the same owner keeps
    // the attempt that first presented it, while a new owner makes this attempt the presentation.
    if (presentation == null || !owner.equals(presentationOwner)) {
      presentation = attempt;
      presentationOwner = owner;
    }
    session =
        new Session(
            attempt,
            access,
            refresh,
            owner,
            expires,
            deadline,
            bounded);
    retirement = null;
    return true;
  }

  /**
   * Drops the session as soon as its attempt is inactive, it has expired or its bounded deadline
   * has passed, and ends any refresh tied to it, so callers never receive a stale session.
   */
  synchronized Session current(long now) {
    if (session != null
        && (!active(session.attempt)
            || session.expires <= now
            || (session.bounded && session.deadline - System.nanoTime() <= 0))) {
      if (refreshing == session) {
        refreshing = null;
      }
      session = null;
    }
    return session;
  }

  synchronized boolean matches(Session expected, long now) {
    return current(now) == expected && expected != null;
  }

  /**
   * Only one refresh may run at a time; this returns null if there is no live session or a refresh
   * is already in progress.
   */
  synchronized Session beginRefresh(long now) {
    Session current = current(now);
    if (current == null || refreshing != null) {
      return null;
    }
    refreshing = current;
    return current;
  }

  synchronized boolean rotate(
      Session expected,
      String access,
      String refresh,
      String responseOwner,
      long expires,
      long now) {
    return rotateBound(expected, access, refresh, responseOwner, expires, now, 0, false);
  }

  synchronized boolean rotate(
      Session expected,
      String access,
      String refresh,
      String responseOwner,
      long expires,
      long now,
      long deadline) {
    return rotateBound(
        expected, access, refresh, responseOwner, expires, now, deadline, true);
  }

  private boolean rotateBound(
      Session expected,
      String access,
      String refresh,
      String responseOwner,
      long expires,
      long now,
      long deadline,
      boolean bounded) {
    // The refresh claim ends here whatever the outcome, so a rejected rotation still allows a new
    // beginRefresh. The new tokens are published under the original attempt only if that session
    // is still current and the response names the same owner.
    if (refreshing != expected || expected == null) {
      return false;
    }
    refreshing = null;
    return matches(expected, now)
        && expected.owner.equals(responseOwner)
        && publishBound(
            expected.attempt,
            access,
            refresh,
            responseOwner,
            expires,
            now,
            deadline,
            bounded);
  }

  synchronized void abandonRefresh(Session expected) {
    if (refreshing == expected) refreshing = null;
  }

  // Generation of the attempt that established the current presentation, or 0 when there is none.
  synchronized long workspaceContinuity() {
    return presentation == null ? 0L : presentation.generation;
  }

  /**
   * For example, a session for this server gives "ready". With no session, a recorded retirement
   * such as "logout" is returned; otherwise an active attempt for this server gives "paused", and
   * everything else gives "lost".
   */
  synchronized String authPhase(String server, Session expected) {
    if (expected != null && server.equals(expected.attempt.server)) {
      return "ready";
    }
    if (retirement != null) {
      return retirement;
    }
    return (active != null && server.equals(active.server) && expected == null)
        ? "paused"
        : "lost";
  }

  /**
   * Once a retirement is recorded this does nothing. Otherwise it marks the state lost only while
   * an attempt for this server is active but no live session exists.
   */
  synchronized void recoveryUnavailable(String server) {
    if (retirement != null) {
      return;
    }
    long now = System.currentTimeMillis();
    if (current(now) == null && active != null && server.equals(active.server)) {
      lose();
    }
  }

  /**
   * Returns the generation after the reset, so the caller can later check idle against it; null
   * means the expected session was no longer current and nothing was cleared.
   */
  synchronized Long clearExact(Session expected) {
    long now = System.currentTimeMillis();
    if (!matches(expected, now)) return null;
    lose();
    return generation;
  }

  synchronized void lose() {
    clear();
    retirement = "lost";
  }

  synchronized void logout() {
    clear();
    retirement = "logout";
  }

  synchronized void clear() {
    clearWork();
    presentation = null;
    presentationOwner = null;
  }

  private void clearWork() {
    // Advancing the generation is what invalidates every attempt already handed out, because
    // active requires a matching generation.
    generation++;
    active = null;
    session = null;
    refreshing = null;
  }

  /**
   * After this, active is false for every attempt and begin always throws; there is no way back.
   */
  synchronized void destroy() {
    clear();
    destroyed = true;
  }

  static final class Attempt {
    final long generation;
    final String server;
    final String provider;

    Attempt(long generation, String server, String provider) {
      this.generation = generation;
      this.server = server;
      this.provider = provider;
    }
  }

  static final class Session {
    final Attempt attempt;
    final String access;
    final String refresh;
    final String owner;
    final long expires;
    final long deadline;
    final boolean bounded;

    /**
     * Builds a session with no deadline bound.
     */
    Session(
        Attempt attempt, String access, String refresh, String owner, long expires) {
      this(attempt, access, refresh, owner, expires, 0, false);
    }

    Session(
        Attempt attempt,
        String access,
        String refresh,
        String owner,
        long expires,
        long deadline,
        boolean bounded) {
      this.attempt = attempt;
      this.access = access;
      this.refresh = refresh;
      this.owner = owner;
      this.expires = expires;
      this.deadline = deadline;
      this.bounded = bounded;
    }
  }
}
