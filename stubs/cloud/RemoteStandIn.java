/*
 * Stand-in for the CodeRon remote-share service (the release and staging remote roots), which
 * can't be had here. It enrolls phone host keys with tickets it issues, renews their session
 * binding, and keeps shares with their leases, members, invitations, upload requests, approval
 * challenges, claims and permits, and project blobs. Every host step is checked against the
 * enrolled key's ECDSA signature over the message the phone signs (HostProofs), its 10-second
 * window and a fresh operation id. Production registration is refused: its capabilities name this
 * stand-in's own authority, which the app's bundled vendor key doesn't match.
 */
package com.meldebex.coderon;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import host.HttpsStandIn.Request;
import host.HttpsStandIn.Response;

public final class RemoteStandIn {
    static final long LEASE_MS = 45_000;
    final CloudStandIn cloud;
    final Map<String, JSONObject> tickets = new ConcurrentHashMap<>(), bridges = new ConcurrentHashMap<>(), renewals = new ConcurrentHashMap<>(),
            shares = new ConcurrentHashMap<>(), blobs = new ConcurrentHashMap<>();
    final Map<String, byte[][]> chunks = new ConcurrentHashMap<>();
    final Set<String> operations = ConcurrentHashMap.newKeySet();
    final String authority;

    RemoteStandIn(CloudStandIn cloud) {
        this.cloud = cloud;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            authority = HostProofs.hash(generator.generateKeyPair().getPublic().getEncoded());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static final class Refused extends Exception {
        final int status;
        final String code;
        Refused(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    static void require(boolean ok, int status, String code) throws Refused {
        if (!ok) throw new Refused(status, code);
    }

    static String uuid(String value) throws Refused {
        require(InvitationNotificationPolicy.uuid(value), 400, "invalid_id");
        return value;
    }

    /**
     * Issues an enrollment ticket for a key that hostRegistrationPrepare offers, as the owner's
     * signed-in web session would; the phone imports it with hostRegistrationImport.
     */
    public synchronized JSONObject ticket(JSONObject request) throws Exception {
        require(ProductionRegistration.fingerprint(request.getJSONObject("jwk")).equals(request.getString("fingerprint")), 400, "invalid_key");
        long expires = System.currentTimeMillis() + 240_000;
        String stateId = UUID.randomUUID().toString(), bridgeId = UUID.randomUUID().toString(), nonce = cloud.secret(32);
        JSONObject ticket = new JSONObject().put("version", 1).put("released", true).put("uid", uuid(request.getString("uid")))
                .put("sid", uuid(request.getString("sid"))).put("publicKeyFingerprint", request.getString("fingerprint"))
                .put("nonce", nonce).put("expiresAtMs", expires).put("stateId", stateId).put("bridgeId", bridgeId)
                .put("api", "https://remote-staging.example/coderon/v1/identity/bridges/enroll")
                .put("message", HostProofs.json(new String[] {"v", "kind", "uid", "sid", "bridgeId", "publicKeyFingerprint", "nonce", "expiresAtMs"},
                        1, "native-bridge-enrollment", request.getString("uid"), request.getString("sid"), bridgeId,
                        request.getString("fingerprint"), nonce, expires));
        tickets.put(stateId, ticket);
        return ticket;
    }

    /** A share that another owner's phone opened, for tests and the console acting as that owner. */
    public synchronized JSONObject openFor(CloudStandIn.Session owner, String model) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject share = new JSONObject().put("shareId", id).put("stateId", UUID.randomUUID().toString())
                .put("enrollmentStateId", "").put("bridgeId", UUID.randomUUID().toString()).put("ownerUid", owner.account.uid)
                .put("connectionEpoch", UUID.randomUUID().toString()).put("model", model).put("label", model + " (" + owner.account.firstName + ")")
                .put("buildTarget", new JSONObject().put("schema", 1).put("model", model).put("serviceName", "CR-0a1b2c3d4e5f")
                        .put("maximumBytes", 1310720).put("serviceAbi", CompiledPackage.ABI))
                .put("delegationUntil", 0).put("lastSeq", 0).put("version", 0).put("expiresAtMs", System.currentTimeMillis() + LEASE_MS)
                .put("lastBeatAt", System.currentTimeMillis()).put("members", new JSONObject()).put("invitations", new JSONObject()).put("requests", new JSONObject());
        shares.put(id, share);
        return share;
    }

    /** That owner invites a user, as their phone's signed invite step would. */
    public synchronized void inviteFrom(JSONObject share, String targetUid, boolean canRequestUpload) throws Exception {
        CloudStandIn.Account account = cloud.byUid(targetUid);
        int version = share.getInt("version") + 1;
        long expires = System.currentTimeMillis() + 3_600_000L;
        share.put("version", version).getJSONObject("invitations").put(targetUid, new JSONObject().put("uid", targetUid).put("shareId", share.getString("shareId"))
                .put("stateId", share.getString("stateId")).put("version", version).put("ownerUid", share.getString("ownerUid"))
                .put("model", share.getString("model")).put("label", share.getString("label")).put("invitationExpiresAtMs", expires)
                .put("canRequestUpload", canRequestUpload).put("uploadMode", "approved"));
        cloud.notify(account, new JSONObject().put("kind", "share-invitation").put("eventId", UUID.randomUUID().toString())
                .put("shareId", share.getString("shareId")).put("stateId", share.getString("stateId"))
                .put("expiresAtMs", String.valueOf(expires)).put("version", String.valueOf(version)));
    }

    Response handle(Request request) throws Exception {
        if (!request.path.startsWith(CloudStandIn.ROOT + "/")) return Response.error(404, "not_found", "Bulunamadı.");
        String path = request.path.substring(CloudStandIn.ROOT.length());
        try {
            synchronized (cloud) {
                return Response.json(200, route(request.method, path, request.json(), cloud.session(request.bearer())));
            }
        } catch (Refused refused) {
            return Response.error(refused.status, refused.code, refused.code);
        }
    }

    JSONObject route(String method, String path, JSONObject body, CloudStandIn.Session session) throws Exception {
        long now = System.currentTimeMillis();
        if (path.equals("/remote/capabilities"))
            return new JSONObject().put("enabled", true).put("mutationsReady", true).put("senderCompiledUpload", true)
                    .put("localApprovalRequired", true).put("atomicClaimRequired", true).put("uploadingPermitRequired", true)
                    .put("automaticMutationRetry", false).put("delegatedAccess", true);
        if (path.equals("/identity/production/capabilities"))
            return new JSONObject().put("environment", "production").put("remoteProtocol", 7).put("remoteBase", ProductionRegistration.REMOTE)
                    .put("productionDatabaseId", "<production-database-id>").put("authorityKeySha256", authority)
                    .put("contractVersion", ProductionRegistration.CONTRACT).put("enrollmentPolicy", ProductionRegistration.POLICY)
                    .put("sessionRegistrationReady", true);
        require(session != null, 403, "authentication_required");
        require(session.account.emailVerified, 403, "authentication_required");
        String uid = session.account.uid, sid = session.sessionId;
        String[] parts = path.substring(1).split("/");
        if (path.equals("/identity/bridges/enroll")) return enroll(body, uid, sid);
        if (parts[0].equals("remote") && parts[1].equals("bridges")) return renewal(method, parts, body, uid, sid, now);
        if (path.equals("/remote/shares") && method.equals("GET")) return new JSONObject().put("shares", visible(uid));
        if (path.equals("/remote/shares")) return open(body, uid, sid, now);
        if (path.equals("/remote/invitations")) return new JSONObject().put("invitations", invitations(uid, now));
        if (parts[1].equals("invitations")) return answer(parts[2], parts[3], body, uid, now);
        if (parts[1].equals("projects")) return blob(parts, body, uid);
        JSONObject share = shares.get(uuid(parts[2]));
        require(share != null && !share.optBoolean("closed"), 404, "not_found");
        if (parts.length == 4) return shareStep(parts[3], share, body, uid, sid, now);
        return requestStep(parts.length == 5 ? "file" : parts[5], share, uuid(parts.length == 5 ? body.optString("requestId") : parts[4]), body, uid, sid, now);
    }

    JSONObject enroll(JSONObject body, String uid, String sid) throws Exception {
        JSONObject ticket = tickets.remove(body.optString("stateId"));
        require(ticket != null && ticket.getString("uid").equals(uid) && ticket.getString("sid").equals(sid)
                && ticket.getLong("expiresAtMs") > System.currentTimeMillis() && ticket.getString("nonce").equals(body.optString("nonce"))
                && ProductionRegistration.fingerprint(body.getJSONObject("publicJwk")).equals(ticket.getString("publicKeyFingerprint")), 400, "invalid_ticket");
        require(ProductionRegistration.signature(ProductionRegistration.publicKey(body.getJSONObject("publicJwk")), ticket.getString("message"),
                body.optString("signature")), 403, "invalid_signature");
        bridges.put(ticket.getString("stateId"), new JSONObject().put("stateId", ticket.getString("stateId")).put("bridgeId", ticket.getString("bridgeId"))
                .put("uid", uid).put("sid", sid).put("jwk", body.getJSONObject("publicJwk")).put("fingerprint", ticket.getString("publicKeyFingerprint"))
                .put("revision", 1));
        return new JSONObject().put("enrolled", true).put("remoteUploadAllowed", false).put("operationId", body.optString("operationId"))
                .put("bridgeId", ticket.getString("bridgeId")).put("publicKeyFingerprint", ticket.getString("publicKeyFingerprint"));
    }

    JSONObject renewal(String method, String[] parts, JSONObject body, String uid, String sid, long now) throws Exception {
        JSONObject bridge = bridges.get(parts[2]);
        require(bridge != null && bridge.getString("uid").equals(uid), 404, "not_found");
        if (method.equals("GET")) {
            JSONObject renewal = renewals.get(parts[4]);
            require(renewal != null, 404, "not_found");
            return new JSONObject(renewal.toString()).put("operationId", parts[4]).put("enrollmentStateId", parts[2]);
        }
        if (parts[4].equals("challenge")) {
            require(bridge.getString("bridgeId").equals(body.optString("bridgeId")) && bridge.getString("fingerprint").equals(body.optString("keyFingerprint")), 400, "state_conflict");
            JSONObject challenge = new JSONObject().put("version", 1).put("kind", "native-bridge-session-renewal")
                    .put("operationId", uuid(body.optString("operationId"))).put("enrollmentStateId", parts[2]).put("bridgeId", bridge.getString("bridgeId"))
                    .put("uid", uid).put("newSid", sid).put("keyFingerprint", bridge.getString("fingerprint")).put("nonce", cloud.secret(32))
                    .put("expectedEnrollmentRevision", bridge.getLong("revision")).put("issuedAtMs", now).put("expiresAtMs", now + 60_000)
                    .put("challengeId", UUID.randomUUID().toString());
            renewals.put(challenge.getString("operationId"), new JSONObject().put("status", "pending").put("challenge", challenge));
            return new JSONObject().put("challenge", challenge).put("message", HostProofs.renewal(challenge))
                    .put("algorithm", "ECDSA-P256-SHA256").put("signatureEncoding", "base64url-raw-r-s");
        }
        JSONObject renewal = renewals.get(body.optString("operationId"));
        require(renewal != null && "pending".equals(renewal.getString("status")), 404, "not_found");
        JSONObject challenge = renewal.getJSONObject("challenge");
        require(challenge.getString("challengeId").equals(body.optString("challengeId")) && challenge.getLong("expiresAtMs") > now
                && challenge.getString("newSid").equals(sid), 400, "request_expired");
        require(verified(bridge, HostProofs.renewal(challenge), body.optString("signature")), 403, "invalid_signature");
        bridge.put("sid", sid).put("revision", bridge.getLong("revision") + 1);
        JSONObject receipt = new JSONObject().put("version", 1).put("operationId", challenge.getString("operationId"))
                .put("enrollmentStateId", parts[2]).put("bridgeId", bridge.getString("bridgeId")).put("keyFingerprint", bridge.getString("fingerprint"))
                .put("uid", uid).put("newSid", sid).put("challengeId", challenge.getString("challengeId"))
                .put("connectionEpoch", "not-connected").put("uploadAllowed", false);
        renewal.put("status", "committed").put("receipt", receipt);
        return receipt;
    }

    static boolean verified(JSONObject bridge, String message, String signature) throws Exception {
        return ProductionRegistration.signature(ProductionRegistration.publicKey(bridge.getJSONObject("jwk")), message, signature);
    }

    /**
     * Checks a signed host step: the bridge bound to this session, the 10-second window, a fresh
     * operation id and the signature over the message the phone builds from the same fields.
     */
    void signed(JSONObject share, JSONObject body, String uid, String sid, String message, long now) throws Exception {
        JSONObject bridge = bridges.get(share.getString("enrollmentStateId"));
        require(bridge != null && bridge.getString("uid").equals(uid) && bridge.getString("sid").equals(sid), 403, "bridge_session_required");
        long issued = body.optLong("issuedAtMs");
        require(share.getString("stateId").equals(body.optString("stateId")) && Math.abs(now - issued) < 10_000
                && body.optLong("expiresAtMs") == issued + 10_000 && now < issued + 10_000, 400, "request_expired");
        require(operations.add(uuid(body.optString("operationId"))), 409, "operation_consumed");
        require(verified(bridge, message, body.optString("signature")), 403, "approval_invalid");
    }

    JSONObject lifecycle(String kind, JSONObject share, JSONObject body, JSONObject proof, String uid, String sid, long now) throws Exception {
        for (String envelope : new String[] {"stateId", "operationId", "signature", "issuedAtMs", "expiresAtMs"}) proof.remove(envelope);
        signed(share, body, uid, sid, HostProofs.lifecycle(kind, share, new JSONObject().put("uid", uid).put("sid", sid), proof,
                body.optString("operationId"), body.optLong("issuedAtMs")), now);
        return share;
    }

    JSONObject open(JSONObject body, String uid, String sid, long now) throws Exception {
        JSONObject bridge = bridges.get(body.optString("enrollmentStateId"));
        require(bridge != null && !shares.containsKey(uuid(body.optString("shareId"))), 409, "state_conflict");
        JSONObject share = new JSONObject().put("shareId", body.getString("shareId")).put("stateId", uuid(body.optString("stateId")))
                .put("enrollmentStateId", bridge.getString("stateId")).put("bridgeId", bridge.getString("bridgeId")).put("ownerUid", uid)
                .put("connectionEpoch", uuid(body.optString("connectionEpoch"))).put("model", body.getString("model"))
                .put("label", body.getString("label")).put("buildTarget", CompiledPackage.target(body.getJSONObject("buildTarget")))
                .put("delegationUntil", body.optLong("ownerDelegationExpiresAtMs")).put("lastSeq", 0).put("version", 0)
                .put("members", new JSONObject()).put("invitations", new JSONObject()).put("requests", new JSONObject());
        JSONObject proof = new JSONObject(body.toString());
        proof.remove("shareId");
        lifecycle("open", share, body, proof, uid, sid, now);
        share.put("expiresAtMs", now + LEASE_MS).put("lastBeatAt", now);
        shares.put(share.getString("shareId"), share);
        JSONObject lease = new JSONObject().put("sessionId", share.getString("shareId")).put("expiresAtMs", share.getLong("expiresAtMs"));
        if (body.has("ownerDelegationExpiresAtMs")) lease.put("ownerDelegationExpiresAtMs", body.getLong("ownerDelegationExpiresAtMs"));
        return lease;
    }

    JSONArray offers(JSONObject share, long now) throws Exception {
        JSONArray offers = new JSONArray();
        JSONObject requests = share.getJSONObject("requests");
        for (Iterator<String> ids = requests.keys(); ids.hasNext();) {
            JSONObject request = requests.getJSONObject(ids.next());
            if (!"offered".equals(request.getString("status")) || request.getLong("expiresAtMs") <= now) continue;
            offers.put(new JSONObject().put("requestId", request.getString("requestId")).put("sha256", request.getString("sha256"))
                    .put("byteSize", request.getInt("byteSize")).put("expiresAtMs", Math.min(request.getLong("expiresAtMs"), now + 110_000))
                    .put("delegatedUntilMs", request.getLong("delegatedUntilMs")).put("senderUid", request.getString("senderUid"))
                    .put("senderSid", request.getString("senderSid")));
        }
        return offers;
    }

    boolean owner(JSONObject share, String uid) throws Exception {
        return share.getString("ownerUid").equals(uid);
    }

    JSONObject shareStep(String step, JSONObject share, JSONObject body, String uid, String sid, long now) throws Exception {
        String shareId = share.getString("shareId");
        JSONObject members = share.getJSONObject("members");
        if (step.equals("view")) {
            require(owner(share, uid) || members.has(uid), 403, "share_permission_revoked");
            return new JSONObject().put("sessionId", shareId).put("model", share.getString("model")).put("fresh", now - share.getLong("lastBeatAt") < 15_000)
                    .put("expiresAtMs", share.getLong("expiresAtMs")).put("buildTarget", share.getJSONObject("buildTarget"));
        }
        if (step.equals("requests")) return file(share, body, uid, sid, now);
        require(owner(share, uid), 403, "share_permission_revoked");
        require(share.getString("connectionEpoch").equals(body.optString("connectionEpoch")), 409, "state_conflict");
        lifecycle(step.equals("invitations") ? "invite" : step.equals("permissions") ? "permission" : step, share, body,
                new JSONObject(body.toString()), uid, sid, now);
        JSONObject invitations = share.getJSONObject("invitations");
        String target = body.optString("targetUid");
        switch (step) {
            case "heartbeat":
                require(body.getInt("seq") > share.getInt("lastSeq"), 409, "heartbeat_replay");
                share.put("lastSeq", body.getInt("seq")).put("sensors", body.getJSONObject("sensors")).put("lastBeatAt", now).put("expiresAtMs", now + LEASE_MS);
                return new JSONObject().put("sessionId", shareId).put("expiresAtMs", now + LEASE_MS).put("offers", offers(share, now));
            case "pending":
                return new JSONObject().put("sessionId", shareId).put("offers", offers(share, now));
            case "reconnect":
                share.put("expiresAtMs", now + LEASE_MS);
                return new JSONObject().put("sessionId", shareId).put("expiresAtMs", now + LEASE_MS)
                        .put("reconnectUntilMs", now + 120_000).put("suspendedUntilMs", now + 120_000);
            case "invitations": {
                CloudStandIn.Account account = cloud.byUid(uuid(target));
                require(account != null && !owner(share, target), 404, "not_found");
                int version = share.getInt("version") + 1;
                share.put("version", version);
                JSONObject invitation = new JSONObject().put("uid", target).put("shareId", shareId).put("stateId", share.getString("stateId")).put("version", version)
                        .put("ownerUid", uid).put("model", share.getString("model")).put("label", share.getString("label"))
                        .put("invitationExpiresAtMs", body.getLong("invitationExpiresAtMs")).put("canRequestUpload", body.getBoolean("canRequestUpload"))
                        .put("uploadMode", body.optString("uploadMode", "approved"));
                invitations.put(target, invitation);
                cloud.notify(account, new JSONObject().put("kind", "share-invitation").put("eventId", UUID.randomUUID().toString())
                        .put("shareId", shareId).put("stateId", share.getString("stateId"))
                        .put("expiresAtMs", String.valueOf(Math.min(body.getLong("invitationExpiresAtMs"), now + 86_400_000L)))
                        .put("version", String.valueOf(version)));
                return new JSONObject().put("invited", true).put("targetUid", target).put("version", version);
            }
            case "permissions": {
                JSONObject member = members.optJSONObject(target) != null ? members.getJSONObject(target) : invitations.optJSONObject(target);
                require(member != null, 404, "not_found");
                member.put("canRequestUpload", body.getBoolean("canRequestUpload"));
                if (body.has("uploadMode")) member.put("uploadMode", "delegated");
                return new JSONObject().put("updated", true).put("targetUid", target).put("canRequestUpload", body.getBoolean("canRequestUpload"));
            }
            case "revoke":
                require(members.remove(target) != null | invitations.remove(target) != null, 404, "not_found");
                return new JSONObject().put("revoked", true).put("targetUid", target);
            case "members":
                return new JSONObject().put("members", values(members)).put("invitations", values(invitations));
            case "extend": {
                long limit = now + 86_400_000L, expires;
                if (owner(share, target)) {
                    require(share.getLong("delegationUntil") > now, 409, "delegation_expired");
                    expires = Math.min(limit, share.getLong("delegationUntil") + body.getLong("extendMs"));
                    share.put("delegationUntil", expires);
                } else {
                    JSONObject member = members.optJSONObject(target);
                    require(member != null, 404, "not_found");
                    expires = Math.min(limit, Math.max(now, member.optLong("expiresAtMs", now)) + body.getLong("extendMs"));
                    member.put("expiresAtMs", expires);
                }
                return new JSONObject().put("extended", true).put("targetUid", target).put("expiresAtMs", expires).put("limitAtMs", limit);
            }
            case "close":
                share.put("closed", true);
                return new JSONObject().put("closed", true).put("sessionId", shareId);
            default:
                throw new Refused(404, "not_found");
        }
    }

    static JSONArray values(JSONObject map) throws Exception {
        JSONArray list = new JSONArray();
        for (Iterator<String> keys = map.keys(); keys.hasNext();) list.put(map.getJSONObject(keys.next()));
        return list;
    }

    JSONObject requestStep(String step, JSONObject share, String requestId, JSONObject body, String uid, String sid, long now) throws Exception {
        if (step.equals("file")) return file(share, body, uid, sid, now);
        JSONObject request = share.getJSONObject("requests").optJSONObject(requestId);
        require(request != null && owner(share, uid), 404, "not_found");
        JSONObject actor = new JSONObject().put("uid", uid).put("sid", sid);
        switch (step) {
            case "project": {
                JSONObject proof = new JSONObject(body.toString()).put("requestId", requestId);
                lifecycle("project", share, body, proof, uid, sid, now);
                byte[][] parts = chunks.get(request.getString("blobId"));
                int part = body.getInt("part");
                require(part >= 0 && part < parts.length, 400, "invalid_sequence");
                return new JSONObject().put("part", part).put("chunkCount", parts.length).put("sha256", request.getString("sha256"))
                        .put("encoding", "base64").put("payload", Base64.encodeToString(parts[part], Base64.NO_WRAP));
            }
            case "approval-challenge": {
                require(share.getString("stateId").equals(body.optString("stateId")) && operations.add(uuid(body.optString("operationId"))), 409, "operation_consumed");
                require("offered".equals(request.getString("status")), 409, "state_conflict");
                JSONObject challenge = new JSONObject().put("id", UUID.randomUUID().toString()).put("bridgeId", share.getString("bridgeId"))
                        .put("uid", uid).put("sid", sid).put("shareId", share.getString("shareId")).put("requestId", requestId)
                        .put("sha256", request.getString("sha256")).put("connectionEpoch", share.getString("connectionEpoch"))
                        .put("issuedAtMs", now).put("expiresAtMs", now + 15_000);
                request.put("challenge", challenge);
                return new JSONObject().put("challenge", challenge).put("message", HostProofs.approval(challenge))
                        .put("algorithm", "ECDSA-P256-SHA256").put("signatureEncoding", "base64url-raw-r-s");
            }
            case "claim": {
                JSONObject challenge = request.optJSONObject("challenge");
                require(challenge != null && challenge.getString("id").equals(body.optString("challengeId")) && challenge.getLong("expiresAtMs") > now
                        && "offered".equals(request.getString("status")) && body.optBoolean("safeState"), 409, "approval_expired");
                JSONObject bridge = bridges.get(share.getString("enrollmentStateId"));
                require(operations.add(uuid(body.optString("operationId"))), 409, "operation_consumed");
                require(verified(bridge, HostProofs.approval(challenge), body.optString("signature")), 403, "approval_invalid");
                return claim(request, now);
            }
            default:
                break;
        }
        String permit = body.has("permit") ? body.getString("permit") : null;
        String message = HostProofs.command(step, share, actor, requestId, request.getString("sha256"), body.optString("operationId"), permit, body.optLong("issuedAtMs"));
        if (step.equals("progress")) {
            JSONObject progress = body.getJSONObject("progress");
            message = message.replace(",\"issuedAtMs\"", ",\"progress\":" + HostProofs.json(new String[] {"sequence", "phase", "percent"},
                    progress.get("sequence"), progress.get("phase"), progress.get("percent")) + ",\"issuedAtMs\"");
        }
        signed(share, body, uid, sid, message, now);
        String status = request.getString("status");
        boolean permitted = permit != null && permit.equals(request.optString("permit"))
                && (!step.equals("compiling") || request.optLong("claimExpiresAtMs") > now);
        switch (step) {
            case "reject":
                require(status.equals("offered"), 409, "state_conflict");
                request.put("status", "rejected");
                return new JSONObject().put("status", "rejected");
            case "delegated-claim":
                require(status.equals("offered") && request.getLong("delegatedUntilMs") > now && share.getLong("delegationUntil") > now, 403, "delegation_expired");
                return claim(request, now);
            case "compiling": case "uploading": case "verified": {
                String before = step.equals("compiling") ? "claimed" : step.equals("uploading") ? "compiling" : "uploading";
                require(permitted && status.equals(before), 403, "invalid_permit");
                request.put("status", step);
                JSONObject reply = new JSONObject().put("status", step);
                return step.equals("uploading") ? reply.put("uploadAllowed", true) : reply;
            }
            case "progress":
                request.put("progress", body.getJSONObject("progress"));
                return new JSONObject().put("recorded", true);
            default:
                throw new Refused(404, "not_found");
        }
    }

    JSONObject claim(JSONObject request, long now) throws Exception {
        request.put("status", "claimed").put("permit", cloud.secret(32)).put("claimExpiresAtMs", now + 14_000);
        return new JSONObject().put("claimed", true).put("permit", request.getString("permit")).put("claimExpiresAtMs", request.getLong("claimExpiresAtMs"));
    }

    /** Shares this account owns or joined, as a member's app lists them. */
    JSONArray visible(String uid) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject share : shares.values()) {
            JSONObject member = share.getJSONObject("members").optJSONObject(uid);
            if (share.optBoolean("closed") || !owner(share, uid) && member == null) continue;
            list.put(new JSONObject().put("shareId", share.getString("shareId")).put("stateId", share.getString("stateId"))
                    .put("model", share.getString("model")).put("label", share.getString("label")).put("ownerUid", share.getString("ownerUid"))
                    .put("role", owner(share, uid) ? "owner" : "accepted").put("canView", true)
                    .put("canRequestUpload", owner(share, uid) || member.getBoolean("canRequestUpload"))
                    .put("shareExpiresAtMs", share.getLong("expiresAtMs")).put("buildTarget", share.getJSONObject("buildTarget")));
        }
        return list;
    }

