/*
 * Relays requests from one web view's page to a native compute transport and pushes auth status
 * events back to that page. A message must first pass the trust check and parse; it is then
 * deduplicated by id and either binds the document with "hello", which issues the lease, or must
 * carry that lease and a strictly higher sequence number. A signed-in session for the page origin
 * is then resolved and a single busy token is claimed. The work runs on the worker executor, and
 * its reply is delivered through the ui executor. Mutable state is guarded by this object's
 * monitor, auth snapshots are also taken under the ram monitor, and retire ends the binding for
 * good.
 */
package se.pelridex.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeComputeBridge {
  private final Object view;
  private final String origin;
  private final String root;
  private final MemoryAuthSession ram;
  private final Executor worker;
  private final Executor ui;
  private final Transport transport;
  /**
   * Every request id accepted since the last retire; reaching 512 entries retires the bridge
   * instead of growing further.
   */
  private final Set<String> ids = new HashSet<>();
  /**
   * Maps "server\nowner" keys to random workspace ids, kept in insertion order so the oldest key
   * is evicted first.
   */
  private final Map<String, String> workspaceOwners = new LinkedHashMap<>();
  private boolean sharedAuth;
  /**
   * Random UUID issued by the first hello; null means no document is bound, so every non-hello
   * request is denied.
   */
  private String lease;
  private String documentNonce;
  /**
   * Highest seq accepted so far; each later request must exceed it.
   */
  private long sequence;
  /**
   * Bumped whenever observeAuth sees a changed snapshot; authAck holds the last revision the page
   * acknowledged, and authStatus is only pushed while they differ.
   */
  private long authRevision;
  private long authAck;
  private long authEpoch;
  private long workspaceContinuity;
  private String authPhase;
  private Object authOwner = JSONObject.NULL;
  private Consumer<String> helloReply;
  private DeleteConfirmation deleteConfirmation;
  /**
   * Token of the single in-flight request, or null when idle; clearing it makes current() fail, so
   * a late result is dropped.
   */
  private Object busy;
  /**
   * Set after a cleared login outside shared mode, and reported by hello only while
   * ram.idle(lossGeneration) holds.
   */
  private String lossMarker;
  private long lossGeneration;
  private Runnable authLossListener = () -> {};
  private boolean busyLibrary;
  /**
   * Wall-clock and nanoTime limits for the in-flight request; both are 30 seconds from its start.
   */
  private long busyDeadline;
  private long busyNetworkDeadline;
  /**
   * The library task waiting in the worker queue, kept so releaseBusy can pull it out before it
   * runs.
   */
  private Runnable queuedLibraryTask;
  private boolean started, retired;
  interface DeleteConfirmation {
    void show(String id, long version, Consumer<Boolean> callback);
  }
  synchronized void setDeleteConfirmation(DeleteConfirmation confirmation) {
    deleteConfirmation = confirmation;
  }
  /**
   * Read when a hello is answered, so libraryDelete is advertised only if a confirmation was set
   * before that hello.
   */
  private JSONArray capabilities() {
    List<String> values = new ArrayList<>(Arrays.asList("analyze","solve","libraryList","libraryGet"));
    if (deleteConfirmation != null) values.add("libraryDelete");
    return new JSONArray(values);
  }
  interface Transport {
    default JSONObject computeFor(MemoryAuthSession.Session session, String op,
        JSONObject payload, long deadline) throws Exception {
      return compute(op, payload, deadline);
    }
    /**
     * Checks isCurrent before and after the plain call and throws status 499 if the request went
     * stale in between; this default never calls clearAuth.
     */
    default JSONObject computeFor(MemoryAuthSession.Session session, String op,
        JSONObject payload, long deadline, BooleanSupplier isCurrent,
        Supplier<Long> clearAuth) throws Exception {
      if (!isCurrent.getAsBoolean()) throw new NativeHttps.Failure(499);
      JSONObject result = computeFor(session, op, payload, deadline);
      if (!isCurrent.getAsBoolean()) throw new NativeHttps.Failure(499);
      return result;
    }
    JSONObject compute(String op, JSONObject payload, long deadline) throws Exception;
  }
  /**
   * Origin and document root are derived from the url once; trust checks and ownerValue compare
   * against these fixed values.
   */
  NativeComputeBridge(Object view, String url, MemoryAuthSession ram, Executor worker,
      Executor ui, Transport transport) {
    this.view = view; origin = NativeHttps.origin(url); root = NativeHttps.document(url);
    this.ram = ram; this.worker = worker; this.ui = ui; this.transport = transport;
  }
  /**
   * Returns JSON null when there is no session or it belongs to another server; otherwise a stable
   * random id per server and owner. An owner evicted after 32 newer keys gets a fresh UUID on its
   * next use.
   */
  private Object ownerValue(MemoryAuthSession.Session session) {
    if (session == null || !origin.equals(session.attempt.server)) return JSONObject.NULL;
    String key = session.attempt.server + "\n" + session.owner;
    String workspaceOwner = workspaceOwners.get(key);
    if (workspaceOwner == null) {
      // Keep at most 32 owners; drop the oldest entry first.
      if (workspaceOwners.size() >= 32)
        workspaceOwners.remove(workspaceOwners.keySet().iterator().next());
      workspaceOwner = UUID.randomUUID().toString();
      workspaceOwners.put(key, workspaceOwner);
    }
    return workspaceOwner;
  }
  private Object ownerValue() {
    return ownerValue(ram.current(System.currentTimeMillis()));
  }
  private boolean signedIn() {
    MemoryAuthSession.Session session = ram.current(System.currentTimeMillis());
    return session != null && origin.equals(session.attempt.server);
  }
  synchronized void setAuthLossListener(Runnable listener) { authLossListener = listener; }
  synchronized void bindWorkspaceAuth() { sharedAuth = true; }
  /**
   * Snapshots phase, epoch and continuity; epoch and continuity stay 0 unless the phase is
   * "ready". An unchanged snapshot returns early, so the revision only grows on real changes, and
   * a change also releases any in-flight request.
   */
  private void observeAuth() {
    synchronized (ram) {
      MemoryAuthSession.Session session = ram.current(System.currentTimeMillis());
      String phase = ram.authPhase(origin, session);
      boolean stable = "ready".equals(phase);
      long epoch = stable ? session.attempt.generation : 0L;
      long continuity = stable ? ram.workspaceContinuity() : 0L;
      if (phase.equals(authPhase) && epoch == authEpoch && continuity == workspaceContinuity) return;
      authPhase = phase; authEpoch = epoch; workspaceContinuity = continuity;
      authOwner = stable ? ownerValue(session) : JSONObject.NULL;
      authRevision++;
      releaseBusy();
    }
  }
  /**
   * Writes the last observeAuth snapshot, so callers run observeAuth first under the ram lock to
   * avoid sending stale fields.
   */
  private JSONObject authFrame(JSONObject frame) throws JSONException {
    boolean ready = "ready".equals(authPhase);
    return frame.put("lease", lease).put("authRevision", authRevision)
        .put("phase", authPhase).put("authEpoch", authEpoch)
        .put("signedIn", ready).put("workspaceOwner", authOwner)
        .put("workspaceContinuity", workspaceContinuity);
  }
  /**
   * Yields a session only in shared mode, for the bound lease, and when the page's epoch equals
   * the session's generation on this origin; an epoch from an older login gives null.
   */
  synchronized MemoryAuthSession.Session workspaceSession(String suppliedLease, long epoch) {
    if (!sharedAuth || retired || lease == null || !lease.equals(suppliedLease)) return null;
    MemoryAuthSession.Session session = ram.current(System.currentTimeMillis());
    return session != null && epoch == session.attempt.generation
        && origin.equals(session.attempt.server) ? session : null;
  }
  private String currentLoss() {
    return lossMarker != null && ram.idle(lossGeneration) ? lossMarker : null;
  }
  /**
   * Clearing busy invalidates the in-flight task; a queued task can only be removed when the
   * worker is a ThreadPoolExecutor, but current() stops it either way.
   */
  private void releaseBusy() {
    busy = null;
    Runnable queued = queuedLibraryTask;
    if (queued != null && worker instanceof ThreadPoolExecutor)
      ((ThreadPoolExecutor) worker).remove(queued);
    queuedLibraryTask = null;
  }
  /**
   * Only the first page start of the expected document is accepted; a second start or any other
   * document retires the bridge.
   */
  synchronized void pageStarted(Object sender, String url) {
    if (sender != view || retired) return;
    if (started || !sameDocument(url)) retire(); else started = true;
  }
  synchronized void retire() {
    retired = true; lease = null; documentNonce = null; releaseBusy();
    helloReply = null; lossMarker = null; ids.clear();
  }
  synchronized boolean retired() { return retired; }
  private boolean sameDocument(String url) {
    try { return root.equals(NativeHttps.document(url)); }
    catch (IllegalArgumentException ignored) { return false; }
  }
  /**
   * Accepts only main-frame messages from this view after the first page start, with the top
   * document unchanged and the frame on the configured origin; unparsable urls are rejected.
   */
  private boolean trusted(Object sender, String frameUrl, boolean main, String topUrl) {
    if (sender != view || !main || retired || !started || !sameDocument(topUrl)) return false;
    try { return origin.equals(NativeHttps.origin(frameUrl)); }
    catch (IllegalArgumentException ignored) { return false; }
  }
  /**
   * In shared mode a frame goes out only when the revision is unacked: with revision 3 acked, an
   * unchanged state sends nothing, while a change makes it 4 and pushes authStatus. Otherwise it
   * always releases busy and pushes the current sign-in state.
   */
  synchronized void authChanged() {
    if (sharedAuth) {
      if (retired || helloReply == null) return;
      String status;
      synchronized (ram) {
        observeAuth(); if (authAck == authRevision) return;
        status = json(() -> authFrame(new JSONObject().put("v", 1)
            .put("event", "authStatus")));
      }
      helloReply.accept(status); return;
    }
    releaseBusy(); Consumer<String> target = helloReply;
    if (target != null && !retired) {
      target.accept(json(() -> new JSONObject().put("v",1).put("event","authStatus")
          .put("signedIn", signedIn()).put("workspaceOwner", ownerValue())));
    }
  }
  /**
   * Cancels only an in-flight library operation, then tells the page a library navigation
   * happened.
   */
  synchronized void libraryNavigation() {
    if (retired) return;
    if (busyLibrary) releaseBusy();
    Consumer<String> target = helloReply;
    if (target != null) target.accept(json(() ->
        new JSONObject().put("v",1).put("event","libraryNavigation")));
  }
  synchronized void receive(
      Object sender, String frameUrl, boolean main, String topUrl,
      String message, Consumer<String> reply) {
    if (!trusted(sender, frameUrl, main, topUrl)) return;
    JSONObject envelope;
    try { envelope = NativeProtocol.request(message); }
    catch (IllegalArgumentException ignored) { return; }
    String id = envelope.optString("id"), op = envelope.optString("op");
    // Acks are handled before id tracking, so they never use the 512-id budget or trip the
    // duplicate check; a stale revision or lease is ignored.
    if (op.equals("authAck")) {
      if (sharedAuth && lease != null && lease.equals(envelope.optString("lease")) &&
          envelope.optLong("authRevision") == authRevision) authAck = authRevision;
      return;
    }
    if (ids.size() >= 512) { retire(); return; }
    if (!ids.add(id)) { reply.accept(failure(id, 409, "DUPLICATE_REQUEST")); return; }
    if (op.equals("hello")) {
      // A repeated hello keeps the existing lease only if it presents the same document nonce; the
      // reply callback is replaced either way.
      if (lease != null && !Objects.equals(documentNonce, envelope.optString("documentNonce")))
        { reply.accept(failure(id, 409, "DOCUMENT_ALREADY_BOUND")); return; }
      if (lease == null) { lease = UUID.randomUUID().toString(); documentNonce = envelope.optString("documentNonce"); }
      helloReply = reply;
      String hello;
      synchronized (ram) {
        if (sharedAuth) {
          observeAuth();
          hello = json(() -> authFrame(new JSONObject().put("v", 1).put("id", id)
              .put("capabilities", capabilities())));
        } else {
          hello = json(() -> new JSONObject().put("v", 1).put("id", id)
              .put("lease", lease).put("capabilities", capabilities())
              .put("signedIn", signedIn()).put("workspaceOwner", ownerValue())
              .put("loss", currentLoss() == null ? JSONObject.NULL : lossMarker));
        }
      }
      reply.accept(hello);
      return;
    }
    // With sequence 5, seq 5 is denied and seq 6 accepted; a missing seq reads as 0 and is denied.
    // The number is stored before the session check, so it is used up even if sign-in then fails.
    if (lease == null || !lease.equals(envelope.optString("lease")) ||
        envelope.optLong("seq") <= sequence) { reply.accept(failure(id,403,"DOCUMENT_DENIED")); return; }
    sequence = envelope.optLong("seq");
    // Refreshes the auth snapshot before resolving the session; a changed state releases an older
    // busy token here.
    if (sharedAuth) authChanged();
    final MemoryAuthSession.Session session = sharedAuth
        ? workspaceSession(lease, envelope.optLong("authEpoch"))
        : ram.current(System.currentTimeMillis());
    if (session == null || !origin.equals(session.attempt.server)) {
      reply.accept(failure(id,401,"SIGN_IN_REQUIRED")); return;
    }
    // A request stuck past its 30-second deadline is released so a new one can claim the token.
    if (busy != null && System.currentTimeMillis() > busyDeadline) releaseBusy();
    if (busy != null) { reply.accept(failure(id,429,"NATIVE_BUSY")); return; }
    // A fresh token identifies this request; every later step compares against it to tell whether
    // it was superseded or cancelled.
    final Object token = new Object(); busy = token; busyLibrary = op.startsWith("library");
    final String boundLease = lease;
    final long deadline = System.currentTimeMillis() + 30_000L;
    busyDeadline = deadline;
    final long networkDeadline = busyNetworkDeadline = System.nanoTime() + 30_000_000_000L;
    final Runnable task = () -> {
      Long rejected;
      synchronized (NativeComputeBridge.this) {
        // Re-checked on the worker because release, retire or a deadline may have happened while
        // the task was queued.
        if (!current(token, boundLease, session, deadline)) return;
        rejected = null; queuedLibraryTask = null;
      }
      String response;
      try {
        // The transport may call clearForDocument to drop the login for this lease; it reports the
        // cleared generation through the Failure it throws.
        JSONObject data = transport.computeFor(session, op, envelope.getJSONObject("payload"), networkDeadline,
            () -> {
              synchronized (NativeComputeBridge.this) { return current(token, boundLease, session, deadline); }
            }, () -> clearForDocument(boundLease, session));
        response = json(() -> new JSONObject().put("v", 1).put("id", id).put("ok", true)
            .put("status", 200).put("data", data).put("errorCode", JSONObject.NULL));
      } catch (Exception error) {
        // Non-Failure errors map to 502, and only status 401 is reported as SIGN_IN_REQUIRED.
        final int status = error instanceof NativeHttps.Failure
            ? ((NativeHttps.Failure) error).status : 502;
        if (error instanceof NativeHttps.Failure)
          rejected = ((NativeHttps.Failure) error).clearedAuthGeneration;
        response = failure(id,status,status == 401 ? "SIGN_IN_REQUIRED" : "NATIVE_COMPUTE_FAILED");
      }
      final Long clearedGeneration = rejected;
      final String outcome = response;
      ui.execute(() -> {
        synchronized (NativeComputeBridge.this) {
          // In shared mode a cleared login sends an auth event instead of a reply, and the loss
          // listener runs only if no session remains.
          if (sharedAuth && clearedGeneration != null && !retired && Objects.equals(lease, boundLease)) {
            authChanged();
            if (ram.current(System.currentTimeMillis()) == null) authLossListener.run();
            return;
          }
          // Outside shared mode a cleared login creates a new loss marker tied to that generation,
          // so a later hello can report it.
          if (clearedGeneration != null && !retired && Objects.equals(lease, boundLease) && ram.idle(clearedGeneration)) {
            releaseBusy(); lossMarker = UUID.randomUUID().toString(); lossGeneration = clearedGeneration;
            Consumer<String> target = helloReply;
            if (target != null) target.accept(json(() ->
                new JSONObject().put("v",1).put("event","authStatus").put("signedIn",false)
                    .put("workspaceOwner",JSONObject.NULL).put("loss",lossMarker)));
            authLossListener.run();
            return;
          }
          // A result arriving after release, retire, lease change, session change or deadline is
          // dropped without a reply.
          if (!current(token, boundLease, session, deadline)) return;
          releaseBusy(); reply.accept(outcome);
        }
      });
    };
    // Rejection by the worker frees the token and answers NATIVE_BUSY, so the page is never left
    // waiting.
    Runnable queue = () -> {
      if (busyLibrary) queuedLibraryTask = task;
      try { worker.execute(task); } catch (RejectedExecutionException rejected) {
        releaseBusy(); reply.accept(failure(id,429,"NATIVE_BUSY"));
      }
    };
    // Deletion waits for the confirmation callback; the busy token stays held meanwhile, so other
    // requests get NATIVE_BUSY.
    if (op.equals("libraryDelete")) {
      if (deleteConfirmation == null) { busy = null; reply.accept(failure(id,403,"DELETE_UNAVAILABLE")); return; }
      final AtomicBoolean answered = new AtomicBoolean();
      try {
        deleteConfirmation.show(envelope.getJSONObject("payload").getString("id"),
            envelope.getJSONObject("payload").getLong("version"), confirmed -> {
                synchronized (NativeComputeBridge.this) {
                  // Only the first answer counts, and it is ignored if the request went stale or
                  // the network deadline passed while waiting.
                  if (!answered.compareAndSet(false, true) ||
                      !current(token, boundLease, session, deadline) ||
                      System.nanoTime() >= networkDeadline) return;
                  if (Boolean.TRUE.equals(confirmed)) queue.run();
                  else { busy = null; reply.accept(failure(id,499,"DELETE_CANCELLED")); }
                }
            });
      } catch (Exception ignored) { busy = null; reply.accept(failure(id,499,"DELETE_CANCELLED")); }
      return;
    }
    queue.run();
  }
  /**
   * Clears the login only while the given lease is still bound; otherwise it returns null and
   * leaves auth untouched.
   */
  private synchronized Long clearForDocument(String currentLease,
      MemoryAuthSession.Session session) {
    return retired || lease == null || !lease.equals(currentLease)
        ? null : AuthenticatedComputeClient.clearExact(ram, session);
  }
  /**
   * Holds only while this request still owns the token and lease, the session still matches, and
   * neither its own deadlines nor the shared busy deadlines have passed.
   */
  private boolean current(Object token, String expectedLease, MemoryAuthSession.Session session,
                        long deadline) {
    return !retired && busy == token && Objects.equals(lease, expectedLease) && ram.matches(session, System.currentTimeMillis())
        && System.currentTimeMillis() <= deadline && System.currentTimeMillis() <= busyDeadline
        && System.nanoTime() < busyNetworkDeadline;
  }
  private static String failure(String id,int status,String code){
    return json(()->new JSONObject().put("v",1).put("id",id).put("ok",false)
        .put("status",status).put("data",JSONObject.NULL).put("errorCode",code));
  }
  private interface JsonFactory { JSONObject make() throws JSONException; }
  /**
   * JSONException is rethrown unchecked, since the frames built here contain only fixed keys and
   * plain values.
   */
  private static String json(JsonFactory factory) {
    try { return factory.make().toString(); } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
}
