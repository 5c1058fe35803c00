/*
 * Stand-in for the CodeRon account cloud (https://api.coderon-vendor.example/coderon/v1), which
 * can't be had here. It keeps accounts with hashed passwords, sessions (UUID ids, bearer tokens
 * that expire, refresh tokens), e-mail codes, cloud projects with revisions, push registrations,
 * usage batches, AI keys and Google sign-in attempts, and serves a valid app policy for
 * com.meldebex.coderon. Mail and push leave through mail and outbox, which tests and the console
 * read as the user's inbox and as Firebase would deliver. The remote-share service is
 * RemoteStandIn. Answers come from this state; errors are {error, code}.
 */
package com.meldebex.coderon;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ai.AiStandIn;
import github.GitHubStandIn;
import host.HttpsStandIn;
import host.HttpsStandIn.Request;
import host.HttpsStandIn.Response;

public final class CloudStandIn {
    static final String ROOT = "/coderon/v1", BASE = "https://api.coderon-vendor.example" + ROOT;
    private static CloudStandIn running;

    static final class Account {
        final String uid = UUID.randomUUID().toString();
        String email, salt, passwordHash, firstName, lastName, phone = "", username, code, resetCode, deleteCode, geminiKey;
        boolean emailVerified;
        final Map<String, JSONObject> projects = new ConcurrentHashMap<>();
        final Map<String, String> pushTokens = new ConcurrentHashMap<>(); // token -> sessionId
    }

    static final class Session {
        final String sessionId = UUID.randomUUID().toString();
        String accessToken, refreshToken;
        long accessExpiresAt;
        final Account account;
        Session(Account account) { this.account = account; }
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by e-mail
    final Map<String, Session> sessions = new ConcurrentHashMap<>(); // by access token
    final Map<String, JSONObject> google = new ConcurrentHashMap<>();
    /** Mail sent to users: {to, subject, code}. */
    public final List<JSONObject> mail = new CopyOnWriteArrayList<>();
    /** Push messages for Firebase to deliver: {token, data}. */
    public final List<JSONObject> outbox = new CopyOnWriteArrayList<>();
    public final List<JSONObject> usage = new CopyOnWriteArrayList<>();
    public volatile long accessSeconds = 3600;
    public volatile int minimumVersionCode = 1;
    public volatile boolean analytics = true, push = true;
    public final RemoteStandIn remote = new RemoteStandIn(this);
    public GitHubStandIn github;
    public AiStandIn ai;

    /** The one cloud of this JVM, with GitHub and the AI services beside it, served on the HTTPS stand-in. */
    public static synchronized CloudStandIn start() throws Exception {
        if (running != null) return running;
        HttpsStandIn https = HttpsStandIn.start();
        CloudStandIn cloud = new CloudStandIn();
        https.site("api.coderon-vendor.example", cloud::handle);
        https.site("coderon-remote.workers-host.example", cloud.remote::handle);
        https.site("coderon-remote-staging.workers-host.example", cloud.remote::handle);
        cloud.github = new GitHubStandIn().serve(https);
        cloud.ai = new AiStandIn(https, key -> cloud.accounts.values().stream().anyMatch(account -> key.equals(account.geminiKey)));
        running = cloud;
        return cloud;
    }

    String secret(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    String code() {
        return String.format("%08d", random.nextInt(100_000_000));
    }

    /** The latest code mailed to this address. */
    public String lastCode(String email) {
        for (int index = mail.size() - 1; index >= 0; index--)
            if (mail.get(index).optString("to").equals(email)) return mail.get(index).optString("code");
        return null;
    }

    void send(Account account, String subject, String code) throws Exception {
        mail.add(new JSONObject().put("to", account.email).put("subject", subject).put("code", code));
    }

    static String hash(String salt, String password) throws Exception {
        return HostProofs.hash(salt + "\u0000" + password);
    }

    Session open(Account account) {
        Session session = new Session(account);
        renew(session);
        return session;
    }

    void renew(Session session) {
        sessions.values().remove(session);
        session.accessToken = secret(24);
        session.refreshToken = secret(24);
        session.accessExpiresAt = System.currentTimeMillis() / 1000 + accessSeconds;
        sessions.put(session.accessToken, session);
    }

    /** The live session behind a bearer token, or null when it is unknown or expired. */
    Session session(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session == null || session.accessExpiresAt <= System.currentTimeMillis() / 1000 ? null : session;
    }

    /** The session of a signed-in user with a verified address, as tests and the console act for other users. */
    public Session signIn(String email, boolean verified) throws Exception {
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account();
            account.email = email;
            account.firstName = "Test";
            account.lastName = "Kullanici";
            account.salt = secret(8);
            account.passwordHash = hash(account.salt, secret(16));
            accounts.put(email, account);
        }
        account.emailVerified = verified;
        return open(account);
    }

