/*
 * Guards one upload of a fixed project snapshot to a remote share, steered by a JSON plan. The
 * constructor loads a bundled plan only under one package name, then lays a stored plan over it.
 * validate enforces exact fields and fixed values and pins the source digest and size to the
 * bundled plan. bind persists a new share context after local confirmation. send checks the
 * session, share, snapshot and server capabilities, and waits for a fresh live view. It then
 * writes a one-shot marker before creating, chunking, sealing and requesting, so any later failure
 * leaves the attempt used.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class CodeRonControlledTest {
    /**
     * TRIAL names both the stored plan file and the send marker file. REQUEST is required in every
     * plan and must be echoed back by the server after the request is filed.
     */
    static final String TRIAL = "bf9f179c-e8d0-4506-bd20-31377faf8ea7";
    static final String REQUEST = "3ea27a60-13de-45ee-ba6f-444d292ecd1c";
    /**
     * VIEW_WAIT_MS bounds the whole fresh-view wait, measured on the elapsed clock. VIEW_POLL_MS
     * is the gap between view calls, shortened near the end of the wait.
     */
    static final long VIEW_WAIT_MS = 20_000L, VIEW_POLL_MS = 1_000L;

    /**
     * elapsedMs measures wait durations, while wallMs is compared with server expiry times such as
     * expiresAtMs and shareExpiresAtMs. A caller can pass its own clock to the second constructor,
     * replacing all three.
     */
    interface ViewClock {
        long elapsedMs();
        long wallMs();
        void sleep(long milliseconds) throws InterruptedException;
    }

    private final ViewClock clock;

    private final Context context;
    private final CodeRonAccount account;
    private final CodeRonCloudApi api;
    /**
     * base is the validated bundled plan, or null when the package name differs or loading fails.
     * plan is the active plan; when it is null, status reports no controlled test and send
     * refuses.
     */
    private JSONObject base, plan;
    /**
     * Set only after send has passed every pre-transfer check and cleared in its finally block;
     * bind and send refuse while it is true.
     */
    private boolean running;
    /**
     * invalidate is not synchronized, so it can bump this counter while send holds the lock. Any
     * view-wait check that compares it with the value send captured then stops the wait.
     */
    private volatile long generation;
    void invalidate() { generation++; }

    /**
     * The default clock derives elapsed milliseconds from System.nanoTime and wall time from
     * System.currentTimeMillis.
     */
    CodeRonControlledTest(Context context, CodeRonAccount account, CodeRonCloudApi api) {
        this(context, account, api, new ViewClock() {
            public long elapsedMs() { return System.nanoTime() / 1_000_000L; }
            public long wallMs() { return System.currentTimeMillis(); }
            public void sleep(long milliseconds) throws InterruptedException { Thread.sleep(milliseconds); }
        });
    }
    CodeRonControlledTest(Context context, CodeRonAccount account, CodeRonCloudApi api, ViewClock clock) {
        this.context = context; this.account = account; this.api = api; this.clock = clock;
        try {
            // Under any other package name, base and plan stay null, so status reports
            // controlledTest false and bind refuses.
            if (!"com.meldebex.coderon.staging.remote07".equals(context.getPackageName())) return;
            try (InputStream input = context.getAssets().open("controlled-test-plan.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[4096];
                // Stops once more than 16384 bytes have been read; the bare exception lands in the
                // catch below, leaving both plans null.
                for (int read; (read = input.read(chunk)) > 0; ) { output.write(chunk, 0, read); if (output.size() > 16384) throw new Exception(); }
                // The bundled plan is validated without a complete context, so its three ids may
                // be null. base is still null during this call, which skips the digest comparison.
                base = validate(new JSONObject(output.toString("UTF-8")), false); plan = base;
            }
            File stored = planFile();
            // A stored plan that fails to read or validate is caught below, which clears plan but
            // keeps base. status then reports no controlled test, while bind can still write a new
            // plan.
            if (stored.exists()) plan = validate(new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)), true);
        } catch (Exception ignored) { plan = null; }
    }

    private File planFile() { return new File(new File(context.getFilesDir(), "controlled-test-plans"), TRIAL + ".json"); }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; masking with 255 turns a signed
     * byte such as -1 into "ff".
     */
    static String hash(byte[] value) throws Exception {
        StringBuilder output = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) output.append(String.format(Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }
    /**
     * Each key found is removed from the expected set, so any extra key throws at once and any key
     * left over throws afterwards; keys holding JSON null still count as present.
     */
    private void exact(JSONObject value, String... required) throws Exception {
        Set<String> expected = new HashSet<>(Arrays.asList(required));
        for (Iterator<String> keys = value.keys(); keys.hasNext();) if (!expected.remove(keys.next())) throw new Exception("Unexpected controlled plan field.");
        if (!expected.isEmpty()) throw new Exception("Missing controlled plan field.");
    }
    /**
     * The returned plan is rebuilt from its serialized text, so the caller never shares the object
     * that was passed in.
     */
    private JSONObject validate(JSONObject value, boolean completeContext) throws Exception {
        exact(value, "version", "kind", "trialId", "requestId", "projectName", "model", "userApproved",
                "maxPhysicalAttempts", "automaticStart", "automaticRetry", "context", "applicationPreparation",
                "releasePrepared", "deployed", "requestCreated");
        // Boolean fields are compared with the stored object, so the string "true" fails where the
        // literal true is required.
        if (value.getInt("version") != 1
                || !"local-only-physical-test-preparation".equals(value.getString("kind"))
                || !TRIAL.equals(value.getString("trialId"))
                || !REQUEST.equals(value.getString("requestId"))
                || !"NextronLed".equals(value.getString("projectName"))
                || !"NEXTRON".equals(value.getString("model"))
                || !Boolean.TRUE.equals(value.get("userApproved"))
                || value.getInt("maxPhysicalAttempts") != 1
                || !Boolean.FALSE.equals(value.get("automaticStart"))
                || !Boolean.FALSE.equals(value.get("automaticRetry"))
                || !Boolean.FALSE.equals(value.get("releasePrepared"))
                || !Boolean.FALSE.equals(value.get("deployed"))
                || !Boolean.FALSE.equals(value.get("requestCreated"))) throw new Exception("Invalid fixed controlled plan.");
        JSONObject context = value.getJSONObject("context");
        exact(context, "stateId", "shareId", "connectionEpoch", "projectSha256", "byteSize");
        // Each id must be a lowercase version-4 UUID. A null id passes only when completeContext
        // is false; otherwise it fails the pattern.
        for (String field : new String[]{"stateId", "shareId", "connectionEpoch"})
            if ((completeContext || !context.isNull(field))
                    && !context.optString(field).matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"))
                throw new Exception("Current controlled context missing.");
        // byteSize must parse as an Integer object, so 12.0 is rejected even though it is
        // numerically whole; the accepted range is 1 to 4,000,000.
        if (!context.getString("projectSha256").matches("[a-f0-9]{64}")
                || !(context.get("byteSize") instanceof Integer) || context.getInt("byteSize") < 1
                || context.getInt("byteSize") > 4_000_000) throw new Exception("Invalid controlled source digest.");
        JSONObject preparation = value.getJSONObject("applicationPreparation");
        exact(preparation, "pcReady", "androidReady", "pcPackagePath", "pcPackageSha256", "androidPackagePath", "androidPackageSha256");
        // Readiness flags must be real booleans, not strings or numbers.
        if (!(preparation.get("pcReady") instanceof Boolean) || !(preparation.get("androidReady") instanceof Boolean))
            throw new Exception("Invalid package readiness.");
        // Each package path may be null, or else a string of at most 1024 characters.
        for (String field : new String[]{"pcPackagePath", "androidPackagePath"})
            if (!preparation.isNull(field) && (!(preparation.get(field) instanceof String) || preparation.getString(field).length() > 1024))
                throw new Exception("Invalid public package path.");
        for (String field : new String[]{"pcPackageSha256", "androidPackageSha256"})
            if (!preparation.isNull(field) && !preparation.getString(field).matches("[a-f0-9]{64}"))
                throw new Exception("Invalid package digest.");
        // Once base is loaded, every later plan must keep the bundled projectSha256 and byteSize.
        // A rebind can change the share context but never the source candidate.
        if (base != null && (!base.getJSONObject("context").getString("projectSha256").equals(context.getString("projectSha256"))
                || base.getJSONObject("context").getInt("byteSize") != context.getInt("byteSize")))
            throw new Exception("Controlled candidate mismatch.");
        return new JSONObject(value.toString());
    }
    /**
     * contextBound is true only when the active plan passes full-context validation, meaning all
     * three context ids are present as UUIDs. The plan is returned as a copy.
     */
    JSONObject status() throws Exception {
        if (plan == null) return new JSONObject().put("controlledTest", false);
        boolean bound;
        try {
            validate(plan, true);
            bound = true;
        } catch (Exception ignored) { bound = false; }
        return new JSONObject().put("controlledTest", true).put("contextBound", bound)
                .put("plan", new JSONObject(plan.toString()));
    }
    /**
     * The full context is validated before the marker check, and once a send has written the
     * marker no rebind is possible. The file is written before plan is replaced, so a failed write
     * leaves the old plan in effect.
     */
    synchronized JSONObject bind(JSONObject request) throws Exception {
        if (base == null || running || !request.optBoolean("localConfirmed")) throw new Exception("Controlled local confirmation required.");
        JSONObject nextPlan = validate(request.getJSONObject("plan"), true);
        if (new File(context.getFilesDir(), "controlled-" + TRIAL + "-send.used").exists()) throw new Exception("Attempt already consumed.");
        Files.createDirectories(planFile().getParentFile().toPath());
        Files.write(planFile().toPath(), nextPlan.toString().getBytes(StandardCharsets.UTF_8));
        plan = nextPlan; return status();
    }
    /**
     * Rejects development sessions and requires a verified email, a non-empty profile id and a
     * non-empty sessionId.
     */
    private JSONObject session() throws Exception {
        JSONObject session = account.remoteSession(), profile = session == null ? null : session.optJSONObject("profile");
        if (session == null || session.optBoolean("development") || profile == null || !profile.optBoolean("emailVerified")
                || profile.optString("id").isEmpty() || session.optString("sessionId").isEmpty())
            throw new Exception("Existing verified session required.");
        return session;
    }
    /**
     * Re-reads the session and compares its sessionId and profile id with the session captured
     * when send began. Switching account or session between steps aborts the step.
     */
    private void same(JSONObject expected) throws Exception {
        JSONObject current = session();
        if (!current.getString("sessionId").equals(expected.getString("sessionId"))
                || !current.getJSONObject("profile").getString("id").equals(expected.getJSONObject("profile").getString("id")))
            throw new Exception("Account context changed.");
    }

    /**
     * Returns null when the view is acceptable, otherwise a one-line diagnostic. For example, a
     * wrong model with a valid lease gives view_model_match=false while the other fields still
     * report their own states.
     */
    static String viewDiagnostic(JSONObject view, String shareId, long nowMs, boolean allowStale) {
        boolean sessionOk = shareId.equals(view.optString("sessionId"));
        boolean modelOk = "NEXTRON".equals(view.optString("model"));
        Object fresh = view.opt("fresh");
        Object expires = view.opt("expiresAtMs");
        String freshState = Boolean.TRUE.equals(fresh) ? "true"
                : Boolean.FALSE.equals(fresh) ? "false" : "invalid";
        String leaseState = "invalid";
        // The lease must be a whole number from 1 to 2^53-1. 1.5 fails because its double value
        // differs from its long value of 1. An expiry equal to nowMs counts as expired, because
        // valid needs a strictly later time.
        if (expires instanceof Number) {
            double value = ((Number) expires).doubleValue();
            if (Double.isFinite(value) && value == ((Number) expires).longValue()
                    && value > 0 && value <= 9_007_199_254_740_991D) {
                leaseState = ((Number) expires).longValue() > nowMs ? "valid" : "expired";
            }
        }
        // A not-yet-fresh view is accepted only while waiting for it to become fresh.
        boolean freshOk = "true".equals(freshState) || (allowStale && "false".equals(freshState));
        if (sessionOk && modelOk && freshOk && "valid".equals(leaseState)) return null;
        return "Live share access not verified. "
                + "view_session_match=" + sessionOk
                + " | view_model_match=" + modelOk
                + " | view_fresh=" + freshState
                + " | view_lease=" + leaseState
                + " | transfer_started=false";
    }

    /**
     * Strict form that refuses stale views, throwing the diagnostic as the exception message.
     */
    static void verifyLiveView(JSONObject view, String shareId, long nowMs)
            throws Exception {
        String diagnostic = viewDiagnostic(view, shareId, nowMs, false);
        if (diagnostic != null) throw new Exception(diagnostic);
    }

    /**
     * Check order is session, then local generation, then the active plan's three ids against the
     * planned ones, then the share record's ids, model, role and both permissions.
     */
    private void checkViewContext(JSONObject expected, JSONObject plannedContext,
                                  JSONObject expectedShare, long expectedGeneration)
            throws Exception {
        same(expected);
        if (expectedGeneration != generation) throw new Exception("Live view wait stopped: local_context_changed | transfer_started=false");
        JSONObject currentContext = plan.getJSONObject("context");
        for (String field : new String[]{"stateId", "shareId", "connectionEpoch"})
            if (!plannedContext.getString(field).equals(currentContext.optString(field)))
                throw new Exception("Live view wait stopped: share_context_changed | transfer_started=false");
        if (!plannedContext.getString("shareId").equals(expectedShare.optString("shareId"))
                || !plannedContext.getString("stateId").equals(expectedShare.optString("stateId"))
                || !"NEXTRON".equals(expectedShare.optString("model"))
                || !Arrays.asList("owner", "accepted").contains(expectedShare.optString("role"))
                || !expectedShare.optBoolean("canView")
                || !expectedShare.optBoolean("canRequestUpload"))
            throw new Exception("Live view wait stopped: share_or_permission_changed | transfer_started=false");
    }

    /**
     * Checks context and timeout both before and after each view call, so a slow call cannot
     * outlast the wait unnoticed. At 19,400 ms elapsed the sleep is min(1000, 600) = 600 ms, and
     * the next pass then throws fresh_wait_timeout.
     */
    private void awaitFreshView(JSONObject expected, JSONObject plannedContext, JSONObject expectedShare, long expectedGeneration)
            throws Exception {
        long startedMs = clock.elapsedMs();
        String shareId = plannedContext.getString("shareId");
        while (true) {
            checkViewContext(expected, plannedContext, expectedShare, expectedGeneration);
            if (clock.elapsedMs() - startedMs >= VIEW_WAIT_MS)
                throw new Exception("Live view wait stopped: fresh_wait_timeout | transfer_started=false");
            // Every poll sends a new random operationId with the planned stateId.
            JSONObject view = api.remoteCall("POST", "/remote/shares/" + shareId + "/view",
                    new JSONObject().put("stateId", plannedContext.getString("stateId"))
                            .put("operationId", UUID.randomUUID().toString()), expected);
            checkViewContext(expected, plannedContext, expectedShare, expectedGeneration);
            if (clock.elapsedMs() - startedMs >= VIEW_WAIT_MS)
                throw new Exception("Live view wait stopped: fresh_wait_timeout | transfer_started=false");
            // allowStale lets a fresh=false view continue polling, while a session, model or lease
            // failure ends the wait at once.
            String diagnostic = viewDiagnostic(view, shareId, clock.wallMs(), true);
            if (diagnostic != null) throw new Exception(diagnostic);
            if (Boolean.TRUE.equals(view.opt("fresh"))) return;
            try {
                clock.sleep(Math.min(
                        VIEW_POLL_MS, VIEW_WAIT_MS - (clock.elapsedMs() - startedMs)));
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before turning the interruption into a stopped-wait
                // exception.
                Thread.currentThread().interrupt();
                throw new Exception("Live view wait stopped: interrupted | transfer_started=false");
            }
        }
    }

    /**
     * Every check before the marker write throws without consuming the attempt. After the marker,
     * any failure is reported as consumed.
     */
    synchronized JSONObject send(JSONObject request, JSONObject expectedShare) throws Exception {
        if (plan == null || running || !request.optBoolean("localConfirmed")) throw new Exception("Explicit local send confirmation required.");
        validate(plan, true);
        JSONObject plannedContext = new JSONObject(plan.getJSONObject("context").toString()),
                expected = session(), snapshot = request.getJSONObject("snapshot"); long sendGeneration = generation;
        String shareId = plannedContext.getString("shareId"), stateId = plannedContext.getString("stateId");
        // A missing shareExpiresAtMs reads as 0 and so always fails the expiry check.
        if (expectedShare == null || !shareId.equals(expectedShare.optString("shareId"))
                || !stateId.equals(expectedShare.optString("stateId"))
                || !"NEXTRON".equals(expectedShare.optString("model"))
                || !Arrays.asList("owner", "accepted").contains(expectedShare.optString("role"))
                || !expectedShare.optBoolean("canView")
                || !expectedShare.optBoolean("canRequestUpload")
                || expectedShare.optLong("shareExpiresAtMs")
                <= clock.wallMs()) throw new Exception("Current matching share and separate request permission required.");
        // The digest covers the canonical JSON bytes, which must match the planned byteSize and
        // projectSha256 exactly. A snapshot whose runtimeId starts with "synthetic-" is refused.
        byte[] payload = CodeRonCanonicalJson.stringify(snapshot).getBytes(StandardCharsets.UTF_8);
        String digest = hash(payload);
        if (!"NextronLed".equals(snapshot.optString("name")) || !"NextronLed.ino".equals(snapshot.optString("entry"))
                || !"NEXTRON".equals(snapshot.optString("product")) || !"NEXTRON_OTA".equals(snapshot.optString("boardProfile"))
                || !"free".equals(snapshot.optString("runtime")) || !Boolean.FALSE.equals(snapshot.opt("linePid"))
                || !"esp32:esp32:esp32:PartitionScheme=min_spiffs".equals(snapshot.optString("fqbn"))
                || snapshot.optString("runtimeId").startsWith("synthetic-")
                || payload.length != plannedContext.getInt("byteSize") || !digest.equals(plannedContext.getString("projectSha256")))
            throw new Exception("Controlled source mismatch.");
        // The server must report itself enabled and ready, and must require local approval, an
        // atomic claim and an uploading permit.
        JSONObject capabilities = api.remoteCapabilities();
        if (!api.executionTestSupported() || !capabilities.optBoolean("enabled") || !capabilities.optBoolean("mutationsReady")
                || !capabilities.optBoolean("localApprovalRequired")
                || !capabilities.optBoolean("atomicClaimRequired")
                || !capabilities.optBoolean("uploadingPermitRequired"))
            throw new Exception("Controlled server release unavailable; no transfer started.");
        awaitFreshView(expected, plannedContext, expectedShare, sendGeneration);
        // Rechecked immediately before the attempt is marked running.
        checkViewContext(expected, plannedContext, expectedShare, sendGeneration);
        running = true;
        try {
            // CREATE_NEW fails when the marker already exists, so a repeat send fails inside the
            // try. The marker is written before any server mutation, so an interrupted transfer
            // still counts as used.
            Files.write(new File(context.getFilesDir(), "controlled-" + TRIAL + "-send.used").toPath(),
                    new byte[]{1}, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            same(expected);
            file(api, expected, () -> same(expected), shareId, stateId, REQUEST, payload, digest, "NEXTRON");
            return new JSONObject().put("status", "sent").put("requestId", REQUEST)
                    .put("byteSize", payload.length).put("sha256", digest);
        } catch (Exception exception) {
            // Any failure after the marker write, including a mismatched echo, is replaced by this
            // one message and the original cause is not kept.
            throw new Exception("Controlled send result unknown or failed; attempt consumed. No automatic retry.");
        } finally { running = false; }
    }

    /** Lets the upload re-check the account between its calls. */
    interface Step { void check() throws Exception; }

    /**
     * Uploads payload as a project blob (create, chunks, seal) and files it as a request on the
     * share; every echo must match what was sent. Shared by the controlled test and normal senders.
     */
    static JSONObject file(CodeRonCloudApi api, JSONObject expected, Step same, String shareId, String stateId,
                           String requestId, byte[] payload, String digest, String model) throws Exception {
        // The chunk count rounds up: 600,000 bytes gives (600000 + 262143) / 262144 = 3
        // chunks, of 262,144, 262,144 and 75,712 bytes.
        int chunkBytes = 262_144, chunkCount = (payload.length + chunkBytes - 1) / chunkBytes;
        JSONObject created = api.remoteCall("POST", "/remote/projects", new JSONObject()
                .put("sha256", digest).put("model", model).put("byteSize", payload.length), expected);
        same.check();
        String blobId = created.optString("blobId");
        // The server must return a version-4 UUID blobId and echo the same chunk size and
        // count.
        if (!blobId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || created.optInt("chunkBytes") != chunkBytes || created.optInt("chunkCount") != chunkCount)
            throw new Exception();
        for (int index = 0; index < chunkCount; index++) {
            same.check();
            // Each slice ends at the payload length at most, and is encoded as Base64 without
            // line breaks.
            JSONObject response = api.remoteCall("POST", "/remote/projects/" + blobId + "/chunks/" + index,
                    new JSONObject().put("payload", Base64.encodeToString(Arrays.copyOfRange(payload,
                            index * chunkBytes, Math.min(payload.length, (index + 1) * chunkBytes)), Base64.NO_WRAP)),
                    expected);
            // Each chunk must be confirmed as stored with part equal to its index; a missing
            // part reads as -1.
            if (!response.optBoolean("stored") || response.optInt("part", -1) != index) throw new Exception();
        }
        same.check();
        JSONObject sealed = api.remoteCall("POST", "/remote/projects/" + blobId + "/seal", new JSONObject(), expected);
        // The sealed blob must echo its id, digest, size and chunk count before the request is
        // filed.
        if (!blobId.equals(sealed.optString("blobId")) || !digest.equals(sealed.optString("sha256"))
                || sealed.optInt("byteSize") != payload.length || sealed.optInt("chunkCount") != chunkCount)
            throw new Exception();
        same.check();
        // Files the request under the given id with a new operationId.
        JSONObject result = api.remoteCall("POST", "/remote/shares/" + shareId + "/requests",
                new JSONObject().put("stateId", stateId).put("operationId", UUID.randomUUID().toString())
                        .put("requestId", requestId).put("blobId", blobId).put("sha256", digest), expected);
        same.check();
        if (!requestId.equals(result.optString("requestId")) || !digest.equals(result.optString("sha256")))
            throw new Exception();
        return result;
    }
}
