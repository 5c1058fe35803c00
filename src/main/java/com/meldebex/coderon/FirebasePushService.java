/*
 * Forwards Firebase messaging callbacks to FirebasePush, restoring stored push options first so a
 * freshly started process applies them before handling tokens.
 */
package com.meldebex.coderon;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class FirebasePushService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebasePush.restore(this);
    }

    @Override
    public void onNewToken(String token) {
        FirebasePush.newToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages are dropped while push is disabled or expired.
        if (!FirebasePush.restore(this)) return;
        InvitationNotifications.receive(this, message.getData());
    }
}