    static JSONObject profile(Account account) throws Exception {
        return new JSONObject().put("id", account.uid).put("firstName", account.firstName).put("lastName", account.lastName)
                .put("email", account.email).put("phone", account.phone).put("emailVerified", account.emailVerified)
                .put("username", account.username == null ? JSONObject.NULL : account.username);
    }

    static JSONObject body(Session session) throws Exception {
        return new JSONObject().put("sessionId", session.sessionId).put("accessToken", session.accessToken)
                .put("refreshToken", session.refreshToken).put("accessExpiresAt", session.accessExpiresAt)
                .put("profile", profile(session.account));
    }

    Response handle(Request request) throws Exception {
        if (!request.path.startsWith(ROOT + "/")) return Response.error(404, "not_found", "Bulunamadı.");
        String path = request.path.substring(ROOT.length());
        synchronized (this) {
            if (path.equals("/app/policy") && request.method.equals("GET")) return Response.json(200, policy());
            if (path.equals("/usage/batch") && request.method.equals("POST")) {
                JSONObject batch = request.json();
                usage.add(batch);
                return Response.json(200, new JSONObject().put("accepted", batch.getJSONArray("events").length()));
            }
            if (path.equals("/auth-google.php")) return google(request);
            if (!request.method.equals("POST")) return Response.error(405, "method", "Yöntem desteklenmiyor.");
            Session session = session(request.bearer());
            if (path.startsWith("/push/")) return push(path.substring(6), request.json(), session);
            if (path.startsWith("/account/")) return account(path.substring(9).replace('/', ':'), request.json(), session);
            return Response.error(404, "not_found", "Bulunamadı.");
        }
    }

    JSONObject policy() throws Exception {
        long now = System.currentTimeMillis();
        int latest = Math.max(2, minimumVersionCode);
        return new JSONObject().put("schema", 1).put("revision", "standin-" + minimumVersionCode + "-" + latest)
                .put("issuedAtMs", now - 1000).put("expiresAtMs", now + 86_400_000L).put("maxAgeSeconds", 21600)
                .put("android", new JSONObject().put("package", "com.meldebex.coderon").put("channel", "stable")
                        .put("latestVersionCode", latest).put("minimumVersionCode", minimumVersionCode).put("latestVersion", "1." + latest)
                        .put("downloadUrl", "https://downloads.example/coderon-1." + latest + ".apk")
                        .put("requiredMessage", "Bu sürüm artık desteklenmiyor. CodeRon’u güncelle."))
                .put("announcements", new JSONArray().put(new JSONObject().put("id", "standin-welcome").put("title", "Hoş geldin")
                        .put("body", "Bu duyuru bulut yerine geçen sunucudan geliyor.").put("popup", false)
                        .put("startsAtMs", now - 3_600_000L).put("endsAtMs", now + 86_400_000L)))
                .put("analytics", new JSONObject().put("enabled", analytics).put("intervalSeconds", 120).put("maxBatchBytes", 8192))
                .put("push", new JSONObject().put("enabled", push).put("appId", "1:123456789012:android:0a1b2c3d4e5f6a7b")
                        .put("apiKey", "AIzaStandInKeyForCodeRonPushOnly0123456").put("projectId", "coderon-standin").put("senderId", "123456789012"));
    }

