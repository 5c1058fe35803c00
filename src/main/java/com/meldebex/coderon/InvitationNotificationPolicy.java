/*
 * Rules for share invitations that arrive as push messages: the exact data a push must carry, the
 * session binding that ties it to one signed-in account session, the single use of a stored record
 * when one of its notification actions is tapped, and the checks that run before an accept or
 * reject reaches the remote service. Nothing here touches Android; the caller supplies storage and
 * the account through ActionEnvironment.
 */
package com.meldebex.coderon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvitationNotificationPolicy {
    static final long MAX_LIFETIME_MS = 24L * 60L * 60L * 1000L;
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList("kind", "eventId", "recipientUid", "sessionBinding",
            "shareId", "stateId", "expiresAtMs", "version"));

    private InvitationNotificationPolicy() {
    }

    /** What an accept or reject needs from the account: session, notification epoch and remote calls. */
    interface ActionEnvironment {
        void restoreLocal() throws Exception;
        JSONObject session();
        long epoch();
        long now();
        JSONArray invitations() throws Exception;
        JSONObject decide(Invitation invitation, String operation) throws Exception;
    }

    static final class Invitation {
        final String eventId, recipientUid, sessionBinding, shareId, stateId;
        final long expiresAt, version;

        Invitation(String eventId, String recipientUid, String sessionBinding, String shareId, String stateId,
                   long expiresAt, long version) {
            this.eventId = eventId;
            this.recipientUid = recipientUid;
            this.sessionBinding = sessionBinding;
            this.shareId = shareId;
            this.stateId = stateId;
            this.expiresAt = expiresAt;
            this.version = version;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("kind", "share-invitation").put("eventId", eventId).put("recipientUid", recipientUid)
                    .put("sessionBinding", sessionBinding).put("shareId", shareId).put("stateId", stateId)
                    .put("expiresAtMs", String.valueOf(expiresAt)).put("version", String.valueOf(version));
        }
    }

    static Exception invalid() {
        return new Exception("Davet bildirimi geçersiz.");
    }

    /** The 64-hex value that names one account session without revealing its id; the server computes the same. */
    static String binding(String uid, String sessionId) throws Exception {
        return HostProofs.hash("coderon-invitation-binding-v1\u0000" + uid + "\u0000" + sessionId);
    }

    static String token(String token) throws Exception {
        if (!FirebasePush.validToken(token)) throw invalid();
        return token;
    }

    static boolean uuid(String value) {
        return RemoteUpdateContinuation.uuid(value);
    }

    /** Push data are strings: exactly the invitation fields, ids as UUIDs, unexpired for at most a day. */
    static Invitation parse(Map<String, String> data, long now) throws Exception {
        if (data == null || !data.keySet().equals(FIELDS) || !"share-invitation".equals(data.get("kind"))) throw invalid();
        for (String field : new String[] {"eventId", "recipientUid", "shareId", "stateId"})
            if (!uuid(data.get(field))) throw invalid();
        if (!data.get("sessionBinding").matches("[a-f0-9]{64}") || !data.get("expiresAtMs").matches("[1-9][0-9]{0,15}")
                || !data.get("version").matches("[1-9][0-9]{0,9}")) throw invalid();
        long expires = Long.parseLong(data.get("expiresAtMs"));
        if (expires <= now || expires > now + MAX_LIFETIME_MS) throw invalid();
        return new Invitation(data.get("eventId"), data.get("recipientUid"), data.get("sessionBinding"),
                data.get("shareId"), data.get("stateId"), expires, Long.parseLong(data.get("version")));
    }

    /**
     * Marks a stored record used when its event, nonce and account binding still match and it has
     * not expired; the record is changed in place so the caller can persist it.
     */
    static Invitation claimRecord(JSONObject record, String eventId, String nonce, String action, String recipientUid,
                                  String sessionBinding, long now) throws Exception {
        if (!eventId.equals(record.optString("eventId")) || !nonce.equals(record.optString("nonce"))
                || !Boolean.FALSE.equals(record.opt("used")) || record.optLong("expiresAtMs") <= now
                || !Arrays.asList("open", "accept", "reject").contains(action)) throw invalid();
        JSONObject payload = record.getJSONObject("payload");
        Map<String, String> data = new HashMap<>();
        for (String field : FIELDS) data.put(field, payload.optString(field, null));
        Invitation invitation = parse(data, now);
        if (!invitation.eventId.equals(eventId) || !invitation.recipientUid.equals(recipientUid)
                || !invitation.sessionBinding.equals(sessionBinding)) throw invalid();
        record.put("used", true).put("action", action);
        return invitation;
    }

    /**
     * Runs the tapped action for the signed-in account the invitation was sent to: "open" lists the
     * pending invitations, "accept" and "reject" decide this one while the server still offers it.
     */
    static JSONObject execute(Invitation invitation, String action, long generation, ActionEnvironment environment)
            throws Exception {
        environment.restoreLocal();
        JSONObject session = environment.session();
        JSONObject profile = session == null ? null : session.optJSONObject("profile");
        if (generation != environment.epoch() || profile == null || session.optBoolean("development")
                || !profile.optBoolean("emailVerified") || !invitation.recipientUid.equals(profile.optString("id"))
                || !invitation.sessionBinding.equals(binding(profile.optString("id"), session.optString("sessionId")))
                || invitation.expiresAt <= environment.now()) throw invalid();
        JSONArray invitations = environment.invitations();
        JSONObject current = null;
        for (int index = 0; index < invitations.length(); index++) {
            JSONObject item = invitations.optJSONObject(index);
            if (item != null && invitation.shareId.equals(item.optString("shareId"))
                    && invitation.stateId.equals(item.optString("stateId"))) current = item;
        }
        JSONObject result = new JSONObject().put("eventId", invitation.eventId).put("action", action)
                .put("shareId", invitation.shareId);
        if (action.equals("open")) return result.put("invitation", current == null ? JSONObject.NULL : current);
        if (current == null || current.optLong("version") != invitation.version) throw invalid();
        JSONObject decided = environment.decide(invitation, action);
        if (generation != environment.epoch()) throw invalid();
        return result.put("result", decided);
    }
}
