/*
 * Checks ProductionRegistration.ensure against a registration service built in `call`. The service
 * answers "challenge" with a challenge bound to the device key and the first journal entry's
 * operation id. It answers "commit" with a receipt labelled with the bundled authority's key id
 * but signed by the device key, so ensure must refuse it and status must not report ready. A
 * second test invalidates the registration from another thread while the challenge call is out,
 * and ensure must stop with a context-change error.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ProductionRegistrationTest {
    static final String UID = "3b4c5d6e-7f8a-4b9c-8d0e-1f2a3b4c5d6e", SID = "9d8c7b6a-5f4e-4d3c-b2a1-0f9e8d7c6b5a",
            INSTALLATION = "4e5f6a7b-8c9d-4e0f-9a1b-2c3d4e5f6a7b";
    /**
     * The device key pair comes from the same generator as HostProtocol07Test.
     */
    final KeyPair device = HostProtocol07Test.keys();
    /**
     * journal holds registration state per slot. write stores a copy made through toString, so
     * later changes to the caller's object do not reach the stored state.
     */
    final Map<String, JSONObject> journal = new HashMap<>();
    /**
     * Captured once. Challenge and receipt times are built from it, while Environment.now reads
     * the live clock.
     */
    final long now = System.currentTimeMillis();
    /** Runs on another thread while the challenge call is out, as a signing out would. */
    Runnable duringChallenge = () -> { };

    /**
     * Signs the UTF-8 message, converts the DER signature to raw form and encodes it as unpadded
     * base64url.
     */
    static String sign(KeyPair key, String message) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(HostProofs.rawSignature(signer.sign()));
    }

    /**
     * BigInteger.toByteArray may add a leading sign byte or be shorter than 32 bytes. The last at
     * most 32 bytes are right-aligned into a zeroed array: a 33-byte array loses its first byte,
     * and a 31-byte one leaves out[0] as zero.
     */
    static String b64(java.math.BigInteger value) {
        byte[] raw = value.toByteArray(), out = new byte[32];
        int length = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    JSONObject jwk() throws Exception {
        ECPublicKey key = (ECPublicKey) device.getPublic();
        return new JSONObject().put("crv", "P-256").put("kty", "EC")
                .put("x", b64(key.getW().getAffineX())).put("y", b64(key.getW().getAffineY()));
    }

    /** A registration service: a challenge for the device's key, then a receipt under the bundled authority's key id, signed by another key. */
    JSONObject call(String operation, JSONObject payload, String method) throws Exception {
        String fingerprint = ProductionRegistration.fingerprint(jwk());
        JSONObject challenge = new JSONObject().put("version", 2).put("uid", UID).put("sid", SID).put("installationId", INSTALLATION)
                .put("operationId", journal.values().iterator().next().getJSONObject("context").getString("operationId"))
                .put("challengeId", "5a6b7c8d-9e0f-4a1b-8c2d-3e4f5a6b7c8d").put("bridgeId", "6b7c8d9e-0f1a-4b2c-9d3e-4f5a6b7c8d9e")
                .put("enrollmentId", ProductionRegistration.expectedEnrollment(UID, INSTALLATION)).put("keyFingerprint", fingerprint)
                .put("nonce", "cd".repeat(32)).put("expiresAtMs", now + 60_000).put("sessionVerifiedAtMs", now - 1000)
                .put("registrationRequestedAtMs", now - 500).put("sessionExpiresAtMs", now + 3_600_000).put("appId", ProductionRegistration.APP);
        // proofMessage is computed from the challenge fields before it is added to them.
        challenge.put("proofMessage", ProductionRegistration.proof(challenge));
        if (operation.equals("challenge")) {
            // Runs duringChallenge on another thread and waits up to five seconds for it before
            // answering.
            Thread other = new Thread(duringChallenge);
            other.start();
            other.join(5000);
            return new JSONObject().put("enrolled", false).put("challenge", challenge);
        }
        // Any operation other than challenge or commit fails here.
        assertEquals("commit", operation);
        JSONObject receipt = new JSONObject().put("version", 2).put("kind", "production-session-enrollment-receipt")
                .put("issuer", ProductionRegistration.REMOTE).put("audience", ProductionRegistration.APP).put("policy", ProductionRegistration.POLICY)
                .put("issuedAtMs", now).put("expiresAtMs", now + 3_000_000).put("proofSha256", HostProofs.hash(challenge.getString("proofMessage")));
        // Copies the identity, binding and timing fields from the challenge into the receipt.
        for (String name : new String[] {"uid", "sid", "installationId", "operationId", "challengeId", "bridgeId", "enrollmentId", "keyFingerprint",
                "sessionVerifiedAtMs", "registrationRequestedAtMs"}) receipt.put(name, challenge.get(name));
        // Signs the canonical receipt JSON with the device key, while keyId below names ROOT_HASH,
        // so an authority signature check on this receipt fails.
        String signature = sign(device, CodeRonCanonicalJson.stringify(receipt));
        return new JSONObject().put("enrolled", true).put("bridgeId", challenge.getString("bridgeId")).put("enrollmentStateId", challenge.getString("enrollmentId"))
                .put("keyFingerprint", fingerprint).put("receipt", new JSONObject().put("schema", 1)
                        .put("keyId", ProductionRegistration.ROOT_HASH).put("payload", receipt).put("signature", signature));
    }

    ProductionRegistration registration() throws Exception {
        return new ProductionRegistration(new ProductionRegistration.Environment() {
            public JSONObject actor() throws Exception { return new JSONObject().put("uid", UID).put("sid", SID).put("sessionExpiresAtMs", now + 3_600_000); }
            public String installationId() { return INSTALLATION; }
            public long now() { return System.currentTimeMillis(); }
            public JSONObject capabilities() throws Exception {
                // Capabilities that match the class's own constants, so the refusal can only come
                // from the receipt check.
                return new JSONObject().put("environment", "production").put("remoteProtocol", 7).put("remoteBase", ProductionRegistration.REMOTE)
                        .put("productionDatabaseId", "<production-database-id>").put("authorityKeySha256", ProductionRegistration.ROOT_HASH)
                        .put("contractVersion", ProductionRegistration.CONTRACT).put("enrollmentPolicy", ProductionRegistration.POLICY).put("sessionRegistrationReady", true);
            }
            public JSONObject read(String slot) { return journal.get(slot); }
            public void write(String slot, JSONObject state) throws Exception { journal.put(slot, new JSONObject(state.toString())); }
            // Returns the same JWK whether or not create is set.
            public JSONObject publicJwk(boolean create) throws Exception { return jwk(); }
            public String sign(String message) throws Exception { return ProductionRegistrationTest.sign(device, message); }
            public JSONObject call(String operation, JSONObject payload, String method) throws Exception { return ProductionRegistrationTest.this.call(operation, payload, method); }
        });
    }

    @Test
    public void refusesAReceiptTheBundledAuthorityDidNotSign() throws Exception {
        ProductionRegistration registration = registration();
        // The refusal message must be exactly registration_receipt_signature_invalid, and
        // afterwards status reports not ready.
        Exception refused = assertThrows(Exception.class, registration::ensure);
        assertEquals("registration_receipt_signature_invalid", refused.getMessage());
        assertFalse(registration.status().getBoolean("ready"));
    }

    @Test
    public void invalidateDuringACallAbortsTheEnrollment() throws Exception {
        ProductionRegistration registration = registration();
        // The invalidate call runs while the challenge call is still out, so ensure must report
        // registration_context_changed.
        duringChallenge = registration::invalidate;
        assertEquals("registration_context_changed", assertThrows(Exception.class, registration::ensure).getMessage());
    }
}
