/*
 * Keeps card sharing for one AndroidRemoteHost alive as a foreground service holding a partial
 * wake lock. A caller thread runs start, which parks a Start request in the shared pending slot
 * under LOCK. It then has the UI thread launch the service with the request token and waits up to
 * five seconds for onStartCommand to accept it. Once accepted, the instance is published in
 * running, and a one-second tick on the main looper ends sharing when notifications are blocked or
 * the host's time runs out. Every exit goes through finish, which runs once and reports to the
 * host through serviceStopped.
 */
package com.meldebex.coderon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Kart paylaşımını izinli süre boyunca ön plan servisi olarak açık tutar; bildirim
 * kapatıldığında, eşleşen durdurma isteğinde, görev kaldırıldığında veya hata anında
 * paylaşımı sonlandırır.
 */
public final class RemoteShareService extends Service {
    static final String CHANNEL = "coderon_card_sharing";
    static final int NOTIFICATION = 27107;
    static final String STOP = "com.meldebex.coderon.STOP_SHARING";

    /**
     * Handshake between start and onStartCommand. The random token ties the service intent, and
     * later the notification's stop action, to this request. done releases the waiting caller from
     * whichever side settles first, and okay is set only after the service is fully running.
     */
    static final class Start {
        final String token = UUID.randomUUID().toString();
        final AndroidRemoteHost host;
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean cancelled, okay;

        Start(AndroidRemoteHost host) {
            this.host = host;
        }
    }

    /**
     * LOCK guards pending; together with running it allows at most one pending or active share at
     * a time.
     */
    static final Object LOCK = new Object();
    static Start pending;
    static volatile RemoteShareService running;
    /**
     * tick and every posted finish run on the main looper, the same thread as the service
     * callbacks.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    volatile AndroidRemoteHost host;
    String token;
    PowerManager.WakeLock wake;
    /**
     * True once the startup lock has been swapped for one sized to the host's grant; the swap
     * happens at most once per service.
     */
    boolean grantWakeHeld;
    long lastNotice;
    /**
     * Elapsed-realtime deadline for the startup grace period, set 60 s after the service accepts
     * the request.
     */
    long startupUntil;
    volatile boolean ending;

    /**
     * Must be called off the main thread. onStartCommand runs on the main thread and could not
     * release done while this method waits, so the call would always time out.
     */
    static void start(MainActivity activity, AndroidRemoteHost host) throws Exception {
        activity.ensureShareNotification();
        Start request = new Start(host);
        synchronized (LOCK) {
            if (pending != null || running != null) throw new Exception("Once mevcut paylasimi kapat.");
            pending = request;
        }
        activity.runOnUiThread(() -> {
            try {
                // The activity's visibility flag and cancellation are checked before launching. A
                // throw lands in the catch, which releases the waiter at once instead of after the
                // five-second timeout.
                if (!activity.shareActivityVisible || request.cancelled) throw new Exception();
                activity.startForegroundService(new Intent(activity, RemoteShareService.class)
                        .putExtra("token", request.token));
            } catch (Exception error) {
                request.cancelled = true;
                request.done.countDown();
            }
        });
        boolean completed = false;
        try {
            completed = request.done.await(5, TimeUnit.SECONDS);
            if (!completed || !request.okay) throw new Exception("Arka plan paylasimi baslatilamadi. Bildirim ve Bluetooth izinlerini kontrol et.");
        } finally {
            // On timeout or refusal, the request is cancelled, the slot is cleared only if it
            // still holds this request, and stop ends a service that came up late.
            if (!completed || !request.okay) {
                request.cancelled = true;
                synchronized (LOCK) { if (pending == request) pending = null; }
                stop(host);
            }
        }
    }

    static boolean active(AndroidRemoteHost candidate) {
        RemoteShareService service = running;
        return service != null && !service.ending && service.host == candidate;
    }

