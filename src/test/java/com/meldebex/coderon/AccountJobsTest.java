/*
 * Drives the app end to end under Robolectric against a CloudStandIn server started before each
 * test, sending bridge calls through AppHost and asserting on the replies. Tests cover account
 * registration, sessions and deletion, cloud projects, browser sign-in, the management policy and
 * its forced-update block, usage batching and push invitations. Several tests change server
 * settings or the default uncaught-exception handler, and stop puts those back.
 */
package com.meldebex.coderon;

import static com.meldebex.coderon.AppHost.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    CloudStandIn cloud;
    AppHost host;
    /**
     * A random suffix gives each run its own address, so registration doesn't meet an existing
     * account.
     */
    String email = "robot." + UUID.randomUUID().toString().substring(0, 8) + "@okul.example";
    /**
     * Saved at construction so stop can restore it after the usage test installs its own handlers.
     */
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    int id;

    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start();
        cloud.accessSeconds = 3600;
        host = AppHost.start(null);
    }

    @After
    public void stop() {
        // Undoes the raised minimum from the forced-update test.
        cloud.minimumVersionCode = 1;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    JSONObject account(String action, Object payload) throws Exception {
        return host.call("account", action, payload);
    }

    /**
     * Registers, then verifies with the code the server last issued for this address, and returns
     * the verified profile.
     */
    JSONObject registered() throws Exception {
        data(account("register", new JSONObject().put("email", email).put("password", "dogru-sifre-123").put("firstName", "Ada")
                .put("lastName", "Robot").put("phone", "+90 555")));
        return data(account("verify", new JSONObject().put("code", cloud.lastCode(email)))).getJSONObject("profile");
    }

    @Test
    public void registerVerifyLoginAndRestore() throws Exception {
        JSONObject capabilities = data(account("capabilities", "{}"));
        assertTrue(capabilities.getBoolean("available"));
        assertFalse(capabilities.getBoolean("development"));
        JSONObject created = data(account("register", new JSONObject().put("email", email).put("password", "dogru-sifre-123")
                .put("firstName", "Ada").put("lastName", "Robot")));
        assertFalse(created.getJSONObject("profile").getBoolean("emailVerified"));
        // A wrong code is refused first, so the later success proves the issued code is what
        // verifies.
        assertEquals("Doğrulama kodu yanlış.", account("verify", "{\"code\":\"00000000\"}").getString("error"));
        assertTrue(data(account("verify", new JSONObject().put("code", cloud.lastCode(email)))).getJSONObject("profile").getBoolean("emailVerified"));
        data(account("logout", "{}"));
        // After logout there is no session to restore, so restore reports expired.
        assertTrue(data(account("restore", "{}")).getBoolean("expired"));
        assertEquals("E-posta veya şifre yanlış.", account("login", new JSONObject().put("email", email).put("password", "yanlis-sifre-123")).getString("error"));
        assertEquals(email, data(account("login", new JSONObject().put("email", email).put("password", "dogru-sifre-123"))).getJSONObject("profile").getString("email"));
        assertEquals(email, data(account("restore", "{}")).getJSONObject("profile").getString("email"));
        // restoreLocal answers from what the app stored, without the server.
        assertEquals(email, data(account("restoreLocal", "{}")).getJSONObject("profile").getString("email"));
        data(account("forgot", new JSONObject().put("email", email)));
        // Reset takes a fresh code from the forgot request.
        assertTrue(data(account("reset", new JSONObject().put("email", email).put("code", cloud.lastCode(email)).put("newPassword", "yeni-sifre-456"))).getBoolean("resetComplete"));
        data(account("login", new JSONObject().put("email", email).put("password", "yeni-sifre-456")));
        // The stand-in can't sign a receipt with the bundled vendor key, so production sharing stays refused.
        assertEquals("production_session_registration_unavailable", account("remote:open", "{}").getString("error"));
    }

    @Test
    public void profileUsernameAndCloudProjects() throws Exception {
        String uid = registered().getString("id");
        assertEquals("Grace", data(account("profile", new JSONObject().put("firstName", "Grace").put("lastName", "Robot"))).getJSONObject("profile").getString("firstName"));
        // The uid prefix keeps the username distinct per registered account.
        String name = "ada_" + uid.substring(0, 6);
        assertEquals(name, data(account("username:set", new JSONObject().put("username", name))).getString("username"));
        assertEquals(uid, data(account("username:resolve", new JSONObject().put("username", name))).getString("uid"));
        // An empty revision creates the project, and the returned revision is needed later to
        // delete it.
        String revision = data(account("projectWrite", new JSONObject().put("owner", uid).put("key", "sumo").put("revision", "")
                .put("project", new JSONObject().put("name", "Sumo")))).getString("revision");
        assertEquals("Sumo", data(account("projectList", new JSONObject().put("owner", uid))).getJSONArray("projects").getJSONObject(0).getString("name"));
        // A stale revision is answered with a conflict instead of overwriting.
        assertTrue(data(account("projectWrite", new JSONObject().put("owner", uid).put("key", "sumo").put("revision", "eski")
                .put("project", new JSONObject().put("name", "Sumo 2")))).getBoolean("conflict"));
        // One revision only, since the conflicting write was not stored.
        assertEquals(1, data(account("projectHistory", new JSONObject().put("owner", uid).put("key", "sumo"))).getJSONArray("revisions").length());
        assertTrue(data(account("projectDelete", new JSONObject().put("owner", uid).put("key", "sumo").put("revision", revision))).getBoolean("deleted"));
        // A random owner id that is not the signed-in account is refused.
        assertEquals("Proje hesabi oturumla eslesmiyor.", account("projectList", new JSONObject().put("owner", UUID.randomUUID())).getString("error"));
    }

    @Test
    public void refreshedAndExpiredSessionsThenAccountDeletion() throws Exception {
        // A 10 s access lifetime makes the session need a refresh by the time restore runs.
        cloud.accessSeconds = 10;
        registered();
        cloud.accessSeconds = 3600;
        JSONObject restored = account("restore", "{}");
        assertTrue(restored.toString(), data(restored).has("profile"));
        // An expiry more than 600 s ahead can only come from a refresh issued under the 3600 s
        // lifetime.
        assertTrue(host.activity.coderonAccount.remoteSession().getLong("accessExpiresAt") > System.currentTimeMillis() / 1000 + 600);
        data(account("deleteAccountCode", "{}"));
        assertEquals("Silme kodu yanlış.", account("deleteAccount", "{\"code\":\"11111111\"}").getString("error"));
        assertTrue(data(account("deleteAccount", new JSONObject().put("code", cloud.lastCode(email)))).getString("message").startsWith("Hesap ve sunucu verileri silindi"));
        assertTrue(data(account("restoreLocal", "{}")).isNull("profile"));
        registered();
        // Dropping the server's sessions makes the refresh fail, so restore reports expired and
        // the local profile is cleared.
        cloud.sessions.clear();
        assertTrue(data(account("restore", "{}")).getBoolean("expired"));
        assertTrue(data(account("restoreLocal", "{}")).isNull("profile"));
    }

    @Test
    public void googleSignInThroughTheBrowser() throws Exception {
        assertTrue(data(account("google:capabilities", "{}")).getBoolean("enabled"));
        // The start call's reply only arrives after the browser flow completes, so its id is kept
        // for later.
        host.bridge.account(++id, "google:start", "{}");
        int start = id;
        Intent[] browser = new Intent[1];
        // Polls until the app launches a VIEW intent, which stands for opening the browser.
        AppHost.until("the browser", () -> (browser[0] = shadowOf(host.activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        // Loading the page directly plays the browser's part and completes sign-in on the server
        // side.
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals("google.kullanici@gmail.example", data(host.reply(start)).getJSONObject("profile").getString("email"));
        assertTrue(host.activity.coderonAccount.signedIn());
    }

    @Test
    public void managementPolicyAndItsForcedUpdateBlock() throws Exception {
        host.bridge.management(++id, "refresh", "{}");
        JSONObject status = data(host.reply(id));
        assertTrue(status.getBoolean("fresh"));
        assertFalse(status.getBoolean("required"));
        assertEquals("standin-welcome", status.getJSONArray("announcements").getJSONObject(0).getString("id"));
        // Raising the minimum above the app's version code makes the refreshed policy require an
        // update.
        cloud.minimumVersionCode = 5;
        host.bridge.management(++id, "refresh", "{}");
        assertTrue(data(host.reply(id)).getBoolean("required"));
        String message = "Bu sürüm artık desteklenmiyor. CodeRon’u güncelle.";
        // Upload, compile and remote sharing are all refused with the same update message.
        host.bridge.request(++id, "upload", "{\"deviceId\":\"A1B2C3D4E5F6\"}");
        assertEquals(message, host.reply(id).getString("error"));
        host.bridge.compiler(++id, "compile", "{\"source\":\"void setup(){}\"}");
        assertEquals(message, host.reply(id).getString("error"));
        assertEquals(message, account("remote:open", "{}").getString("error"));
    }

    @Test
    public void usageBatchesGoOutWhileAnalyticsIsOn() throws Exception {
        // The refresh loads the policy that switches analytics on; without it no batch would be
        // sent.
        host.bridge.management(++id, "refresh", "{}");
        assertTrue(data(host.reply(id)).getJSONObject("analytics").getBoolean("enabled"));
        host.bridge.usage(++id, "event", "{\"name\":\"project.opened\",\"data\":{\"runtime\":\"free\"}}");
        data(host.reply(id));
        host.bridge.reportError("ReferenceError: x is not defined");
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        host.activity.usage.installCrashReporter();
        IllegalStateException crash = new IllegalStateException("çökme");
        // Calls the handler directly on the test thread instead of throwing, so the test keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handed[0]);
        int before = cloud.usage.size();
        host.bridge.usage(++id, "flush", "{}");
        assertTrue(data(host.reply(id)).getBoolean("sent"));
        JSONObject batch = cloud.usage.get(before);
        // Events come back in recording order (bridge event, page error, crash), with the bridge
        // event's name nested inside its data.
        assertEquals("project.opened", batch.getJSONArray("events").getJSONObject(0).getJSONObject("data").getString("name"));
        assertEquals("pageError", batch.getJSONArray("events").getJSONObject(1).getString("type"));
        assertEquals("java.lang.IllegalStateException", batch.getJSONArray("events").getJSONObject(2).getJSONObject("data").getString("error"));
        // Reads the same flush reply again: nothing is left queued.
        assertEquals(0, data(host.reply(id)).getInt("queued"));
    }

    @Test
    public void anEventNoBatchCanHoldDoesNotHoldBackTheOthers() throws Exception {
        host.bridge.management(++id, "refresh", "{}");
        data(host.reply(id));
        // 3000 "€" characters are about 9000 UTF-8 bytes, yet under the 4096-character payload
        // limit, so the event is queued but fits no batch.
        for (String text : new String[] {"önce", "€".repeat(3000), "sonra"}) {
            host.bridge.usage(++id, "event", new JSONObject().put("name", "note").put("data", new JSONObject().put("text", text)).toString());
            data(host.reply(id));
        }
        int before = cloud.usage.size();
        host.bridge.usage(++id, "flush", "{}");
        JSONObject flushed = data(host.reply(id));
        assertTrue(flushed.getBoolean("sent"));
        // Only the oversized event stays queued.
        assertEquals(1, flushed.getInt("queued"));
        // "sonra" sits at index 1, right after "önce", so the oversized event was skipped without
        // blocking the one behind it.
        assertEquals("sonra", cloud.usage.get(before).getJSONArray("events").getJSONObject(1).getJSONObject("data").getJSONObject("data").getString("text"));
    }

    @Test
    public void pushRegistrationAndAnInvitationAcceptedFromItsNotification() throws Exception {
        // Posting notifications needs this permission, or the invitation would show nothing to
        // tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        String uid = registered().getString("id");
        host.bridge.management(++id, "refresh", "{}");
        data(host.reply(id));
        AppHost.idle();
        String token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
        // A new token from the push service must reach the server for this signed-in account.
        Robolectric.buildService(FirebasePushService.class).create().get().onNewToken(token);
        CloudStandIn.Account account = cloud.accounts.get(email);
        AppHost.until("the push registration", () -> account.pushTokens.containsKey(token));
        // Another account opens a share and invites this user, which queues a push message in the
        // server's outbox.
        JSONObject share = cloud.remote.openFor(cloud.signIn("sahip@okul.example", true), "NEXTRON");
        cloud.remote.inviteFrom(share, uid, true);
        JSONObject message = cloud.outbox.get(cloud.outbox.size() - 1);
        assertEquals(token, message.getString("token"));
        Bundle data = new Bundle();
        // Copies the message's data fields into a Bundle to build the RemoteMessage the app would
        // receive.
        for (Iterator<String> keys = message.getJSONObject("data").keys(); keys.hasNext();) {
            String key = keys.next();
            data.putString(key, message.getJSONObject("data").getString(key));
        }
        Robolectric.buildService(FirebasePushService.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification notification = posted.get(posted.size() - 1);
        // Delivering the notification's first action intent stands for tapping accept.
        host.controller.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // Waits for the page callback reporting the invitation result.
        AppHost.until("the invitation result", () -> AppHost.lastCall("CodeRonInvitationNotificationResult") != null);
        JSONObject result = new JSONObject(AppHost.lastCall("CodeRonInvitationNotificationResult"));
        assertTrue(result.getJSONObject("result").getBoolean("accepted"));
        assertEquals(share.getString("shareId"), data(account("remote:shares", "{}")).getJSONArray("shares").getJSONObject(0).getString("shareId"));
    }
}
