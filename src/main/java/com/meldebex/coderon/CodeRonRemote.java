/*
 * The account's remote-share side: the phone host (AndroidRemoteHost) for boards connected here,
 * the sender's compiled builds (CompiledBuildJobs compiling with LocalCompiler.compileSender), the
 * controlled test upload, and, through remote07, the shares and invitations of other owners that
 * this account may use. It keeps the latest sample of the locally polled board for the host, and
 * routes every remote:* action the page sends.
 */
package com.meldebex.coderon;

import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the phone host, the controlled test and a CompiledBuildJobs whose environment takes time
 * from the monotonic clock, gets the actor from androidHost.key, finds the build target in the
 * matching share and compiles with app.compiler.compileSender. sample keeps device up to date from
 * board poll replies, and capabilities reads device to report whether a transfer is possible.
 * action sends its known names to the build jobs, the controlled test or Remote07, and passes
 * every other name to androidHost. Remote07 makes its remote calls with the account's remote
 * session, and only after androidHost.key.actor() has been run.
 */
final class CodeRonRemote {
    final MainActivity app;
    final CodeRonAccount account;
    final CodeRonCloudApi api;
    final AndroidRemoteHost androidHost;
    final CompiledBuildJobs builds;
    final CodeRonControlledTest controlled;
    /**
     * An inner class, so it shares this instance's androidHost, account, api and builds.
     */
    final Remote07 remote07 = new Remote07();
    /** The locally polled board: {id, model, info, sample:{adc,min,max,mask}, at}, or null. */
    volatile JSONObject device;

    CodeRonRemote(MainActivity app, CodeRonAccount account, CodeRonCloudApi api) {
        this.app = app;
        this.account = account;
        this.api = api;
        androidHost = new AndroidRemoteHost(app, this, account, api);
        controlled = new CodeRonControlledTest(app, account, api);
        // elapsedRealtime keeps job timing unaffected by wall-clock changes. capture and check
        // pass the actor context from androidHost.key at the start and again at later steps.
        builds = new CompiledBuildJobs(new CompiledBuildJobs.Environment() {
            public long now() { return SystemClock.elapsedRealtime(); }
            public JSONObject capture() throws Exception { return androidHost.key.actor(); }
            public void check(JSONObject context) throws Exception { androidHost.key.same(context); }
            public JSONObject target(JSONObject request, CompiledBuildJobs.Control control) throws Exception {
                // The request's sessionId is looked up as a shareId among the account's shares.
                return remote07.share(request.getString("sessionId")).getJSONObject("buildTarget");
            }
            public byte[] compile(JSONObject source, JSONObject target, CompiledBuildJobs.Control control) throws Exception {
                return app.compiler.compileSender(source, target, control);
            }
        });
    }

    static String hash(String value) throws Exception {
        return HostProofs.hash(value);
    }

