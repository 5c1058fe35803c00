/*
 * Checks InvitationNotificationPolicy at three points. parse accepts only well-formed, fresh push
 * data and rejects any single bad or extra field. A stored record can be claimed once, and only
 * with its nonce and the same session binding. execute runs a decision only when the caller's
 * epoch matches the environment's and the server still lists the invitation at the same version.
 * The clock is fixed, so every expiry bound in the data is exact.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InvitationNotificationPolicyTest {
    /**
     * Fixed lowercase UUIDs; the upper-cased EVENT is one of the rejected cases.
     */
    static final String UID = "8a9b0c1d-2e3f-4a5b-8c6d-7e8f9a0b1c2d", EVENT = "0b1c2d3e-4f5a-4b6c-9d7e-8f9a0b1c2d3e",
            SHARE = "1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f", STATE = "2d3e4f5a-6b7c-4d8e-9f0a-1b2c3d4e5f6a", NONCE = "3e4f5a6b-7c8d-4e9f-8a0b-1c2d3e4f5a6b";
    final long now = 1_900_000_000_000L;

    /**
     * The binding comes from UID and session "s-1", the same session the action environment
     * reports. Expiry is one minute ahead.
     */
    Map<String, String> push() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("kind", "share-invitation"); data.put("eventId", EVENT); data.put("recipientUid", UID);
        data.put("sessionBinding", InvitationNotificationPolicy.binding(UID, "s-1")); data.put("shareId", SHARE);
        data.put("stateId", STATE); data.put("expiresAtMs", String.valueOf(now + 60_000)); data.put("version", "3");
        return data;
    }

    /**
     * The stored form: nonce, used flag and the parsed invitation's json as payload; claimRecord
     * changes this object in place.
     */
    JSONObject record() throws Exception {
        return new JSONObject().put("eventId", EVENT).put("expiresAtMs", now + 60_000).put("nonce", NONCE).put("used", false)
                .put("payload", InvitationNotificationPolicy.parse(push(), now).json());
    }

    @Test
    public void pushesMustCarryExactlyAFreshInvitation() throws Exception {
        assertEquals(3, InvitationNotificationPolicy.parse(push(), now).version);
        // Each pair replaces or adds one field. The expiresAtMs cases are an expiry equal to now
        // and one just over a day ahead (86,400,000 ms is 24 hours). The last pair adds an unknown
        // key.
        String[][] broken = {{"kind", "other"}, {"eventId", EVENT.toUpperCase()}, {"sessionBinding", "ab"}, {"expiresAtMs", String.valueOf(now)},
                {"expiresAtMs", String.valueOf(now + 86_400_001)}, {"version", "0"}, {"extra", "1"}};
        for (String[] change : broken) {
            // A fresh map for each case, so exactly one field differs from valid data.
            Map<String, String> data = push();
            data.put(change[0], change[1]);
            assertThrows(change[0], Exception.class, () -> InvitationNotificationPolicy.parse(data, now));
        }
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.token("short"));
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.token("a".repeat(30) + "\n" + "b".repeat(5) + "\nc"));
    }

    @Test
    public void aRecordIsClaimedOnceByItsNonceAndSession() throws Exception {
        String binding = InvitationNotificationPolicy.binding(UID, "s-1");
        JSONObject record = record();
        // NONCE with every '3' changed to '4' is a different nonce; the next call uses the right
        // nonce with the binding for session "s-2".
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.claimRecord(record, EVENT, NONCE.replace('3', '4'), "accept", UID, binding, now));
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.claimRecord(record, EVENT, NONCE, "accept", UID, InvitationNotificationPolicy.binding(UID, "s-2"), now));
        assertEquals(SHARE, InvitationNotificationPolicy.claimRecord(record, EVENT, NONCE, "accept", UID, binding, now).shareId);
        // The successful claim sets used on the same record object, so the repeat claim below is
        // refused.
        assertTrue(record.getBoolean("used"));
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.claimRecord(record, EVENT, NONCE, "accept", UID, binding, now));
    }

    @Test
    public void decisionsNeedTheSameSessionEpochAndALiveServerInvitation() throws Exception {
        InvitationNotificationPolicy.Invitation invitation = InvitationNotificationPolicy.parse(push(), now);
        // A one-element array lets the anonymous environment read a value the test could change.
        long[] epoch = {5};
        // The server's listing matches the invitation's share, state and version 3.
        JSONArray listed = new JSONArray().put(new JSONObject().put("shareId", SHARE).put("stateId", STATE).put("version", 3));
        StringBuilder decided = new StringBuilder();
        InvitationNotificationPolicy.ActionEnvironment environment = new InvitationNotificationPolicy.ActionEnvironment() {
            public void restoreLocal() { }
            public JSONObject session() {
                try { return new JSONObject().put("sessionId", "s-1").put("profile", new JSONObject().put("id", UID).put("emailVerified", true)); }
                catch (Exception error) { throw new IllegalStateException(error); }
            }
            public long epoch() { return epoch[0]; }
            public long now() { return now; }
            public JSONArray invitations() { return listed; }
            public JSONObject decide(InvitationNotificationPolicy.Invitation value, String operation) throws Exception {
                decided.append(operation);
                return new JSONObject().put("accepted", true);
            }
        };
        // Epoch 5 matches environment.epoch(), so decide runs once and its result is returned
        // under "result".
        assertTrue(InvitationNotificationPolicy.execute(invitation, "accept", 5, environment).getJSONObject("result").getBoolean("accepted"));
        assertEquals("accept", decided.toString());
        // Epoch 4 differs from the environment's 5, so nothing is decided.
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.execute(invitation, "reject", 4, environment));
        // Bumping the listed version to 4 makes the pushed version-3 invitation no longer match
        // the server.
        listed.getJSONObject(0).put("version", 4);
        assertThrows(Exception.class, () -> InvitationNotificationPolicy.execute(invitation, "reject", 5, environment));
        // "open" returns the shareId even with the version mismatch, and it does not call decide,
        // so decided still holds only "accept".
        assertEquals(SHARE, InvitationNotificationPolicy.execute(invitation, "open", 5, environment).getString("shareId"));
        assertEquals("accept", decided.toString());
    }
}
