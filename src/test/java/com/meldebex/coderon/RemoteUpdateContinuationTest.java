/*
 * Unit tests of RemoteUpdateContinuation, which admits one update continuation per build. capture
 * checks the session against the build's owner and returns an Admission or null, prepared records
 * that admission, and consume answers true at most once, only when the session, the integer
 * argument and the build all match.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteUpdateContinuationTest {
    static final String UID = "5b3c8a1e-2f4d-4a6b-9c8d-7e6f5a4b3c2d", SHARE = "0f1e2d3c-4b5a-4968-8776-a5b4c3d2e1f0",
            BUILD = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d", SHA = "ab".repeat(32);

    static JSONObject session(String uid, boolean verified) throws Exception {
        return new JSONObject().put("sessionId", "s1").put("profile", new JSONObject().put("id", uid).put("emailVerified", verified));
    }

    static JSONObject build() throws Exception {
        return new JSONObject().put("owner", UID).put("sessionId", SHARE).put("sha256", SHA).put("buildId", BUILD).put("status", "compiling");
    }

    @Test
    public void admitsOneMatchingUpdateOnceWithinFifteenMinutes() throws Exception {
        RemoteUpdateContinuation continuation = new RemoteUpdateContinuation();
        RemoteUpdateContinuation.Admission admission = continuation.capture(session(UID, true), 3, build(), 1_000);
        continuation.prepared(admission, session(UID, true), 3, build(), 2_000);
        assertTrue(continuation.consume(session(UID, true), 3, build(), 900_999));
        // Refused because the consume just above used the admission up; 900,999 was still inside
        // the window.
        assertFalse(continuation.consume(session(UID, true), 3, build(), 901_000));

        continuation.prepared(continuation.capture(session(UID, true), 3, build(), 1_000), session(UID, true), 3, build(), 2_000);
        // A fresh admission captured at 1,000 is refused at 901,000, exactly 900,000 ms (fifteen
        // minutes) later, so the window ends before that instant.
        assertFalse(continuation.consume(session(UID, true), 3, build(), 901_000));
    }

    @Test
    public void refusesOtherAccountsEpochsBuildsAndClearedSnapshots() throws Exception {
        RemoteUpdateContinuation continuation = new RemoteUpdateContinuation();
        assertNull(continuation.capture(session(UID, false), 1, build(), 1));
        // An upper-case copy of the owner id is refused too, so ids are compared exactly, case
        // included.
        assertNull(continuation.capture(session(UID.toUpperCase(), true), 1, build(), 1));
        RemoteUpdateContinuation.Admission admission = continuation.capture(session(UID, true), 1, build(), 1);
        continuation.prepared(admission, session(UID, true), 1, build(), 2);
        // A different integer, 2 instead of 1, is refused, and the next assert shows that this
        // refusal still cleared what prepared had stored.
        assertFalse(continuation.consume(session(UID, true), 2, build(), 3));
        continuation.prepared(admission, session(UID, true), 1, build(), 2);
        assertFalse("the earlier consume cleared the revision", continuation.consume(session(UID, true), 1, build(), 3));
        admission = continuation.capture(session(UID, true), 1, build(), 1);
        continuation.prepared(admission, session(UID, true), 1, build(), 2);
        // A changed buildId is refused.
        assertFalse(continuation.consume(session(UID, true), 1, build().put("buildId", SHARE), 3));
    }
}
