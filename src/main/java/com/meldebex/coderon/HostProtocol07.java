/*
 * Runs the phone side of a remote board-sharing session: it opens a share for a locally connected
 * board, keeps its lease alive with signed sensor heartbeats, downloads and checks offered
 * compiled projects, and carries an accepted project through approval, claim, upload and result
 * reporting. Every server call goes through lifecycle, command or transport, which first confirm
 * that the captured actor and share are still current, sign a short-lived message, post it, and
 * then confirm again. The share JSON, the generation counter and the offers map are shared state:
 * invalidate bumps the generation, so objects captured earlier fail their next check. The fair
 * lock lane serialises mutating calls, and the flag executing allows only one upload at a time.
 */
package com.meldebex.coderon;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one share at a time. Most methods read the volatile share once into a local and pass that
 * same object on, because check compares it to the live field by reference.
 */
final class HostProtocol07 {
    /**
     * Everything outside the protocol goes through this interface: the clock, identity and
     * signing, server calls, capability flags, the connected board, the build target, the hardware
     * upload and progress delivery.
     */
    interface Environment {
        long now();
        JSONObject actor() throws Exception;
        JSONObject call(String method, String route, JSONObject body, JSONObject actor) throws Exception;
        String sign(JSONObject actor, String message) throws Exception;
        JSONObject capabilities() throws Exception;
        JSONObject device() throws Exception;
        JSONObject enrollment() throws Exception;
        /**
         * The Check argument lets the upload re-run the session and device checks while it waits
         * on the hardware.
         */
        JSONObject upload(byte[] binary, JSONObject verified, JSONObject target, JSONObject device, Check live) throws Exception;
        JSONObject target(JSONObject device) throws Exception;
        void progress(JSONObject event);
    }

    /**
     * Thrown checks used as callbacks; decide passes one that calls alive during the upload.
     */
    interface Check { void run() throws Exception; }

    /**
     * Server error codes that may be passed on as they are; any other code becomes remote_error in
     * TransportFailure.
     */
    static final String[] PUBLIC_CODES = {
            "authentication_required", "session_expired", "source_guard_expired", "source_session_mismatch",
            "approval_expired", "approval_invalid", "share_permission_revoked", "remote_expired",
            "state_conflict", "operation_consumed", "heartbeat_replay", "invalid_sequence",
            "invalid_sensors", "rate_limited", "remote_disabled", "bridge_not_connected",
            "bridge_session_required", "source_unavailable", "request_expired", "invalid_permit",
            "build_target_changed", "extension_limit", "upload_in_progress", "invalid_extension",
            "invitation_not_active", "invitation_not_found", "delegation_expired", "delegation_disabled",
            "board_offline", "invalid_lifecycle", "not_found"
    };

    /**
     * Carries an HTTP status and a server code. receive and diagnostic read the status, and extend
     * rethrows the code as a message prefix.
     */
    static final class TransportFailure extends Exception {
        final int status;
        final String code;
        TransportFailure(int status, String code) {
            super("Telefon sunucu yaniti dogrulanamadi.");
            this.status = status;
            // Any code outside PUBLIC_CODES, null included, is stored as remote_error, so callers
            // only ever see a listed code or that one value.
            this.code = Arrays.asList(PUBLIC_CODES).contains(code) ? code : "remote_error";
        }
    }
    final Environment env;
    /**
     * Per-actor record of request phases; attempted lets offer listings drop requests that were
     * already acted on.
     */
    final HostIntentLedger ledger;
    /**
     * Fair and reentrant, so open, heartbeat and decide can hold it and still call lifecycle or
     * command, which lock it again.
     */
    final ReentrantLock lane = new ReentrantLock(true);
    /**
     * Known offers keyed by requestId, built by publicOffers and updated through publishReceive
     * and decide.
     */
    final Map<String, JSONObject> offers = new ConcurrentHashMap<>();
    /**
     * Request ids whose download has already been started in this share, so pending tries each one
     * at most once.
     */
    final Set<String> receiveAttempted = Collections.newSetFromMap(new ConcurrentHashMap<>());
    volatile JSONObject share;
    /**
     * Raised by open and invalidate; a share object records the generation it was built with, and
     * check rejects it once the two differ.
     */
    volatile long generation;
    /**
     * True only while decide runs an approval or upload; it blocks a second decide, a new open and
     * extend.
     */
    volatile boolean executing;
    volatile String chosen;
    /**
     * sha256 of the offer being executed; publishProgress signs progress against it.
     */
    volatile String executionDigest;
    volatile String expectedProfile;
    /**
     * After a verified delegated upload, reconnectUntil and suspendedUntil mark the windows in
     * which the board may be away; while suspendedUntil is ahead of now, heartbeat and pending use
     * reconnectLease instead of device checks.
     */
    volatile long reconnectUntil;
    volatile long suspendedUntil;
    volatile long lastBeat;
    /**
     * lastSample, seq and progressSequence are not volatile. seq and lastSample change in
     * heartbeat under lane; progressSequence changes in progress.
     */
    long lastSample;
    int seq;
    long progressSequence;
    /**
     * Last progress event sent, kept so that hostStatus can report it.
     */
    volatile JSONObject progressEvent;

    HostProtocol07(Environment env, HostIntentLedger ledger) {
        this.env = env;
        this.ledger = ledger;
    }

    /**
     * Deep copy by serialising and re-parsing, so later edits to either side stay apart. Non-JSON
     * values such as the AtomicLong in expiresAt come back as plain numbers.
     */
    static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Drops the share and every piece of per-share state. Because generation goes up, a caller
     * still holding the old share object fails check on its next step.
     */
    synchronized void invalidate() {
        generation++;
        share = null;
        offers.clear();
        receiveAttempted.clear();
        lastBeat = 0;
        lastSample = 0;
        seq = 0;
        reconnectUntil = 0;
        suspendedUntil = 0;
        expectedProfile = null;
        progressEvent = null;
    }

    JSONObject capture() throws Exception {
        return env.actor();
    }

    /**
     * Session check: the stored actor's uid and sid must match the live actor, the share must be
     * the very object now in the field, and its generation must still be current.
     */
    void check(JSONObject actor, JSONObject current) throws Exception {
        JSONObject live = env.actor();
        HostProofs.require(actor.getString("uid").equals(live.getString("uid")) && actor.getString("sid").equals(live.getString("sid")) && share == current && current.getLong("generation") == generation);
    }

