/*
 * Keeps a per-user P-256 signing key in the Android keystore and a per-user JSON record in private
 * preferences, and uses them to enroll this phone as a host and later rebind that enrollment to a
 * new session. Every flow starts from actor(), which yields uid and sid, and same() is rerun
 * around keystore, storage and network steps so that a session change mid-flow aborts it. enroll()
 * and renew() write a journal record before each network call, so an interrupted attempt is
 * detected on the next run instead of being repeated. When a Registration is installed, status,
 * enrollment and alias come from it.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

final class AndroidHostKey {
    final Context context;
    final CodeRonAccount account;
    final CodeRonCloudApi api;
    /**
     * When non-null, status(), enrollment() and alias() are delegated; since alias picks the
     * keystore entry, every key operation here then uses the registration's key.
     */
    Registration registration;

    AndroidHostKey(Context context, CodeRonAccount account, CodeRonCloudApi api) {
        this.context = context;
        this.account = account;
        this.api = api;
    }

    /**
     * Fails through HostProofs.require unless the session exists, is not development and has a
     * profile with emailVerified true; uid and sid are the values HostProofs.uuid returns, and all
     * later comparisons use them.
     */
    JSONObject actor() throws Exception {
        JSONObject session = account.remoteSession();
        HostProofs.require(session != null && !session.optBoolean("development") && session.optJSONObject("profile") != null &&
            session.getJSONObject("profile").optBoolean("emailVerified"));
        return new JSONObject().put("uid", HostProofs.uuid(session.getJSONObject("profile").getString("id")))
            .put("sid", HostProofs.uuid(session.getString("sessionId")));
    }

    /**
     * Rereads the live session and fails if its uid or sid differs from the snapshot, so a
     * sign-out or account switch stops the operation between steps.
     */
    void same(JSONObject expected) throws Exception {
        JSONObject current = actor();
        HostProofs.require(expected.getString("uid").equals(current.getString("uid")) &&
            expected.getString("sid").equals(current.getString("sid")));
    }

    /**
     * Falls back to a fixed prefix plus the first 48 characters of the uid hash, giving each
     * account its own key on the device.
     */
    String alias(JSONObject identity) throws Exception {
        if (registration != null) return registration.alias(identity);
        return "CodeRon-Android-Host-" + HostProofs.hash(identity.getString("uid")).substring(0, 48);
    }

    SharedPreferences store() {
        return context.getSharedPreferences("remote07-host-key", Context.MODE_PRIVATE);
    }

    /**
     * Records are keyed by the uid hash, so a new session for the same user keeps its record while
     * another user sees none.
     */
    String slot(JSONObject identity) throws Exception {
        return HostProofs.hash(identity.getString("uid"));
    }

    JSONObject read(JSONObject identity) throws Exception {
        String value = store().getString(slot(identity), null);
        return value == null ? null : new JSONObject(value);
    }

    /**
     * commit() returns only after the write is stored, so the journal exists before the network
     * step that follows; a false result is raised as an error.
     */
    void write(JSONObject identity, JSONObject record) throws Exception {
        same(identity);
        if (!store().edit().putString(slot(identity), record.toString()).commit())
            throw new Exception("Telefon yetki kaydi kaydedilemedi.");
    }

    KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before the AndroidKeyStore can be queried.
        store.load(null);
        return store;
    }

    /**
     * Generates only when the alias is absent, so repeated calls keep the same key and
     * fingerprint; identity is checked before and after generation.
     */
    void ensureKey(JSONObject identity) throws Exception {
        same(identity);
        if (!keys().containsAlias(alias(identity))) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias(identity),
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        same(identity);
    }

    static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Produces exactly 32 big-endian bytes. BigInteger adds a leading zero byte when the top bit
     * is set, giving 33 bytes, which is stripped; shorter values are left-padded. Example: a
     * 31-byte value is copied to indexes 1..31 with out[0] = 0, and anything still over 32 bytes
     * fails.
     */
    static byte[] coordinate(BigInteger value) throws Exception {
        byte[] raw = value.toByteArray();
        if (raw.length == 33 && raw[0] == 0) raw = Arrays.copyOfRange(raw, 1, 33);
        HostProofs.require(raw.length <= 32);
        byte[] out = new byte[32];
        System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        return out;
    }

    /**
     * Fails when the alias has no certificate, that is when no key has been generated for this
     * identity.
     */
    JSONObject jwk(JSONObject identity) throws Exception {
        Certificate certificate = keys().getCertificate(alias(identity));
        HostProofs.require(certificate != null && certificate.getPublicKey() instanceof ECPublicKey);
        ECPublicKey key = (ECPublicKey)certificate.getPublicKey();
        return new JSONObject().put("crv", "P-256").put("kty", "EC")
            .put("x", b64(coordinate(key.getW().getAffineX())))
            .put("y", b64(coordinate(key.getW().getAffineY())));
    }

    /**
     * Hashes a fixed-order JSON of crv, kty, x and y, so the fingerprint depends only on the key's
     * coordinates; it ties the record, challenges and server replies to this key.
     */
    String fingerprint(JSONObject identity) throws Exception {
        JSONObject jwk = jwk(identity);
        return HostProofs.hash(HostProofs.json(new String[] {"crv", "kty", "x", "y"},
            new Object[] {"P-256", "EC", jwk.getString("x"), jwk.getString("y")}));
    }

    /**
     * SHA256withECDSA returns a DER signature; HostProofs.rawSignature is applied before URL-safe,
     * unpadded base64, which matches the base64url-raw-r-s encoding renew() requires.
     */
    String sign(JSONObject identity, String message) throws Exception {
        same(identity);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        Key key = keys().getKey(alias(identity), null);
        HostProofs.require(key instanceof PrivateKey);
        signer.initSign((PrivateKey)key);
        signer.update(message.getBytes("UTF-8"));
        byte[] signature = HostProofs.rawSignature(signer.sign());
        same(identity);
        return b64(signature);
    }

    /**
     * Requires local approval, creates the key if missing, and returns uid, sid, JWK and
     * fingerprint as an enrollment request; it refuses once the record is marked enrolled, so an
     * enrolled key is never offered again.
     */
    synchronized JSONObject prepare(boolean localUserPresent) throws Exception {
        if (!localUserPresent) throw new Exception("Telefon yetkisi icin yerel onay gerekli.");
        JSONObject identity = actor();
        if (!keys().containsAlias(alias(identity))) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias(identity),
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        same(identity);
        JSONObject existing = read(identity);
        if (existing != null && existing.optBoolean("enrolled")) throw new Exception("Bu telefon zaten kayitli. Yeni anahtar veya kayit olusturulmadi.");
        JSONObject publicKey = new JSONObject().put("uid", identity.getString("uid"))
            .put("sid", identity.getString("sid")).put("jwk", jwk(identity))
            .put("fingerprint", fingerprint(identity));
        return new JSONObject().put("request", publicKey).put("fingerprint", fingerprint(identity));
    }

    /**
     * registered needs the key, an enrolled record and a stored fingerprint equal to the current
     * key; ready also needs the record's sid to equal the live sid, so after a session change it
     * stays false until renew(). uncertain flags a journaled attempt without confirmed enrollment.
     */
    synchronized JSONObject status() throws Exception {
        if (registration != null) return registration.status();
        JSONObject identity = actor();
        JSONObject record = read(identity);
        boolean key = keys().containsAlias(alias(identity));
        boolean enrolled = key && record != null && record.optBoolean("enrolled") &&
            fingerprint(identity).equals(record.optString("fingerprint"));
        boolean ready = enrolled && identity.getString("sid").equals(record.optString("sid"));
        return new JSONObject().put("keyPresent", key).put("registered", enrolled).put("ready", ready)
            .put("uncertain", record != null && record.optBoolean("attempted") && !enrolled)
            .put("fingerprint", key ? fingerprint(identity) : JSONObject.NULL);
    }

    /**
     * Returns a copy of the record only when status is ready, after checking stateId and bridgeId
     * with HostProofs.uuid.
     */
    synchronized JSONObject enrollment() throws Exception {
        if (registration != null) return registration.enrollment();
        JSONObject identity = actor();
        JSONObject record = read(identity);
        if (!status().optBoolean("ready")) throw new Exception("Bu telefonun paylasim yetkisi henuz hazir degil. Telefon yetkisi bolumunu tamamla.");
        HostProofs.uuid(record.getString("stateId"));
        HostProofs.uuid(record.getString("bridgeId"));
        return new JSONObject(record.toString());
    }

    /**
     * Any prior attempted or enrolled record stops the call, because an earlier request's outcome
     * may be unknown; no automatic retry is made.
     */
    synchronized JSONObject enroll(JSONObject challenge, boolean localUserPresent) throws Exception {
        if (!localUserPresent) throw new Exception("Yerel yetki onayi gerekli.");
        JSONObject identity = actor();
        JSONObject prior = read(identity);
        if (prior != null && (prior.optBoolean("attempted") || prior.optBoolean("enrolled")))
            throw new Exception("Bu anahtar icin kayit baslamis veya tamamlanmis. Otomatik tekrar yapilmadi.");
        // The challenge must be version 1 and released, name this uid, sid and key, carry a 64-hex
        // nonce, name the expected endpoint, and satisfy now < expiresAtMs <= now + 300000.
        long now = System.currentTimeMillis();
        long expires = challenge.optLong("expiresAtMs");
        String fingerprint = fingerprint(identity);
        HostProofs.require(challenge.optInt("version") == 1 && challenge.optBoolean("released") &&
            identity.getString("uid").equals(challenge.optString("uid")) &&
            identity.getString("sid").equals(challenge.optString("sid")) &&
            fingerprint.equals(challenge.optString("publicKeyFingerprint")) &&
            challenge.optString("nonce").matches("[a-f0-9]{64}") && expires > now && expires <= now + 5L*60L*1000L &&
            "https://remote-staging.example/coderon/v1/identity/bridges/enroll".equals(challenge.optString("api")));
        String stateId = HostProofs.uuid(challenge.optString("stateId"));
        String bridgeId = HostProofs.uuid(challenge.optString("bridgeId"));
        // The canonical message is rebuilt locally and must equal the server's text, so only
        // content checked here is signed.
        String message = HostProofs.json(new String[] {
            "v", "kind", "uid", "sid", "bridgeId", "publicKeyFingerprint", "nonce", "expiresAtMs"
        }, new Object[] {
            1, "native-bridge-enrollment", identity.getString("uid"), identity.getString("sid"), bridgeId,
            fingerprint, challenge.getString("nonce"), expires
        });
        HostProofs.require(message.equals(challenge.optString("message")));
        String operationId = UUID.randomUUID().toString();
        JSONObject journal = new JSONObject().put("attempted", true).put("enrolled", false)
            .put("uid", identity.getString("uid")).put("sid", identity.getString("sid"))
            .put("stateId", stateId).put("bridgeId", bridgeId).put("fingerprint", fingerprint)
            .put("operationId", operationId);
        // Order matters: sign, persist the attempted journal, recheck identity and expiry, then
        // send. If the process dies after the write, enroll() refuses next time and status reports
        // uncertain.
        String signature = sign(identity, message);
        write(identity, journal);
        same(identity);
        HostProofs.require(System.currentTimeMillis() < expires);
        JSONObject response = api.hostEnroll(new JSONObject().put("operationId", operationId)
            .put("stateId", stateId).put("publicJwk", jwk(identity))
            .put("nonce", challenge.getString("nonce")).put("signature", signature), account.remoteSession());
        same(identity);
        // Accepted only when enrolled is true, remote upload is not allowed, and operation, bridge
        // and fingerprint echo what was sent; only then is the journal marked enrolled.
        HostProofs.require(response.optBoolean("enrolled") && !response.optBoolean("remoteUploadAllowed") &&
            operationId.equals(response.optString("operationId")) && bridgeId.equals(response.optString("bridgeId")) &&
            fingerprint.equals(response.optString("publicKeyFingerprint")));
        journal.put("enrolled", true);
        write(identity, journal);
        return status();
    }

    /**
     * Rebinds an enrolled key to the live session and does nothing when the stored sid already
     * matches. A stored renewOperation means an earlier renewal may be in flight, so its status is
     * fetched instead of posting again: committed applies its receipt, expired clears the pending
     * fields and asks for new approval, and any other status aborts.
     */
    synchronized JSONObject renew(boolean localUserPresent) throws Exception {
        if (!localUserPresent) throw new Exception("Oturum bagini yenilemek icin yerel onay gerekli.");
        JSONObject identity = actor();
        JSONObject record = read(identity);
        HostProofs.require(record != null && record.optBoolean("enrolled") &&
            fingerprint(identity).equals(record.optString("fingerprint")));
        if (identity.getString("sid").equals(record.optString("sid"))) return status();
        String stateId = HostProofs.uuid(record.getString("stateId"));
        String path = "/remote/bridges/" + stateId + "/session-renewals/";
        String pending = record.optString("renewOperation");
        if (!pending.isEmpty()) {
            JSONObject status = api.remoteCall("GET", path + HostProofs.uuid(pending), null, account.remoteSession());
            same(identity);
            HostProofs.require(pending.equals(status.optString("operationId")) &&
                record.getString("stateId").equals(status.optString("enrollmentStateId")));
            if ("committed".equals(status.optString("status"))) {
                applyRenewal(identity, record, status.getJSONObject("receipt"), pending);
                return status();
            }
            if (!"expired".equals(status.optString("status")))
                throw new Exception("Onceki yetki yenilemesinin sonucu bekleniyor. Yeni POST gonderilmedi.");
            record.remove("renewOperation");
            record.remove("renewChallenge");
            write(identity, record);
            throw new Exception("Onceki yetki penceresi doldu. Yeniden onay vererek yeni bir yenileme baslatabilirsin.");
        }
        // The operationId and target sid are saved before the challenge POST, so after a crash the
        // next call resolves the pending operation by GET.
        String operationId = UUID.randomUUID().toString();
        record.put("renewOperation", operationId).put("renewSid", identity.getString("sid"));
        write(identity, record);
        JSONObject challengeResponse = api.remoteCall("POST", path + "challenge",
            new JSONObject().put("bridgeId", record.getString("bridgeId"))
                .put("keyFingerprint", record.getString("fingerprint")).put("operationId", operationId),
            account.remoteSession());
        same(identity);
        JSONObject challenge = challengeResponse.getJSONObject("challenge");
        long now = System.currentTimeMillis();
        // issuedAtMs may be up to 1000 ms ahead of the local clock, and expiry must be after now
        // and at most 120000 ms after issue. Example: issued 10000 allows expiry up to 130000, and
        // 130001 fails.
        HostProofs.require(challenge.optInt("version") == 1 &&
            "native-bridge-session-renewal".equals(challenge.optString("kind")) &&
            operationId.equals(challenge.optString("operationId")) &&
            record.getString("stateId").equals(challenge.optString("enrollmentStateId")) &&
            record.getString("bridgeId").equals(challenge.optString("bridgeId")) &&
            identity.getString("uid").equals(challenge.optString("uid")) &&
            identity.getString("sid").equals(challenge.optString("newSid")) &&
            record.getString("fingerprint").equals(challenge.optString("keyFingerprint")) &&
            challenge.optString("nonce").matches("[a-f0-9]{64}") &&
            challenge.optLong("expectedEnrollmentRevision") >= 1 &&
            challenge.optLong("issuedAtMs") <= now + 1000 && challenge.optLong("expiresAtMs") > now &&
            challenge.optLong("expiresAtMs") <= challenge.optLong("issuedAtMs") + 120000 &&
            HostProofs.renewal(challenge).equals(challengeResponse.optString("message")) &&
            "ECDSA-P256-SHA256".equals(challengeResponse.optString("algorithm")) &&
            "base64url-raw-r-s".equals(challengeResponse.optString("signatureEncoding")));
        // The signed text is HostProofs.renewal(challenge), already required to equal the server's
        // message; challengeId is journaled before the commit POST.
        String challengeId = HostProofs.uuid(challenge.getString("challengeId"));
        String signature = sign(identity, HostProofs.renewal(challenge));
        record.put("renewChallenge", challengeId);
        write(identity, record);
        same(identity);
        HostProofs.require(System.currentTimeMillis() < challenge.getLong("expiresAtMs"));
        JSONObject receipt = api.remoteCall("POST", path + "commit",
            new JSONObject().put("operationId", operationId).put("challengeId", challengeId)
                .put("signature", signature), account.remoteSession());
        same(identity);
        applyRenewal(identity, record, receipt, operationId);
        return status();
    }

    /**
     * The receipt must match the operation, stored state, bridge, key, uid and new sid, and a
     * stored renewChallenge must equal its challengeId; without a stored one, that check is
     * skipped, as when a crash came before it was saved. connectionEpoch must be not-connected and
     * uploadAllowed exactly false. Then the new sid is stored and the pending fields cleared.
     */
    void applyRenewal(JSONObject identity, JSONObject record, JSONObject receipt, String operationId) throws Exception {
        HostProofs.require(receipt.optInt("version") == 1 && operationId.equals(receipt.optString("operationId")) &&
            record.getString("stateId").equals(receipt.optString("enrollmentStateId")) &&
            record.getString("bridgeId").equals(receipt.optString("bridgeId")) &&
            record.getString("fingerprint").equals(receipt.optString("keyFingerprint")) &&
            identity.getString("uid").equals(receipt.optString("uid")) &&
            identity.getString("sid").equals(receipt.optString("newSid")) &&
            record.optString("renewSid").equals(identity.getString("sid")) && (!record.has("renewChallenge") ||
            record.getString("renewChallenge").equals(receipt.optString("challengeId"))) && "not-connected".equals(receipt.optString("connectionEpoch")) &&
            Boolean.FALSE.equals(receipt.opt("uploadAllowed")));
        record.put("sid", identity.getString("sid"));
        record.remove("renewOperation");
        record.remove("renewChallenge");
        record.remove("renewSid");
        write(identity, record);
    }

    interface Registration {
        JSONObject status() throws Exception;
        JSONObject enrollment() throws Exception;
        String alias(JSONObject identity) throws Exception;
        void invalidate();
    }
}
