package com.meldebex.coderon;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict validation for the Android update policy. */
public final class AppUpdatePolicy {
    static final int MAX_BYTES = 65_536;
    static final long HOUR = 60L * 60L * 1000L;
    static final long MAX_LIFETIME = 7L * 24L * HOUR;
    static final long CLOCK_SKEW = 5L * 60L * 1000L;
    static final String PACKAGE = "com.meldebex.coderon";
    static final String CHANNEL = "stable";

    private AppUpdatePolicy() {
    }

    static IOException invalid() {
        return new IOException("Uygulama yönetim yanıtı geçersiz.");
    }

    static long integer(JSONObject j, String k, long min, long max) throws Exception {
        Object v = j.get(k);
        if (!(v instanceof Number)) throw invalid();
        Number n = (Number) v;
        double d = n.doubleValue();
        if (!Double.isFinite(d) || d != Math.rint(d) || d < min || d > max) throw invalid();
        return n.longValue();
    }

    static String string(JSONObject j, String k, int min, int max) throws Exception {
        Object v = j.get(k);
        if (!(v instanceof String)) throw invalid();
        String s = (String) v;
        if (s.length() < min || s.length() > max) throw invalid();
        // Reject control characters other than newline, carriage return and tab
        // before they can reach a UI surface.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\u0000' || (ch < ' ' && ch != '\n' && ch != '\r' && ch != '\t')) throw invalid();
        }
        return s;
    }

    static boolean bool(JSONObject j, String k) throws Exception {
        Object v = j.get(k);
        if (!(v instanceof Boolean)) throw invalid();
        return (Boolean) v;
    }

    static long optionalInteger(JSONObject j, String k, long def, long min, long max) throws Exception {
        return j.has(k) ? integer(j, k, min, max) : def;
    }

    /** Accepts only an HTTPS download URL on one of the two allowed hosts. */
    static String downloadUrl(String raw) throws Exception {
        if (raw == null || raw.length() == 0 || raw.length() > 1024) throw invalid();
        for (int i = 0; i < raw.length(); i++) {
            // Reject C0/space/DEL/backslash before URI parsing.
            if (raw.charAt(i) <= 0x20 || raw.charAt(i) == 0x7f || raw.charAt(i) == '\\') throw invalid();
        }
        URI uri = new URI(raw);
        String host = uri.getHost(), path = uri.getRawPath();
        if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null ||
                uri.getRawFragment() != null || uri.getPort() != -1 || host == null || path == null ||
                !((("downloads.example".equals(host) && path.startsWith("/")) ||
                // The second host is only accepted under its releases path.
                ("releases.example".equals(host) && path.startsWith("/coderon/releases/"))))) {
            throw invalid();
        }
        String rawLower = path.toLowerCase(Locale.ROOT);
        if (rawLower.contains("%2e") || rawLower.contains("%2f") || rawLower.contains("%5c")) throw invalid();
        for (String part : path.split("/", -1)) {
            if (part.equals(".") || part.equals("..")) throw invalid();
        }
        return raw;
    }

    static JSONObject analytics(JSONObject in) throws Exception {
        if (in == null) {
            return new JSONObject().put("enabled", false).put("intervalSeconds", 300).put("maxBatchBytes", 16_384);
        }
        return new JSONObject()
                .put("enabled", bool(in, "enabled"))
                .put("intervalSeconds", integer(in, "intervalSeconds", 120, 900))
                .put("maxBatchBytes", integer(in, "maxBatchBytes", 1024, 16_384));
    }

    static JSONObject push(JSONObject in) throws Exception {
        if (in == null || !bool(in, "enabled")) return new JSONObject().put("enabled", false);
        String appId = string(in, "appId", 1, 160), apiKey = string(in, "apiKey", 1, 80);
        String projectId = string(in, "projectId", 6, 30), senderId = string(in, "senderId", 6, 20);
        if (!senderId.matches("[1-9][0-9]{5,19}") ||
                !appId.matches("1:" + senderId + ":android:[a-f0-9]{8,64}") ||
                !apiKey.matches("AIza[A-Za-z0-9_-]{35}") ||
                !projectId.matches("[a-z][a-z0-9-]{4,28}[a-z0-9]")) {
            throw invalid();
        }
        return new JSONObject().put("enabled", true)
                .put("appId", appId).put("apiKey", apiKey).put("projectId", projectId).put("senderId", senderId);
    }

    static JSONObject validate(JSONObject in, long nowMs) throws Exception {
        if (in == null || in.toString().getBytes("UTF-8").length > MAX_BYTES) throw invalid();
        if (integer(in, "schema", 1, 1) != 1) throw invalid();
        String revision = string(in, "revision", 1, 80);
        if (!revision.matches("[A-Za-z0-9._:-]+")) throw invalid();
        long issued = integer(in, "issuedAtMs", 0, 8_640_000_000_000_000L);
        long expires = integer(in, "expiresAtMs", 0, 8_640_000_000_000_000L);
        long defaultMaxAge = 6L * HOUR / 1000L;
        if (issued > nowMs + CLOCK_SKEW || expires <= nowMs ||
                expires <= issued || expires - issued > MAX_LIFETIME) {
            throw invalid();
        }
        long maxAge = optionalInteger(in, "maxAgeSeconds", defaultMaxAge, 60L * 60L, 24L * 60L * 60L);
        JSONObject a = in.getJSONObject("android");
        if (!PACKAGE.equals(string(a, "package", 1, 100)) || !CHANNEL.equals(string(a, "channel", 1, 40))) throw invalid();
        long latest = integer(a, "latestVersionCode", 1, Integer.MAX_VALUE);
        long required = integer(a, "minimumVersionCode", 1, latest);
        JSONObject android = new JSONObject()
                .put("package", PACKAGE)
                .put("channel", CHANNEL)
                .put("latestVersionCode", latest)
                .put("minimumVersionCode", required)
                .put("latestVersion", string(a, "latestVersion", 1, 40))
                .put("downloadUrl", downloadUrl(string(a, "downloadUrl", 1, 1024)))
                .put("requiredMessage", a.has("requiredMessage")
                        ? string(a, "requiredMessage", 0, 2_000)
                        : "Bu sürümü kullanmaya devam etmek için CodeRon’u güncelle.");

        JSONArray inItems = in.getJSONArray("announcements");
        JSONArray items = new JSONArray();
        if (inItems.length() > 12) throw invalid();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < inItems.length(); i++) {
            JSONObject item = inItems.getJSONObject(i);
            String id = string(item, "id", 1, 80);
            if (!id.matches("[A-Za-z0-9._:-]+") || !ids.add(id)) throw invalid();
            long starts = integer(item, "startsAtMs", 0, 8_640_000_000_000_000L);
            long ends = integer(item, "endsAtMs", 0, 8_640_000_000_000_000L);
            if (ends <= starts || ends - starts > 90L * 24L * HOUR) throw invalid();
            long min = optionalInteger(item, "minVersionCode", 1, 1, Integer.MAX_VALUE);
            long max = optionalInteger(item, "maxVersionCode", Integer.MAX_VALUE, min, Integer.MAX_VALUE);
            items.put(new JSONObject()
                    .put("id", id)
                    .put("title", string(item, "title", 1, 160))
                    .put("body", string(item, "body", 1, 4_000))
                    .put("popup", bool(item, "popup"))
                    .put("startsAtMs", starts)
                    .put("endsAtMs", ends)
                    .put("minVersionCode", min)
                    .put("maxVersionCode", max));
        }
        JSONObject analytics = in.has("analytics")
                ? analytics(in.getJSONObject("analytics"))
                : analytics(null);
        return new JSONObject()
                .put("schema", 1)
                .put("revision", revision)
                .put("issuedAtMs", issued)
                .put("expiresAtMs", expires)
                .put("maxAgeSeconds", maxAge)
                .put("android", android)
                .put("announcements", items)
                // Missing optional sections fall back to the defaults.
                .put("analytics", analytics)
                .put("push", in.has("push") ? push(in.getJSONObject("push")) : push(null));
    }

    static long freshUntil(JSONObject cached, long validatedAt) {
        if (cached == null) return 0;
        return Math.min(cached.optLong("expiresAtMs"), validatedAt + cached.optLong("maxAgeSeconds", 6L * HOUR / 1000L) * 1000L);
    }

    static boolean fresh(JSONObject cached, long validatedAt, long nowMs) {
        return cached != null && validatedAt > 0 && nowMs >= validatedAt && nowMs < freshUntil(cached, validatedAt) &&
                nowMs + CLOCK_SKEW >= cached.optLong("issuedAtMs");
    }

    static JSONObject view(JSONObject cached, long validatedAt, long nowMs, long currentCode) throws Exception {
        boolean isFresh = fresh(cached, validatedAt, nowMs);
        JSONObject out = new JSONObject()
                .put("fresh", isFresh)
                .put("required", false)
                .put("updateAvailable", false)
                .put("announcements", new JSONArray())
                .put("analytics", analytics(null))
                .put("push", push(null))
                .put("validatedAtMs", validatedAt)
                .put("freshUntilMs", freshUntil(cached, validatedAt));
        if (cached == null) return out;
        out.put("revision", cached.getString("revision"));
        // A stale policy never contributes control flags or update details.
        if (!isFresh) return out;
        JSONObject android = cached.getJSONObject("android");
        out.put("required", currentCode < android.getLong("minimumVersionCode"))
                .put("updateAvailable", currentCode < android.getLong("latestVersionCode"))
                .put("latestVersion", android.getString("latestVersion"))
                .put("latestVersionCode", android.getLong("latestVersionCode"))
                .put("minimumVersionCode", android.getLong("minimumVersionCode"))
                .put("downloadUrl", android.getString("downloadUrl"))
                .put("requiredMessage", android.getString("requiredMessage"))
                .put("analytics", new JSONObject(cached.getJSONObject("analytics").toString()))
                .put("push", push(cached.optJSONObject("push")));
        JSONArray source = cached.getJSONArray("announcements");
        JSONArray visible = new JSONArray();
        long nextStart = 0;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            boolean applies = currentCode >= item.getLong("minVersionCode") &&
                    currentCode <= item.getLong("maxVersionCode");
            if (applies && nowMs >= item.getLong("startsAtMs") && nowMs < item.getLong("endsAtMs")) {
                visible.put(new JSONObject(item.toString()));
            }
            if (applies && item.getLong("startsAtMs") > nowMs &&
                    (nextStart == 0 || item.getLong("startsAtMs") < nextStart)) {
                nextStart = item.getLong("startsAtMs");
            }
        }
        if (nextStart > 0) out.put("nextNoticeAtMs", nextStart);
        return out.put("announcements", visible);
    }
}
