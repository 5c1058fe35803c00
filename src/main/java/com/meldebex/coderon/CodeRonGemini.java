/*
 * Google's Gemini models for the code assistant, with a key that a signed-in CodeRon account gets
 * from the account service (aiKey:gemini). Like CodeRonAI, request() runs each command on one
 * worker and answers through MainActivity.reply, while cancel() runs at once and disconnects the
 * call in progress. Only HTTPS to the Gemini API host is contacted.
 */
package com.meldebex.coderon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets a Gemini API key through the signed-in CodeRon account, caches it in key and keyExpires,
 * and uses it for HTTPS calls that list models or generate text. Every command except cancel goes
 * through the single-thread queue, so only one call runs at a time. call publishes its open
 * connection in activeRequest. That lets cancel, running on the caller's thread, set cancelled and
 * disconnect it. generate and the error reply check cancelled, so a disconnected call is reported
 * as cancelled rather than as a network error.
 */
public final class CodeRonGemini {
    static final String API = "https://generativelanguage.googleapis.com/v1beta";
    final MainActivity app;
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Set by call before any I/O and cleared in its finally block, so cancel can reach the
     * connection from another thread.
     */
    volatile HttpURLConnection activeRequest;
    volatile boolean cancelled;
    /** The key from the account service and its expiry in epoch milliseconds (0: unknown). */
    private String key = "";
    private long keyExpires;

    CodeRonGemini(MainActivity app) { this.app = app; }

    /**
     * Fetches again when no key is held, or when the expiry is known and less than 30 s away. For
     * example, expiresAtMs = now + 20000 falls inside the 30000 margin and forces a fetch. An
     * expiry of 0 keeps the key until call clears it after a 400, 401 or 403. A value that does
     * not match the pattern throws and leaves the cached key unchanged.
     */
    String key() throws Exception {
        if (key.isEmpty() || (keyExpires > 0 && keyExpires <= System.currentTimeMillis() + 30000)) {
            if (app.coderonAccount == null) throw new Exception("CodeRon hesabına giriş yap.");
            JSONObject reply = app.coderonAccount.aiKey("aiKey:gemini", new JSONObject());
            String value = reply.optString("key");
            if (!value.matches("[A-Za-z0-9_-]{20,200}")) throw new Exception("Gemini anahtarı alınamadı.");
            key = value;
            keyExpires = reply.optLong("expiresAtMs");
        }
        return key;
    }

    JSONObject call(String path, JSONObject body) throws Exception {
        URL url = new URL(API + path);
        // Rejects any URL whose protocol or host differs from the fixed API host, whatever path is
        // appended.
        if (!url.getProtocol().equals("https") || !url.getHost().equals("generativelanguage.googleapis.com"))
            throw new Exception("Geçersiz AI adresi.");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        activeRequest = c;
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(90000);
            // key() may make its own account-service call here, before this connection sends
            // anything.
            c.setRequestProperty("x-goog-api-key", key());
            // Without a body the connection keeps HttpURLConnection's default GET.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The error stream may be null, so the loop is skipped when in is null.
                for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                    if (out.size() + n > 4_000_000) throw new Exception("AI yanıtı çok büyük.");
                    out.write(buffer, 0, n);
                }
            }
            JSONObject reply;
            // An unreadable or empty body becomes an empty object, so the status check below still
            // runs and reports the HTTP code.
            try { reply = new JSONObject(out.toString("UTF-8")); } catch (Exception unreadable) { reply = new JSONObject(); }
            if (code != 200) {
                // A refused key is fetched again on the next call.
                if (code == 400 || code == 401 || code == 403) key = "";
                JSONObject error = reply.optJSONObject("error");
                // Only Gemini's error.status is passed on as the code; AIError.describe receives
                // "HTTP <code>" as its fallback text.
                throw new Exception(AIError.describe(new JSONObject().put("error", new JSONObject()
                        .put("code", error == null ? "" : error.optString("status"))), "HTTP " + code, null));
            }
            return reply;
        } finally {
            c.disconnect();
            activeRequest = null;
        }
    }

    JSONObject status() throws Exception {
        return new JSONObject().put("signedIn", app.coderonAccount != null && app.coderonAccount.signedIn());
    }

    JSONObject models() throws Exception {
        // Asks for one page of up to 1000 models; no page token is followed.
        JSONArray source = call("/models?pageSize=1000", null).optJSONArray("models"), out = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            JSONArray methods = item.optJSONArray("supportedGenerationMethods");
            // Searching the serialized array for the quoted name matches only the exact
            // "generateContent" entry.
            if (methods == null || !methods.toString().contains("\"generateContent\"")) continue;
            // Strips the resource prefix, for example "models/gemini-x" becomes "gemini-x".
            String id = item.getString("name").replaceFirst("^models/", "");
            out.put(new JSONObject().put("id", id).put("name", item.optString("displayName", id)));
        }
        return new JSONObject().put("models", out);
    }

    JSONObject generate(JSONObject req) throws Exception {
        String input = req.getString("input"), model = req.getString("model");
        // The model pattern allows no slash or colon, so it stays one path segment before
        // ":generateContent".
        if (input.length() > 200000 || !model.matches("[A-Za-z0-9._-]{1,100}")) throw new Exception("İstek çok büyük.");
        JSONObject reply = call("/models/" + model + ":generateContent", new JSONObject()
                .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", CodeRonAI.INSTRUCTIONS))))
                .put("contents", new JSONArray().put(new JSONObject().put("role", "user")
                        .put("parts", new JSONArray().put(new JSONObject().put("text", input))))));
        // Uses only the first candidate and joins the text of all its parts in order.
        JSONObject candidate = reply.optJSONArray("candidates") == null ? null : reply.getJSONArray("candidates").optJSONObject(0);
        StringBuilder text = new StringBuilder();
        JSONArray parts = candidate == null || candidate.optJSONObject("content") == null ? null
                : candidate.getJSONObject("content").optJSONArray("parts");
        for (int i = 0; parts != null && i < parts.length(); i++) text.append(parts.getJSONObject(i).optString("text"));
        // cancelled is checked here because a disconnect can still leave partial text. An empty
        // reply or one longer than 180000 characters is also refused.
        if (cancelled || text.length() == 0 || text.length() > 180000)
            throw new Exception("AI yanıtı tamamlanmadı; öneri uygulanmadı.");
        return new JSONObject().put("text", text.toString());
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection current = activeRequest;
        if (current != null) current.disconnect();
    }

    void request(int id, String cmd, String payload) {
        // cancel is answered at once on the caller's thread, without waiting behind the queued
        // command.
        if (cmd.equals("cancel")) { cancel(); app.reply(id, "İptal istendi.", null); return; }
        queue.execute(() -> {
            try {
                // Reset at the start of each queued command, so an earlier cancel does not fail
                // later commands.
                cancelled = false;
                // The payload is parsed for every command, so malformed JSON fails status and
                // models too.
                JSONObject body = new JSONObject(payload), result;
                if (cmd.equals("status")) result = status();
                else if (cmd.equals("models")) result = models();
                else if (cmd.equals("generate")) result = generate(body);
                else throw new Exception("Bilinmeyen AI işlemi.");
                app.reply(id, result, null);
            } catch (Exception e) {
                // When cancelled, the cancel message replaces whatever exception the disconnect
                // produced.
                app.reply(id, null, cancelled ? "İşlem iptal edildi." : e.getMessage());
            }
        });
    }
}
