/*
 * Google sign-in through the account service: "start" asks the service for an attempt, opens its
 * sign-in page in the browser only while the attempt is still current, and then polls the service,
 * which receives Google's callback itself, until it hands back a completed attempt; the session is
 * then taken through accept. The attempt stays current while the generation is unchanged and the
 * account context is the one it started in: invalidate, called at once from any thread by cancel,
 * sign-out and other account changes, ends the wait.
 */
package com.meldebex.coderon;

import org.json.JSONObject;

final class GoogleAccountSignIn {
    interface Environment {
        JSONObject request(String path, JSONObject payload) throws Exception;
        String context();
        long now();
        void browser(String url, BrowserGate gate) throws Exception;
        JSONObject accept(JSONObject payload) throws Exception;
    }

    /** Runs the given browser opening, or refuses it once the attempt is no longer current. */
    interface BrowserGate {
        void run(Runnable open) throws Exception;
    }

    /** The attempt that an invalidate ended, so cancel can tell the service. */
    static final class Cancellation {
        final String attemptId;

        Cancellation(String attemptId) {
            this.attemptId = attemptId;
        }
    }

    static final long POLL_MS = 1000, MAX_WAIT_MS = 10 * 60_000L;
    final Environment environment;
    private long generation;
    private String attemptId;
    private boolean closed;

    GoogleAccountSignIn(Environment environment) {
        this.environment = environment;
    }

    synchronized long generation() {
        return generation;
    }

    synchronized Cancellation invalidate() {
        generation++;
        Cancellation ended = new Cancellation(attemptId);
        attemptId = null;
        notifyAll();
        return ended;
    }

    synchronized void close() {
        closed = true;
        invalidate();
    }

    private synchronized void current(long expected, String context) throws Exception {
        if (closed || generation != expected || !context.equals(environment.context()))
            throw new Exception("Google ile giriş iptal edildi.");
    }

    JSONObject cancel(Cancellation cancellation) throws Exception {
        if (cancellation.attemptId != null) {
            try {
                environment.request("/cancel", new JSONObject().put("attemptId", cancellation.attemptId));
            } catch (Exception ignored) {
                // The attempt is already dead locally; the service lets it expire.
            }
        }
        return new JSONObject().put("cancelled", true);
    }

    JSONObject action(String sub, JSONObject request, long expected) throws Exception {
        if (sub.equals("capabilities")) {
            JSONObject capabilities = environment.request("/capabilities", new JSONObject());
            return new JSONObject().put("enabled", capabilities.optBoolean("enabled")
                    && "google-auth-v1".equals(capabilities.optString("protocol")));
        }
        if (!sub.equals("start") || request.length() != 0) throw new Exception("Google giriş isteği geçersiz.");
        String context = environment.context();
        current(expected, context);
        JSONObject started = environment.request("/start", new JSONObject());
        String id = InvitationNotificationPolicy.uuid(started.optString("attemptId")) ? started.getString("attemptId") : null;
        String url = started.optString("url");
        if (id == null || !url.startsWith("https://")) throw new Exception("Google girişi başlatılamadı.");
        synchronized (this) {
            current(expected, context);
            attemptId = id;
        }
        environment.browser(url, open -> {
            current(expected, context);
            open.run();
        });
        long deadline = environment.now() + Math.min(MAX_WAIT_MS, Math.max(0, started.optLong("expiresInMs", MAX_WAIT_MS)));
        while (true) {
            synchronized (this) {
                current(expected, context);
                wait(POLL_MS);
                current(expected, context);
            }
            if (environment.now() >= deadline) throw new Exception("Google giriş süresi doldu.");
            JSONObject state = environment.request("/poll", new JSONObject().put("attemptId", id));
            String status = state.optString("status");
            if (status.equals("pending")) continue;
            if (!status.equals("complete")) throw new Exception("Google girişi tamamlanmadı.");
            synchronized (this) {
                current(expected, context);
                attemptId = null;
            }
            return new JSONObject().put("profile", environment.accept(new JSONObject()
                    .put("attemptId", id).put("ticket", state.getString("ticket"))));
        }
    }
}
