/*
 * Shared checks, hashes and signed-message texts of the phone host. Every message is compact JSON
 * with its keys in a fixed order, "v" and "kind" first, and values in canonical form, so the remote
 * service can rebuild the exact text from the fields it received and verify the host's signature.
 */
package com.meldebex.coderon;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class HostProofs {
    /**
     * No instances; every member is static.
     */
    private HostProofs() {
    }

    /**
     * Every failed check throws the same message, so the message never tells which check failed,
     * only that one did not hold.
     */
    static void require(boolean ok) throws Exception {
        if (!ok) throw new Exception("Telefon paylasim kontrolu basarisiz.");
    }

    static String uuid(String value) throws Exception {
        return ProductionRegistration.uuid(value);
    }

    /**
     * Hashes the UTF-8 bytes of the text, so the result does not depend on the platform's default
     * charset.
     */
    static String hash(String value) throws Exception {
        return hash(value.getBytes(StandardCharsets.UTF_8));
    }

    static String hash(byte[] value) throws Exception {
        return OfflineCompiler.hash(value);
    }

    /**
     * Pairs keys[i] with values[i], and unequal counts fail. The output is '{', then each key and
     * value written by CodeRonCanonicalJson.stringify and joined by ':', with pairs separated by
     * ',' and no spaces, then '}'. The order is that of the keys array, not any map order.
     */
    static String json(String[] keys, Object... values) throws Exception {
        require(keys.length == values.length);
        StringBuilder out = new StringBuilder("{");
        for (int index = 0; index < keys.length; index++) {
            if (index > 0) out.append(',');
            out.append(CodeRonCanonicalJson.stringify(keys[index])).append(':')
                    .append(CodeRonCanonicalJson.stringify(values[index]));
        }
        return out.append('}').toString();
    }

    /**
     * DER SEQUENCE { INTEGER r, INTEGER s } to the 64-byte r||s form, each half left-padded to 32
     * bytes after the sign byte is dropped.
     */
    static byte[] rawSignature(byte[] der) throws Exception {
        // The SEQUENCE must have tag 0x30 and a one-byte length equal to the remaining bytes, so
        // long-form lengths are refused. Eight bytes is the smallest size: two header bytes plus
        // two INTEGERs of one content byte each.
        require(der.length >= 8 && der[0] == 0x30 && (der[1] & 0xff) == der.length - 2);
        byte[] raw = new byte[64];
        int offset = 2;
        for (int half = 0; half < 2; half++) {
            require(offset + 2 <= der.length && der[offset] == 0x02);
            int length = der[offset + 1] & 0xff;
            int start = offset + 2;
            require(length >= 1 && start + length <= der.length);
            // A 33-byte INTEGER whose first byte is 0x00, the sign byte added when the top bit is
            // set, shrinks to 32 bytes. Any length still over 32 fails.
            while (length > 32 && der[start] == 0) { start++; length--; }
            require(length <= 32);
            // Right-aligns each half within its 32 bytes: an s of length 31 is copied to offset
            // 33, which leaves byte 32 zero.
            System.arraycopy(der, start, raw, half * 32 + 32 - length, length);
            offset = start + length;
        }
        // Any bytes left after s are refused.
        require(offset == der.length);
        return raw;
    }

    static String approval(JSONObject challenge) throws Exception {
        // The challenge's "id" is signed as challengeId. Any missing field makes getString or
        // getLong throw.
        return json(new String[] {"v", "kind", "challengeId", "bridgeId", "uid", "sid", "shareId", "requestId",
                "sha256", "connectionEpoch", "issuedAtMs", "expiresAtMs"},
                1, "native-upload-approval", challenge.getString("id"), challenge.getString("bridgeId"),
                challenge.getString("uid"), challenge.getString("sid"), challenge.getString("shareId"),
                challenge.getString("requestId"), challenge.getString("sha256"), challenge.getString("connectionEpoch"),
                challenge.getLong("issuedAtMs"), challenge.getLong("expiresAtMs"));
    }

    static String renewal(JSONObject challenge) throws Exception {
        return json(new String[] {"v", "kind", "challengeId", "operationId", "enrollmentStateId", "bridgeId", "uid",
                "newSid", "keyFingerprint", "nonce", "expectedEnrollmentRevision", "issuedAtMs", "expiresAtMs"},
                1, "native-bridge-session-renewal", challenge.getString("challengeId"), challenge.getString("operationId"),
                challenge.getString("enrollmentStateId"), challenge.getString("bridgeId"), challenge.getString("uid"),
                challenge.getString("newSid"), challenge.getString("keyFingerprint"), challenge.getString("nonce"),
                challenge.getLong("expectedEnrollmentRevision"), challenge.getLong("issuedAtMs"), challenge.getLong("expiresAtMs"));
    }

    static String lifecycle(String kind, JSONObject share, JSONObject actor, JSONObject proof, String operationId,
                            long issuedAtMs) throws Exception {
        // Kind gains the native-share- prefix, and the message expires 10 000 ms after issuedAtMs.
        return json(new String[] {"v", "kind", "uid", "sid", "bridgeId", "stateId", "shareId", "proof", "operationId",
                "issuedAtMs", "expiresAtMs"},
                1, "native-share-" + kind, actor.getString("uid"), actor.getString("sid"), share.getString("bridgeId"),
                share.getString("stateId"), share.getString("shareId"), proof, operationId, issuedAtMs, issuedAtMs + 10_000);
    }

    static String command(String kind, JSONObject share, JSONObject actor, String requestId, String sha256,
                          String operationId, String permit, long issuedAtMs) throws Exception {
        // Uses the same 10 000 ms window as lifecycle and also binds the request, the content
        // hash, the permit and the share's connectionEpoch.
        return json(new String[] {"v", "kind", "uid", "sid", "bridgeId", "stateId", "shareId", "connectionEpoch",
                "requestId", "sha256", "permit", "operationId", "issuedAtMs", "expiresAtMs"},
                1, "native-request-" + kind, actor.getString("uid"), actor.getString("sid"), share.getString("bridgeId"),
                share.getString("stateId"), share.getString("shareId"), share.getString("connectionEpoch"), requestId,
                sha256, permit, operationId, issuedAtMs, issuedAtMs + 10_000);
    }
}