    /**
     * Adds device checks to check: the lease is unexpired, and the board is connected, not a demo,
     * and has the same id, model and connection as when the share was opened.
     */
    void alive(JSONObject actor, JSONObject current, boolean freshDevice) throws Exception {
        check(actor, current);
        JSONObject device = env.device();
        HostProofs.require(current.getLong("expiresAt") > env.now() && device != null && device.optBoolean("connected")
                && !device.optBoolean("demo") && current.getString("localId").equals(device.optString("id"))
                && current.getString("model").equals(device.optString("model"))
                && current.getString("connection").equals(device.optString("connection")));
        // With freshDevice the device reading must be between 0 and 10 000 ms old; a reading
        // stamped in the future gives a negative age and fails.
        if (freshDevice) HostProofs.require(env.now() - device.optLong("at") >= 0 && env.now() - device.optLong("at") <= 10_000);
    }

    /**
     * Checks before and after the network call, so a response that arrives after the share was
     * closed or replaced is never returned.
     */
    JSONObject transport(String method, String route, JSONObject body, JSONObject actor, JSONObject current, boolean freshDevice) throws Exception {
        if (freshDevice) alive(actor, current, false);
        else check(actor, current);
        JSONObject result = env.call(method, route, body, actor);
        check(actor, current);
        return result;
    }

    /**
     * Every listed capability must be true, and automaticMutationRetry must be exactly false; if
     * it is missing, opt gives null and the check fails.
     */
    void normal() throws Exception {
        JSONObject capabilities = env.capabilities();
        HostProofs.require(capabilities.optBoolean("normalReady") && capabilities.optBoolean("enabled")
                && capabilities.optBoolean("mutationsReady")
                && capabilities.optBoolean("senderCompiledUpload")
                && capabilities.optBoolean("localApprovalRequired")
                && capabilities.optBoolean("atomicClaimRequired")
                && capabilities.optBoolean("uploadingPermitRequired")
                && Boolean.FALSE.equals(capabilities.opt("automaticMutationRetry")));
    }