    /** Takes a board's INFO and adcData from a poll reply; a failed poll or forget of that board drops it. */
    void sample(String action, JSONObject request, Object data, String error) {
        // A failed poll, or a forget of the board currently held, clears device. A failed poll or
        // forget of another board, and any non-poll action, leave it as it is.
        try {
            JSONObject current = device;
            String id = request.optString("deviceId");
            if (error != null || !"poll".equals(action) || !(data instanceof JSONObject)) {
                if (current != null && id.equals(current.optString("id")) && (error != null || "forget".equals(action))) device = null;
                return;
            }
            // Copies through toString, so removing adcData does not change the caller's reply.
            JSONObject info = new JSONObject(data.toString());
            Object adc = info.remove("adcData");
            if (!(adc instanceof JSONObject) || !info.has("id")) return;
            JSONObject sample = new JSONObject();
            // opt returns null for a missing key, and org.json's put with null removes the key, so
            // absent values stay absent in sample.
            for (String key : new String[] {"adc", "min", "max", "mask"}) sample.put(key, ((JSONObject) adc).opt(key));
            device = new JSONObject().put("id", info.getString("id")).put("model", info.optString("model", "NEXTRON"))
                    .put("info", info).put("sample", sample).put("at", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
    }

    void invalidate() {
        androidHost.invalidate();
        builds.invalidate();
        controlled.invalidate();
    }

    JSONObject action(String action, JSONObject request) throws Exception {
        switch (action) {
            case "capabilities": {
                JSONObject board = device;
                // canCompile depends on the bundled compiler library file. canTransfer needs a
                // polled board whose link connection string is not empty.
                return androidHost.capabilities(new JSONObject()
                        .put("canCompile", new File(String.valueOf(app.getApplicationInfo().nativeLibraryDir), "libcompiler_loader.so").isFile())
                        .put("canTransfer", board != null && !app.links.connection(board.optString("id")).isEmpty()));
            }
            case "diagnostics": return androidHost.diagnostics().put("senderBuild", builds.diagnosticExport());
            case "prepareCompiled": return builds.start(request);
            case "compiledStatus": return builds.status(request);
            case "cancelCompiled": return builds.cancel(request);
            case "requestUpdate": return remote07.requestUpdate(request);
            case "controlledStatus": return controlled.status();
            case "controlledBind": return controlled.bind(request);
            // The share is looked up first, so an unknown or inaccessible share throws before the
            // controlled test sends anything.
            case "controlledSend": return controlled.send(request, remote07.share(request.getString("sessionId")));
            case "shares": return new JSONObject().put("shares", remote07.shares());
            case "invitations": return new JSONObject().put("invitations", remote07.notificationInvitations());
            case "acceptInvitation": return remote07.acceptInvitation(request);
            case "rejectInvitation": return remote07.rejectInvitation(request);
            default: return androidHost.action(action, request);
        }
    }

    /** Protocol 0.7 member side: shares this account can use, invitations to it, and sending updates. */
    final class Remote07 {
        /**
         * actor() is run for its check only. Any exception it throws stops the call before the
         * account session is read.
         */
        JSONObject session() throws Exception {
            androidHost.key.actor();
            return account.remoteSession();
        }

        /**
         * Passed to the filing step so it can confirm the account's remote session has not changed
         * since the request began.
         */
        void same(JSONObject expected) throws Exception {
            JSONObject current = session();
            if (!current.getString("sessionId").equals(expected.getString("sessionId"))) throw new Exception("Hesap degisti.");
        }

        JSONArray shares() throws Exception {
            return api.remoteCall("GET", "/remote/shares", null, session()).getJSONArray("shares");
        }

        /**
         * Fetches the whole share list on each call and searches it in order; a missing shareId
         * throws.
         */
        JSONObject share(String shareId) throws Exception {
            JSONArray shares = shares();
            for (int index = 0; index < shares.length(); index++)
                if (shareId.equals(shares.getJSONObject(index).optString("shareId"))) return shares.getJSONObject(index);
            throw new Exception("Paylasim bulunamadi veya erisim yok.");
        }

        JSONArray notificationInvitations() throws Exception {
            return api.remoteCall("GET", "/remote/invitations", null, session()).getJSONArray("invitations");
        }

        /**
         * shareId and stateId go through HostProofs.uuid before they are used in the path and
         * body; version must be readable as a long.
         */
        JSONObject decide(JSONObject request, String operation) throws Exception {
            return api.remoteCall("POST", "/remote/invitations/" + HostProofs.uuid(request.getString("shareId")) + "/" + operation,
                    new JSONObject().put("stateId", HostProofs.uuid(request.getString("stateId")))
                            .put("version", request.getLong("version")), session());
        }

        JSONObject acceptInvitation(JSONObject request) throws Exception {
            return decide(request, "accept");
        }

        JSONObject rejectInvitation(JSONObject request) throws Exception {
            return decide(request, "reject");
        }

        /** Takes the ready build once and files it as an upload request on the share. */
        JSONObject requestUpdate(JSONObject request) throws Exception {
            // The session is captured first so that same(session) can later detect an account
            // switch during filing.
            JSONObject session = session();
            JSONObject share = share(request.getString("sessionId"));
            // A missing canRequestUpload counts as false.
            if (!share.optBoolean("canRequestUpload")) throw new Exception("Bu paylasimda yukleme izni yok.");
            JSONObject envelope = builds.take(request, request.getJSONObject("snapshot"), share.getJSONObject("buildTarget"));
            byte[] payload = CompiledPackage.wire(envelope).getBytes(StandardCharsets.UTF_8);
            // The digest covers the exact bytes sent, and each request gets a new random
            // requestId.
            String digest = CompiledPackage.hash(payload), requestId = UUID.randomUUID().toString();
            CodeRonControlledTest.file(api, session, () -> same(session), share.getString("shareId"), share.getString("stateId"),
                    requestId, payload, digest, share.getString("model"));
            return new JSONObject().put("requestId", requestId).put("status", "requested").put("sha256", digest)
                    .put("byteSize", payload.length);
        }
    }
}
