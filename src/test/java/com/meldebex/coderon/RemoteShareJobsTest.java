/*
 * Robolectric tests, run under StagingRunner, that drive the phone's remote board sharing from end
 * to end. Each request goes through AppHost.call to the app, which talks to the CloudStandIn and
 * reaches the BoardStandIn over Bluetooth. start registers and verifies a new account and connects
 * the board, so every test begins signed in with the board attached. The share calls follow a
 * fixed order: enroll a host key with a ticket from the cloud, poll the board, open the share, and
 * only then file builds through prepareCompiled, compiledStatus and requestUpdate, which the owner
 * rejects or approves from pendingProjects. Other tests cover lease renewal, the one-shot
 * controlled send and the refusals.
 */
package com.meldebex.coderon;

import static com.meldebex.coderon.AppHost.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import board.BoardStandIn;
import host.StagingRunner;

@RunWith(StagingRunner.class)
public class RemoteShareJobsTest {
    static final String ID = "A1B2C3D4E5F6";
    CloudStandIn cloud;
    AppHost host;
    BoardStandIn board;
    /**
     * A random 8-character part gives each test run its own sign-up address.
     */
    String uid, email = "sahip." + UUID.randomUUID().toString().substring(0, 8) + "@okul.example";

    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start();
        host = AppHost.start(null);
        assertEquals(StagingRunner.PACKAGE, host.activity.getPackageName());
        // Notification permission is granted before anything is shared, because the share service
        // runs in the foreground with a notification, as sharingRulesRefuseWhatTheyMust checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        board = new BoardStandIn(ID, "NEXTRON", "eski-proje");
        // The board is offered at this address before the btConnect below, which connects to the
        // same address.
        board.offerBluetooth(host.activity, "00:11:22:33:44:55");
        data(host.call("account", "register", new JSONObject().put("email", email).put("password", "dogru-sifre-123").put("firstName", "Ada").put("lastName", "Sahip")));
        uid = data(host.call("account", "verify", new JSONObject().put("code", cloud.lastCode(email)))).getJSONObject("profile").getString("id");
        data(host.call("request", "btConnect", new JSONObject().put("address", "00:11:22:33:44:55").put("deviceId", ID).put("model", "NEXTRON")));
    }

    @After
    public void stop() throws Exception {
        // Teardown shuts the remote host down and lets pending work run out before it closes the
        // board.
        host.activity.coderonAccount.remoteService().androidHost.shutdown();
        AppHost.idle();
        board.close();
    }

    /**
     * Wraps a share action as account/remote:<action> and returns its data; tests that expect a
     * refusal call host.call directly and read its error field instead.
     */
    JSONObject remote(String action, JSONObject payload) throws Exception {
        return data(host.call("account", "remote:" + action, payload));
    }

    /** The owner's phone gets its host key enrolled with a ticket from their web session. */
    void enroll() throws Exception {
        remote("hostRegistrationImport", new JSONObject().put("ticket", cloud.remote.ticket(remote("hostRegistrationPrepare",
                new JSONObject().put("localApproved", true)).getJSONObject("request"))).put("localApproved", true));
    }

    /** A fresh reading of the board, which the share needs to be at most 10 seconds old. */
    void poll() throws Exception {
        data(host.call("request", "poll", new JSONObject().put("deviceId", ID).put("transport", "bluetooth")));
    }

    JSONObject owner(String share) throws Exception {
        // Builds a new object on each call, so fields put on one request, such as buildId or
        // requestId, never carry into the next.
        return new JSONObject().put("owner", uid).put("sessionId", share);
    }

    /**
     * Only runtimeId varies between builds; in the first test, the board ends up holding the hash
     * of the approved build's runtimeId.
     */
    static JSONObject snapshot(String runtimeId) throws Exception {
        return new JSONObject().put("name", "Sumo").put("entry", "Sumo.ino").put("files", new JSONObject().put("Sumo.ino",
                "void setup() { nextronMotorInvert(false, true); }\nvoid loop() { nextronDrive(100, 100); }\n"))
                .put("product", "NEXTRON").put("boardProfile", "NEXTRON_OTA").put("runtime", "free").put("linePid", false)
                .put("fqbn", "esp32:esp32:esp32").put("runtimeId", runtimeId);
    }

    /** The sender's side: a build compiled on this phone for the share's board, filed as an upload request. */
    String requestUpdate(String share, String runtimeId) throws Exception {
        JSONObject source = snapshot(runtimeId);
        // The hash is taken over the wire form of the snapshot; prepareCompiled refuses a sha256
        // that doesn't match, as sharingRulesRefuseWhatTheyMust shows with 64 zeros.
        String sha = CompiledPackage.hash(CompiledPackage.wire(source));
        JSONObject build = owner(share).put("sha256", sha).put("snapshot", source);
        String buildId = remote("prepareCompiled", build).getString("buildId");
        // A one-element array lets the lambda store the last status, which is kept for the failure
        // message below.
        JSONObject[] status = new JSONObject[1];
        // Polls compiledStatus until the build leaves compiling; any other status, a failure
        // included, ends the wait and is caught by the next assert.
        AppHost.until("build " + buildId, () -> !(status[0] = remote("compiledStatus", owner(share).put("buildId", buildId))).getString("status").equals("compiling"));
        assertEquals(status[0].toString(), "ready", status[0].getString("status"));
        // build gains the buildId and is reused, so requestUpdate gets the same owner, share, hash
        // and snapshot that were compiled.
        return remote("requestUpdate", build.put("buildId", buildId)).getString("requestId");
    }

    JSONObject offer(String share, String requestId) throws Exception {
        // Finds the pending offer with this requestId; if none matches, the test fails with
        // AssertionError rather than getting null.
        org.json.JSONArray offers = remote("pendingProjects", owner(share)).getJSONArray("offers");
        for (int index = 0; index < offers.length(); index++)
            if (offers.getJSONObject(index).getString("requestId").equals(requestId)) return offers.getJSONObject(index);
        throw new AssertionError("No offer " + requestId);
    }

    @Test
    public void enrolledHostSharesTheBoardAndUploadsAnApprovedBuild() throws Exception {
        assertFalse(remote("hostKeyStatus", new JSONObject()).getBoolean("ready"));
        JSONObject prepared = remote("hostRegistrationPrepare", new JSONObject().put("localApproved", true));
        JSONObject ticket = cloud.remote.ticket(prepared.getJSONObject("request"));
        assertTrue(remote("hostRegistrationImport", new JSONObject().put("ticket", ticket).put("localApproved", true)).getBoolean("ready"));
        poll();
        // Opening needs the enrolled key and the fresh poll above; the returned sessionId names
        // the share in all later calls.
        String share = remote("open", new JSONObject().put("owner", uid).put("localDeviceId", ID).put("device", new JSONObject().put("label", "Sumo"))).getString("sessionId");
        assertEquals("connected", remote("heartbeat", owner(share)).getString("connectionState"));
        assertTrue(remote("capabilities", new JSONObject()).getBoolean("hostReady"));
        String member = cloud.signIn("uye." + UUID.randomUUID().toString().substring(0, 6) + "@okul.example", true).account.uid;
        // The invitation lasts one hour: 3,600,000 ms past now.
        assertTrue(remote("invite", owner(share).put("targetUid", member).put("invitationExpiresAtMs", System.currentTimeMillis() + 3_600_000L)
                .put("canRequestUpload", true)).getBoolean("invited"));
        assertEquals(member, remote("members", owner(share)).getJSONArray("invitations").getJSONObject(0).getString("uid"));

        // The first build, runtimeId sumo-eski, is turned down, and the reject has to quote the
        // offer's sha256.
        String rejected = requestUpdate(share, "sumo-eski");
        JSONObject offer = offer(share, rejected);
        assertTrue(offer.toString(), offer.getBoolean("receiverVerified"));
        assertEquals("rejected", remote("reject", owner(share).put("requestId", rejected).put("sha256", offer.getString("sha256"))).getString("status"));

        String approved = requestUpdate(share, "sumo-2");
        offer = offer(share, approved);
        // Takes a fresh reading again, since the compile wait after the last poll may have left it
        // older than the 10 seconds the share allows.
        poll();
        // The approval echoes the offer's sha256, its binarySha256 and the wire form of the
        // offered snapshot, together with the three local confirmations.
        JSONObject result = remote("approve", owner(share).put("requestId", approved).put("sha256", offer.getString("sha256"))
                .put("localApproved", true).put("safeStateConfirmed", true).put("compiledReviewed", true)
                .put("binarySha256", offer.getJSONObject("compiledInfo").getString("binarySha256"))
                .put("canonical", CompiledPackage.wire(offer.getJSONObject("snapshot"))));
        assertEquals(result.toString(), "verified", result.getString("status"));
        // The board holds the hash of sumo-2, so the approved build was uploaded and the rejected
        // sumo-eski was not.
        assertEquals(HostProofs.hash("sumo-2"), board.profile);
        // The last progress event the app reported belongs to this request and shows completed at
        // 100 percent.
        JSONObject progress = new JSONObject(AppHost.lastCall("remoteHostProgress"));
        assertEquals(approved, progress.getString("requestId"));
        assertEquals("completed", progress.getString("phase"));
        assertEquals(100, progress.getInt("percent"));

        // Exactly one saved result, from the approved upload; the rejected request added none.
        assertEquals(1, remote("diagnostics", new JSONObject()).getJSONArray("savedResults").length());
        assertTrue(remote("close", owner(share)).getBoolean("closed"));
        assertTrue(remote("hostStatus", owner(share)).getBoolean("closed"));
    }

    @Test
    public void aShareWithoutDelegationLivesOnWhileItsLeaseIsRenewed() throws Exception {
        enroll();
        poll();
        String share = remote("open", new JSONObject().put("owner", uid).put("localDeviceId", ID).put("device", new JSONObject())).getString("sessionId");
        AndroidRemoteHost androidHost = host.activity.coderonAccount.remoteService().androidHost;
        // Two 30-second steps, a minute in all, each followed by one host cycle with lastBeat
        // reset to 0.
        for (int minute = 0; minute < 2; minute++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(30));
            androidHost.protocol.lastBeat = 0;
            androidHost.cycle();
        }
        // After that minute, more than 30,000 ms of background time remain, so the lease was
        // renewed rather than left to run down, and the share keeps its sessionId.
        assertTrue(androidHost.backgroundRemaining() > 30_000);
        assertEquals(share, remote("hostStatus", owner(share)).getString("sessionId"));
    }

    @Test
    public void controlledTestSendsThePlannedSnapshotOnce() throws Exception {
        assertTrue(remote("controlledStatus", new JSONObject()).getBoolean("controlledTest"));
        JSONObject share = cloud.remote.openFor(cloud.signIn("baska.sahip@okul.example", true), "NEXTRON");
        cloud.remote.inviteFrom(share, uid, true);
        // The first invitation is passed back unchanged to accept it.
        JSONObject invitation = remote("invitations", new JSONObject()).getJSONArray("invitations").getJSONObject(0);
        assertTrue(remote("acceptInvitation", invitation).getBoolean("accepted"));
        JSONObject plan = remote("controlledStatus", new JSONObject()).getJSONObject("plan");
        // The plan is bound to this share by filling its context with the share's stateId, shareId
        // and connectionEpoch.
        plan.getJSONObject("context").put("stateId", share.getString("stateId")).put("shareId", share.getString("shareId"))
                .put("connectionEpoch", share.getString("connectionEpoch"));
        assertTrue(remote("controlledBind", new JSONObject().put("localConfirmed", true).put("plan", plan)).getBoolean("contextBound"));
        JSONObject led = new JSONObject().put("name", "NextronLed").put("entry", "NextronLed.ino").put("files", new JSONObject().put("NextronLed.ino",
                "void setup() { nextronLed(0, 0, 0); }\nvoid loop() { nextronLed(0, nextronSwitch(0) ? 255 : 0, 0); }\n"))
                .put("product", "NEXTRON").put("boardProfile", "NEXTRON_OTA").put("runtime", "free").put("linePid", false)
                .put("fqbn", "esp32:esp32:esp32:PartitionScheme=min_spiffs").put("runtimeId", "nextron-led-1");
        // The controlled send addresses the share by its cloud shareId; the same send object is
        // used twice.
        JSONObject send = new JSONObject().put("localConfirmed", true).put("sessionId", share.getString("shareId")).put("snapshot", led);
        assertEquals("sent", remote("controlledSend", send).getString("status"));
        // Repeating the identical send is refused, so the planned snapshot goes out only once.
        assertTrue(host.call("account", "remote:controlledSend", send).getString("error").startsWith("Controlled send result unknown"));
    }

    @Test
    public void sharingRulesRefuseWhatTheyMust() throws Exception {
        JSONObject open = new JSONObject().put("owner", uid).put("localDeviceId", ID).put("device", new JSONObject());
        // Before enrollment, opening a share is refused.
        assertEquals("Once bu telefona paylasim yetkisi ver.", host.call("account", "remote:open", open).getString("error"));
        enroll();
        poll();
        // Uses a copy of open with a random owner, leaving open itself for the later calls; an
        // owner other than the signed-in uid fails the phone's check.
        assertEquals("Telefon paylasim kontrolu basarisiz.", host.call("account", "remote:open", new JSONObject(open.toString()).put("owner", UUID.randomUUID())).getString("error"));
        // A blocked sharing channel refuses the share, and a start command that finds no request
        // stops the service; either way it entered the foreground first, as startForegroundService requires.
        NotificationManager notices = host.activity.getSystemService(NotificationManager.class);
        notices.createNotificationChannel(new NotificationChannel(RemoteShareService.CHANNEL, "Kart paylaşımı", NotificationManager.IMPORTANCE_NONE));
        assertTrue(host.call("account", "remote:open", open).getString("error").startsWith("Arka plan paylasimi baslatilamadi."));
        assertEquals(RemoteShareService.NOTIFICATION, shadowOf(AppHost.SERVICES.get(RemoteShareService.class.getName()).get()).getLastForegroundNotificationId());
        // Raising the channel to low importance unblocks sharing for the open below.
        notices.getNotificationChannel(RemoteShareService.CHANNEL).setImportance(NotificationManager.IMPORTANCE_LOW);
        assertEquals(RemoteShareService.NOTIFICATION, shadowOf(Robolectric.buildService(RemoteShareService.class, new Intent().putExtra("token", "eski"))
                .create().startCommand(0, 1).get()).getLastForegroundNotificationId());
        String share = remote("open", open).getString("sessionId");
        // A sha256 of 64 zeros doesn't match this snapshot's hash, so the source is reported as
        // changed.
        assertEquals("Incelenen kaynak degisti.", host.call("account", "remote:prepareCompiled", owner(share).put("sha256", "00".repeat(32)).put("snapshot", snapshot("x"))).getString("error"));
        JSONObject busy = owner(share).put("sha256", CompiledPackage.hash(CompiledPackage.wire(snapshot("busy-1")))).put("snapshot", snapshot("busy-1"));
        // holdCompiler stalls compiling until release runs; the finally block releases it even
        // when an assert fails.
        Runnable release = host.holdCompiler();
        try {
            String build = remote("prepareCompiled", busy).getString("buildId");
            // Waits until the build reaches the compiler_execute stage, where the hold keeps it.
            AppHost.until("the sender's compile step", () -> remote("compiledStatus", owner(share).put("buildId", build)).getString("stage").equals("compiler_execute"));
            // While the compiler is held, a local compile and a second prepareCompiled of the same
            // build are both refused as busy.
            assertEquals("Derleme suruyor.", host.call("compiler", "compile", "{\"source\":\"void setup(){}\\nvoid loop(){}\\n\"}").getString("error"));
            assertEquals("Gonderen cihazda derleme suruyor.", host.call("account", "remote:prepareCompiled", busy).getString("error"));
        } finally {
            release.run();
        }
    }
}
