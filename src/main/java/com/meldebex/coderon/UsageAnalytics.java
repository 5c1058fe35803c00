/*
 * Usage analytics: foreground time, the page's error reports and events, and uncaught crashes are
 * queued in private preferences, so a crash or a restart loses nothing. Batches go to the account
 * service only while the fresh management policy enables analytics, no more often than its interval
 * and no larger than its batch size; otherwise events wait, up to MAX_EVENTS, oldest dropped first.
 */
package com.meldebex.coderon;

import android.content.Context;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the queue as one JSON array string under the key "events" in the PREF preferences. Every
 * read-modify-write of that key goes through a synchronized method, so record and remove never
 * interleave on one instance.
 */
final class UsageAnalytics {
    static final String PREF = "coderon_usage";
    /**
     * record appends first and then trims from index 0, so with 500 already queued a new event
     * pushes out exactly the oldest one.
     */
    static final int MAX_EVENTS = 500;
    final MainActivity app;
    /**
     * One thread runs the periodic send, every bridge request and the final flush. Sends therefore
     * never overlap, and lastSent is written only from here.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * -1 means the page is not visible, and 0 means nothing has been sent yet, which lets the
     * first send skip the interval check. Both values come from elapsedRealtime, which keeps
     * counting through sleep and ignores wall-clock changes.
     */
    private long foregroundSince = -1, lastSent;

    UsageAnalytics(MainActivity app) {
        this.app = app;
        // Fixed delay means a slow upload pushes the next run back instead of stacking runs.
        // Because send also checks the policy interval, a 120 s interval is met on the first 30 s
        // tick at least 120 s after the last success.
        worker.scheduleWithFixedDelay(() -> send(false), 30, 30, TimeUnit.SECONDS);
    }

    /**
     * A missing key reads as "[]", and an unparsable string also gives an empty array, which the
     * next record then writes over.
     */
    synchronized JSONArray queued() {
        try {
            return new JSONArray(app.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("events", "[]"));
        } catch (Exception unreadable) {
            return new JSONArray();
        }
    }

