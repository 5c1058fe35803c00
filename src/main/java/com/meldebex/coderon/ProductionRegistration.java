/*
 * Runs and resumes a device-key enrollment for the current session against the remote service, and
 * checks the signed receipts it gets back. ensure drives the flow: it loads a journal kept in a
 * per-session slot and then resumes, refreshes or starts an enrollment. A new enrollment goes
 * through capability check, key creation, challenge, local signing, commit and receipt acceptance,
 * and the journal is written before each network step so an interrupted run can be resumed. Every
 * step after an await calls check against the generation token taken at the start, so a bumped
 * generation or a changed session aborts the run.
 */
package com.meldebex.coderon;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** Verifies and recovers production session enrollment. */
final class ProductionRegistration {
  static final String APP = "com.meldebex.coderon";
  static final String CONTRACT = "production-session-enrollment-v2";
  static final String POLICY = "authenticated-session-and-native-key-proof";
  static final String REMOTE = "https://coderon-remote.example/coderon/v1";
  static final String ROOT_HASH = "229ec92927db4628ff884a7d69c01299f0dd48c7e64ec4dc10c750b7635bb025";
  static final String ROOT_SPKI = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEr4VlUCEyOKZy2GEfrEdU52kywDoCCl19chFSE8t1ZhkxquOSQ/GKXK4YijEeNcYc1ERwz3DfFNpZLG0XyuEqKQ==";
  /**
   * Exact key set a challenge response must carry; exact rejects any extra or missing name.
   */
  static final String[] CHALLENGE = {
      "version", "uid", "sid", "installationId", "operationId", "challengeId", "bridgeId",
      "enrollmentId", "keyFingerprint", "nonce", "expiresAtMs", "sessionVerifiedAtMs",
      "registrationRequestedAtMs", "sessionExpiresAtMs", "appId", "proofMessage"
  };
  /**
   * Exact key set of a receipt payload; the whole payload is signed in canonical form, so every
   * listed field is covered by the signature.
   */
  static final String[] RECEIPT = {
      "version", "kind", "issuer", "audience", "uid", "sid", "installationId", "operationId",
      "challengeId", "bridgeId", "enrollmentId", "keyFingerprint", "proofSha256", "policy",
      "issuedAtMs", "expiresAtMs", "sessionVerifiedAtMs", "registrationRequestedAtMs"
  };

  /**
   * Host side of the flow: session identity, clock, persistent journal slots, the device key pair
   * and remote calls; every remote operation goes through call.
   */
  interface Environment {
    JSONObject actor() throws Exception;
    String installationId() throws Exception;
    long now();
    JSONObject capabilities() throws Exception;
    JSONObject read(String slot) throws Exception;
    void write(String slot, JSONObject state) throws Exception;
    JSONObject publicJwk(boolean createIfMissing) throws Exception;
    String sign(String message) throws Exception;
    JSONObject call(String operation, JSONObject payload, String method) throws Exception;
  }

  /**
   * Remote failure with an HTTP status and error code; recover and ensure branch on status plus
   * code to decide whether to mark the journal expired.
   */
  static final class HttpFailure extends Exception {
    final int status;
    final String code;
    HttpFailure(int status, String code) { super(code); this.status = status; this.code = code; }
  }

  final Environment env;
  final PublicKey authority;
  final String rootHash;
  /**
   * Bumped by invalidate, which takes no lock so it never waits for a running ensure; ensure
   * captures it as a token and check fails once it differs.
   */
  private final AtomicLong generation = new AtomicLong();