    Response push(String op, JSONObject body, Session session) throws Exception {
        if (session == null) return Response.error(403, "session_expired", "Oturum süresi doldu.");
        if (!session.account.emailVerified) return Response.error(403, "email_unverified", "E-posta doğrulanmadı.");
        String token = InvitationNotificationPolicy.token(body.optString("token"));
        if (op.equals("unregister")) {
            session.account.pushTokens.remove(token);
            return Response.json(200, new JSONObject().put("registered", false));
        }
        session.account.pushTokens.put(token, session.sessionId);
        return Response.json(200, new JSONObject().put("registered", true).put("recipientUid", session.account.uid)
                .put("sessionBinding", InvitationNotificationPolicy.binding(session.account.uid, session.sessionId)));
    }

    /** Queues a data message for each push token the account registered, as the cloud's sender does. */
    void notify(Account account, JSONObject data) throws Exception {
        for (Map.Entry<String, String> token : account.pushTokens.entrySet()) {
            JSONObject message = new JSONObject(data.toString()).put("recipientUid", account.uid)
                    .put("sessionBinding", InvitationNotificationPolicy.binding(account.uid, token.getValue()));
            outbox.add(new JSONObject().put("token", token.getKey()).put("data", message));
        }
    }

    Account byUid(String uid) {
        for (Account account : accounts.values()) if (account.uid.equals(uid)) return account;
        return null;
    }

    static Response ok(JSONObject value) {
        return Response.json(200, value);
    }