    /**
     * Signs and posts one share-level operation. Owner-side kinds (reconnect, members, close,
     * revoke, and permission changes that remove upload rights) need only a valid session and
     * unexpired lease; every other kind also needs the board present.
     */
    JSONObject lifecycle(String kind, JSONObject actor, JSONObject current, JSONObject proof, JSONObject body, String route) throws Exception {
        lane.lockInterruptibly();
        try {
            boolean owner = Arrays.asList("reconnect", "members", "close", "revoke").contains(kind)
                    || (kind.equals("permission") && !body.optBoolean("canRequestUpload"));
            if (owner) {
                check(actor, current);
                HostProofs.require(current.getLong("expiresAt") > env.now());
            } else {
                alive(actor, current, false);
            }
            // The signed message and the posted body share one operationId and a 10 000 ms window;
            // issued at 5 000 gives expiresAtMs 15 000, and the post only goes out if now is still
            // below 15 000 after signing.
            long issued = env.now();
            String operation = UUID.randomUUID().toString();
            long expires = issued + 10_000;
            String message = HostProofs.lifecycle(kind, current, actor, proof, operation, issued);
            String signature = env.sign(actor, message);
            // Signing can take time, so the same session or device checks run again before
            // anything is sent.
            if (owner) check(actor, current);
            else alive(actor, current, false);
            HostProofs.require(env.now() < expires);
            JSONObject value = new JSONObject()
                    .put("stateId", current.getString("stateId"))
                    .put("operationId", operation)
                    .put("connectionEpoch", current.getString("connectionEpoch"))
                    .put("signature", signature).put("issuedAtMs", issued).put("expiresAtMs", expires);
            // Caller fields are merged in after the fixed envelope fields; a body key with the
            // same name replaces the envelope value.
            for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                String key = keys.next();
                value.put(key, body.get(key));
            }
            // Non-owner kinds pass freshDevice true, which makes transport check device presence
            // (without the age limit) before the call.
            return transport("POST", route, value, actor, current, !owner);
        } finally {
            lane.unlock();
        }
    }

    /**
     * Creates a new share for the connected board and registers it with the server. The share is
     * installed in the field before the server call so the shared checks pass, and any failure
     * afterwards calls invalidate, which removes it again.
     */
    JSONObject open(JSONObject requested) throws Exception {
        lane.lockInterruptibly();
        try {
            if (share != null || executing) throw new Exception("Once mevcut paylasimi kapat.");
            normal();
            JSONObject actor = capture();
            JSONObject enrollment = env.enrollment();
            JSONObject device = env.device();
            // The requested owner must be the signed-in uid, and the board must be the requested
            // local device, connected, not a demo, read within the last 10 s and with a connection
            // value.
            HostProofs.require(actor.getString("uid").equals(requested.optString("owner"))
                    && device != null && device.optBoolean("connected") && !device.optBoolean("demo")
                    && device.optString("id").equals(requested.optString("localDeviceId"))
                    && env.now() - device.optLong("at") >= 0 && env.now() - device.optLong("at") <= 10_000
                    && device.optString("connection").length() > 0);
            // The board's build target is normalised through CompiledPackage.target and must name
            // the same model as the board.
            JSONObject target = CompiledPackage.target(env.target(device));
            HostProofs.require(target.getString("model").equals(device.getString("model")));
            // The label falls back to the board model and must be 1 to 80 characters.
            String label = requested.getJSONObject("device").optString("label", device.getString("model"));
            HostProofs.require(label.length() > 0 && label.length() <= 80);
            JSONObject value = new JSONObject()
                    .put("stateId", UUID.randomUUID().toString()).put("shareId", UUID.randomUUID().toString())
                    .put("connectionEpoch", UUID.randomUUID().toString())
                    .put("bridgeId", HostProofs.uuid(enrollment.getString("bridgeId"))).put("enrollmentStateId", HostProofs.uuid(enrollment.getString("stateId")))
                    .put("localId", device.getString("id")).put("model", device.getString("model")).put("connection", device.getString("connection"))
                    .put("originalProfile", device.getJSONObject("info").getString("profile"))
                    .put("target", target).put("actor", actor).put("delegatedAccess", env.capabilities().optBoolean("delegatedAccess"))
                    .put("generation", ++generation).put("expiresAt", new AtomicLong(env.now() + 60_000));
            offers.clear();
            receiveAttempted.clear();
            share = value;
            lastBeat = 0;
            lastSample = 0;
            seq = 0;
            JSONObject body = new JSONObject()
                    .put("enrollmentStateId", value.getString("enrollmentStateId"))
                    .put("connectionEpoch", value.getString("connectionEpoch")).put("model", value.getString("model")).put("label", label).put("buildTarget", target);
            // Optional owner delegation: delegated access must be enabled, a safe state confirmed,
            // and the length exactly 15 min, 1 h or 24 h.
            if (requested.has("delegationDurationMs")) {
                long duration = requested.getLong("delegationDurationMs");
                HostProofs.require(env.capabilities().optBoolean("delegatedAccess")
                        && requested.optBoolean("safeStateConfirmed")
                        && Arrays.asList(900_000L, 3_600_000L, 86_400_000L).contains(duration));
                value.put("ownerDelegationUntil", env.now() + duration);
                body.put("ownerDelegationExpiresAtMs", value.getLong("ownerDelegationUntil"))
                        .put("safeState", true);
            }
            // The signed proof is body without shareId, while the posted body is a copy that also
            // carries shareId.
            JSONObject route = copy(body).put("shareId", value.getString("shareId"));
            try {
                JSONObject result = lifecycle("open", actor, value, body, route, "/remote/shares");
                // The server must echo the shareId and return a lease within the next 60 s; if a
                // delegation was asked for, it must echo the same end time.
                lease(result, value);
                if (value.has("ownerDelegationUntil")) HostProofs.require(result.optLong("ownerDelegationExpiresAtMs") == value.getLong("ownerDelegationUntil"));
                // Ends by requiring a device reading at most 10 s old, so the share is only handed
                // out while the board is still fresh.
                alive(actor, value, true);
            } catch(Exception e) { invalidate(); throw e; }
            return publicLease(value);
        } finally { lane.unlock(); }
    }

    /**
     * A missing expiresAtMs reads as -1 and fails. With now 1 000, only values from 1 001 up to 61
     * 000 are accepted, and the accepted value is written straight into the share's AtomicLong.
     */
    void lease(JSONObject body, JSONObject value) throws Exception {
        long expires = body.optLong("expiresAtMs", -1);
        HostProofs.require(value.getString("shareId").equals(body.optString("sessionId")) && expires > env.now()
                && expires <= env.now() + 60_000);
        ((AtomicLong) value.get("expiresAt")).set(expires);
    }

    /**
     * connectionState is connected unless suspended; while suspended it is reconnecting inside the
     * reconnect window and offline after it.
     */
    JSONObject publicLease(JSONObject value) throws Exception {
        return new JSONObject().put("sessionId", value.getString("shareId")).put("expiresAt", value.getLong("expiresAt"))
                .put("connectionState", suspendedUntil > env.now() ? (reconnectUntil > env.now() ? "reconnecting" : "offline") : "connected")
                .put("reconnectUntilMs", reconnectUntil)
                .put("delegationExpiresAtMs", value.optLong("ownerDelegationUntil"));
    }

    /**
     * Sends one signed sensor heartbeat and renews the lease. While the share is suspended it
     * defers to reconnectLease, and a second call within 15 s only returns the current lease
     * marked skipped.
     */
    JSONObject heartbeat() throws Exception {
        lane.lockInterruptibly();
        try {
        JSONObject value = share;
        if (value == null) throw new Exception("Bu telefonda paylasim acik degil.");
        JSONObject actor = value.getJSONObject("actor");
        if (suspendedUntil > env.now()) return reconnectLease();
        alive(actor, value, true);
        if (lastBeat > 0 && env.now() - lastBeat < 15_000) return publicLease(value).put("skipped", true);
        JSONObject device = env.device();
        JSONObject sample = device.getJSONObject("sample");
        JSONObject output = new JSONObject();
        long sampleAt = device.getLong("at");
        // Each heartbeat needs a newer device reading than the one last sent.
        HostProofs.require(sampleAt > lastSample);
        // adc, min and max must be finite numbers from 0 to 4095, and mask a whole number from -1
        // to 15; 3.5 or 16 as mask fails, and so does any string.
        for (String key : new String[]{"adc", "min", "max", "mask"}) {
            Object raw = sample.get(key);
            HostProofs.require(raw instanceof Number);
            double numeric = ((Number) raw).doubleValue();
            HostProofs.require(Double.isFinite(numeric)
                    && (key.equals("mask") ? numeric == Math.rint(numeric) && numeric >= -1 && numeric <= 15
                    : numeric >= 0 && numeric <= 4095));
            output.put(key, raw);
        }
        // seq goes up before the call and lastSample is stored before the server answers, so a
        // failed heartbeat still uses up that sequence number and sample.
        JSONObject body = new JSONObject().put("seq", ++seq).put("sensors", output);
        JSONObject proof = copy(body).put("connectionEpoch", value.getString("connectionEpoch"));
        lastSample = sampleAt;
        JSONObject result = lifecycle("heartbeat", actor, value, proof, body, "/remote/shares/" + value.getString("shareId") + "/heartbeat");
        lease(result, value);
        lastBeat = env.now();
        // Offers in the heartbeat reply are filtered and merged through publicOffers.
        return publicLease(value).put("offers", publicOffers(result.optJSONArray("offers"), value));
        } finally {
            lane.unlock();
        }
    }

    /**
     * Builds the outward view of an offer, leaving out the downloaded envelope and senderSid.
     */
    JSONObject publicOffer(JSONObject offer) throws Exception {
        JSONObject visible = new JSONObject();
        for (Iterator<String> keys = offer.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.equals("envelope") || key.equals("senderSid")) continue;
            visible.put(key, offer.get(key));
        }
        return copy(visible);
    }

    /**
     * Looks only at the first four entries from the server. Entries that expire outside (now, now
     * + 120 s] or are already recorded in the ledger are skipped; any other entry must have a
     * 64-character lowercase hex sha256 and a byteSize from 1 to 8 000 000.
     */
    synchronized JSONArray publicOffers(JSONArray source, JSONObject value) throws Exception {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int index = 0; index < Math.min(4, source.length()); index++) {
            JSONObject proof = source.getJSONObject(index);
            String request = HostProofs.uuid(proof.optString("requestId"));
            long expires = proof.optLong("expiresAtMs");
            if (expires <= env.now() || expires > env.now() + 120_000 || ledger.attempted(value.getJSONObject("actor"), request)) continue;
            HostProofs.require(proof.optString("sha256").matches("[a-f0-9]{64}") && proof.optInt("byteSize") >= 1 && proof.optInt("byteSize") <= 8_000_000);
            JSONObject offer = new JSONObject()
                    .put("requestId", request).put("sessionId", value.getString("shareId"))
                    .put("owner", value.getJSONObject("actor").getString("uid")).put("expiresAt", expires)
                    .put("sha256", proof.getString("sha256")).put("byteSize", proof.getInt("byteSize"))
                    .put("model", value.getString("model")).put("delegatedUntilMs", proof.optLong("delegatedUntilMs"))
                    .put("senderUid", proof.optString("senderUid")).put("senderSid", proof.optString("senderSid"));
            JSONObject current = offers.get(request);
            // A new request id, or one whose hash or size changed, starts again as unverified and
            // receiving. Otherwise the stored entry, with any download already done, is kept and
            // only the delegation end and sender fields are updated, falling back to the stored
            // values.
            if (current == null || !current.getString("sha256").equals(offer.getString("sha256")) || current.getInt("byteSize") != offer.getInt("byteSize")) {
                offer.put("receiverVerified", false).put("projectStatus", "receiving");
            } else {
                offer = copy(current).put("delegatedUntilMs", proof.optLong("delegatedUntilMs", current.optLong("delegatedUntilMs")))
                        .put("senderUid", proof.optString("senderUid", current.optString("senderUid")))
                        .put("senderSid", proof.optString("senderSid", current.optString("senderSid")));
            }
            offers.put(request, offer);
            result.put(publicOffer(offer));
        }
        return result;
    }

    /**
     * Lists offers and starts downloads for new ones. This method does not take lane itself; its
     * server calls lock it through lifecycle.
     */
    JSONObject pending() throws Exception {
        JSONObject value = share;
        if (value == null) throw new Exception("Paylasim kapali.");
        JSONObject actor = value.getJSONObject("actor");
        // While suspended, no server call is made and the offer list is empty.
        if (suspendedUntil > env.now()) return publicLease(value).put("offers", new JSONArray());
        alive(actor, value, false);
        JSONObject activeResponse = lifecycle("pending", actor, value, new JSONObject()
                .put("connectionEpoch", value.getString("connectionEpoch")), new JSONObject(), "/remote/shares/" + value.getString("shareId") + "/pending");
        JSONArray active = publicOffers(activeResponse.optJSONArray("offers"), value);
        for (int index = 0; index < active.length(); index++) {
            String request = active.getJSONObject(index).getString("requestId");
            JSONObject offer = offers.get(request);
            // Skips offers that are already verified, and, through Set.add returning false, any
            // request already attempted in this share.
            if (offer == null || offer.optBoolean("receiverVerified") || !receiveAttempted.add(offer.getString("requestId"))) continue;
            try { receive(actor, value, offer); }
            catch(Exception e) { publishReceive(actor, value, offer, new JSONObject().put("projectStatus", "error").put("receiveDiagnostic", diagnostic("receive", "project", e))); }
        }
        check(actor, value);
        JSONArray visible = new JSONArray();
        // Rebuilds the list from the whole map, so offers from earlier calls stay visible until
        // they expire, belong to another share or owner, or are recorded in the ledger.
        for (JSONObject offer : offers.values()) {
            if (offer.getLong("expiresAt") <= env.now() || !value.getString("shareId").equals(offer.optString("sessionId"))
                    || !actor.getString("uid").equals(offer.optString("owner")) || ledger.attempted(actor, offer.getString("requestId"))) continue;
            visible.put(publicOffer(offer));
        }
        return publicLease(value).put("offers", visible);
    }

    /**
     * Downloads a project in 262 144-byte parts and checks the whole result against the offer
     * before storing it.
     */
    void receive(JSONObject actor, JSONObject value, JSONObject offer) throws Exception {
        int size = offer.getInt("byteSize");
        // Ceiling division: 600 000 bytes gives (600 000 + 262 143) / 262 144 = 3 parts, the last
        // of 600 000 - 524 288 = 75 712 bytes.
        int parts = (size + 262_144 - 1) / 262_144;
        byte[] binary = new byte[size];
        String request = offer.getString("requestId");
        // A single retry on 503 is allowed for the whole transfer, not per part.
        int attempt = 0;
        for (int part = 0; part < parts; part++) while (true) {
            alive(actor, value, false);
            HostProofs.require(offer.getLong("expiresAt") > env.now());
            JSONObject proof = new JSONObject().put("connectionEpoch", value.getString("connectionEpoch")).put("requestId", request).put("part", part);
            JSONObject body = new JSONObject().put("part", part);
            String route = "/remote/shares/" + value.getString("shareId") + "/requests/" + request + "/project";
            JSONObject packet;
            try {
                // On a 503, continue repeats the same part without moving part forward.
                packet = lifecycle("project", actor, value, proof, body, route);
            } catch(TransportFailure error) {
                if (error.status != 503 || attempt >= 1) throw error;
                attempt++;
                continue;
            }
            // Each reply must name this part, the same part count, the offer's hash and base64
            // encoding.
            HostProofs.require(packet.optInt("part", -1) == part && packet.optInt("chunkCount", -1) == parts
                    && offer.getString("sha256").equals(packet.optString("sha256")) && "base64".equals(packet.optString("encoding")));
            String encoded = packet.getString("payload");
            // Only padded standard base64 with no line breaks is accepted, and re-encoding the
            // decoded bytes must give the same text, so each payload has exactly one accepted
            // encoding.
            HostProofs.require(encoded.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?"));
            byte[] chunk = Base64.decode(encoded, Base64.DEFAULT);
            // Every part but the last must be a full 262 144 bytes, and the last must fill exactly
            // what is left of size.
            HostProofs.require(Base64.encodeToString(chunk, Base64.NO_WRAP).equals(encoded) && chunk.length == Math.min(262_144, size - part * 262_144));
            System.arraycopy(chunk, 0, binary, part * 262_144, chunk.length);
            break;
        }
        // The joined bytes must hash to the offered sha256, and must parse as JSON whose
        // CompiledPackage.wire form is byte-for-byte the downloaded text.
        HostProofs.require(HostProofs.hash(binary).equals(offer.getString("sha256")));
        JSONObject envelope = new JSONObject(new String(binary, StandardCharsets.UTF_8));
        HostProofs.require(CompiledPackage.wire(envelope).equals(new String(binary, StandardCharsets.UTF_8)));
        // Checks the envelope against the share's build target; the session, device and offer
        // expiry are checked again before the result is stored.
        CompiledPackage.Received received = CompiledPackage.receive(envelope, value.getJSONObject("target"));
        alive(actor, value, false);
        HostProofs.require(offer.getLong("expiresAt") > env.now());
        publishReceive(actor, value, offer, new JSONObject().put("envelope", envelope).put("snapshot", received.source)
                .put("compiledInfo", CompiledPackage.info(envelope)).put("receiverVerified", true).put("projectStatus", "ready"));
    }

    /**
     * Merges an update into the stored offer only if the entry still exists and still matches the
     * captured share, owner, hash, size and model; otherwise the update is dropped without error.
     */
    synchronized void publishReceive(JSONObject actor, JSONObject value, JSONObject captured, JSONObject update) throws Exception {
        check(actor, value);
        String request = captured.getString("requestId");
        JSONObject current = offers.get(request);
        if (current == null) return;
        if (!(value.getString("shareId").equals(current.optString("sessionId")) && actor.getString("uid").equals(current.optString("owner"))
                && captured.getString("sha256").equals(current.optString("sha256")) && captured.getInt("byteSize") == current.optInt("byteSize")
                && captured.getString("model").equals(current.optString("model")))) return;
        // The update is applied to a copy that then replaces the entry, so offer objects handed
        // out earlier do not change.
        JSONObject next = copy(current);
        for (Iterator<String> keys = update.keys(); keys.hasNext();) {
            String key = keys.next();
            next.put(key, update.get(key));
        }
        offers.put(request, next);
    }

    /**
     * Handles invite, permission and revoke. Revoking, or taking away upload permission, needs
     * only a valid session; granting needs the board present as well.
     */
    JSONObject invite(String kind, JSONObject body) throws Exception {
        JSONObject value = share;
        if (value == null) throw new Exception("Paylasim kapali.");
        JSONObject actor = value.getJSONObject("actor");
        if (kind.equals("revoke") || (kind.equals("permission") && !body.optBoolean("canRequestUpload"))) check(actor, value);
        else alive(actor, value, false);
        String target = HostProofs.uuid(body.optString("targetUid"));
        JSONObject input = new JSONObject().put("targetUid", target);
        if (kind.equals("invite")) {
            // Invitations must expire later than now and no more than 24 h ahead, and
            // canRequestUpload must be a real boolean, not a string or number.
            long expires = body.optLong("invitationExpiresAtMs");
            HostProofs.require(expires > env.now() && expires <= env.now() + 86_400_000L && body.opt("canRequestUpload") instanceof Boolean);
            input.put("invitationExpiresAtMs", expires).put("canRequestUpload", body.getBoolean("canRequestUpload"));
        }
        if (kind.equals("permission")) {
            HostProofs.require(body.opt("canRequestUpload") instanceof Boolean);
            input.put("canRequestUpload", body.getBoolean("canRequestUpload"));
        }
        // A delegated upload mode needs server support, a confirmed safe state, and the exact
        // value delegated.
        if (body.has("uploadMode")) {
            HostProofs.require(env.capabilities().optBoolean("delegatedAccess") && body.optBoolean("safeStateConfirmed")
                    && "delegated".equals(body.optString("uploadMode")));
            input.put("uploadMode", "delegated").put("safeState", true);
        }
        JSONObject proof = copy(input).put("connectionEpoch", value.getString("connectionEpoch"));
        // invite posts to invitations, permission to permissions, and every other kind to revoke.
        String suffix = kind.equals("invite") ? "invitations" : kind.equals("permission") ? "permissions" : "revoke";
        return lifecycle(kind, actor, value, proof, input, "/remote/shares/" + value.getString("shareId") + "/" + suffix);
    }

    /**
     * Extends a member's time. Delegated access must be on for this share, and the call is refused
     * during an upload or while the board is in its reconnect window.
     */
    JSONObject extend(JSONObject body) throws Exception {
        JSONObject value = share;
        if (value == null) throw new Exception("Paylasim kapali.");
        JSONObject actor = value.getJSONObject("actor");
        if (!value.optBoolean("delegatedAccess")) throw new Exception("delegation_disabled: Sure uzatma bu sunucuda kapali.");
        if (executing) throw new Exception("upload_in_progress: Bir yukleme surerken sure uzatilamaz. Yukleme bitince tekrar dene.");
        if (retainingConnection()) throw new Exception("board_offline: Kart yeniden baglanirken sure uzatilamaz.");
        alive(actor, value, false);
        String target = HostProofs.uuid(body.optString("targetUid"));
        long duration = body.optLong("extendMs");
        // Despite the variable name, the value is in milliseconds: only 15 min (900 000) or 60 min
        // (3 600 000) are accepted.
        HostProofs.require(duration == 900_000 || duration == 3_600_000);
        JSONObject input = new JSONObject().put("targetUid", target).put("extendMs", duration);
        JSONObject proof = copy(input).put("connectionEpoch", value.getString("connectionEpoch"));
        JSONObject result;
        try {
            result = lifecycle("extend", actor, value, proof, input, "/remote/shares/" + value.getString("shareId") + "/extend");
        } catch(TransportFailure e) { throw new Exception(e.code + ": Sure uzatilamadi."); }
        HostProofs.require(result.optBoolean("extended") && target.equals(result.optString("targetUid"))
                && result.optLong("expiresAtMs") > env.now());
        long expires = result.getLong("expiresAtMs");
        // When the owner extends their own delegation, the stored end only ever moves later.
        if (target.equals(actor.getString("uid")) && value.has("ownerDelegationUntil") && expires > value.getLong("ownerDelegationUntil"))
            value.put("ownerDelegationUntil", expires);
        return new JSONObject().put("extended", true).put("targetUid", target)
                .put("expiresAtMs", expires).put("limitAtMs", result.optLong("limitAtMs"));
    }

    /**
     * Closing with no share succeeds at once. With a share, the local state is dropped in finally
     * even if the server call fails.
     */
    JSONObject close() throws Exception {
        JSONObject value = share;
        if (value == null) return new JSONObject().put("closed", true);
        try {
            return lifecycle("close", value.getJSONObject("actor"), value, new JSONObject().put("connectionEpoch", value.getString("connectionEpoch")),
                    new JSONObject(), "/remote/shares/" + value.getString("shareId") + "/close");
        } finally {
            invalidate();
        }
    }

    /**
     * Signs and posts a per-request step (reject, delegated-claim, compiling, uploading, verified,
     * progress). The ledger records the step and its operationId before the post goes out.
     */
    JSONObject command(String kind, JSONObject actor, JSONObject value, JSONObject offer, String permit) throws Exception {
        lane.lockInterruptibly();
        try {
        check(actor, value);
        // verified and unknown skip the device check; every other kind needs the board present.
        if (!kind.equals("verified") && !kind.equals("unknown")) alive(actor, value, false);
        normal();
        String request = offer.getString("requestId");
        String operationId = UUID.randomUUID().toString();
        long issued = env.now();
        long expires = issued + 10_000;
        JSONObject body = new JSONObject().put("stateId", value.getString("stateId")).put("operationId", operationId)
                .put("issuedAtMs", issued).put("expiresAtMs", expires);
        String message = HostProofs.command(kind, value, actor, request, offer.getString("sha256"), operationId, permit, issued);
        body.put("signature", env.sign(actor, message));
        if (permit != null) body.put("permit", permit);
        if (kind.equals("uploading")) body.put("safeState", true);
        ledger.phase(actor, request, kind, operationId);
        check(actor, value);
        // The post is only sent within the 10 s signing window and while the share lease is still
        // valid.
        HostProofs.require(env.now() < expires && value.getLong("expiresAt") > env.now());
        return transport("POST", "/remote/shares/" + value.getString("shareId") + "/requests/" + request + "/"
                + kind, body, actor, value, false);
        } finally { lane.unlock(); }
    }

    /**
     * Emits numbered progress for the request being executed; progressSequence starts again at 0
     * in decide, so the first event carries 1. Failures are swallowed.
     */
    void progress(String phase, Integer percent) {
        String request = chosen;
        if (request == null) return;
        try {
            JSONObject event = new JSONObject().put("requestId", request).put("sequence", ++progressSequence)
                    .put("phase", phase).put("percent", percent == null ? JSONObject.NULL : percent);
            progressEvent = copy(event);
            env.progress(event);
        } catch(Exception ignored) {}
    }

    JSONObject decide(boolean accepted, JSONObject body) throws Exception {
        return decide(accepted, body, false);
    }

    /**
     * Runs the local decision on an offer. Rejection posts a signed reject. Acceptance then goes
     * heartbeat, approval challenge or delegated claim, compiling, uploading, hardware upload, and
     * verified report.
     */
    JSONObject decide(boolean accepted, JSONObject body, boolean autoApprove) throws Exception {
        JSONObject value = share;
        if (value == null) throw new Exception("Paylasim kapali.");
        JSONObject actor = value.getJSONObject("actor");
        alive(actor, value, true);
        HostProofs.require(actor.getString("uid").equals(body.optString("owner")) && value.getString("shareId").equals(body.optString("sessionId")));
        String request = HostProofs.uuid(body.optString("requestId"));
        JSONObject offer = offers.get(request);
        // Accepting needs the download verified; rejecting does not. Both need a live offer of
        // this share and owner whose hash matches the request.
        HostProofs.require(offer != null && value.getString("shareId").equals(offer.optString("sessionId"))
                && actor.getString("uid").equals(offer.optString("owner")) && (!accepted || offer.optBoolean("receiverVerified"))
                && offer.getLong("expiresAt") > env.now() && offer.getString("sha256").equals(body.optString("sha256")));
        // Setting executing under the monitor lets only one decide pass at a time; the finally
        // block at the end clears it.
        synchronized (this) {
            if (executing) throw new Exception("Bir yukleme suruyor.");
            executing = true;
            progressEvent = null;
            chosen = request;
            executionDigest = offer.getString("sha256");
            progressSequence = 0;
        }
        // stage and step record how far the run got, so the failure diagnostic can say where it
        // stopped.
        String stage = "claim";
        String step = "local_review";
        boolean localVerified = false;
        try {
            normal();
            CompiledPackage.Received received = accepted ? CompiledPackage.receive(offer.getJSONObject("envelope"), value.getJSONObject("target")) : null;
            if (autoApprove) HostProofs.require(env.capabilities().optBoolean("delegatedAccess")
                    && offer.optLong("delegatedUntilMs") > env.now() && offer.optBoolean("receiverVerified"));
            // Manual approval needs the caller to confirm review, safe state and approval, and to
            // echo the binary hash and canonical source produced by CompiledPackage.receive.
            if (accepted && !autoApprove) HostProofs.require(body.optBoolean("localApproved") && body.optBoolean("safeStateConfirmed")
                    && body.optBoolean("compiledReviewed") && received.sha256.equals(body.optString("binarySha256"))
                    && CompiledPackage.wire(received.source).equals(body.optString("canonical")));
            ledger.begin(actor, request, new JSONObject().put("stateId", value.getString("stateId"))
                    .put("shareId", value.getString("shareId"))
                    .put("connectionEpoch", value.getString("connectionEpoch"))
                    .put("sha256", offer.getString("sha256")).put("phase", "review"));
            // The offer leaves the map before any server step, so later listings do not show it
            // again.
            offers.remove(request);
            if (!accepted) {
                JSONObject rejected = command("reject", actor, value, offer, null);
                HostProofs.require("rejected".equals(rejected.optString("status")));
                ledger.phase(actor, request, "rejected", "");
                return new JSONObject().put("requestId", request).put("status", "rejected");
            }
            step = "pre_upload_heartbeat";
            progress("preparing", null);
            // A heartbeat right before the claim renews the lease and proves the board still
            // answers.
            heartbeat();
            JSONObject claim;
            if (autoApprove) {
                step = "post_transport";
                claim = command("delegated-claim", actor, value, offer, null);
            } else {
            // Manual approval holds lane across the challenge and the claim, so no other mutating
            // call gets in between.
            lane.lockInterruptibly();
            try {
            alive(actor, value, true);
            long issued = env.now();
            String operationId = UUID.randomUUID().toString();
            step = "post_transport";
            ledger.phase(actor, request, "approval-challenge", operationId);
            JSONObject challengeRoot = transport("POST", "/remote/shares/" + value.getString("shareId") + "/requests/" + request + "/approval-challenge",
                    new JSONObject().put("stateId", value.getString("stateId")).put("operationId", operationId), actor, value, true);
            JSONObject challenge = challengeRoot.getJSONObject("challenge");
            // The challenge must name this bridge, user, session, share, request, hash and epoch.
            // It may be issued up to 1 s ahead of the local clock and must last at most 15 s; with
            // issuedAtMs 10 000 the expiry must be above now and at most 25 000.
            HostProofs.require(challenge.getString("bridgeId").equals(value.getString("bridgeId"))
                    && challenge.getString("uid").equals(actor.getString("uid"))
                    && challenge.getString("sid").equals(actor.getString("sid"))
                    && challenge.getString("shareId").equals(value.getString("shareId"))
                    && challenge.getString("requestId").equals(request)
                    && challenge.getString("sha256").equals(offer.getString("sha256"))
                    && challenge.getString("connectionEpoch").equals(value.getString("connectionEpoch"))
                    && challenge.getLong("issuedAtMs") <= env.now() + 1_000 && challenge.getLong("expiresAtMs") > env.now()
                    && challenge.getLong("expiresAtMs") <= challenge.getLong("issuedAtMs") + 15_000
                    && HostProofs.approval(challenge).equals(challengeRoot.optString("message"))
                    && "ECDSA-P256-SHA256".equals(challengeRoot.optString("algorithm"))
                    && "base64url-raw-r-s".equals(challengeRoot.optString("signatureEncoding")));
            // The approval message is rebuilt locally from the checked challenge and signed; the
            // text the server sent is only compared, never signed as given.
            String signature = env.sign(actor, HostProofs.approval(challenge));
            String claimOperation = UUID.randomUUID().toString();
            ledger.phase(actor, request, "claim", claimOperation);
            alive(actor, value, true);
            HostProofs.require(env.now() < challenge.getLong("expiresAtMs"));
            JSONObject claimRequest = new JSONObject().put("stateId", value.getString("stateId")).put("operationId", claimOperation)
                    .put("challengeId", challenge.getString("id")).put("signature", signature).put("safeState", true);
            claim = transport("POST", "/remote/shares/" + value.getString("shareId") + "/requests/" + request + "/claim",
                    claimRequest, actor, value, true);
            } finally {
                lane.unlock();
            }
            }
            step = "post_transport";
            // The permit must be 64 lowercase hex characters, and the claim must expire within the
            // next 15 s.
            HostProofs.require(claim.optBoolean("claimed") && claim.optString("permit").matches("[a-f0-9]{64}")
                    && claim.optLong("claimExpiresAtMs") > env.now() && claim.optLong("claimExpiresAtMs") <= env.now() + 15_000);
            String permit = claim.getString("permit");
            stage = "compiling_ack";
            step = "post_transport";
            HostProofs.require("compiling".equals(command("compiling", actor, value, offer, permit).optString("status")));
            alive(actor, value, true);
            stage = "uploading";
            step = "post_transport";
            JSONObject uploading = command("uploading", actor, value, offer, permit);
            HostProofs.require(uploading.optBoolean("uploadAllowed") && "uploading".equals(uploading.optString("status")));
            alive(actor, value, true);
            progress("uploading", 0);
            JSONObject device = env.device();
            // The board must still report the profile recorded when the share opened.
            HostProofs.require(device.getJSONObject("info").getString("profile").equals(value.getString("originalProfile")));
            ledger.phase(actor, request, "hardware", "");
            stage = "hardware";
            step = "native_wait";
            // From here the run is waiting on the native upload; the Check runs the full session
            // and fresh-device checks.
            JSONObject result = env.upload(received.bytes, received.source, value.getJSONObject("target"), device, () -> alive(actor, value, true));
            localVerified = result.optBoolean("verified");
            // A verified upload under delegated access starts a 120 s reconnect window. The share
            // stays suspended until the latest of that window, the owner delegation end and the
            // offer's delegation end, and the board must come back with the hash of the new
            // runtimeId as its profile.
            if (localVerified && value.optBoolean("delegatedAccess")) {
                reconnectUntil = env.now() + 120_000;
                suspendedUntil = Math.max(reconnectUntil, Math.max(value.optLong("ownerDelegationUntil"),
                        offer.optLong("delegatedUntilMs")));
                expectedProfile = HostProofs.hash(received.source.getString("runtimeId"));
                value.put("reconnectRequest", request);
            }
            progress("verifying", null);
            // A failed hardware upload throws after the reconnect state is set, and the catch
            // below reports it as android_host_stopped.
            if (!localVerified) throw new Exception("Kart aktarimi dogrulanamadi.");
            ledger.phase(actor, request, "local_verified", "");
            stage = "result";
            step = "post_transport";
            check(actor, value);
            JSONObject finalResult = command("verified", actor, value, offer, permit);
            HostProofs.require("verified".equals(finalResult.optString("status")));
            ledger.phase(actor, request, "verified", "");
            progress("completed", 100);
            return new JSONObject().put("requestId", request).put("status", "verified").put("localHardwareVerified", true);
        } catch(Exception e) {
            // Once the hardware reported a verified upload, any later failure is reported as
            // result_report_unknown with localHardwareVerified true, not as a stopped host.
            if (localVerified) {
                try { ledger.phase(actor, request, "local_verified_report_unknown", ""); } catch(Exception ignored) {}
                return new JSONObject().put("requestId", request).put("status", "unknown")
                        .put("localHardwareVerified", true).put("category", "result_report_unknown")
                        .put("diagnostic", diagnostic(stage, step, e));
            }
            try { ledger.phase(actor, request, "unknown", ""); } catch(Exception ignored) {}
            return new JSONObject().put("requestId", request).put("status", "unknown").put("category", "android_host_stopped")
                    .put("diagnostic", diagnostic(stage, step, e));
        } finally {
            executing = false;
            chosen = null;
        }
    }

    /**
     * True while a share exists and its suspended window has not ended.
     */
    boolean retainingConnection() {
        return share != null && suspendedUntil > env.now();
    }

    /**
     * Renews the lease during the suspended window without needing the board; calls within 15 s of
     * the last beat only return the lease.
     */
    JSONObject reconnectLease() throws Exception {
        JSONObject value = share;
        HostProofs.require(value != null && suspendedUntil > env.now());
        JSONObject actor = value.getJSONObject("actor");
        check(actor, value);
        if (lastBeat > 0 && env.now() - lastBeat < 15_000) return publicLease(value);
        JSONObject body = new JSONObject().put("requestId", value.getString("reconnectRequest"));
        JSONObject result = lifecycle("reconnect", actor, value,
                copy(body).put("connectionEpoch", value.getString("connectionEpoch")), body,
                "/remote/shares/" + value.getString("shareId") + "/reconnect");
        lease(result, value);
        // The server can only shorten the local windows, because Math.min never moves them later.
        reconnectUntil = Math.min(reconnectUntil, result.getLong("reconnectUntilMs"));
        suspendedUntil = Math.min(suspendedUntil, result.getLong("suspendedUntilMs"));
        lastBeat = env.now();
        return publicLease(value);
    }

    /**
     * Accepts the board back after its post-upload restart. It must be connected, the same id and
     * model, showing the expected profile and the same build target, and read within 10 s.
     */
    void reconnected() throws Exception {
        JSONObject value = share;
        HostProofs.require(retainingConnection());
        JSONObject actor = value.getJSONObject("actor");
        JSONObject device = env.device();
        check(actor, value);
        HostProofs.require(device != null && device.optBoolean("connected")
                && value.getString("localId").equals(device.getString("id"))
                && value.getString("model").equals(device.getString("model"))
                && expectedProfile.equals(device.getJSONObject("info").getString("profile"))
                && CompiledPackage.wire(CompiledPackage.target(env.target(device)))
                .equals(CompiledPackage.wire(value.getJSONObject("target")))
                && env.now() - device.getLong("at") >= 0 && env.now() - device.getLong("at") <= 10_000);
        // The new connection and profile become the share's reference values, so later alive and
        // upload checks compare against them.
        value.put("connection", device.getString("connection"))
                .put("originalProfile", expectedProfile);
        reconnectUntil = 0;
        suspendedUntil = 0;
        expectedProfile = null;
        // Clearing lastBeat makes the heartbeat that follows run for real instead of being
        // skipped.
        lastBeat = 0;
        heartbeat();
    }

    /**
     * Finds an offer that may be approved without the owner: delegated access must be on, no
     * upload running and no reconnect pending. It refreshes offers through pending and returns a
     * copy of the first verified, still-delegated offer in map order, or null.
     */
    JSONObject autoCandidate() throws Exception {
        JSONObject value = share;
        if (value == null || executing || retainingConnection()
                || !env.capabilities().optBoolean("delegatedAccess")) return null;
        JSONObject actor = value.getJSONObject("actor");
        alive(actor, value, true);
        pending();
        for (JSONObject offer : offers.values()) if (offer.optBoolean("receiverVerified")
                && offer.optLong("delegatedUntilMs") > env.now()
                && !ledger.attempted(actor, offer.getString("requestId")))
            return copy(offer);
        return null;
    }

    /**
     * Builds the owner and session fields decide needs from the current share and runs it in
     * auto-approve mode, which skips the manual review fields.
     */
    JSONObject autoApprove(JSONObject candidate) throws Exception {
        JSONObject value = share;
        HostProofs.require(value != null);
        return decide(true, new JSONObject()
                .put("owner", value.getJSONObject("actor").getString("uid"))
                .put("sessionId", value.getString("shareId"))
                .put("requestId", candidate.getString("requestId"))
                .put("sha256", candidate.getString("sha256")), true);
    }

    /**
     * Forwards only preparing, uploading and verifying events, only during an upload and only with
     * delegated access; anything else returns without a call.
     */
    void publishProgress(JSONObject event) throws Exception {
        if (event == null || !executing || !Arrays.asList("preparing", "uploading", "verifying").contains(event.optString("phase"))
                || !env.capabilities().optBoolean("delegatedAccess")) return;
        JSONObject value = share;
        HostProofs.require(value != null && event.getString("requestId").equals(chosen));
        JSONObject actor = value.getJSONObject("actor");
        JSONObject progress = new JSONObject().put("sequence", event.getLong("sequence")).put("phase", event.getString("phase"))
                .put("percent", event.get("percent"));
        lane.lockInterruptibly();
        try {
            check(actor, value);
            String request = event.getString("requestId");
            String operationId = UUID.randomUUID().toString();
            long issued = env.now();
            // The signed message is the normal command message with a progress object inserted
            // just before the issuedAtMs field, so the signature covers sequence, phase and
            // percent.
            String message = HostProofs.command("progress", value, actor, request, executionDigest, operationId, null, issued)
                    .replace(",\"issuedAtMs\"", ",\"progress\":"
                            + HostProofs.json(new String[] { "sequence", "phase", "percent" },
                            progress.get("sequence"), progress.get("phase"), progress.get("percent"))
                            + ",\"issuedAtMs\"");
            JSONObject body = new JSONObject().put("stateId", value.getString("stateId"))
                    .put("operationId", operationId).put("issuedAtMs", issued)
                    .put("expiresAtMs", issued + 10_000).put("signature", env.sign(actor, message))
                    .put("progress", progress);
            transport("POST", "/remote/shares/" + value.getString("shareId")
                    + "/requests/" + request + "/progress", body, actor, value, false);
        } finally {
            lane.unlock();
        }
    }

    /**
     * Transport errors are reported as response_unknown with their HTTP status and server code;
     * any other error is executor_context_failed.
     */
    JSONObject diagnostic(String stage, String step, Exception error) throws Exception {
        JSONObject value = new JSONObject().put("stage", stage).put("step", step)
                .put("category", error instanceof TransportFailure ? "response_unknown"
                        : "executor_context_failed");
        if (error instanceof TransportFailure) {
            TransportFailure transport = (TransportFailure) error;
            value.put("httpStatus", transport.status).put("serverCode", transport.code);
        }
        return value;
    }

    /**
     * Entry point by action name. Every action except open first requires the body's owner and
     * sessionId to match the current share.
     */
    JSONObject action(String kind, JSONObject body) throws Exception {
        if (kind.equals("open")) return open(body);
        JSONObject value = share;
        if (value == null) throw new Exception("Paylasim kapali.");
        HostProofs.require(value.getJSONObject("actor").getString("uid").equals(body.optString("owner"))
                && value.getString("shareId").equals(body.optString("sessionId")));
        // hostStatus reports the lease together with the running request and the last progress
        // event, or JSON null for either when there is none.
        if (kind.equals("hostStatus")) return publicLease(value).put("executing", executing)
                .put("activeRequestId", chosen == null ? JSONObject.NULL : chosen)
                .put("progress", progressEvent == null ? JSONObject.NULL : copy(progressEvent));
        if (kind.equals("members")) return lifecycle("members", value.getJSONObject("actor"), value,
                new JSONObject().put("connectionEpoch", value.getString("connectionEpoch")),
                new JSONObject(), "/remote/shares/" + value.getString("shareId") + "/members");
        if (kind.equals("close")) return close();
        if (kind.equals("heartbeat")) return heartbeat();
        if (kind.equals("pendingProjects")) return pending();
        if (Arrays.asList("invite", "permission", "revoke").contains(kind)) return invite(kind, body);
        if (kind.equals("extend")) return extend(body);
        if (kind.equals("approve") || kind.equals("reject")) return decide(kind.equals("approve"), body);
        throw new Exception("Telefon paylasim islemi desteklenmiyor.");
    }
}
