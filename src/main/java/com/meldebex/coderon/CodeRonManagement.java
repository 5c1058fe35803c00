/*
 * The app policy from the account service: fetched on a worker through CodeRonEnvironment, checked
 * by AppUpdatePolicy.validate and kept, with the time it was validated, in private preferences so a
 * new process starts from the last valid one. status, blocked and blockedMessage answer from that
 * copy without any network call, so the UI thread and every gate may call them. A policy that is no
 * longer fresh gives no update requirement, announcements, analytics or push.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CodeRonManagement {
    static final String PREF = "coderon_management";
    final MainActivity app;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final long versionCode;
    private volatile JSONObject policy;
    private volatile long validatedAt;

    CodeRonManagement(MainActivity app) {
        this.app = app;
        long code = 0;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
        }
        versionCode = code;
        try {
            SharedPreferences stored = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            long at = stored.getLong("validatedAtMs", 0);
            if (stored.contains("policy")) {
                policy = AppUpdatePolicy.validate(new JSONObject(stored.getString("policy", "")), at);
                validatedAt = at;
            }
        } catch (Exception ignored) {
        }
        worker.execute(this::refresh);
    }

    JSONObject status() {
        try {
            return AppUpdatePolicy.view(policy, validatedAt, System.currentTimeMillis(), versionCode)
                    .put("versionCode", versionCode);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    boolean blocked() {
        JSONObject cached = policy;
        long at = validatedAt;
        return cached != null && AppUpdatePolicy.fresh(cached, at, System.currentTimeMillis())
                && versionCode < cached.optJSONObject("android").optLong("minimumVersionCode");
    }

    String blockedMessage() {
        JSONObject cached = policy;
        return cached == null ? "" : cached.optJSONObject("android").optString("requiredMessage");
    }

    /** Fetches and validates the policy; a failed fetch or an invalid policy keeps the last valid one. */
    boolean refresh() {
        try {
            HttpURLConnection connection = new CodeRonEnvironment(app).open("/app/policy?platform=android&package="
                    + app.getPackageName() + "&versionCode=" + versionCode);
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) return false;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        if (output.size() + count > AppUpdatePolicy.MAX_BYTES) return false;
                        output.write(buffer, 0, count);
                    }
                }
                long now = System.currentTimeMillis();
                JSONObject valid = AppUpdatePolicy.validate(new JSONObject(output.toString("UTF-8")), now);
                app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putString("policy", valid.toString()).putLong("validatedAtMs", now).commit();
                policy = valid;
                validatedAt = now;
            } finally {
                connection.disconnect();
            }
            // A page that is already showing gets the new push settings at once.
            if (app.pageReady) app.applyManagementPolicy();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    void request(int id, String action, String payload) {
        if (action.equals("status")) {
            app.reply(id, status(), null);
            return;
        }
        if (!action.equals("refresh")) {
            app.reply(id, null, "Yönetim işlemi geçersiz.");
            return;
        }
        try {
            worker.execute(() -> {
                boolean updated = refresh();
                JSONObject status = status();
                if (updated) app.reply(id, status, null);
                else app.reply(id, null, "Uygulama yönetim bilgisi alınamadı.");
            });
        } catch (Exception closed) {
            app.reply(id, null, "Uygulama kapanıyor.");
        }
    }

    void close() {
        worker.shutdownNow();
    }
}