    synchronized void record(String type, JSONObject data) {
        try {
            JSONArray events = queued();
            // "at" is wall-clock milliseconds, unlike the elapsedRealtime values used for
            // foreground spans and send pacing.
            events.put(new JSONObject().put("type", type).put("at", System.currentTimeMillis()).put("data", data));
            while (events.length() > MAX_EVENTS) events.remove(0);
            // commit writes synchronously, so the event is stored before record returns. The crash
            // handler needs this because the process may end right after.
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("events", events.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    void installCrashReporter() {
        // The earlier handler is captured before replacing it, so each crash is recorded and then
        // still passed on. Calling this twice would chain to itself and record each crash twice.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // Only the exception class and thread name are kept, not the message or stack
                // trace.
                record("crash", new JSONObject().put("error", error.getClass().getName()).put("thread", thread.getName()));
            } catch (Exception ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    /**
     * Visible while already visible restarts the span and discards the earlier start, and hidden
     * with no start is ignored. For example, visible at 10 000 and hidden at 70 000 records ms =
     * 60000.
     */
    synchronized void foreground(boolean visible) {
        long now = SystemClock.elapsedRealtime();
        if (visible) {
            foregroundSince = now;
        } else if (foregroundSince >= 0) {
            try {
                record("foreground", new JSONObject().put("ms", now - foregroundSince));
            } catch (Exception ignored) {
            }
            foregroundSince = -1;
        }
    }

    void reportError(String message) {
        try {
            String text = message == null ? "" : message;
            // null becomes an empty message, and longer text is cut to its first 500 UTF-16
            // characters.
            record("pageError", new JSONObject().put("message", text.length() > 500 ? text.substring(0, 500) : text));
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends one batch when the policy allows it; now skips the interval, as a flush does. It runs on
     * the worker only, and holds the lock just while it reads or rewrites the queue.
     */
    boolean send(boolean now) {
        try {
            // With no management object, or no analytics section in its status, analytics counts
            // as off and nothing is sent.
            JSONObject policy = app.management == null ? null : app.management.status().optJSONObject("analytics");
            if (policy == null || !policy.optBoolean("enabled")) return false;
            long elapsed = SystemClock.elapsedRealtime();
            // For example, intervalSeconds 120, lastSent 1 000 000 and elapsed 1 100 000 give 100
            // 000 < 120 000, so the send is skipped. Passing now=true bypasses this check.
            if (!now && lastSent != 0 && elapsed - lastSent < policy.getLong("intervalSeconds") * 1000L) return false;
            JSONArray events = queued(), batch = new JSONArray();
            List<String> sent = new ArrayList<>();
            // The envelope around the events takes at most 200 bytes.
            int full = policy.getInt("maxBatchBytes") - 200 - 1, room = full;
            for (int index = 0; index < events.length(); index++) {
                String text = events.get(index).toString();
                // Size is counted in UTF-8 bytes, not chars, so "€" costs 3 bytes per character.
                int size = text.getBytes(StandardCharsets.UTF_8).length + 1;
                // An event no batch of this size can hold waits for a larger one without holding back the rest.
                if (size > full) continue;
                room -= size;
                // The first event that would fit an empty batch but not the room left ends the
                // batch. Later events, even small ones, wait so queue order is kept.
                if (room < 0) break;
                batch.put(events.get(index));
                sent.add(text);
            }
            // When nothing fits, no request is made and lastSent stays unchanged.
            if (batch.length() == 0) return false;
            // A new batchId is drawn on every attempt, so a retried batch carries a different id.
            byte[] body = new JSONObject().put("batchId", UUID.randomUUID().toString()).put("package", app.getPackageName())
                    .put("versionCode", app.management.versionCode).put("events", batch).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = new CodeRonEnvironment(app).open("/usage/batch");
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                // A non-2xx status leaves the events queued and lastSent unchanged, so the next
                // tick retries. The finally block still disconnects.
                if (connection.getResponseCode() / 100 != 2) return false;
            } finally {
                connection.disconnect();
            }
            lastSent = elapsed;
            // Removal matches the sent events' text rather than indexes, because events recorded
            // during the upload keep their place.
            remove(sent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Takes the sent events out of the queue, which may have grown or dropped its oldest meanwhile. */
    synchronized void remove(List<String> sent) throws Exception {
        JSONArray rest = queued(), kept = new JSONArray();
        // sent.remove drops one matching string per hit. Two identical queued events, with only
        // one sent, leave the other queued.
        for (int index = 0; index < rest.length(); index++) if (!sent.remove(rest.get(index).toString())) kept.put(rest.get(index));
        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("events", kept.toString()).commit();
    }

    /**
     * Work is queued onto the worker, so the reply comes later through app.reply. After close has
     * shut the worker down, execute throws and the closing message is sent instead.
     */
    void request(int id, String action, String payload) {
        try {
            worker.execute(() -> {
                try {
                    JSONObject request = new JSONObject(payload);
                    if (action.equals("event")) {
                        String name = request.getString("name");
                        // The name must be 1–64 characters from the listed set. The 4096 limit
                        // counts characters of the raw payload, not bytes.
                        if (!name.matches("[A-Za-z0-9_.:-]{1,64}") || payload.length() > 4096) throw new Exception("Kullanım olayı geçersiz.");
                        // A missing or non-object data field is stored as an empty object.
                        record("event", new JSONObject().put("name", name).put("data", request.optJSONObject("data") == null
                                ? new JSONObject() : request.getJSONObject("data")));
                        app.reply(id, new JSONObject().put("queued", queued().length()), null);
                    } else if (action.equals("flush")) {
                        // A flush sends at most one batch, so queued can still be above zero
                        // afterwards.
                        app.reply(id, new JSONObject().put("sent", send(true)).put("queued", queued().length()), null);
                    } else if (action.equals("status")) {
                        JSONObject policy = app.management.status().optJSONObject("analytics");
                        app.reply(id, new JSONObject().put("enabled", policy != null && policy.optBoolean("enabled"))
                                .put("queued", queued().length()), null);
                    } else {
                        throw new Exception("Kullanım işlemi geçersiz.");
                    }
                } catch (Exception error) {
                    app.reply(id, null, app.error(error));
                }
            });
        } catch (Exception closed) {
            app.reply(id, null, "Uygulama kapanıyor.");
        }
    }

    void close() {
        // Ends any open foreground span first, so it is queued before the final send.
        foreground(false);
        try {
            // The flush runs after tasks already queued. shutdown still lets it run, while the
            // periodic send is not scheduled again.
            worker.execute(() -> send(true));
        } catch (Exception ignored) {
        }
        worker.shutdown();
    }
}
