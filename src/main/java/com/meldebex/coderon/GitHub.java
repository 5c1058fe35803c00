/*
 * Links a GitHub account through the OAuth device flow and keeps a private project repository
 * ready for project list, read and push calls. request() runs every action on one background
 * thread: begin() gets a device code, then poll() asks for a token no faster than the server
 * interval. When a token arrives, the account identity is checked, the session is saved through
 * the app's storage, and prepare() finds or creates the repository and verifies or writes its
 * marker. Later project calls go through ready(), which rechecks the account and repository before
 * building a GitHubProjects bound to the token. Every request passes through http(), which limits
 * the hosts it will contact and caps response size.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Connects a GitHub account through the Device Flow and manages the private CodeRon project repository. */
class GitHub {
    /**
     * Storage key for the session JSON, read and written through app.stored and app.store; the
     * disconnect action removes the same key from the "vault" preferences directly.
     */
    static final String VAULT = "coderon_github_session";
    final MainActivity app;
    /**
     * A single worker thread serializes every action, so the device-flow fields and the session's
     * read-modify-write never run concurrently.
     */
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Cached client id; while it is empty, client() reads the asset again on every call.
     */
    String client = "";
    /**
     * An empty deviceCode means no device login is pending; poll() and status() both test this.
     */
    String deviceCode = "";
    String userCode = "";
    /**
     * Epoch milliseconds after which the pending device code is abandoned.
     */
    long deadline = 0;
    /**
     * Earliest epoch millisecond at which poll() may contact the token endpoint again.
     */
    long nextPoll = 0;
    /**
     * Poll spacing in seconds, never below 5.
     */
    int interval = 5;
    volatile boolean closed = false;
    /**
     * Holds the in-flight connection so close(), called from another thread, can disconnect it and
     * unblock the worker.
     */
    volatile HttpURLConnection active;
    /**
     * Keeps the HTTP status so prepare() can treat 404 differently from other failures; the
     * message is chosen by status group: 401, 403 or 429, 404, 409 or 422, and otherwise a generic
     * text that includes the code.
     */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status) {
            super(status == 401
                    ? "GitHub oturumu geçersiz. Yeniden bağlan."
                    : status == 403 || status == 429
                    ? "GitHub erişim izni veya istek sınırı engelledi. İzinleri kontrol edip sonra dene."
                    : status == 404
                    ? "GitHub deposu veya dosyası bulunamadı."
                    : status == 409 || status == 422
                    ? "GitHub değişikliği kabul etmedi. Depo değişmiş, adı kullanılıyor veya dal koruması etkin olabilir. Yenile ve tekrar kontrol et."
                    : "GitHub bağlantısı tamamlanamadı (HTTP " + status + ").");
            this.status = status;
        }
    }

    GitHub(MainActivity app) { this.app = app; }

    /**
     * Reads clientId from the bundled github-config.json and trims it; the value is cached only
     * once it is non-empty.
     */
    String client() throws Exception {
        if (client.isEmpty()) client = new JSONObject(app.compiler.assetText("github-config.json"))
                .optString("clientId").trim();
        return client;
    }

    /**
     * Returns an empty object when nothing is saved, so callers detect "not connected" by an empty
     * token.
     */
    JSONObject stored() throws Exception {
        String raw = app.stored(VAULT);
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    /**
     * Replaces the whole stored session, so callers pass the complete object.
     */
    void save(JSONObject session) throws Exception { app.store(VAULT, session.toString()); }

    /**
     * Setting closed first makes any later http() call throw an IOException; clearing deviceCode
     * ends the pending login, and disconnecting aborts a blocked request before the queue is shut
     * down.
     */
    void close() {
        closed = true;
        deviceCode = "";
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
        queue.shutdownNow();
    }

    /**
     * Arguments alternate name and value; an odd count would read past the end at pairs[index +
     * 1]. Example: form("a", "b c", "d", "e") gives "a=b+c&d=e", because URLEncoder encodes a
     * space as "+".
     */
    static String form(String... pairs) throws Exception {
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < pairs.length; index += 2) {
            if (index > 0) value.append('&');
            value.append(URLEncoder.encode(pairs[index], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[index + 1], "UTF-8"));
        }
        return value.toString();
    }

    JSONObject http(String address, String method, String body, String token, boolean form)
            throws Exception {
        if (closed) throw new IOException("Kapatıldı");
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())
                || !("api.github.com".equals(url.getHost()) || "github.com".equals(url.getHost()))
                || url.getPort() != -1) throw new Exception("GitHub adresi geçersiz.");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        HttpURLConnection connection = null;
        // Prefer a network with validated internet access; fall back to the default route.
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                connection = (HttpURLConnection) network.openConnection(url); break;
            }
        }
        // If no network is both validated and internet-capable, the process default route is used.
        if (connection == null) connection = (HttpURLConnection) url.openConnection();
        active = connection;
        try {
            // A redirect is not followed to another host; its 3xx status falls outside 200–299 and
            // becomes an ApiError.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "CodeRon");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            // OAuth endpoints pass a null token, so no Authorization header is sent.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", form
                        ? "application/x-www-form-urlencoded" : "application/json");
                // Declaring the exact length sends Content-Length and streams the payload without
                // extra buffering.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(payload); }
            }
            int status = connection.getResponseCode();
            // Non-2xx responses fail before the body is read; OAuth failures that arrive in a 2xx
            // body are left to callers, which check the "error" field.
            if (status < 200 || status >= 300) throw new ApiError(status);
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The limit is checked before each write, so the buffered body never exceeds
                    // 9,000,000 bytes.
                    if (data.size() + read > 9_000_000) throw new Exception("GitHub yanıtı çok büyük.");
                    data.write(buffer, 0, read);
                }
                // An empty body, such as a 204 reply, becomes an empty object instead of a parse
                // error.
                return data.size() == 0 ? new JSONObject() : new JSONObject(data.toString("UTF-8"));
            }
        } finally {
            // Runs on success and failure alike, so active never points at a finished connection.
            connection.disconnect();
            active = null;
        }
    }

    /**
     * Form-encoded POST to github.com/login/<path>, without a token.
     */
    JSONObject oauth(String path, String body) throws Exception {
        return http("https://github.com/login/" + path, "POST", body, null, true);
    }

    /**
     * JSON request to the REST API; a null body sends no payload.
     */
    JSONObject api(String token, String method, String path, JSONObject body) throws Exception {
        return http("https://api.github.com" + path, method,
                body == null ? null : body.toString(), token, false);
    }

    /**
     * The login must be 1 to 39 letters, digits or hyphens and the id must be positive. If the
     * session already holds an accountId, a different id throws before anything is written, so one
     * account's session never receives another account's identity.
     */
    static void identity(JSONObject session, JSONObject user) throws Exception {
        String login = user.getString("login");
        long id = user.getLong("id");
        if (!login.matches("[A-Za-z0-9-]{1,39}") || id <= 0)
            throw new Exception("GitHub hesap kimliği doğrulanamadı.");
        if (session.has("accountId") && session.getLong("accountId") != id)
            throw new Exception("GitHub hesabı değişti. Yeniden bağlan.");
        session.put("accountId", id).put("login", login);
    }

    /**
     * The token type must be "bearer" in any letter case. expires_in seconds becomes an absolute
     * time, so 28800 gives now + 28,800,000 ms; if it is absent, expires is 0, which session()
     * treats as non-expiring. An existing refresh token is kept unless a new one arrives.
     */
    void tokens(JSONObject session, JSONObject body) throws Exception {
        String token = body.optString("access_token");
        if (token.isEmpty() || !"bearer".equalsIgnoreCase(body.optString("token_type")))
            throw new Exception("GitHub erişim izni alınamadı. Yeniden bağlan.");
        session.put("token", token).put("expires", body.has("expires_in")
                ? System.currentTimeMillis() + body.getLong("expires_in") * 1000L : 0);
        if (body.has("refresh_token")) session.put("refresh", body.getString("refresh_token"));
    }

    /**
     * Refreshes when expiry falls within the next 60 seconds, and never when expires is 0. After a
     * refresh, identity() confirms the token still belongs to the stored account before the
     * session is saved.
     */
    JSONObject session() throws Exception {
        JSONObject session = stored();
        if (session.optString("token").isEmpty()) throw new Exception("Önce GitHub hesabına bağlan.");
        if (session.optLong("expires") > 0 && session.optLong("expires") < System.currentTimeMillis() + 60000) {
            if (session.optString("refresh").isEmpty())
                throw new Exception("GitHub oturumu doldu. Yeniden bağlan.");
            JSONObject body = oauth("oauth/access_token", form(
                    "client_id", client(), "grant_type", "refresh_token",
                    "refresh_token", session.getString("refresh")));
            if (body.has("error")) throw new Exception("GitHub oturumu yenilenemedi. Yeniden bağlan.");
            tokens(session, body);
            identity(session, api(session.getString("token"), "GET", "/user", null));
            save(session);
        }
        return session;
    }

    /**
     * A saved repoName wins; otherwise a session that has a repoId but no name gets
     * "NEXTRON-CodeRon", and a new one gets "CodeRon".
     */
    static String repoName(JSONObject session) {
        return session.optString("repoName", session.has("repoId") ? "NEXTRON-CodeRon" : "CodeRon");
    }

    JSONObject status() throws Exception {
        JSONObject session = stored();
        JSONObject value = new JSONObject()
                .put("configured", !client().isEmpty())
                .put("connected", !session.optString("token").isEmpty())
                .put("accountId", session.optLong("accountId"))
                .put("login", session.optString("login"))
                .put("repoReady", session.optBoolean("repoReady"))
                .put("repoId", session.optLong("repoId"))
                .put("branch", session.optString("branch"))
                .put("repoName", repoName(session));
        // Device-login fields are reported only while a code is set and its deadline has not
        // passed.
        if (!deviceCode.isEmpty() && System.currentTimeMillis() < deadline)
            value.put("pending", true).put("userCode", userCode)
                    .put("interval", interval).put("expiresAt", deadline);
        return value;
    }

    /**
     * Clears any earlier code first, so a failed request leaves nothing pending. The verification
     * address must match exactly. Example: interval 0 and expires_in 1800 give interval 5 and
     * deadline now + 900,000 ms.
     */
    JSONObject begin() throws Exception {
        String clientId = client();
        if (clientId.isEmpty()) throw new Exception("GitHub bağlantısı için uygulama kaydı henüz yapılandırılmadı.");
        deviceCode = "";
        JSONObject body = oauth("device/code", form("client_id", clientId, "scope", "repo"));
        if (body.has("error")) throw new Exception("GitHub giriş kaydı veya Device Flow ayarı geçersiz.");
        if (!"https://github.com/login/device".equals(body.getString("verification_uri")))
            throw new Exception("GitHub doğrulama adresi geçersiz.");
        deviceCode = body.getString("device_code");
        userCode = body.getString("user_code");
        interval = Math.max(5, body.getInt("interval"));
        deadline = System.currentTimeMillis() + Math.min(900, body.getLong("expires_in")) * 1000L;
        nextPoll = System.currentTimeMillis() + interval * 1000;
        return status();
    }

    /**
     * Calls made before nextPoll return status without any network request; with interval 5, a
     * poll 3 s after begin() only reports, and one at 5 s asks for the token.
     */
    JSONObject poll() throws Exception {
        if (deviceCode.isEmpty()) return status();
        long now = System.currentTimeMillis();
        if (now >= deadline) {
            deviceCode = "";
            throw new Exception("GitHub giriş süresi doldu. Yeniden bağlan.");
        }
        if (now < nextPoll) return status();
        // Moved forward before the request, so a failed request still spaces out the next attempt.
        nextPoll = now + interval * 1000;
        JSONObject body = oauth("oauth/access_token", form("client_id", client(), "device_code", deviceCode,
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
        String error = body.optString("error");
        if ("authorization_pending".equals(error)) return status();
        if ("slow_down".equals(error)) {
            int current = interval;
            // The interval grows by at least 5 s and takes the server's value if that is larger:
            // from 5, a reply of 10 gives 10 and a reply with no interval also gives 10.
            interval = Math.max(current + 5, body.optInt("interval", current + 5));
            nextPoll = System.currentTimeMillis() + interval * 1000;
            return status();
        }
        if (!error.isEmpty()) {
            deviceCode = "";
            throw new Exception("access_denied".equals(error)
                    ? "GitHub bağlantısına izin verilmedi."
                    : "GitHub girişi tamamlanamadı. Yeniden bağlan.");
        }
        JSONObject session = new JSONObject();
        tokens(session, body);
        boolean repoScope = false;
        // Granted scopes may be separated by commas or spaces; only an exact "repo" entry counts.
        for (String scope : body.optString("scope", "").split("[, ]+"))
            if ("repo".equals(scope)) repoScope = true;
        if (!repoScope) {
            deviceCode = "";
            throw new Exception("Özel proje deposu için GitHub repo izni gerekli.");
        }
        identity(session, api(session.getString("token"), "GET", "/user", null));
        // The session is saved before prepare(), so if preparation fails the account stays
        // connected with repoReady false and the "prepare" action can retry.
        save(session);
        deviceCode = "";
        prepare(session);
        return status();
    }

    /**
     * The repository must be private, not archived, owned by the session's account, and named like
     * repoName(session) ignoring case; once a repoId is stored, the id must match too.
     */
    void checkRepo(JSONObject session, JSONObject repo) throws Exception {
        JSONObject owner = repo.getJSONObject("owner");
        if (!repo.getBoolean("private") || repo.optBoolean("archived")
                || owner.getLong("id") != session.getLong("accountId")
                || !repoName(session).equalsIgnoreCase(repo.getString("name")))
            throw new Exception("Yalnızca kendi hesabındaki özel CodeRon proje deposu kullanılabilir.");
        if (session.has("repoId") && session.getLong("repoId") != repo.getLong("id"))
            throw new Exception("Depo kimliği değişmiş. GitHub bağlantısını yeniden kur.");
    }

    GitHubProjects projects(JSONObject session) {
        return makeProjects(session);
    }

    /**
     * The token is read from the session on each API call. A missing login, branch or token
     * becomes an IllegalArgumentException with a fixed message, which request() passes to the
     * reply.
     */
    GitHubProjects makeProjects(JSONObject session) {
        try {
            return new GitHubProjects((method, path, body) -> api(
                    session.getString("token"), method, path, body),
                    session.getString("login"), session.getString("branch"), repoName(session));
        } catch (Exception ignored) {
            throw new IllegalArgumentException("GitHub depo bilgisi eksik.");
        }
    }

    /**
     * With a stored repoId, the repository is fetched by its saved name. Otherwise each candidate
     * name is tried on a copy of the session, so a rejected candidate leaves the real session
     * unchanged.
     */
    void prepare(JSONObject session) throws Exception {
        String repoName = repoName(session);
        String login = session.getString("login");
        String token = session.getString("token");
        JSONObject repo = null;
        if (session.has("repoId")) {
            session.put("repoName", repoName);
            repo = api(token, "GET", "/repos/" + login + "/" + repoName, null);
        } else {
            for (String candidate : new String[] { "CodeRon", "NEXTRON-CodeRon" }) {
                try {
                    JSONObject existing = api(token, "GET", "/repos/" + login + "/" + candidate, null);
                    JSONObject candidateSession = new JSONObject(session.toString()).put("repoName", candidate);
                    checkRepo(candidateSession, existing);
                    GitHubProjects candidateProjects = new GitHubProjects((method, path, body) -> api(
                            token, method, path, body), login, existing.getString("default_branch"), candidate);
                    // The marker check is skipped for the repository recorded as created here,
                    // because it may not have a marker yet.
                    if (session.optLong("createdRepoId") != existing.getLong("id"))
                        candidateProjects.verifyMarker(candidateProjects.head());
                    repo = existing;
                    repoName = candidate;
                    break;
                } catch (ApiError error) {
                    // A 404 means the name is free, so the next candidate is tried; any other API
                    // status aborts, and so does a network error below.
                    if (error.status != 404) throw error;
                } catch (IOException error) {
                    throw error;
                } catch (Exception error) {
                    // A rejected "CodeRon" aborts without touching it, while a rejected
                    // "NEXTRON-CodeRon" is skipped.
                    if (candidate.equals("CodeRon"))
                        throw new Exception("CodeRon adı başka bir depo için kullanılıyor. Mevcut içeriğe dokunulmadı. GitHub üzerinden depo adını kontrol et.");
                }
            }
            if (repo == null) {
                // auto_init gives the new repository a default branch. createdRepoId is saved at
                // once, so a retry after a later failure finds this repository, skips the marker
                // check and may initialize it.
                repo = api(token, "POST", "/user/repos", new JSONObject()
                        .put("name", "CodeRon").put("private", true).put("auto_init", true)
                        .put("description", "CodeRon kişisel projeleri"));
                repoName = "CodeRon";
                session.put("createdRepoId", repo.getLong("id")).put("repoName", "CodeRon");
                save(session);
            }
            session.put("repoName", repoName);
        }
        checkRepo(session, repo);
        session.put("repoId", repo.getLong("id"));
        session.put("branch", repo.getString("default_branch"));
        GitHubProjects projects = projects(session);
        String head = projects.head();
        // A marker is verified when present; a repository without one is initialized only if it
        // was created here, and any other repository is refused.
        if (projects.hasMarker(head)) {
            projects.verifyMarker(head);
        } else if (session.optLong("createdRepoId") == repo.getLong("id")) {
            projects.initialize();
        } else {
            throw new Exception("Seçilen depo bir CodeRon proje alanı değil. Mevcut içeriğe dokunulmadı.");
        }
        // The creation record is dropped once the repository is ready.
        session.put("repoReady", true).remove("createdRepoId");
        save(session);
    }

    /**
     * The caller's accountId and repoId must match the session, so a screen built for another
     * account or repository is refused. User and repository are fetched again on every call.
     */
    JSONObject ready(JSONObject arguments) throws Exception {
        JSONObject session = session();
        if (!session.optBoolean("repoReady")) throw new Exception("Önce GitHub proje alanını hazırla.");
        if (arguments.getLong("accountId") != session.getLong("accountId")
                || arguments.getLong("repoId") != session.getLong("repoId"))
            throw new Exception("GitHub hesabı veya deposu değişti. Ekranı yenile.");
        identity(session, api(session.getString("token"), "GET", "/user", null));
        checkRepo(session, api(session.getString("token"), "GET", "/repos/"
                + session.getString("login") + "/" + repoName(session), null));
        save(session);
        return session;
    }

    /**
     * "authorize" and "permissions" open fixed pages; any other action opens the repository page
     * of the current session.
     */
    void browser(String action) throws Exception {
        String url = action.equals("authorize")
                ? "https://github.com/login/device"
                : action.equals("permissions")
                ? "https://github.com/settings/connections/applications/" + client()
                : "https://github.com/" + session().getString("login") + "/" + repoName(session());
        // Called from the worker thread, so the activity is started on the UI thread.
        app.runOnUiThread(() -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /**
     * Every action runs on the worker and answers through app.reply with the same id.
     * IOExceptions, including the one thrown after close(), get a fixed connectivity message;
     * other errors pass their own message.
     */
    void request(int id, String action, String rawArguments) {
        queue.execute(() -> {
            try {
                JSONObject arguments = new JSONObject(rawArguments);
                JSONObject result;
                if (action.equals("status")) {
                    result = status();
                } else if (action.equals("begin")) {
                    result = begin();
                } else if (action.equals("poll")) {
                    result = poll();
                } else if (action.equals("cancel")) {
                    // Only forgets the local code; nothing is sent to GitHub.
                    deviceCode = "";
                    result = status();
                } else if (action.equals("disconnect")) {
                    deviceCode = "";
                    // commit() writes synchronously, so a failed removal is reported instead of
                    // being ignored.
                    if (!app.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().remove(VAULT).commit())
                        throw new Exception("Yerel GitHub bağlantısı silinemedi.");
                    result = status();
                } else if (action.equals("prepare")) {
                    JSONObject session = session();
                    prepare(session);
                    result = status();
                } else if (action.equals("authorize") || action.equals("permissions")
                        || action.equals("repo")) {
                    browser(action);
                    result = new JSONObject();
                } else {
                    JSONObject session = ready(arguments);
                    GitHubProjects projects = projects(session);
                    if (action.equals("list")) result = projects.list();
                    else if (action.equals("read")) result = projects.read(
                            arguments.getString("key"), arguments.optString("revision"));
                    else if (action.equals("push")) result = projects.push(arguments.getString("key"),
                            arguments.optString("revision"), arguments.getJSONObject("project"),
                            arguments.optString("message"));
                    else throw new Exception("Bilinmeyen GitHub işlemi.");
                    // Account, repository and branch are added to every project result so the
                    // caller can send them back to ready() on the next call.
                    result.put("accountId", session.getLong("accountId"))
                            .put("repoId", session.getLong("repoId"))
                            .put("branch", session.getString("branch"));
                }
                app.reply(id, result, null);
            } catch (Exception error) {
                app.reply(id, null, error instanceof IOException
                        ? "GitHub bağlantısı kesildi. İnternetini kontrol et. Gönderim yaptıysan yeniden denemeden önce listeyi yenileyebilirsin."
                        : error.getMessage() == null ? "GitHub işlemi tamamlanamadı." : error.getMessage());
            }
        });
    }
}
