/*
 * Runs the phone side of a remote share: once a share is opened, remote requests pass through
 * HostProtocol07, and approved firmware is uploaded over bluetooth to a locally connected device.
 * The constructor gives the protocol an Environment whose actor lookups, cloud calls, target
 * checks and uploads all pass back through this class's gates: foreground, opening ticket and
 * background lease. A daemon heartbeat calls cycle every three seconds. Each cycle publishes
 * progress, polls the device, drives reconnect attempts and queues automatic approvals on a
 * single-thread executor. Every state reset goes through invalidate, which runs whenever the share
 * ends, the app pauses, the service stops or the device changes.
 */
package com.meldebex.coderon;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidRemoteHost {
  final MainActivity app;
  final CodeRonRemote owner;
  final CodeRonAccount account;
  final CodeRonCloudApi api;
  final HostOutcomeStore outcomes;
  final AndroidHostKey key;
  final HostProtocol07 protocol;
  final HostBackgroundLease background = new HostBackgroundLease();
  /**
   * Incremented on every open and every invalidate, so the ticket taken by open stays valid only
   * until the next invalidate; requireOpening compares against it.
   */
  final AtomicLong openingGeneration = new AtomicLong();
  /**
   * The daemon thread does not keep the process alive after other threads end.
   */
  final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "coderon-host-heartbeat");
    t.setDaemon(true);
    return t;
  });
  /**
   * foreground gates both actor() and cycle. hardwarePhase is set by uploadOnce and cleared by its
   * callers, and it blocks reconnect work during an upload. autoQueued stops a second automatic
   * approval from queueing. opening is true only inside the open action.
   */
  volatile boolean foreground = true, hardwarePhase = false, autoQueued, opening;
  volatile long openingTicket;
  /**
   * cachedCaps is paired with lastCapability, the wall-clock time it was fetched, to give a
   * 5-second cache in nativeCaps.
   */
  volatile JSONObject lastOutcome, cachedCaps;
  volatile long lastCapability;
  volatile boolean reconnectAttempted;
  /**
   * Counts reconnect polls; cycle allows at most three, spaced by nextReconnectAt.
   */
  volatile int reconnectAttempts;
  volatile long nextReconnectAt;
  /**
   * Highest progress sequence already published; reset to 0 before each approval so a new run's
   * sequence numbers are sent again.
   */
  volatile long sentProgressSequence;
  /**
   * Runs automatic approvals one at a time, off the heartbeat thread.
   */
  final ExecutorService automatic = Executors.newSingleThreadExecutor();

  AndroidRemoteHost(MainActivity app, CodeRonRemote owner, CodeRonAccount account,
                    CodeRonCloudApi api) {
    this.app = app;
    this.owner = owner;
    this.account = account;
    this.api = api;
    this.outcomes = new HostOutcomeStore(app.getFilesDir().toPath().resolve(
      "remote07-host-diagnostics"));
    this.key = new AndroidHostKey(app, account, api);
    // Only production builds get a registration object; any configuration error fails construction
    // with IllegalStateException.
    if (api.production()) {
      try {
        this.key.registration = new AndroidProductionRegistration(this.key, api);
      } catch (Exception e) {
        throw new IllegalStateException("Production registration configuration is invalid.", e);
      }
    }
    this.protocol = new HostProtocol07(new HostProtocol07.Environment() {
      public JSONObject actor() throws Exception {
        // An actor is only handed out while in the foreground, while any open in progress still
        // holds a current ticket, and while an active background lease has a running service and
        // time left.
        if (!foreground) throw new Exception("Telefon paylasimi icin uygulama acik kalmali.");
        if (opening) requireOpening(openingTicket);
        if (background.active()) HostProofs.require(
          RemoteShareService.active(AndroidRemoteHost.this) && backgroundRemaining() > 0);
        return key.actor();
      }
      public JSONObject enrollment() throws Exception { return key.enrollment(); }
      public JSONObject device() throws Exception {
        // Returns a deep copy made by a string round trip, so adding the connection fields never
        // changes the shared owner.device; connected is true when the connection string is
        // non-empty.
        JSONObject d = owner.device;
        if (d == null) return null;
        d = new JSONObject(d.toString());
        String c = app.links.connection(d.optString("id"));
        return d.put("connection", c).put("connected", !c.isEmpty()).put("demo", false);
      }
      public JSONObject capabilities() throws Exception { return nativeCaps(); }
      public String sign(JSONObject actor, String message) throws Exception {
        return key.sign(actor, message);
      }
      public JSONObject call(String method, String path, JSONObject body,
                             JSONObject actor) throws Exception {
        // key.same runs before and after the remote call, so the actor is checked on both sides of
        // the request. HTTP failures become TransportFailure, keeping only the status and error
        // code.
        key.same(actor);
        try {
          JSONObject r = api.remoteCall(method, path, body, account.remoteSession());
          key.same(actor);
          return r;
        } catch (CodeRonCloudApi.RemoteHttpException e) {
          throw new HostProtocol07.TransportFailure(e.status, e.errorCode);
        }
      }
      public JSONObject target(JSONObject offer) throws Exception {
        return buildTarget(offer);
      }
      public JSONObject upload(byte[] bytes, JSONObject firmware, JSONObject target,
                               JSONObject offer, HostProtocol07.Check check) throws Exception {
        return uploadOnce(bytes, firmware, target, offer, check);
      }
      public void progress(JSONObject payload) {
        app.emit("remoteHostProgress", payload.toString());
      }
      public long now() { return System.currentTimeMillis(); }
    }, new HostIntentLedger(app.getFilesDir().toPath().resolve("remote07-host-attempts")));
    // Exceptions are swallowed because scheduleWithFixedDelay stops all later runs once a task
    // throws.
    heartbeat.scheduleWithFixedDelay(() -> {
      try { cycle(); } catch (Exception ignored) {}
    }, 3, 3, TimeUnit.SECONDS);
  }

  void cycle() throws Exception {
    // Does nothing without an open share or while in the background.
    if (protocol.share == null || !foreground) return;
    if (background.active()) {
      if (backgroundRemaining() <= 0) {
        invalidate();
        return;
      }
    }
    // If the owner's selected device no longer matches the share's localId, the share is ended.
    JSONObject device = owner.device;
    if (device != null && !protocol.share.getString("localId")
      .equals(device.optString("id"))) {
      invalidate();
      return;
    }
    JSONObject event = protocol.progressEvent;
    // The sequence is recorded before publishing, so a failed publish is not retried. Example:
    // with 4 already sent and the event at 5, the event is published and 5 is stored; the next
    // cycle skips the same event.
    if (event != null && event.optLong("sequence") > sentProgressSequence) {
      sentProgressSequence = event.optLong("sequence");
      try { protocol.publishProgress(event); } catch (Exception ignored) {}
    }
    // Idle keep-alive poll, at least 15 s after the protocol's last beat, and only when no
    // execution, reconnect, send or local compile is using the link.
    if (!protocol.executing && !protocol.retainingConnection() && !app.sending
        && !app.localCompileBusy.get()
        && System.currentTimeMillis() - protocol.lastBeat >= 15000) {
      poll(protocol.share.getString("localId"));
    }
    protocol.heartbeat();
    // Without an owner delegation the grant is the share's lease, which each heartbeat renews, so
    // the grant follows it.
    JSONObject leased = protocol.share;
    if (leased != null && !leased.has("ownerDelegationUntil") && background.active()) {
      background.extend(leaseKey(leased), leased.getLong("expiresAt"), System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }
    if (protocol.retainingConnection()) {
      // If the link has come back on its own, the protocol is told and the retry counters are
      // cleared without polling.
      if (!protocol.executing && !hardwarePhase) {
        try {
          JSONObject current = owner.device;
          if (current != null && !app.links.connection(current.optString("id"))
            .isEmpty()) {
            protocol.reconnected();
            reconnectAttempted = false;
            reconnectAttempts = 0;
            return;
          }
        } catch (Exception ignored) {}
      }
      // Otherwise up to three polls, 5 s apart, while reconnectUntil has not passed: for example
      // at t, t+5s and t+10s. A successful poll marks the link as reconnected and clears the
      // counters.
      if (!protocol.executing && !hardwarePhase && protocol.reconnectUntil > System.currentTimeMillis() && reconnectAttempts < 3
          && System.currentTimeMillis() >= nextReconnectAt) {
        reconnectAttempted = true;
        reconnectAttempts++;
        nextReconnectAt = System.currentTimeMillis() + 5000;
        JSONObject share = protocol.share;
        try {
          poll(share.getString("localId"));
          protocol.reconnected();
          reconnectAttempted = false;
          reconnectAttempts = 0;
        } catch (Exception ignored) {}
      }
      // Returning here keeps automatic approval from starting while the connection is being held.
      return;
    }
    // Automatic approval needs an idle protocol, no queued task, no management block and delegated
    // access in the capabilities.
    if (protocol.executing || autoQueued
        || app.management != null && app.management.blocked()
        || !nativeCaps().optBoolean("delegatedAccess")) return;
    JSONObject offer = protocol.autoCandidate();
    if (offer == null) return;
    // Set before execute, so the next heartbeat cannot queue the same candidate again.
    autoQueued = true;
    automatic.execute(() -> {
      boolean locked = false;
      try {
        // Uses the same lock on app as the approve action, so the busy checks and taking
        // remoteBuildLock happen atomically. When busy it simply returns, and the finally block
        // clears autoQueued so a later cycle can retry.
        synchronized (app) {
          if (app.sending || app.localCompileBusy.get()
              || !app.remoteBuildLock.compareAndSet(false, true)) return;
          locked = true;
        }
        sentProgressSequence = 0;
        JSONObject actor = key.actor();
        JSONObject outcome = protocol.autoApprove(offer);
        recordOutcome(actor, outcome);
        key.same(actor);
        app.emit("remoteHostResult", outcome.toString());
      } catch (Exception ignored) {
      } finally {
        // Releases remoteBuildLock only if this task acquired it, and always clears the flags
        // uploadOnce and queueing set.
        hardwarePhase = false;
        if (locked) app.remoteBuildLock.set(false);
        autoQueued = false;
      }
    });
  }

  /**
   * Capabilities are cached for 5 s and returned as copies, so callers may change them. Example:
   * fetched at t=0, a call at t=4999 uses the cache and one at t=5000 fetches again.
   */
  JSONObject nativeCaps() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject cached = cachedCaps;
    if (cached != null && now - lastCapability < 5000)
      return new JSONObject(cached.toString());
    JSONObject caps = api.remoteCapabilities()
      .put("normalReady", api.normalExecutionSupported())
      .put("delegatedAccess", api.delegatedAccessSupported());
    cachedCaps = new JSONObject(caps.toString());
    lastCapability = now;
    return caps;
  }

  /**
   * Adds host fields to the given compile object and returns that same object. If the key status
   * fails, the host counts as unregistered and not ready. In production the host is reported ready
   * with automatic registration; otherwise a not-ready key sets the unavailable reason.
   */
  JSONObject capabilities(JSONObject compile) throws Exception {
    JSONObject state;
    try { state = key.status(); }
    catch (Exception e) { state = new JSONObject()
      .put("ready", false).put("registered", false).put("keyPresent", false); }
    boolean ready = state.optBoolean("ready");
    boolean production = api.production();
    return compile
      .put("delegatedHost", api.delegatedAccessSupported())
      .put("delegatedAccess", api.delegatedAccessSupported())
      .put("nativeReconnect", api.delegatedAccessSupported())
      .put("canHost", true)
      .put("canReceiveUpload", ready && compile.optBoolean("canTransfer"))
      .put("hostReady", ready || production)
      .put("hostRegistrationRequired", !production && !ready)
      .put("hostRegistrationAutomatic", production)
      .put("hostRegistered", state.optBoolean("registered"))
      .put("hostRegistrationUncertain", state.optBoolean("uncertain"))
      .put("hostUnavailableReason", ready || production ? "" :
        "android_host_registration_required");
  }

  void ensureProductionRegistration() throws Exception {
    if (api.production()) key.enrollment();
  }

  /**
   * The offer id must be 12 hex digits and match the info id, the models must agree, protocol must
   * be 1 and profile must be 64 lowercase hex digits. The service name is "CR-" plus the
   * lowercased id, e.g. A1B2C3D4E5F6 becomes CR-a1b2c3d4e5f6.
   */
  static JSONObject buildTarget(JSONObject offer) throws Exception {
    JSONObject target = offer.getJSONObject("info");
    HostProofs.require(offer.getString("id").matches("[A-Fa-f0-9]{12}")
      && offer.getString("id").equals(target.optString("id"))
      && offer.getString("model").equals(target.optString("model"))
      && target.optInt("protocol") == 1
      && target.optString("profile").matches("[a-f0-9]{64}"));
    return CompiledPackage.target(new JSONObject()
      .put("schema", 1)
      .put("model", offer.getString("model"))
      .put("serviceName", "CR-" + offer.getString("id")
        .toLowerCase(Locale.ROOT))
      .put("maximumBytes", target.getInt("maxFirmware"))
      .put("serviceAbi", CompiledPackage.ABI));
  }

  /**
   * Runs the request on app.worker and blocks the caller until it finishes; a request failure
   * surfaces from task.get wrapped in ExecutionException. Only successful results are sampled to
   * the owner.
   */
  JSONObject poll(String device) throws Exception {
    FutureTask<JSONObject> task = new FutureTask<>(() ->
      app.links.request("poll", new JSONObject().put("deviceId", device)
        .put("transport", "bluetooth")));
    app.worker.execute(task);
    JSONObject value = task.get();
    owner.sample("poll", new JSONObject().put("deviceId", device)
      .put("transport", "bluetooth"), value, null);
    return value;
  }

  /**
   * Requires the caller to hold remoteBuildLock with the protocol executing and no local send or
   * compile running. hardwarePhase is not cleared here; approve and the automatic task clear it in
   * their finally blocks.
   */
  JSONObject uploadOnce(byte[] bytes, JSONObject firmware, JSONObject target,
                        JSONObject offer, HostProtocol07.Check check) throws Exception {
    HostProofs.require(app.remoteBuildLock.get() && protocol.executing
      && !app.sending && !app.localCompileBusy.get());
    hardwarePhase = true;
    // The random guard is registered in app.remoteGuards so the check can be re-run under that
    // key, and it is sent as remoteNonce with the upload.
    String guard = UUID.randomUUID().toString();
    try {
      check.run();
      app.remoteGuards.put(guard, () -> {
        check.run();
        return null;
      });
      FutureTask<JSONObject> task = new FutureTask<>(() -> {
        // The app's own firmware fields are swapped only for the duration of the upload and
        // restored in finally.
        byte[] previousFirmware = app.firmware;
        String previousModel = app.firmwareModel;
        String previousName = app.firmwareName;
        try {
          check.run();
          JSONObject current = app.links.request("poll",
            new JSONObject().put("deviceId", offer.getString("id"))
              .put("transport", "bluetooth"));
          owner.sample("poll", new JSONObject().put("deviceId", offer.getString("id"))
            .put("transport", "bluetooth"), current, null);
          // The device is polled again, and its profile, connection and firmware size limit must
          // still match what the offer was checked against.
          HostProofs.require(offer.getJSONObject("info").getString("profile").equals(
              current.optString("profile"))
            && offer.getString("connection").equals(
              app.links.connection(offer.getString("id")))
            && target.getInt("maximumBytes") == current.optInt("maxFirmware"));
          check.run();
          app.firmware = bytes;
          app.firmwareModel = firmware.getString("product");
          app.firmwareName = "CodeRon-remote.bin";
          return app.links.request("upload", new JSONObject()
            .put("deviceId", offer.getString("id"))
            .put("transport", "bluetooth").put("remoteNonce", guard));
        } finally {
          app.firmware = previousFirmware;
          app.firmwareModel = previousModel;
          app.firmwareName = previousName;
          app.remoteGuards.remove(guard);
        }
      });
      app.worker.execute(task);
      return waitTask(task);
    } finally {
      // Removing the guard here as well covers the case where the worker task never runs, so its
      // own finally never removes it.
      app.remoteGuards.remove(guard);
    }
  }

  // Waits through interrupts and restores the interrupt flag once the task is done.
  static <T> T waitTask(Future<T> task) throws Exception {
    boolean interrupted = false;
    while (true) {
      try {
        T value = task.get();
        if (interrupted) Thread.currentThread().interrupt();
        return value;
      } catch (InterruptedException ignored) {
        interrupted = true;
      } catch (Throwable failure) {
        if (interrupted) Thread.currentThread().interrupt();
        throw failure;
      }
    }
  }

  /**
   * Only while executing, the owner gets a copy of the offer with the telemetry under adcData;
   * errors are dropped.
   */
  void uploadSample(JSONObject offer, JSONObject telemetry) {
    if (!protocol.executing) return;
    try {
      owner.sample("poll", new JSONObject().put("deviceId", offer.getString("id"))
        .put("transport", "bluetooth"), new JSONObject(offer.toString())
        .put("adcData", telemetry), null);
    } catch (Exception ignored) {}
  }

  void uploadProgress(int percent) {
    if (protocol.executing) protocol.progress("uploading", percent);
  }

  void invalidate() {
    // Bumping the generation makes any ticket held by an open in progress fail its next
    // requireOpening.
    openingGeneration.incrementAndGet();
    background.clear();
    RemoteShareService.stop(this);
    lastOutcome = null;
    reconnectAttempted = false;
    reconnectAttempts = 0;
    nextReconnectAt = 0;
    sentProgressSequence = 0;
    protocol.invalidate();
    cachedCaps = null;
    lastCapability = 0;
  }

  void resume() { foreground = true; }

  /**
   * Returns true and stays shared when the service is running and either an open is in progress or
   * lease time remains; otherwise it drops to the background and ends the share.
   */
  boolean pause() {
    if (RemoteShareService.active(this) && (opening || backgroundRemaining() > 0))
      return true;
    foreground = false;
    invalidate();
    return false;
  }

  void requireOpening(long ticket) throws Exception {
    HostProofs.require(opening && openingGeneration.get() == ticket
      && RemoteShareService.active(this));
  }

  long backgroundRemaining() { return backgroundRemaining(false); }

  /** The background lease belongs to one account, session and share: uid/sid/shareId. */
  static String leaseKey(JSONObject share) throws Exception {
    JSONObject actor = share.getJSONObject("actor");
    return actor.getString("uid") + "/" + actor.getString("sid") + "/" + share.getString("shareId");
  }

  long backgroundGrantRemaining() { return backgroundRemaining(true); }

  /**
   * A service grant uses Long.MAX_VALUE as the limit instead of the share's expiresAt. Any
   * failure, including a missing share or a failing key.same, yields 0, which cycle treats as
   * expired.
   */
  long backgroundRemaining(boolean serviceGrant) {
    try {
      JSONObject share = protocol.share;
      if (share == null) return 0;
      JSONObject actor = share.getJSONObject("actor");
      key.same(actor);
      return background.remaining(leaseKey(share),
        serviceGrant ? Long.MAX_VALUE : share.getLong("expiresAt"),
        System.currentTimeMillis(), SystemClock.elapsedRealtime());
    } catch (Exception e) { return 0; }
  }

  void serviceStopped() {
    foreground = false;
    invalidate();
  }

  void recordOutcome(JSONObject expectedActor, JSONObject result) {
    // The diagnosticPersisted flag is written into the caller's result object. lastOutcome is
    // stored as a copy only if key.same passes for the expected actor.
    boolean persisted = false;
    try {
      outcomes.save(expectedActor, result, System.currentTimeMillis());
      persisted = true;
    } catch (Exception ignored) {}
    try {
      JSONObject diagnostic = result.optJSONObject("diagnostic");
      if (diagnostic != null) diagnostic.put("diagnosticPersisted", persisted);
      key.same(expectedActor);
      lastOutcome = new JSONObject(result.toString());
    } catch (Exception ignored) {}
  }

  void shutdown() {
    foreground = false;
    invalidate();
    // shutdownNow interrupts a running heartbeat, while automatic.shutdown lets an approval
    // already queued finish.
    heartbeat.shutdownNow();
    automatic.shutdown();
  }

  JSONObject diagnostics() throws Exception {
    JSONObject actor = key.actor();
    JSONArray saved = outcomes.read(actor);
    // key.same runs after the read, so saved results are returned only while the actor still
    // matches.
    key.same(actor);
    return new JSONObject().put("schema", 2)
      .put("lastResult", lastOutcome == null ? JSONObject.NULL :
        new JSONObject(lastOutcome.toString()))
      .put("savedResults", saved)
      .put("backgroundSharing", RemoteShareService.active(this))
      .put("backgroundRemainingMs", backgroundRemaining());
  }

  JSONObject action(String action, JSONObject body) throws Exception {
    if (action.equals("hostKeyStatus")) return key.status();
    // In production these registration actions are refused, because registration happens through
    // ensureProductionRegistration.
    if (api.production() && Arrays.asList("hostSessionRenew", "hostRegistrationPrepare",
        "hostRegistrationImport").contains(action))
      throw new Exception("Cihaz bağlantısı giriş yaptığında otomatik hazırlanır.");
    if (action.equals("hostSessionRenew")) {
      if (protocol.share != null || protocol.executing)
        throw new Exception("Once paylasimi kapat.");
      return key.renew(body.optBoolean("localApproved"));
    }
    if (action.equals("hostRegistrationPrepare"))
      return key.prepare(body.optBoolean("localApproved"));
    if (action.equals("hostRegistrationImport")) {
      if (protocol.share != null || protocol.executing)
        throw new Exception("Once telefon paylasimini kapat.");
      return key.enroll(body.getJSONObject("ticket"), body.optBoolean("localApproved"));
    }
    if (action.equals("open")) {
      // This first check runs before the possibly slow registration. The check under
      // synchronized(this) then claims opening atomically against concurrent opens.
      if (protocol.share != null || protocol.executing || opening)
        throw new Exception("Once mevcut paylasimi kapat.");
      if (api.production()) ensureProductionRegistration();
      else if (!key.status().optBoolean("ready"))
        throw new Exception("Once bu telefona paylasim yetkisi ver.");
      long ticket;
      synchronized (this) {
        if (opening || protocol.share != null || protocol.executing)
          throw new Exception("Paylasim hazirlaniyor veya zaten acik.");
        opening = true;
        ticket = openingGeneration.incrementAndGet();
        openingTicket = ticket;
      }
      // The ticket is checked after the service starts and again after the poll, so an invalidate
      // in between (a pause or a service stop) aborts the open. Any failure ends the share, and
      // opening is always cleared.
      try {
        RemoteShareService.start(app, this);
        requireOpening(ticket);
        foreground = true;
        poll(body.getString("localDeviceId"));
        requireOpening(ticket);
        JSONObject result = protocol.action(action, body);
        JSONObject created = protocol.share;
        HostProofs.require(RemoteShareService.active(this) && created != null);
        // The lease runs until ownerDelegationUntil, or until the share's expiresAt when that is
        // absent; cycle then moves it along with each renewed lease.
        background.begin(leaseKey(created),
          created.optLong("ownerDelegationUntil", created.getLong("expiresAt")),
          System.currentTimeMillis(), SystemClock.elapsedRealtime());
        HostProofs.require(backgroundRemaining() > 0);
        return result;
      } catch (Exception e) {
        invalidate();
        throw e;
      } finally {
        opening = false;
      }
    }
    if (action.equals("close")) {
      // The share is invalidated even when the protocol's close throws.
      try { return protocol.action(action, body); }
      finally { invalidate(); }
    }
    if (action.equals("extend")) {
      JSONObject result = protocol.action(action, body);
      JSONObject share = protocol.share;
      if (share != null && result.optBoolean("extended")) {
        JSONObject actor = share.getJSONObject("actor");
        // The lease is extended only for the share's own uid and only while a lease is active. The
        // new end is capped at 24 h from now: with now at 1,000,000 and a far later expiresAtMs,
        // the end becomes 87,400,000.
        if (actor.getString("uid").equals(result.optString("targetUid"))
            && background.active()) {
          long nowWall = System.currentTimeMillis();
          try {
            background.extend(leaseKey(share),
              Math.min(result.getLong("expiresAtMs"), nowWall + 86_400_000L),
              nowWall, SystemClock.elapsedRealtime());
          } catch (Exception ignored) {}
        }
      }
      return result;
    }
    if (action.equals("approve")) {
      // Same lock discipline as the automatic task, but it throws when busy instead of skipping.
      synchronized (app) {
        if (app.sending || app.localCompileBusy.get()
            || !app.remoteBuildLock.compareAndSet(false, true))
          throw new Exception("Telefonda baska bir islem suruyor.");
      }
      try {
        sentProgressSequence = 0;
        JSONObject actor = key.actor();
        JSONObject result = protocol.action(action, body);
        recordOutcome(actor, result);
        return result;
      } finally {
        hardwarePhase = false;
        app.remoteBuildLock.set(false);
      }
    }
    // With no share, the protocol is not asked and a closed status is returned.
    if (action.equals("hostStatus") && protocol.share == null)
      return new JSONObject().put("closed", true);
    if (action.equals("hostStatus")) {
      JSONObject status = protocol.action(action, body);
      if (lastOutcome != null)
        status.put("lastResult", new JSONObject(lastOutcome.toString()));
      return status;
    }
    // Every other action is passed to the protocol unchanged.
    return protocol.action(action, body);
  }
}