    /**
     * finish is posted instead of called because it touches service state owned by the main
     * thread. A pending request for this host is cancelled and its waiter released.
     */
    static void stop(AndroidRemoteHost candidate) {
        RemoteShareService service = running;
        if (service != null && service.host == candidate) service.handler.post(service::finish);
        synchronized (LOCK) {
            if (pending != null && pending.host == candidate) {
                pending.cancelled = true;
                pending.done.countDown();
                pending = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action only ends sharing when its token matches the current one, so an action
        // carrying an earlier share's token does nothing.
        if (intent != null && STOP.equals(intent.getAction())) {
            if (token != null && token.equals(intent.getStringExtra("token"))) finish();
            return START_NOT_STICKY;
        }
        Start request;
        // Taking and clearing the slot under LOCK lets exactly one start command consume a
        // request.
        synchronized (LOCK) {
            request = pending;
            pending = null;
        }
        if (request == null || request.cancelled || intent == null
                || !request.token.equals(intent.getStringExtra("token"))) {
            // Launched through startForegroundService, the service enters the foreground even
            // when the request is gone, since stopping before that crashes the app.
            startForeground(NOTIFICATION, notice(0));
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            token = request.token;
            host = request.host;
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Kart paylaşımı", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            // The foreground is entered first, so that a refusal below still stops a service that
            // met startForegroundService's contract.
            if (Build.VERSION.SDK_INT >= 29) startForeground(
                    NOTIFICATION, notice(0),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(NOTIFICATION, notice(0));
            // Sharing is refused when notifications or this channel are blocked, which the catch
            // turns into finish plus a cancelled request.
            if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(CHANNEL)
                    .getImportance() == NotificationManager.IMPORTANCE_NONE)
                throw new Exception();
            // The startup lock expires on its own after 60 s. It is not reference counted, so the
            // single release in finish frees it.
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":card-sharing");
            wake.setReferenceCounted(false);
            startupUntil = SystemClock.elapsedRealtime() + 60_000;
            // Setup can take a while, and stop may have cancelled the request meanwhile; this
            // check happens before the lock is acquired and the service is published.
            if (request.cancelled) throw new Exception();
            wake.acquire(60_000);
            // running is published before okay is set, and done is released in finally, so a
            // caller that sees okay also finds the service through active.
            running = this;
            request.okay = true;
            handler.post(tick);
        } catch (Exception error) {
            request.cancelled = true;
            finish();
        } finally {
            request.done.countDown();
        }
        return START_NOT_STICKY;
    }

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (ending || host == null) return;
            try {
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (!manager.areNotificationsEnabled() ||
                        manager.getNotificationChannel(CHANNEL).getImportance()
                                == NotificationManager.IMPORTANCE_NONE) {
                    finish();
                    return;
                }
                long remaining = host.backgroundRemaining();
                // Example: 20 s after startup, with the host still opening and remaining 0, the
                // tick continues. At 61 s it finishes.
                boolean startingDeadlineActive = host.opening
                        && SystemClock.elapsedRealtime() < startupUntil;
                if (remaining <= 0 && !startingDeadlineActive) {
                    finish();
                    return;
                }
                // The first time the host reports time left, the 60-second startup lock is
                // replaced by one lasting the grant. A grant of zero ends sharing instead.
                if (remaining > 0 && !grantWakeHeld) {
                    long grantRemaining = host.backgroundGrantRemaining();
                    if (grantRemaining <= 0) {
                        finish();
                        return;
                    }
                    PowerManager.WakeLock replacement = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    getPackageName() + ":card-sharing-grant");
                    replacement.setReferenceCounted(false);
                    replacement.acquire(grantRemaining);
                    PowerManager.WakeLock old = wake;
                    wake = replacement;
                    grantWakeHeld = true;
                    // Yeni kilit alındıktan sonra başlangıç kilidi bırakılır.
                    if (old.isHeld()) old.release();
                }
                long realtime = SystemClock.elapsedRealtime();
                // The notification text is refreshed at most every 10 s, while the checks still
                // run every second.
                if (realtime - lastNotice >= 10_000) {
                    manager.notify(NOTIFICATION, notice(host.backgroundGrantRemaining()));
                    lastNotice = realtime;
                }
                handler.postDelayed(this, 1_000);
            } catch (Exception error) {
                finish();
            }
        }
    };

    /**
     * Request codes 0 and 1 keep the open and stop intents distinct, and FLAG_UPDATE_CURRENT
     * refreshes the stop intent's token. Minutes round up: 61,000 ms shows 2 dk, and 1 ms shows 1
     * dk. Zero or less shows the preparing text.
     */
    Notification notice(long remaining) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, RemoteShareService.class)
                        .setAction(STOP).putExtra("token", token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = remaining > 0
                ? "Erişim için kalan süre: "
                + Math.max(1, (remaining + 59_999) / 60_000) + " dk"
                : "Paylaşım hazırlanıyor…";
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("CodeRon • Kart paylaşımı açık")
                .setContentText(text).setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Paylaşımı durdur",
                        stop).build()).build();
    }

    /**
     * ending makes repeated calls harmless. Removing all callbacks stops the tick. running is
     * cleared only if it still points here, and host is detached before serviceStopped so the host
     * is notified once.
     */
    void finish() {
        if (ending) return;
        ending = true;
        handler.removeCallbacksAndMessages(null);
        if (running == this) running = null;
        AndroidRemoteHost client = host;
        host = null;
        if (client != null) client.serviceStopped();
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Removing the app's task from recents ends sharing as well.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        finish();
        super.onTaskRemoved(rootIntent);
    }
    @Override public void onDestroy() { finish(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