    Response account(String action, JSONObject body, Session session) throws Exception {
        switch (action) {
            case "capabilities":
                return ok(new JSONObject().put("available", true).put("healthy", true)
                        .put("capabilities", new JSONObject().put("google", true).put("push", true).put("projects", true)));
            case "register": {
                String email = body.optString("email").trim().toLowerCase();
                if (!email.matches("\\S+@\\S+\\.\\S+") || body.optString("password").length() < 12
                        || body.optString("firstName").trim().isEmpty() || body.optString("lastName").trim().isEmpty())
                    return Response.error(400, "invalid", "Kayıt bilgileri geçersiz.");
                if (accounts.containsKey(email)) return Response.error(409, "exists", "Bu e-posta zaten kayıtlı.");
                Account account = new Account();
                account.email = email;
                account.salt = secret(8);
                account.passwordHash = hash(account.salt, body.getString("password"));
                account.firstName = body.getString("firstName").trim();
                account.lastName = body.getString("lastName").trim();
                account.phone = body.optString("phone").trim();
                account.code = code();
                accounts.put(email, account);
                send(account, "Doğrulama kodu", account.code);
                return ok(new JSONObject().put("session", body(open(account))).put("verificationDelivery", "email")
                        .put("message", "Doğrulama kodu e-postana gönderildi."));
            }
            case "login": {
                Account account = accounts.get(body.optString("email").trim().toLowerCase());
                if (account == null || !account.passwordHash.equals(hash(account.salt, body.optString("password"))))
                    return Response.error(403, "invalid_credentials", "E-posta veya şifre yanlış.");
                return ok(new JSONObject().put("session", body(open(account))));
            }
            case "forgot": {
                Account account = accounts.get(body.optString("email").trim().toLowerCase());
                if (account != null) send(account, "Şifre sıfırlama kodu", account.resetCode = code());
                return ok(new JSONObject().put("message", "Kayıtlıysa sıfırlama kodu e-postana gönderildi."));
            }
            case "reset": {
                Account account = accounts.get(body.optString("email").trim().toLowerCase());
                if (account == null || account.resetCode == null || !account.resetCode.equals(body.optString("code"))
                        || body.optString("newPassword").length() < 12)
                    return Response.error(400, "invalid_code", "Sıfırlama kodu veya yeni şifre geçersiz.");
                account.resetCode = null;
                account.passwordHash = hash(account.salt, body.getString("newPassword"));
                sessions.values().removeIf(open -> open.account == account);
                return ok(new JSONObject().put("resetComplete", true).put("message", "Şifren değişti. Yeniden giriş yap."));
            }
            case "refresh": {
                for (Session known : sessions.values())
                    if (known.sessionId.equals(body.optString("sessionId")) && known.refreshToken.equals(body.optString("refreshToken"))) {
                        renew(known);
                        return ok(new JSONObject().put("session", body(known)));
                    }
                return Response.error(403, "session_expired", "Oturum süresi doldu.");
            }
            case "restore":
                return ok(session == null ? new JSONObject().put("expired", true) : new JSONObject().put("profile", profile(session.account)));
            default:
                break;
        }
        if (session == null) return Response.error(403, "session_expired", "Oturum süresi doldu. Yeniden giriş yap.");
        Account account = session.account;
        String owner = body.optString("owner");
        switch (action) {
            case "verify":
                if (account.code == null || !account.code.equals(body.optString("code")))
                    return Response.error(400, "invalid_code", "Doğrulama kodu yanlış.");
                account.code = null;
                account.emailVerified = true;
                return ok(new JSONObject().put("profile", profile(account)));
            case "resend":
                send(account, "Doğrulama kodu", account.code = code());
                return ok(new JSONObject().put("message", "Yeni kod gönderildi.").put("delivery", "email"));
            case "profile":
                if (body.optString("firstName").trim().isEmpty() || body.optString("lastName").trim().isEmpty())
                    return Response.error(400, "invalid", "Ad ve soyad gerekli.");
                account.firstName = body.getString("firstName").trim();
                account.lastName = body.getString("lastName").trim();
                account.phone = body.optString("phone").trim();
                return ok(new JSONObject().put("profile", profile(account)));
            case "username:get":
                return ok(new JSONObject().put("uid", account.uid).put("username", account.username == null ? JSONObject.NULL : account.username));
            case "username:set": {
                String name = body.optString("username");
                if (!name.matches("[a-z0-9_]{3,20}")) return Response.error(400, "invalid_username", "Kullanıcı adı geçersiz.");
                for (Account other : accounts.values())
                    if (other != account && name.equals(other.username)) return Response.error(409, "username_taken", "Bu kullanıcı adı alınmış.");
                account.username = name;
                return ok(new JSONObject().put("uid", account.uid).put("username", name));
            }
            case "username:resolve":
                for (Account other : accounts.values())
                    if (other.username != null && other.username.equals(body.optString("username")))
                        return ok(new JSONObject().put("uid", other.uid).put("username", other.username));
                return Response.error(404, "not_found", "Kullanıcı bulunamadı.");
            case "logout":
                sessions.remove(session.accessToken);
                return ok(new JSONObject());
            case "deleteAccountCode":
                send(account, "Hesap silme kodu", account.deleteCode = code());
                return ok(new JSONObject().put("message", "Silme kodu e-postana gönderildi.").put("delivery", "email"));
            case "deleteAccount":
                if (account.deleteCode == null || !account.deleteCode.equals(body.optString("code")))
                    return Response.error(400, "invalid_code", "Silme kodu yanlış.");
                accounts.remove(account.email);
                sessions.values().removeIf(open -> open.account == account);
                return ok(new JSONObject().put("accountDeleted", true));
            case "aiKey:gemini":
                if (!account.emailVerified) return Response.error(403, "email_unverified", "E-posta doğrulanmadı.");
                if (account.geminiKey == null) account.geminiKey = "AIza" + secret(18).substring(0, 35);
                return ok(new JSONObject().put("key", account.geminiKey).put("expiresAtMs", System.currentTimeMillis() + 3_600_000L));
            case "authorize":
                return ok(new JSONObject().put("authorized", account.uid.equals(owner) && account.emailVerified));
            default:
                break;
        }
        if (!action.startsWith("project")) return Response.error(400, "invalid_action", "Hesap işlemi geçersiz.");
        if (!account.uid.equals(owner) || !account.emailVerified) return Response.error(403, "owner_mismatch", "Proje hesabı eşleşmiyor.");
        String key = body.optString("key");
        JSONObject stored = account.projects.get(key);
        switch (action) {
            case "projectList": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> entry : account.projects.entrySet())
                    list.put(new JSONObject().put("key", entry.getKey()).put("name", entry.getValue().getJSONObject("project").optString("name"))
                            .put("revision", entry.getValue().getString("revision")).put("updatedAtMs", entry.getValue().getLong("updatedAtMs")));
                return ok(new JSONObject().put("projects", list));
            }
            case "projectWrite": {
                if (!key.matches("[A-Za-z0-9_-]{1,80}") || !(body.opt("project") instanceof JSONObject))
                    return Response.error(400, "invalid_project", "Proje geçersiz.");
                String current = stored == null ? "" : stored.getString("revision");
                if (!current.equals(body.optString("revision"))) return ok(new JSONObject().put("conflict", true).put("revision", current));
                String revision = UUID.randomUUID().toString();
                JSONArray history = stored == null ? new JSONArray() : stored.getJSONArray("history");
                history.put(new JSONObject().put("revision", revision).put("savedAtMs", System.currentTimeMillis()));
                account.projects.put(key, new JSONObject().put("project", body.getJSONObject("project")).put("revision", revision)
                        .put("updatedAtMs", System.currentTimeMillis()).put("history", history));
                return ok(new JSONObject().put("revision", revision).put("recorded", true));
            }
            case "projectDelete":
                if (stored == null || !stored.getString("revision").equals(body.optString("revision")))
                    return ok(new JSONObject().put("conflict", true));
                account.projects.remove(key);
                return ok(new JSONObject().put("deleted", true));
            case "projectHistory":
                return ok(new JSONObject().put("revisions", stored == null ? new JSONArray() : stored.getJSONArray("history")));
            default:
                return Response.error(400, "invalid_action", "Hesap işlemi geçersiz.");
        }
    }

    /** Google sign-in: the service opens an attempt, receives Google's answer itself and hands out its session once. */
    Response google(Request request) throws Exception {
        String route = java.net.URLDecoder.decode(request.query.replaceFirst(".*route=([^&]*).*", "$1"), "UTF-8");
        if (route.equals("/browser")) {
            // The browser goes through Google's consent; Google returns to the callback with the user.
            JSONObject attempt = google.get(request.query.replaceFirst(".*attempt=([^&]*).*", "$1"));
            if (attempt == null || !attempt.getString("status").equals("pending"))
                return new Response(400, "text/html", "<p>Giriş isteği geçersiz.</p>".getBytes(StandardCharsets.UTF_8));
            Session session = signIn("google.kullanici@gmail.example", true);
            session.account.firstName = "Google";
            attempt.put("status", "complete").put("ticket", secret(16)).put("accessToken", session.accessToken);
            return new Response(200, "text/html", "<p>Giriş tamamlandı. CodeRon’a dön.</p>".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject body = request.json();
        JSONObject attempt = google.get(body.optString("attemptId"));
        switch (route) {
            case "/capabilities":
                return ok(new JSONObject().put("enabled", true).put("protocol", "google-auth-v1").put("callbackUrl", BASE + "/auth-google.php?route=/callback"));
            case "/start": {
                String id = UUID.randomUUID().toString();
                google.put(id, new JSONObject().put("status", "pending").put("expiresAtMs", System.currentTimeMillis() + 600_000));
                return ok(new JSONObject().put("attemptId", id).put("url", BASE + "/auth-google.php?route=/browser&attempt=" + id)
                        .put("expiresInMs", 600_000));
            }
            case "/poll":
                if (attempt == null) return Response.error(404, "not_found", "Giriş isteği yok.");
                if (attempt.getLong("expiresAtMs") < System.currentTimeMillis()) attempt.put("status", "expired");
                return ok(new JSONObject().put("status", attempt.getString("status")).put("ticket", attempt.optString("ticket")));
            case "/session": {
                if (attempt == null || !"complete".equals(attempt.optString("status")) || !attempt.getString("ticket").equals(body.optString("ticket")))
                    return Response.error(400, "invalid_ticket", "Google girişi doğrulanamadı.");
                attempt.put("status", "used");
                return ok(new JSONObject().put("session", body(sessions.get(attempt.getString("accessToken")))));
            }
            case "/cancel":
                if (attempt != null) attempt.put("status", "cancelled");
                return ok(new JSONObject().put("cancelled", true));
            default:
                return Response.error(404, "not_found", "Bulunamadı.");
        }
    }
}