  ProductionRegistration(Environment environment) throws Exception {
    this(environment, KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(ROOT_SPKI))), ROOT_HASH);
  }

  /**
   * The supplied key must be a 256-bit-field EC key whose encoded form hashes to the supplied
   * value, so key and hash cannot disagree later when rootHash is compared with receipt keyIds.
   */
  ProductionRegistration(Environment environment, PublicKey publicKey, String sha256) throws Exception {
    env = environment;
    authority = publicKey;
    rootHash = sha256;
    require(authority instanceof ECPublicKey
        && ((ECPublicKey) authority).getParams().getCurve().getField().getFieldSize() == 256
        && HostProofs.hash(authority.getEncoded()).equals(rootHash), "registration_authority_invalid");
  }

  static void require(boolean value, String error) throws Exception {
    if (!value) throw new Exception(error);
  }

  /**
   * Deep copy by JSON round trip, so changes to the copy never touch the caller's object.
   */
  static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }

  static String canonical(JSONObject value) throws Exception {
    return CodeRonCanonicalJson.stringify(value);
  }

  /**
   * Requires exactly the named keys: a matching length plus presence of each name excludes extras,
   * and a null source fails the same way.
   */
  static void exact(JSONObject source, String... names) throws Exception {
    require(source != null && source.length() == names.length, "registration_shape_invalid");
    for (String name : names) require(source.has(name), "registration_shape_invalid");
  }

  /**
   * Accepts only lowercase version 4 UUID text with an RFC 4122 variant nibble (8, 9, a or b), and
   * returns the value for inline use.
   */
  static String uuid(String value) throws Exception {
    require(value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"),
        "registration_identity_invalid");
    return value;
  }

  /**
   * Accepts only non-negative whole JSON numbers no larger than 9007199254740991, the largest
   * integer a double holds exactly; 1.5, -1 or NaN all fail with registration_time_invalid.
   */
  static long integer(JSONObject source, String key) throws Exception {
    Object value = source.get(key);
    require(value instanceof Number, "registration_time_invalid");
    double number = ((Number) value).doubleValue();
    require(Double.isFinite(number) && number >= 0 && number <= 9_007_199_254_740_991D
        && number == Math.rint(number), "registration_time_invalid");
    return ((Number) value).longValue();
  }

  /**
   * Base64url without padding, exact decoded length, and re-encoding must give back the input, so
   * any alternate spelling of the same bytes fails; 32 bytes is 43 characters and 64 bytes is 86.
   */
  static byte[] decoded(String value, int length) throws Exception {
    require(value != null && value.matches("[A-Za-z0-9_-]+"), "registration_encoding_invalid");
    byte[] source = Base64.getUrlDecoder().decode(value);
    require(source.length == length && Base64.getUrlEncoder().withoutPadding()
        .encodeToString(source).equals(value), "registration_encoding_invalid");
    return source;
  }

  /**
   * Derives the enrollment id from uid and installationId: SHA-256 of the NUL-separated text,
   * truncated to 16 bytes and given UUID version and variant bits, so the result passes uuid().
   */
  static String expectedEnrollment(String uid, String installationId) throws Exception {
    byte[] source = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
        ("production-device-enrollment-v1\0" + uid + "\0" + installationId)
            .getBytes(StandardCharsets.UTF_8)), 16);
    // Version nibble 4, e.g. byte 0xd3 becomes 0x43; the next line forces variant bits 10, e.g.
    // 0xf7 becomes 0xb7.
    source[6] = (byte) ((source[6] & 0x0f) | 0x40);
    source[8] = (byte) ((source[8] & 0x3f) | 0x80);
    StringBuilder builder = new StringBuilder();
    for (byte item : source) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    String hex = builder.toString();
    return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
        + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
  }

  /**
   * Allows only the four P-256 public JWK members, and builds the key first so an invalid point
   * fails before hashing; the fingerprint is the hash of the canonical JWK text.
   */
  static String fingerprint(JSONObject publicJwk) throws Exception {
    exact(publicJwk, "crv", "kty", "x", "y");
    require("P-256".equals(publicJwk.optString("crv")) && "EC".equals(publicJwk.optString("kty")),
        "registration_key_invalid");
    publicKey(publicJwk);
    return HostProofs.hash(canonical(publicJwk));
  }

  static PublicKey publicKey(JSONObject publicJwk) throws Exception {
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
        new BigInteger(1, decoded(publicJwk.getString("x"), 32)),
        new BigInteger(1, decoded(publicJwk.getString("y"), 32))),
        parameters.getParameterSpec(ECParameterSpec.class)));
  }

  /**
   * Converts a raw 64-byte r||s ECDSA signature into the DER SEQUENCE of two INTEGERs that the
   * Java verifier expects.
   */
  static byte[] derSignature(byte[] raw) throws Exception {
    require(raw.length == 64, "registration_signature_invalid");
    byte[][] values = new byte[2][];
    for (int index = 0; index < 2; index++) {
      int start = index * 32;
      int offset = start;
      int end = start + 32;
      while (offset < end - 1 && raw[offset] == 0) offset++;
      int padding = (raw[offset] & 0x80) != 0 ? 1 : 0;
      values[index] = new byte[padding + end - offset];
      System.arraycopy(raw, offset, values[index], padding, values[index].length - padding);
    }
    // Each INTEGER is at most 33 bytes, so the total is at most 72 and every length fits in a
    // single short-form byte.
    byte[] output = new byte[6 + values[0].length + values[1].length];
    output[0] = 0x30;
    output[1] = (byte) (output.length - 2);
    output[2] = 0x02;
    output[3] = (byte) values[0].length;
    System.arraycopy(values[0], 0, output, 4, values[0].length);
    output[4 + values[0].length] = 0x02;
    output[5 + values[0].length] = (byte) values[1].length;
    System.arraycopy(values[1], 0, output, 6 + values[0].length, values[1].length);
    return output;
  }

  static boolean signature(PublicKey key, String message, String value) throws Exception {
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(message.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(derSignature(decoded(value, 64)));
  }

  /**
   * Reads the host's current session, validates its shape and ids, requires it not to have
   * expired, and returns a copy extended with the installation id.
   */
  JSONObject context() throws Exception {
    JSONObject actor = env.actor();
    exact(actor, "uid", "sid", "sessionExpiresAtMs");
    uuid(actor.getString("uid"));
    uuid(actor.getString("sid"));
    require(integer(actor, "sessionExpiresAtMs") > env.now(), "registration_session_required");
    return copy(actor).put("installationId", uuid(env.installationId()));
  }

  /**
   * Fails if invalidate ran since the token was taken or if uid, sid or installation changed;
   * called after each external step so stale results are never used.
   */
  void check(JSONObject expected, long expectedGeneration) throws Exception {
    JSONObject current = context();
    require(generation.get() == expectedGeneration
        && expected.getString("uid").equals(current.getString("uid"))
        && expected.getString("sid").equals(current.getString("sid"))
        && expected.getString("installationId").equals(current.getString("installationId")),
        "registration_context_changed");
  }

  void invalidate() { generation.incrementAndGet(); }

  /**
   * Journal slot key scoped to uid, sid and installation, so a new session or installation never
   * sees an older journal.
   */
  String slot(JSONObject context) throws Exception {
    return HostProofs.hash("session-registration\0" + context.getString("uid") + "\0"
        + context.getString("sid") + "\0" + context.getString("installationId"));
  }

  /**
   * Requires the remote to advertise exactly the expected environment, protocol 7, remote base,
   * database id, authority hash, contract and policy, and ready set to boolean true, before any
   * key is created.
   */
  void capabilities(JSONObject capabilities) throws Exception {
    require("production".equals(capabilities.optString("environment"))
        && integer(capabilities, "remoteProtocol") == 7
        && REMOTE.equals(capabilities.optString("remoteBase"))
        && "<production-database-id>".equals(capabilities.optString("productionDatabaseId"))
        && rootHash.equals(capabilities.optString("authorityKeySha256"))
        && CONTRACT.equals(capabilities.optString("contractVersion"))
        && POLICY.equals(capabilities.optString("enrollmentPolicy"))
        && Boolean.TRUE.equals(capabilities.opt("sessionRegistrationReady")),
        "production_session_registration_unavailable");
  }

  /**
   * Rebuilds the text the device must sign from fixed scope fields plus the challenge values;
   * challenge() requires it to equal the server's proofMessage, so the signed text is known to
   * bind the device's own context.
   */
  static String proof(JSONObject challenge) throws Exception {
    JSONObject canonical = new JSONObject()
        .put("version", 2)
        .put("kind", "production-session-enrollment-proof")
        .put("issuer", REMOTE)
        .put("audience", APP)
        .put("policy", POLICY);
    for (String name : new String[]{"uid", "sid", "installationId", "operationId", "challengeId",
        "bridgeId", "enrollmentId", "keyFingerprint", "nonce", "expiresAtMs",
        "sessionVerifiedAtMs", "registrationRequestedAtMs", "sessionExpiresAtMs"}) {
      canonical.put(name, challenge.get(name));
    }
    return canonical(canonical);
  }

  /**
   * Validates a server challenge against what this device asked for and returns the requested
   * context extended with the ids, times and proof hash the receipt must later echo.
   */
  JSONObject challenge(JSONObject challenge, JSONObject requested, long now) throws Exception {
    exact(challenge, CHALLENGE);
    for (String name : new String[]{"uid", "sid", "installationId", "operationId", "challengeId",
        "bridgeId", "enrollmentId"}) uuid(challenge.getString(name));
    // Fields the device chose or knows itself must come back unchanged; a mismatch signals a
    // different session or key.
    for (String name : new String[]{"uid", "sid", "installationId", "operationId", "keyFingerprint"}) {
      require(requested.get(name).equals(challenge.get(name)), "registration_context_changed");
    }
    require(integer(challenge, "version") == 2 && APP.equals(challenge.optString("appId"))
        && challenge.getString("enrollmentId").equals(expectedEnrollment(challenge.getString("uid"),
            challenge.getString("installationId")))
        && challenge.optString("nonce").matches("[a-f0-9]{64}"), "registration_challenge_invalid");
    long expiresAt = integer(challenge, "expiresAtMs");
    long sessionExpiresAt = integer(challenge, "sessionExpiresAtMs");
    long verifiedAt = integer(challenge, "sessionVerifiedAtMs");
    long requestedAt = integer(challenge, "registrationRequestedAtMs");
    // With now = 1,000,000: expiresAt must be in 1,000,001..1,120,000, verifiedAt in
    // 700,000..1,001,000, requestedAt in 880,000..1,001,000; expiry may not pass the challenge's
    // session expiry, which in turn may not pass the current actor's.
    require(expiresAt > now && expiresAt <= now + 120_000
        && expiresAt <= sessionExpiresAt
        && sessionExpiresAt <= env.actor().getLong("sessionExpiresAtMs")
        && verifiedAt <= now + 1_000 && now - verifiedAt <= 300_000
        && requestedAt <= now + 1_000 && now - requestedAt <= 120_000
        && proof(challenge).equals(challenge.optString("proofMessage")), "registration_challenge_invalid");
    return copy(requested).put("challengeId", challenge.getString("challengeId"))
        .put("bridgeId", challenge.getString("bridgeId"))
        .put("enrollmentId", challenge.getString("enrollmentId"))
        .put("proofSha256", HostProofs.hash(challenge.getString("proofMessage")))
        .put("sessionVerifiedAtMs", verifiedAt)
        .put("registrationRequestedAtMs", requestedAt)
        .put("sessionExpiresAtMs", sessionExpiresAt);
  }

  /**
   * Checks a signed receipt envelope: fixed scope, echo of the enrollment context, time bounds,
   * authority signature over the canonical payload, and that the device key still matches the
   * fingerprint; returns a summary of the enrollment.
   */
  JSONObject verify(JSONObject envelope, JSONObject context, long now, long minimumSessionExpiresAt)
      throws Exception {
    exact(envelope, "schema", "keyId", "payload", "signature");
    JSONObject payload = envelope.getJSONObject("payload");
    exact(payload, RECEIPT);
    require(integer(envelope, "schema") == 1 && rootHash.equals(envelope.optString("keyId"))
        && integer(payload, "version") == 2
        && "production-session-enrollment-receipt".equals(payload.optString("kind"))
        && REMOTE.equals(payload.optString("issuer")) && APP.equals(payload.optString("audience"))
        && POLICY.equals(payload.optString("policy")), "registration_receipt_scope_invalid");
    for (String name : new String[]{"uid", "sid", "installationId", "operationId", "challengeId",
        "bridgeId", "enrollmentId"}) uuid(payload.getString(name));
    for (String name : new String[]{"uid", "sid", "installationId", "operationId", "challengeId",
        "bridgeId", "enrollmentId", "keyFingerprint", "proofSha256", "sessionVerifiedAtMs",
        "registrationRequestedAtMs"}) {
      require(context.get(name).equals(payload.get(name)), "registration_receipt_context_mismatch");
    }
    require(payload.optString("keyFingerprint").matches("[a-f0-9]{64}")
        && payload.optString("proofSha256").matches("[a-f0-9]{64}"), "registration_receipt_key_invalid");
    long issuedAt = integer(payload, "issuedAtMs");
    long expiresAt = integer(payload, "expiresAtMs");
    long verifiedAt = integer(payload, "sessionVerifiedAtMs");
    long requestedAt = integer(payload, "registrationRequestedAtMs");
    // Lifetime at most 24 hours and no later than the session bound; issue time at most 30 s in
    // the future, at most 5 minutes after session verification and 2 minutes after the request.
    require(expiresAt > now && expiresAt > issuedAt && expiresAt - issuedAt <= 86_400_000
        && expiresAt <= minimumSessionExpiresAt
        && issuedAt <= now + 30_000 && verifiedAt <= issuedAt && issuedAt - verifiedAt <= 300_000
        && requestedAt <= issuedAt && issuedAt - requestedAt <= 120_000,
        "registration_receipt_expired");
    // Signature is checked against the canonical payload text, so key order in the received JSON
    // does not matter.
    require(signature(authority, canonical(payload), envelope.getString("signature")),
        "registration_receipt_signature_invalid");
    // Reads the stored key without creating one; a replaced key gives a different fingerprint and
    // fails here.
    require(fingerprint(env.publicJwk(false)).equals(payload.getString("keyFingerprint")),
        "registration_keystore_mismatch");
    return new JSONObject().put("stateId", payload.getString("enrollmentId"))
        .put("bridgeId", payload.getString("bridgeId"))
        .put("fingerprint", payload.getString("keyFingerprint"))
        .put("uid", payload.getString("uid")).put("sid", payload.getString("sid"))
        .put("enrolled", true).put("expiresAtMs", expiresAt);
  }

  /**
   * Turns a commit or status response into a persisted enrollment: cross-checks the response
   * against its receipt, verifies the receipt, then writes the enrolled journal.
   */
  JSONObject accept(JSONObject response, JSONObject context, JSONObject reauthenticated, long token)
      throws Exception {
    exact(response, "enrolled", "bridgeId", "enrollmentStateId", "keyFingerprint", "receipt");
    JSONObject receipt = response.getJSONObject("receipt");
    JSONObject payload = receipt.getJSONObject("payload");
    require(Boolean.TRUE.equals(response.opt("enrolled"))
        && response.getString("bridgeId").equals(payload.getString("bridgeId"))
        && response.getString("enrollmentStateId").equals(payload.getString("enrollmentId"))
        && response.getString("keyFingerprint").equals(context.getString("keyFingerprint")),
        "registration_receipt_invalid");
    check(reauthenticated, token);
    // Uses the live session expiry as the upper bound for receipt expiry, and stores it so later
    // verifications of the journal use the same bound.
    JSONObject current = copy(context).put("sessionExpiresAtMs",
        env.actor().getLong("sessionExpiresAtMs"));
    JSONObject result = verify(receipt, current, env.now(), current.getLong("sessionExpiresAtMs"));
    // Checked again after verification and after the write, so a context change in between is
    // reported instead of returning a result for an old session.
    check(reauthenticated, token);
    env.write(slot(reauthenticated), new JSONObject().put("schema", 1).put("state", "enrolled")
        .put("context", current).put("receipt", receipt));
    check(reauthenticated, token);
    return result;
  }

  /**
   * Resumes a pending journal by asking the remote for the operation's status; it either completes
   * the enrollment, reports it as still pending, or marks it expired.
   */
  JSONObject recover(JSONObject journal, JSONObject context, long token) throws Exception {
    JSONObject requested = journal.getJSONObject("context");
    for (String name : new String[]{"uid", "sid", "installationId"}) {
      require(context.get(name).equals(requested.get(name)), "registration_journal_invalid");
    }
    JSONObject response;
    try {
      JSONObject payload = new JSONObject().put("operationId", uuid(requested.getString("operationId")))
          .put("installationId", context.getString("installationId"));
      response = env.call("status", payload, "GET");
    } catch (Exception failure) {
      check(context, token);
      // Only 404 registration_unavailable or 410 registration_expired mark the slot expired,
      // letting the next ensure start over; every failure is still rethrown.
      if (failure instanceof HttpFailure && ((((HttpFailure) failure).status == 404
          && "registration_unavailable".equals(((HttpFailure) failure).code))
          || (((HttpFailure) failure).status == 410
          && "registration_expired".equals(((HttpFailure) failure).code)))) {
        env.write(slot(context), new JSONObject().put("schema", 1).put("state", "expired"));
      }
      throw failure;
    }
    check(context, token);
    // enrolled must be exactly true or false; any other value ends with
    // registration_result_unknown. A false result has its challenge validated and then still ends
    // with registration_pending.
    if (!Boolean.TRUE.equals(response.opt("enrolled"))) {
      require(Boolean.FALSE.equals(response.opt("enrolled")),
          "registration_result_unknown");
      challenge(response.getJSONObject("challenge"), requested, env.now());
      throw new Exception("registration_pending");
    }
    // Completion needs a journal that reached the commit stage with a validated challenge context;
    // a journal saved before the challenge lacks proofSha256 and fails.
    require(journal.optBoolean("commitPostAttempted") && requested.has("proofSha256"),
        "registration_journal_invalid");
    return accept(response, requested, context, token);
  }

  /**
   * Main entry: resumes a pending enrollment, reuses or refreshes a recorded one, or runs a new
   * enrollment; synchronized so only one run at a time holds this object.
   */
  synchronized JSONObject ensure() throws Exception {
    JSONObject context = context();
    long token = generation.get();
    String key = slot(context);
    JSONObject journal = env.read(key);
    if (journal != null) {
      require(journal.optInt("schema") == 1, "registration_journal_invalid");
      if ("pending".equals(journal.optString("state"))) return recover(journal, context, token);
      if ("enrolled".equals(journal.optString("state"))) {
        JSONObject recorded = journal.getJSONObject("context");
        JSONObject receipt = journal.getJSONObject("receipt");
        for (String name : new String[]{"uid", "sid", "installationId"}) {
          require(context.get(name).equals(recorded.get(name)), "registration_context_changed");
        }
        // Verifies the stored receipt at its own issue time, which checks scope, signature and key
        // without failing merely because it has expired since.
        verify(receipt, recorded, integer(receipt.getJSONObject("payload"), "issuedAtMs"),
            recorded.getLong("sessionExpiresAtMs"));
        // Within 60 s of receipt expiry the receipt is refreshed through status; a 410
        // registration_expired marks the slot expired.
        if (receipt.getJSONObject("payload").getLong("expiresAtMs") - env.now() <= 60_000) {
          JSONObject response;
          try {
            response = env.call("status", new JSONObject()
                .put("operationId", recorded.getString("operationId"))
                .put("installationId", context.getString("installationId")), "GET");
          } catch (HttpFailure failure) {
            check(context, token);
            if (failure.status == 410 && "registration_expired".equals(failure.code)) {
              env.write(key, new JSONObject().put("schema", 1).put("state", "expired"));
            }
            throw failure;
          }
          check(context, token);
          JSONObject freshPayload = response.getJSONObject("receipt").getJSONObject("payload");
          JSONObject recordedPayload = copy(receipt.getJSONObject("payload"));
          JSONObject freshComparable = copy(freshPayload);
          long recordedExpiry = recordedPayload.getLong("expiresAtMs");
          recordedPayload.remove("expiresAtMs");
          freshComparable.remove("expiresAtMs");
          // The refreshed payload must equal the recorded one except for expiresAtMs, which may
          // only stay the same or grow.
          require(canonical(recordedPayload).equals(canonical(freshComparable))
              && freshPayload.getLong("expiresAtMs") >= recordedExpiry,
              "registration_refresh_mismatch");
          return accept(response, recorded, context, token);
        }
        // Otherwise the stored receipt is verified at the current time against the live session
        // expiry.
        JSONObject result = verify(receipt, recorded, env.now(), context.getLong("sessionExpiresAtMs"));
        check(context, token);
        return result;
      }
    }
    JSONObject capabilities = env.capabilities();
    capabilities(capabilities);
    check(context, token);
    JSONObject publicJwk = env.publicJwk(true);
    check(context, token);
    // Fresh random operation id per attempt; the key fingerprint binds the attempt to this device
    // key.
    JSONObject requested = copy(context).put("operationId", UUID.randomUUID().toString())
        .put("keyFingerprint", fingerprint(publicJwk));
    JSONObject pending = new JSONObject().put("schema", 1).put("state", "pending")
        .put("context", requested).put("challengePostAttempted", true)
        .put("commitPostAttempted", false);
    // Pending journal is written before the challenge POST so a crash after sending can be
    // recovered through status.
    env.write(key, pending);
    check(context, token);
    JSONObject challengeResponse = env.call("challenge", new JSONObject()
        .put("operationId", requested.getString("operationId"))
        .put("installationId", context.getString("installationId"))
        .put("publicJwk", publicJwk).put("appId", APP), "POST");
    check(context, token);
    require(Boolean.FALSE.equals(challengeResponse.opt("enrolled")), "registration_challenge_invalid");
    JSONObject challenge = challengeResponse.getJSONObject("challenge");
    challenge = challenge(challenge, requested, env.now());
    // Stores the validated challenge context, which includes proofSha256; recover needs it before
    // it will accept an enrolled response.
    pending.put("context", challenge);
    env.write(key, pending);
    String proof = env.sign(challengeResponse.getJSONObject("challenge").getString("proofMessage"));
    check(context, token);
    // Verifies the host's signature with the device's own public key and requires the challenge to
    // still be unexpired before it is sent.
    require(signature(publicKey(publicJwk),
        challengeResponse.getJSONObject("challenge").getString("proofMessage"), proof)
        && env.now() < challengeResponse.getJSONObject("challenge").getLong("expiresAtMs"),
        "registration_proof_invalid");
    // Flag is written before the commit POST, so recover knows a commit may have reached the
    // server.
    pending.put("commitPostAttempted", true);
    env.write(key, pending);
    check(context, token);
    JSONObject response = env.call("commit", new JSONObject()
        .put("operationId", challenge.getString("operationId"))
        .put("installationId", context.getString("installationId"))
        .put("challengeId", challenge.getString("challengeId")).put("signature", proof), "POST");
    check(context, token);
    return accept(response, challenge, context, token);
  }

  /**
   * Reports ready, registered and uncertain flags from the journal without calling the remote; a
   * pending journal counts as uncertain, and a receipt that fails verification still counts as
   * registered but not ready.
   */
  synchronized JSONObject status() throws Exception {
    JSONObject context = context();
    JSONObject journal = env.read(slot(context));
    if (journal == null || "expired".equals(journal.optString("state"))) {
      return new JSONObject().put("ready", false).put("registered", false).put("uncertain", false);
    }
    if ("pending".equals(journal.optString("state"))) {
      return new JSONObject().put("ready", false).put("registered", false).put("uncertain", true);
    }
    try {
      verify(journal.getJSONObject("receipt"), journal.getJSONObject("context"), env.now(),
          context.getLong("sessionExpiresAtMs"));
      return new JSONObject().put("ready", true).put("registered", true).put("uncertain", false);
    } catch (Exception failure) {
      return new JSONObject().put("ready", false).put("registered", true).put("uncertain", false);
    }
  }
}
