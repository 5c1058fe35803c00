/*
 * Configures Firebase Cloud Messaging at runtime from a JSON request instead of built-in options,
 * and keeps those options in SharedPreferences so restore can reapply them in a new process. A
 * generation counter increases whenever the configuration is dropped or changed, which lets token
 * fetch callbacks from an older configuration be ignored. Tokens are stored along with the
 * configuration string they were obtained under, and currentToken returns a token only while that
 * string still matches. Every public entry point and the fetch callback lock on the class, so the
 * static state changes as one unit.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class FirebasePush {
    private static final String PREFS = "coderon_firebase_push";
    private static boolean configured;
    private static long generation;
    private static long validUntil;
    private static long fetchingGeneration = -1L;
    private static String configuration = "";
    private static String status = "disabled";

    private FirebasePush() {
    }

    /**
     * Any request that is null, not explicitly enabled or outside the validity window wipes state
     * and stored token and persists a disabled marker, so later restore calls also stay off.
     */
    public static synchronized boolean initialize(Context context, JSONObject request) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Push is only enabled for options valid now and for at most seven days.
        if (request == null || !Boolean.TRUE.equals(request.opt("enabled"))
                || request.optLong("validUntilMs", 0L) <= System.currentTimeMillis()
                || request.optLong("validUntilMs", 0L) > System.currentTimeMillis() + 604800000L) {
            generation++;
            configured = false;
            configuration = "";
            validUntil = 0L;
            status = "disabled";
            prefs.edit().putString("options", "{\"enabled\":false}")
                    .remove("token").remove("tokenConfiguration").apply();
            disableSdk(app);
            return false;
        }
        try {
            validUntil = request.getLong("validUntilMs");
            String appId = request.optString("appId", "");
            String apiKey = request.optString("apiKey", "");
            String projectId = request.optString("projectId", "");
            String senderId = request.optString("senderId", "");
            // Sender ID must be 6 to 20 digits with no leading zero, and the app ID must embed
            // that same sender ID, e.g. sender 123456 requires an app ID like
            // 1:123456:android:abcdef12.
            if (!senderId.matches("[1-9][0-9]{5,19}")
                    || !appId.matches("1:" + senderId + ":android:[a-f0-9]{8,64}")
                    || !apiKey.matches("AIza[A-Za-z0-9_-]{35}")
                    || !projectId.matches("[a-z][a-z0-9-]{4,28}[a-z0-9]")) {
                throw new IllegalArgumentException("Invalid public push options");
            }
            JSONObject options = new JSONObject()
                    .put("enabled", true).put("appId", appId).put("apiKey", apiKey)
                    .put("projectId", projectId).put("senderId", senderId)
                    .put("validUntilMs", validUntil);
            // This newline-joined string tags stored tokens, so a token fetched under other
            // options is never returned.
            String newConfiguration = appId + '\n' + apiKey + '\n' + projectId + '\n' + senderId;
            FirebaseApp existing = null;
            for (FirebaseApp candidate : FirebaseApp.getApps(app)) {
                if (FirebaseApp.DEFAULT_APP_NAME.equals(candidate.getName())) existing = candidate;
            }
            // Options are saved before the restart check, so a changed configuration takes effect
            // when restore runs in the next process.
            prefs.edit().putString("options", options.toString()).apply();
            if (existing != null) {
                // The default app cannot be reconfigured at runtime; a restart is needed.
                FirebaseOptions current = existing.getOptions();
                if (!appId.equals(current.getApplicationId()) || !apiKey.equals(current.getApiKey())
                        || !projectId.equals(current.getProjectId())
                        || !senderId.equals(current.getGcmSenderId())) {
                    // The running default app keeps its old options, so the generation is bumped
                    // to drop pending fetches and the old token is discarded.
                    generation++;
                    configured = false;
                    configuration = "";
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    status = "configuration_changed_restart_required";
                    prefs.edit().remove("token").remove("tokenConfiguration").apply();
                    return false;
                }
            } else {
                FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                        .setApplicationId(appId).setApiKey(apiKey).setProjectId(projectId)
                        .setGcmSenderId(senderId).build());
            }
            // The generation only moves when the configuration actually changes, so repeating the
            // same request keeps an in-flight fetch valid.
            if (!configured || !newConfiguration.equals(configuration)) {
                generation++;
                configuration = newConfiguration;
            }
            configured = true;
            status = "configured";
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setDeliveryMetricsExportToBigQuery(false);
            messaging.setAutoInitEnabled(true);
            // Reuses a stored token for this configuration; otherwise a fetch starts.
            String cached = currentToken(app);
            if (!cached.isEmpty()) {
                status = "token_ready";
                InvitationNotifications.onToken(app, cached);
            } else {
                refreshToken(app);
            }
            return true;
        } catch (Exception ignored) {
            // Parsing, validation or SDK failures end in the same wiped, disabled state as an
            // invalid request, with a distinct status.
            generation++;
            configured = false;
            configuration = "";
            validUntil = 0L;
            status = "configuration_unavailable";
            prefs.edit().putString("options", "{\"enabled\":false}")
                    .remove("token").remove("tokenConfiguration").apply();
            disableSdk(app);
            return false;
        }
    }

    /**
     * FirebaseMessaging is touched only when a default app exists; errors are swallowed because
     * this runs on failure paths.
     */
    private static void disableSdk(Context app) {
        try {
            for (FirebaseApp candidate : FirebaseApp.getApps(app))
                if (FirebaseApp.DEFAULT_APP_NAME.equals(candidate.getName()))
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts 20 to 4096 characters with no whitespace or control characters, line breaks
     * included wherever they stand.
     */
    static boolean validToken(String token) {
        return token != null && token.length() >= 20 && token.length() <= 4096
                && !token.matches("(?s).*[\\s\\x00-\\x1F].*");
    }

    /**
     * Fast path when already configured and unexpired; otherwise reruns initialize on the stored
     * options, which again rejects expired ones.
     */
    public static synchronized boolean restore(Context context) {
        if (configured && validUntil > System.currentTimeMillis()) return true;
        try {
            String json = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("options", "{\"enabled\":false}");
            return initialize(context, new JSONObject(json));
        } catch (Exception ignored) {
            status = "configuration_unavailable";
            return false;
        }
    }

    public static synchronized void refreshToken(Context context) {
        // fetchingGeneration allows one outstanding fetch per generation; a bumped generation
        // permits a new one.
        if (!configured || fetchingGeneration == generation
                || validUntil <= System.currentTimeMillis()) return;
        Context app = context.getApplicationContext();
        long observedGeneration = generation;
        fetchingGeneration = generation;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            synchronized (FirebasePush.class) {
                // Ignore results from a configuration that has since changed.
                if (!configured || observedGeneration != generation) return;
                // Clearing the marker lets a later refresh retry, for example after a failed
                // fetch.
                fetchingGeneration = -1L;
                if (!task.isSuccessful()) {
                    status = "token_unavailable";
                    return;
                }
                acceptToken(app, task.getResult());
            }
        });
    }

    /**
     * Restores first so a token delivered to a freshly started process is checked against the
     * stored configuration.
     */
    static synchronized void newToken(Context context, String token) {
        if (!restore(context)) return;
        acceptToken(context.getApplicationContext(), token);
    }

    private static void acceptToken(Context app, String token) {
        // Expired configurations and malformed tokens are dropped silently without changing
        // status.
        if (!configured || validUntil <= System.currentTimeMillis() || !validToken(token)) return;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("tokenConfiguration", configuration).apply();
        status = "token_ready";
        InvitationNotifications.onToken(app, token);
    }

    public static synchronized String currentToken(Context context) {
        if (!configured || validUntil <= System.currentTimeMillis()) return "";
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        // Returns "" unless the token was stored under the current configuration string.
        return configuration.equals(prefs.getString("tokenConfiguration", "")) && validToken(token)
                ? token : "";
    }

    public static synchronized String status() {
        return status;
    }
}