    JSONArray invitations(String uid, long now) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject share : shares.values()) {
            JSONObject invitation = share.getJSONObject("invitations").optJSONObject(uid);
            if (!share.optBoolean("closed") && invitation != null && invitation.getLong("invitationExpiresAtMs") > now) list.put(invitation);
        }
        return list;
    }

    JSONObject answer(String shareId, String decision, JSONObject body, String uid, long now) throws Exception {
        JSONObject share = shares.get(uuid(shareId));
        JSONObject invitation = share == null ? null : share.getJSONObject("invitations").optJSONObject(uid);
        require(invitation != null && invitation.getLong("invitationExpiresAtMs") > now, 404, "invitation_not_found");
        require(invitation.getString("stateId").equals(body.optString("stateId")) && invitation.getInt("version") == body.optInt("version"), 409, "invitation_not_active");
        share.getJSONObject("invitations").remove(uid);
        if (decision.equals("reject")) return new JSONObject().put("rejected", true).put("shareId", shareId);
        share.getJSONObject("members").put(uid, new JSONObject().put("uid", uid).put("role", "accepted")
                .put("canRequestUpload", invitation.getBoolean("canRequestUpload")).put("uploadMode", invitation.getString("uploadMode"))
                .put("expiresAtMs", invitation.getLong("invitationExpiresAtMs")));
        return new JSONObject().put("accepted", true).put("shareId", shareId).put("model", share.getString("model"));
    }

    JSONObject blob(String[] parts, JSONObject body, String uid) throws Exception {
        if (parts.length == 2) {
            int size = body.getInt("byteSize"), count = (size + 262_143) / 262_144;
            require(size >= 1 && size <= 8_000_000 && body.optString("sha256").matches("[a-f0-9]{64}"), 400, "invalid_project");
            String id = UUID.randomUUID().toString();
            blobs.put(id, new JSONObject().put("blobId", id).put("sha256", body.getString("sha256")).put("byteSize", size)
                    .put("chunkCount", count).put("ownerUid", uid).put("sealed", false));
            chunks.put(id, new byte[count][]);
            return new JSONObject().put("blobId", id).put("chunkBytes", 262_144).put("chunkCount", count);
        }
        JSONObject blob = blobs.get(uuid(parts[2]));
        require(blob != null && blob.getString("ownerUid").equals(uid) && !blob.getBoolean("sealed"), 404, "not_found");
        byte[][] stored = chunks.get(blob.getString("blobId"));
        if (parts[3].equals("chunks")) {
            int part = Integer.parseInt(parts[4]);
            require(part >= 0 && part < stored.length, 400, "invalid_sequence");
            stored[part] = Base64.decode(body.getString("payload"), Base64.NO_WRAP);
            return new JSONObject().put("stored", true).put("part", part);
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] part : stored) {
            require(part != null, 409, "invalid_sequence");
            whole.write(part);
        }
        require(whole.size() == blob.getInt("byteSize") && HostProofs.hash(whole.toByteArray()).equals(blob.getString("sha256")), 409, "state_conflict");
        blob.put("sealed", true);
        return new JSONObject().put("blobId", blob.getString("blobId")).put("sha256", blob.getString("sha256"))
                .put("byteSize", blob.getInt("byteSize")).put("chunkCount", stored.length);
    }

    /** A member (or the owner) asks the board's owner to upload a sealed blob. */
    JSONObject file(JSONObject share, JSONObject body, String uid, String sid, long now) throws Exception {
        JSONObject member = share.getJSONObject("members").optJSONObject(uid);
        require(owner(share, uid) || member != null && member.getBoolean("canRequestUpload"), 403, "share_permission_revoked");
        JSONObject blob = blobs.get(uuid(body.optString("blobId")));
        String requestId = uuid(body.optString("requestId"));
        require(blob != null && blob.getBoolean("sealed") && blob.getString("ownerUid").equals(uid) && blob.getString("sha256").equals(body.optString("sha256"))
                && share.getString("stateId").equals(body.optString("stateId")) && !share.getJSONObject("requests").has(requestId), 409, "state_conflict");
        require(operations.add(uuid(body.optString("operationId"))), 409, "operation_consumed");
        boolean delegated = owner(share, uid) || "delegated".equals(member.optString("uploadMode"));
        share.getJSONObject("requests").put(requestId, new JSONObject().put("requestId", requestId).put("sha256", blob.getString("sha256"))
                .put("byteSize", blob.getInt("byteSize")).put("blobId", blob.getString("blobId")).put("status", "offered")
                .put("expiresAtMs", now + 600_000).put("delegatedUntilMs", delegated ? share.getLong("delegationUntil") : 0)
                .put("senderUid", uid).put("senderSid", sid));
        return new JSONObject().put("requestId", requestId).put("sha256", blob.getString("sha256")).put("status", "offered");
    }
}
