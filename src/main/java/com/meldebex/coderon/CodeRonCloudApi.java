/*
 * Client of the CodeRon cloud. Account actions, push registration and Google sign-in go to the
 * account root, remote sharing and the phone's identity to the remote root, both through the one
 * CodeRonEnvironment built here. Bodies are JSON, calls for a session carry its bearer token, and a
 * session whose access token is about to expire is refreshed first and handed back through the
 * bound SessionWriter. Error replies carry {error, code}.
 */
package com.meldebex.coderon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

final class CodeRonCloudApi implements CodeRonAccountService {
    /** A remote call that the service answered with an error status and code. */
    static class RemoteHttpException extends Exception {
        final int status;
        final String errorCode;

        RemoteHttpException(int status, String errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    final MainActivity activity;
    final CodeRonEnvironment environment;
    private volatile SessionWriter writer;
    private JSONObject refreshed;

    CodeRonCloudApi(MainActivity activity) {
        this.activity = activity;
        environment = new CodeRonEnvironment(activity);
    }

    @Override
    public void bind(SessionWriter writer) {
        this.writer = writer;
    }

    /** Sends one call and returns its parsed body, or throws RemoteHttpException for a non-2xx status. */
    JSONObject send(HttpURLConnection connection, String method, JSONObject body, JSONObject session) throws Exception {
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (session != null && session.has("accessToken"))
                connection.setRequestProperty("Authorization", "Bearer " + session.getString("accessToken"));
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        if (output.size() + count > 12_000_000) throw new Exception("Hesap servisi yaniti cok buyuk.");
                        output.write(buffer, 0, count);
                    }
                }
            }
            String text = output.toString("UTF-8");
            JSONObject reply;
            try { reply = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (Exception unreadable) { reply = new JSONObject(); }
            if (status < 200 || status >= 300) {
                String code = reply.optString("code", reply.opt("error") instanceof String ? reply.optString("error") : "");
                String message = reply.opt("error") instanceof String ? reply.optString("error") : "";
                throw new RemoteHttpException(status, code,
                        message.isEmpty() || message.equals(code) ? "CodeRon servisi yanit vermedi (HTTP " + status + ")." : message);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A session whose access token expires within a minute is replaced by a refreshed one first.
     * Refreshes run one at a time, and a caller holding the session from before a refresh gets the
     * refreshed one, since the service rotates the refresh token.
     */
    synchronized JSONObject fresh(JSONObject session) throws Exception {
        if (session == null || !session.has("refreshToken")) return session;
        JSONObject latest = refreshed;
        if (latest != null && latest.optString("sessionId").equals(session.optString("sessionId"))) session = latest;
        if (session.optLong("accessExpiresAt") * 1000L - System.currentTimeMillis() > 60_000L) return session;
        JSONObject next;
        try {
            next = send(environment.open("/account/refresh"), "POST", new JSONObject()
                    .put("sessionId", session.getString("sessionId")).put("refreshToken", session.getString("refreshToken")), null)
                    .getJSONObject("session");
        } catch (RemoteHttpException expired) {
            return session;
        }
        refreshed = next;
        SessionWriter current = writer;
        if (current != null) current.persist(next);
        return next;
    }

    @Override
    public JSONObject request(String action, JSONObject payload, JSONObject session) throws Exception {
        if (!action.matches("[A-Za-z]+(:[A-Za-z]+)?")) throw new Exception("Hesap islemi gecersiz.");
        return send(environment.open("/account/" + action.replace(':', '/')), "POST", payload, fresh(session));
    }

    JSONObject googleRequest(String path, JSONObject payload) throws Exception {
        return send(environment.open("/auth-google.php?route=" + URLEncoder.encode(path, "UTF-8")), "POST", payload, null);
    }

    JSONObject googleSession(JSONObject payload) throws Exception {
        return googleRequest("/session", payload).getJSONObject("session");
    }

    /** The release package is the production app; staging packages use their own services. */
    boolean production() {
        return AppUpdatePolicy.PACKAGE.equals(activity.getPackageName());
    }

    JSONObject invitationPush(String op, String token, JSONObject session) throws Exception {
        return send(environment.open("/push/" + (op.equals("register") ? "register" : "unregister")), "POST",
                new JSONObject().put("token", token).put("platform", "android"), fresh(session));
    }

    JSONObject remoteCall(String method, String path, JSONObject body, JSONObject session) throws Exception {
        return send(environment.openRemote(path), method, body, fresh(session));
    }

    JSONObject hostEnroll(JSONObject body, JSONObject session) throws Exception {
        return remoteCall("POST", "/identity/bridges/enroll", body, session);
    }

    JSONObject productionSession(JSONObject session) throws Exception {
        return fresh(session);
    }

    JSONObject productionRegistrationCapabilities() throws Exception {
        return remoteCall("GET", "/identity/production/capabilities", null, null);
    }

    JSONObject productionRegistrationCall(String operation, JSONObject body, String httpMethod, JSONObject session)
            throws Exception {
        String path = "/identity/production/registrations/" + operation;
        if (httpMethod.equals("GET")) {
            StringBuilder query = new StringBuilder();
            for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                String key = keys.next();
                query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(body.getString(key), "UTF-8"));
            }
            path += query;
        }
        try {
            return remoteCall(httpMethod, path, httpMethod.equals("GET") ? null : body, session);
        } catch (RemoteHttpException failure) {
            throw new ProductionRegistration.HttpFailure(failure.status, failure.errorCode);
        }
    }

    JSONObject remoteCapabilities() throws Exception {
        return remoteCall("GET", "/remote/capabilities", null, null);
    }

    /** Remote protocol 7 runs normal (owner-approved) uploads and delegated access. */
    boolean normalExecutionSupported() {
        return environment.remoteProtocol == 7;
    }

    boolean delegatedAccessSupported() {
        return environment.remoteProtocol == 7;
    }

    /** The controlled physical test runs only against non-production protocol 7 services. */
    boolean executionTestSupported() {
        return environment.remoteProtocol == 7 && !production();
    }
}
