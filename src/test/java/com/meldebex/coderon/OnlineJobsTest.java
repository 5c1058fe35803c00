/*
 * Runs the app host end to end against CloudStandIn, with a GitHubStandIn served over
 * HttpsStandIn. Every test gets fresh instances. Calls go through host.call with a bridge name, an
 * action and a JSON payload, and AppHost.data unwraps the data field of a successful reply. browse
 * waits for the app to open a browser intent and follows its redirects the way a browser would.
 * The tests cover GitHub sign-in, push and read, refusal of a foreign or unreachable repository,
 * the examples catalog, ChatGPT sign-in and logout, and Gemini through a verified account.
 */
package com.meldebex.coderon;

import static com.meldebex.coderon.AppHost.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import github.GitHubStandIn;
import host.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    /**
     * The project key sent with push and read.
     */
    static final String KEY = "Sumo-0123456789abcdef0123456789abcdef";
    CloudStandIn cloud;
    AppHost host;
    int id;

    /**
     * Each test gets a new cloud, a new GitHub service on a new HTTPS server and a new host, so
     * state does not carry over.
     */
    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start();
        cloud.github = new GitHubStandIn().serve(HttpsStandIn.start());
        host = AppHost.start(null);
    }

    /** The page the app opened in the browser, followed as a browser would. */
    String browse() throws Exception {
        Intent[] opened = new Intent[1];
        // Polls until the activity has started an ACTION_VIEW intent and keeps that intent.
        AppHost.until("the browser", () -> (opened[0] = shadowOf(host.activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(opened[0].getAction()));
        URL url = new URL(opened[0].getDataString());
        // Follows at most three redirects by hand; after the third hop the last Location is
        // returned without being fetched.
        for (int hop = 0; hop < 3; hop++) {
            HttpURLConnection page = (HttpURLConnection) url.openConnection();
            page.setInstanceFollowRedirects(false);
            // Integer division groups status codes: 302 / 100 = 3 keeps following, 200 / 100 = 2
            // returns this URL.
            if (page.getResponseCode() / 100 != 3) return url.toString();
            // Location is resolved against the current URL, so relative redirects work.
            url = new URL(url, page.getHeaderField("Location"));
        }
        return url.toString();
    }

    JSONObject githubConnected() throws Exception {
        // Sign-in order: begin, then authorize, which opens the device page in the browser. After
        // a wait of just over five seconds, poll returns the connection status.
        assertTrue(data(host.call("github", "begin", "{}")).getBoolean("pending"));
        host.call("github", "authorize", "{}");
        assertEquals("https://github.com/login/device", browse());
        Thread.sleep(5100);
        return data(host.call("github", "poll", "{}"));
    }

    @Test
    public void githubSignInPushAndReadBack() throws Exception {
        // Tokens that expire within a minute are refreshed before every call.
        cloud.github.tokenSeconds = 30;
        JSONObject status = githubConnected();
        assertTrue(status.toString(), status.getBoolean("repoReady"));
        // Later repository calls name the connected account and repository by the ids from the
        // status.
        JSONObject repo = new JSONObject().put("accountId", status.getLong("accountId")).put("repoId", status.getLong("repoId"));
        assertEquals(0, data(host.call("github", "list", repo)).getJSONArray("projects").length());
        // The first push sends an empty revision and an empty message.
        JSONObject push = new JSONObject(repo.toString()).put("key", KEY).put("revision", "")
                .put("project", new JSONObject().put("name", "Sumo").put("source", "void setup(){}")).put("message", "");
        JSONObject pushed = data(host.call("github", "push", push));
        assertFalse(pushed.getBoolean("unchanged"));
        JSONObject read = data(host.call("github", "read", new JSONObject(repo.toString()).put("key", KEY).put("revision", "")));
        assertEquals("void setup(){}", read.getJSONObject("project").getString("source"));
        assertEquals(pushed.getString("revision"), read.getString("revision"));
        assertEquals("Sumo", data(host.call("github", "list", repo)).getJSONArray("projects").getJSONObject(0).getString("name"));
        // Pushing identical content again reports unchanged.
        assertTrue(data(host.call("github", "push", push)).getBoolean("unchanged"));
        assertFalse(data(host.call("github", "disconnect", "{}")).getBoolean("connected"));
    }

    @Test
    public void githubRefusesARepositoryWithAnotherMarker() throws Exception {
        // Creates a repository named CodeRon directly through the GitHub handler before sign-in,
        // so the app finds one it did not make.
        String token = cloud.github.token();
        cloud.github.handle("api.github.com", "POST", "/user/repos", token, "{\"name\":\"CodeRon\",\"private\":true,\"auto_init\":true}");
        assertTrue(data(host.call("github", "begin", "{}")).getBoolean("pending"));
        // Approves the pending device sign-in directly instead of going through the browser.
        cloud.github.approveAll();
        Thread.sleep(5100);
        // Both poll and a later prepare fail with the same message, and the status shows no ready
        // repository.
        assertTrue(host.call("github", "poll", "{}").getString("error").startsWith("CodeRon adı başka bir depo için kullanılıyor"));
        assertFalse(data(host.call("github", "status", "{}")).getBoolean("repoReady"));
        assertTrue(host.call("github", "prepare", "{}").getString("error").startsWith("CodeRon adı başka bir depo için kullanılıyor"));
    }

    @Test
    public void githubStopsWhenARepositoryLookupIsCutOff() throws Exception {
        // The connection drops while NEXTRON-CodeRon is looked up: a reply with no body makes the stand-in fail mid-answer.
        HttpsStandIn.start().site("api.github.com", request -> {
            // A 200 reply with a null body for this lookup only; every other request goes to the
            // normal GitHub handler.
            if (request.path.endsWith("/NEXTRON-CodeRon")) return new HttpsStandIn.Response(200, "application/json", null);
            GitHubStandIn.Reply reply = cloud.github.handle(request.host, request.method, request.path, request.bearer(), request.text());
            return new HttpsStandIn.Response(reply.status, reply.type, reply.body);
        });
        assertTrue(data(host.call("github", "begin", "{}")).getBoolean("pending"));
        cloud.github.approveAll();
        Thread.sleep(5100);
        assertTrue(host.call("github", "poll", "{}").getString("error").startsWith("GitHub bağlantısı kesildi."));
        assertFalse(data(host.call("github", "status", "{}")).getBoolean("repoReady"));
        // Puts the GitHub handler back on a new HTTPS server.
        cloud.github.serve(HttpsStandIn.start());
    }

    @Test
    public void examplesCatalogPackageDescriptionAndImage() throws Exception {
        JSONObject catalog = data(host.call("examples", "catalog", "{}"));
        String commit = catalog.getString("commit");
        assertTrue(new JSONObject(catalog.getString("text")).getJSONArray("examples").length() > 0);
        JSONObject file = data(host.call("examples", "package", new JSONObject().put("commit", commit).put("path", "blink/project.ron")));
        // The sha256 returned with a package must equal the hash of its text.
        assertEquals(HostProofs.hash(file.getString("text")), file.getString("sha256"));
        assertTrue(data(host.call("examples", "description", new JSONObject().put("commit", commit).put("path", "blink/README.md"))).getString("text").startsWith("# Blink"));
        assertTrue(data(host.call("examples", "image", new JSONObject().put("commit", commit).put("path", "blink/cover.png"))).getString("dataUrl").startsWith("data:image/png;base64,"));
        // Asking for a README as an image is refused, and a branch name such as "main" is refused
        // as a commit id.
        assertEquals("Görsel biçimi desteklenmiyor.", host.call("examples", "image", new JSONObject().put("commit", commit).put("path", "blink/README.md")).getString("error"));
        assertEquals("Örnek sürüm kimliği geçersiz.", host.call("examples", "package", new JSONObject().put("commit", "main").put("path", "blink/project.ron")).getString("error"));
    }

    @Test
    public void chatGptSignInModelsGenerateAndLogout() throws Exception {
        // Calls the bridge directly with a chosen id, because the reply only arrives after the
        // browser step and is awaited for up to 30 seconds.
        host.bridge.ai(++id, "login", "{\"account\":\"\"}");
        int login = id;
        // The browser ends on a loopback callback carrying an authorization code.
        assertTrue(browse().matches("http://127\\.0\\.0\\.1:[0-9]+/auth/callback\\?code=.*"));
        JSONObject status = data(host.reply(login, 30_000));
        assertTrue(status.toString(), status.getBoolean("connected"));
        JSONObject models = data(host.call("ai", "models", "{}"));
        assertEquals(1, models.getJSONArray("models").length());
        assertTrue(data(host.call("ai", "generate", "{\"input\":\"void loop() {}\",\"model\":\"gpt-standin\"}")).getString("text").contains("void loop() {}"));
        // The input "usage limit" yields an error reply, not data.
        assertTrue(host.call("ai", "generate", "{\"input\":\"usage limit\",\"model\":\"gpt-standin\"}").getString("error").startsWith("Bu uygulamanın veya planının kullanım sınırına"));
        assertEquals("İptal istendi.", host.call("ai", "cancel", "{}").getString("data"));
        assertEquals("Çıkış yapıldı.", data(host.call("ai", "logout", "{}")).getString("message"));
        // After logout, listing models asks for sign-in again.
        assertEquals("Önce ChatGPT hesabına bağlan.", host.call("ai", "models", "{}").getString("error"));
    }

    @Test
    public void geminiWithTheAccountsKey() throws Exception {
        assertEquals("CodeRon hesabına giriş yap.", host.call("gemini", "models", "{}").getString("error"));
        // nanoTime keeps the address unique across runs against the same cloud.
        String email = "gemini." + System.nanoTime() + "@okul.example";
        data(host.call("account", "register", new JSONObject().put("email", email).put("password", "dogru-sifre-123").put("firstName", "Ada").put("lastName", "Robot")));
        // The verification code is read back from the cloud for that address.
        data(host.call("account", "verify", new JSONObject().put("code", cloud.lastCode(email))));
        assertTrue(data(host.call("gemini", "status", "{}")).getBoolean("signedIn"));
        assertEquals("gemini-standin", data(host.call("gemini", "models", "{}")).getJSONArray("models").getJSONObject(0).getString("id"));
        assertTrue(data(host.call("gemini", "generate", "{\"input\":\"robotLoop\",\"model\":\"gemini-standin\"}")).getString("text").contains("robotLoop"));
    }
}
