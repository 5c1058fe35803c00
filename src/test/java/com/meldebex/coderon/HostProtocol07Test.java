/*
 * Checks HostProtocol07 against an in-memory server function: `server` answers the share,
 * heartbeat, pending and project routes, and the environment signs every request with a fresh EC
 * key, verifying each signature before returning it. The test opens a share, then offers the same
 * compiled package twice. The second copy has one flipped byte but still advertises the first
 * copy's hash. It expects the pending listing to mark the original verified and ready and the
 * altered copy as an error, and approval of the altered copy to fail. A heartbeat for a session id
 * that was never opened must fail too.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostProtocol07Test {
    /**
     * UID is both the actor's uid and the owner passed with every action; SID is only returned by
     * actor().
     */
    static final String UID = "1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f", SID = "6f5e4d3c-2b1a-4098-a7b6-c5d4e3f2a1b0";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One key pair per test instance; sign() signs with the private half and checks the result
     * with the public half.
     */
    final KeyPair key = keys();
    /**
     * served maps request ids to the bytes the project route returns. offers is the same array
     * object that heartbeat and pending replies carry, so offers added after open appear in later
     * replies.
     */
    final Map<String, byte[]> served = new HashMap<>();
    final JSONArray offers = new JSONArray();
    /**
     * Returned by Environment.target for any device and also used to build the package, so the
     * package and the target the protocol receives agree.
     */
    final JSONObject target;
    /**
     * Incremented once per sign() call; the test expects at least five signed requests.
     */
    int signatures;

    /**
     * Wraps checked exceptions so the result can initialise a field; ProductionRegistrationTest
     * reuses it for its device key.
     */
    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    public HostProtocol07Test() throws Exception {
        target = new JSONObject().put("schema", 1).put("model", "NEXTRON").put("serviceName", "CR-a1b2c3d4e5f6")
                .put("maximumBytes", 1310720).put("serviceAbi", CompiledPackage.ABI);
    }

    /** An app image with the service markers CompiledPackage looks for, from a synthetic ELF. */
    static byte[] image(String... markers) throws Exception {
        // Builds a synthetic ELF from Esp32ImageTest.elf, then patches bytes in place before
        // conversion.
        byte[] elf = Esp32ImageTest.elf(94, new long[] {0x3f400020L, 1024, 1});
        System.arraycopy(new byte[] {0x32, 0x54, (byte) 0xcd, (byte) 0xab}, 0, elf, 52, 4);
        // Markers are copied from offset 52 + 0xd0 = 260. Each advance skips one extra byte that
        // is left as it was. For example, the 27-character service marker fills 260..286, and the
        // next marker starts at 288.
        int at = 52 + 0xd0;
        for (String marker : markers) {
            byte[] text = marker.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, elf, at, text.length);
            at += text.length + 1;
        }
        // Esp32Image.create converts the patched ELF into the app image that
        // CompiledPackage.create receives.
        return Esp32Image.create(elf);
    }

    /**
     * runtimeId "led-1" is the value whose hash the test writes into the image as a marker.
     */
    static JSONObject snapshot() throws Exception {
        return new JSONObject().put("name", "Led").put("entry", "Led.ino").put("files", new JSONObject().put("Led.ino", "void setup(){}\nvoid loop(){}\n"))
                .put("product", "NEXTRON").put("boardProfile", "NEXTRON_OTA").put("runtime", "free").put("linePid", false)
                .put("fqbn", "esp32:esp32:esp32").put("runtimeId", "led-1");
    }

    /**
     * Registers bytes under a random request id with an advertised hash that need not match the
     * bytes; the offer expires 100 seconds after now.
     */
    void offer(byte[] bytes, String advertised) throws Exception {
        String request = UUID.randomUUID().toString();
        served.put(request, bytes);
        offers.put(new JSONObject().put("requestId", request).put("sha256", advertised).put("byteSize", bytes.length)
                .put("expiresAtMs", System.currentTimeMillis() + 100_000));
    }

    /**
     * Every body must carry an 86-character base64url signature, which is what a 64-byte raw
     * signature encodes to without padding; a failed match reports the route.
     */
    JSONObject server(String method, String route, JSONObject body) throws Exception {
        assertTrue(route, body.getString("signature").matches("[A-Za-z0-9_-]{86}"));
        long now = System.currentTimeMillis();
        // Creating a share echoes shareId back as sessionId, with a 50-second lease.
        if (route.equals("/remote/shares")) return new JSONObject().put("sessionId", body.getString("shareId")).put("expiresAtMs", now + 50_000);
        // Index 3 of split("/") is the third segment after the leading slash; for example
        // "/a/b/ID/heartbeat" splits into "", "a", "b", "ID", "heartbeat".
        if (route.endsWith("/heartbeat")) return new JSONObject().put("sessionId", route.split("/")[3]).put("expiresAtMs", now + 50_000).put("offers", offers);
        if (route.endsWith("/pending")) return new JSONObject().put("offers", offers);
        if (route.endsWith("/project")) {
            // The request id is the fifth path segment after the leading slash.
            String request = route.split("/")[5];
            JSONObject offer = null;
            // If several offers share the id, the last one wins. If none matches, offer stays null
            // and the next line throws.
            for (int i = 0; i < offers.length(); i++) if (offers.getJSONObject(i).getString("requestId").equals(request)) offer = offers.getJSONObject(i);
            // Replies as a single base64 chunk and echoes the advertised hash, not one computed
            // from the bytes, so the altered offer arrives with the original hash.
            return new JSONObject().put("part", 0).put("chunkCount", 1).put("sha256", offer.getString("sha256")).put("encoding", "base64")
                    .put("payload", Base64.encodeToString(served.get(request), Base64.NO_WRAP));
        }
        // Any other route fails like a 404 response.
        throw new HostProtocol07.TransportFailure(404, "not_found");
    }

    HostProtocol07 protocol() {
        return new HostProtocol07(new HostProtocol07.Environment() {
            public long now() { return System.currentTimeMillis(); }
            public JSONObject actor() throws Exception { return new JSONObject().put("uid", UID).put("sid", SID); }
            public JSONObject call(String method, String route, JSONObject body, JSONObject actor) throws Exception { return server(method, route, body); }
            // Converts the DER signature to raw form and proves
            // ProductionRegistration.derSignature restores a verifiable DER form. It then counts
            // the call and returns the raw bytes as unpadded base64url.
            public String sign(JSONObject actor, String message) throws Exception {
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(key.getPrivate());
                signer.update(message.getBytes(StandardCharsets.UTF_8));
                byte[] raw = HostProofs.rawSignature(signer.sign());
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key.getPublic());
                verifier.update(message.getBytes(StandardCharsets.UTF_8));
                assertTrue(verifier.verify(ProductionRegistration.derSignature(raw)));
                signatures++;
                return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }
            public JSONObject capabilities() throws Exception {
                return new JSONObject().put("normalReady", true).put("enabled", true).put("mutationsReady", true).put("senderCompiledUpload", true)
                        .put("localApprovalRequired", true).put("atomicClaimRequired", true).put("uploadingPermitRequired", true)
                        .put("automaticMutationRetry", false).put("delegatedAccess", false);
            }
            // id matches the localDeviceId passed to open.
            public JSONObject device() throws Exception {
                return new JSONObject().put("id", "A1B2C3D4E5F6").put("model", "NEXTRON").put("connection", "link-1").put("connected", true)
                        .put("info", new JSONObject().put("profile", "ab".repeat(32))).put("at", System.currentTimeMillis())
                        .put("sample", new JSONObject().put("adc", 1200).put("min", 10).put("max", 4000).put("mask", 3));
            }
            public JSONObject enrollment() throws Exception {
                return new JSONObject().put("bridgeId", "2a3b4c5d-6e7f-4a8b-9c0d-1e2f3a4b5c6d").put("stateId", "7e8f9a0b-1c2d-4e3f-8a4b-5c6d7e8f9a0b");
            }
            // Throws AssertionError, so any action that tries to upload fails the test.
            public JSONObject upload(byte[] binary, JSONObject verified, JSONObject target, JSONObject device, HostProtocol07.Check live) { throw new AssertionError(); }
            public JSONObject target(JSONObject device) { return target; }
            public void progress(JSONObject event) { }
        }, new HostIntentLedger(folder.getRoot().toPath()));
    }

    /**
     * Opens, beats, lists and tries to approve offered builds, refusing the altered one.
     */
    @Test
    public void opensBeatsAndChecksOfferedBuildsRefusingAChangedOne() throws Exception {
        HostProtocol07 protocol = protocol();
        // device is empty here; the device details come from Environment.device.
        JSONObject lease = protocol.action("open", new JSONObject().put("owner", UID).put("localDeviceId", "A1B2C3D4E5F6").put("device", new JSONObject()));
        String share = lease.getString("sessionId");
        assertEquals("connected", lease.getString("connectionState"));
        // The alias marker embeds the hash of the target's serviceName; the last marker is the
        // hash of the snapshot's runtimeId.
        byte[] bytes = image("CODERON_SERVICE_NEXTRON_121", "CODERON_SPP_ALIAS_V1_" + HostProofs.hash("CR-a1b2c3d4e5f6"), HostProofs.hash("led-1"));
        byte[] envelope = CompiledPackage.wire(CompiledPackage.create(snapshot(), target, bytes)).getBytes(StandardCharsets.UTF_8);
        offer(envelope, HostProofs.hash(envelope));
        byte[] changed = Arrays.copyOf(envelope, envelope.length);
        // Flips the lowest bit of the third-to-last byte. The second offer still advertises the
        // unchanged envelope's hash, so only a check of the downloaded content can tell the two
        // apart.
        changed[changed.length - 3] ^= 1;
        offer(changed, HostProofs.hash(envelope));
        JSONObject owner = new JSONObject().put("owner", UID).put("sessionId", share);
        // The heartbeat passes both offers through unfiltered.
        assertEquals(2, protocol.action("heartbeat", owner).getJSONArray("offers").length());
        JSONArray listed = protocol.action("pendingProjects", owner).getJSONArray("offers");
        Map<String, JSONObject> byRequest = new HashMap<>();
        for (int i = 0; i < listed.length(); i++) byRequest.put(listed.getJSONObject(i).getString("requestId"), listed.getJSONObject(i));
        // Offers are looked up by request id, so the test does not rely on listing order.
        JSONObject good = byRequest.get(offers.getJSONObject(0).getString("requestId")), bad = byRequest.get(offers.getJSONObject(1).getString("requestId"));
        assertTrue(good.getBoolean("receiverVerified"));
        assertEquals("ready", good.getString("projectStatus"));
        // A verified offer is listed without its envelope.
        assertFalse(good.has("envelope"));
        assertEquals("error", bad.getString("projectStatus"));
        assertThrows(Exception.class, () -> protocol.action("approve", new JSONObject(owner.toString())
                .put("requestId", bad.getString("requestId")).put("sha256", bad.getString("sha256"))));
        assertTrue(signatures >= 5);
        // Uses a random session id that open never returned.
        assertThrows(Exception.class, () -> protocol.action("heartbeat", new JSONObject().put("owner", UID).put("sessionId", UUID.randomUUID().toString())));
    }
}
