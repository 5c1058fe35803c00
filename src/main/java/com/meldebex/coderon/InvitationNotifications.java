/*
 * Keeps invitation push notifications on this device tied to one verified account session and one
 * push token, with all state in a private preferences file and every read-modify-write done under
 * one lock. Token updates and session changes both lead to scheduleRegistration, which hands the
 * current token to the attached account; beginRegistration and registered throttle and then
 * confirm that server registration as a tuple of session binding and token hash. Incoming pushes
 * are checked against the bound recipient and stored as at most 32 unexpired records, each with a
 * fresh nonce, before a notification is shown whose action intents carry that nonce. A tapped
 * action returns through handle, which claims the matching record, persists the claimed state and
 * passes the choice to the account.
 */
package com.meldebex.coderon;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android adapter around the device-local sensitive invitation policy. */
public final class InvitationNotifications {
  /**
   * Holds the token, recipient and session binding, stored records, registration tuples and the
   * permission flag under separate keys.
   */
  static final String PREF = "coderon-invitation-notifications-v1";
  static final String ACTION = "com.meldebex.coderon.INVITATION_ACTION";
  static final String CHANNEL = "coderon-invitations-v1";
  static final int PERMISSION_REQUEST = 4307;
  /**
   * Guards the attached reference and every sequence that reads preferences and then writes them,
   * so receive, claim and bindAccount cannot interleave their updates.
   */
  private static final Object LOCK = new Object();
  /**
   * A weak reference, so this static field does not keep a closed account alive; a cleared
   * reference simply skips registration.
   */
  private static WeakReference<CodeRonAccount> attached = new WeakReference<>(null);

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  static void attach(CodeRonAccount account) {
    synchronized (LOCK) {
      attached = new WeakReference<>(account);
    }
  }

  static void detach(CodeRonAccount account) {
    synchronized (LOCK) {
      // Compared by identity, so a late detach from a replaced account leaves the newer attachment
      // in place.
      if (attached.get() == account) {
        attached.clear();
      }
    }
  }

  /**
   * The token must be non-empty, equal what FirebasePush reports now and equal the stored token; a
   * mismatch means the value is stale or never stored.
   */
  static boolean registrationTokenCurrent(Context context, String token) {
    return token != null && !token.isEmpty()
        && token.equals(FirebasePush.currentToken(context))
        && token.equals(preferences(context).getString("token", ""));
  }

  /** Registers the stored token with the attached account while it is still current. */
  static void scheduleRegistration(Context context) {
    // The account is read under the lock, but registerInvitationPush is called after the lock is
    // released.
    final CodeRonAccount account;
    synchronized (LOCK) {
      account = attached.get();
    }
    String token = preferences(context).getString("token", "");
    if (account != null && registrationTokenCurrent(context, token)) {
      account.registerInvitationPush(token);
    }
  }

  /**
   * Validation is delegated to the policy; an invalid token throws, which callers use as
   * rejection.
   */
  static String token(String token) throws Exception {
    return InvitationNotificationPolicy.token(token);
  }

  public static void onToken(Context context, String rawToken) {
    try {
      String token = token(rawToken);
      synchronized (LOCK) {
        SharedPreferences preferences = preferences(context);
        // The attempt and registered tuples are dropped only when the token really changes, so a
        // repeated delivery of the same token keeps the throttle and the confirmed registration.
        if (!token.equals(preferences.getString("token", ""))) {
          preferences.edit().putString("token", token).remove("attemptTuple")
              .remove("registeredTuple").apply();
        }
      }
      scheduleRegistration(context);
    } catch (Exception ignored) {
      // Malformed platform token material is never persisted.
    }
  }

  static void bindAccount(Context context, JSONObject session) {
    try {
      JSONObject profile = session == null ? null : session.optJSONObject("profile");
      String uid = "";
      String binding = "";
      // Development sessions and unverified emails leave uid and binding empty, so the stored
      // identity is cleared below.
      if (profile != null && !session.optBoolean("development")
          && profile.optBoolean("emailVerified")) {
        uid = profile.getString("id");
        binding = InvitationNotificationPolicy.binding(uid, session.optString("sessionId"));
      }
      synchronized (LOCK) {
        SharedPreferences preferences = preferences(context);
        // A change in either value cancels shown notifications and wipes records and registration
        // state; commit writes synchronously so the wipe is on disk before the lock is released.
        if (!uid.equals(preferences.getString("recipientUid", ""))
            || !binding.equals(preferences.getString("sessionBinding", ""))) {
          // Only one account session owns the keyed local inbox at a time.
          cancelRecords(context, records(preferences));
          preferences.edit().putString("recipientUid", uid).putString("sessionBinding", binding)
              .remove("records").remove("registeredTuple").remove("attemptTuple")
              .remove("nextAttemptAt").commit();
        }
      }
      if (!uid.isEmpty()) {
        scheduleRegistration(context);
      }
    } catch (Exception ignored) {
      // On failure, still erase local notification material.
      synchronized (LOCK) {
        SharedPreferences preferences = preferences(context);
        cancelRecords(context, records(preferences));
        preferences.edit().remove("recipientUid").remove("sessionBinding").remove("records")
            .remove("registeredTuple").remove("attemptTuple").apply();
      }
    }
  }

  /**
   * Format is binding, a colon, then the token hash; beginRegistration compares the first 64
   * characters with sessionBinding, so the binding is expected to be exactly that long.
   */
  static String tuple(JSONObject session, String token) throws Exception {
    JSONObject profile = session.getJSONObject("profile");
    return InvitationNotificationPolicy.binding(
        profile.getString("id"), session.getString("sessionId")) + ":" + CodeRonRemote.hash(token);
  }

  /**
   * Returns true only when the caller should send the registration now; the attempt is recorded
   * before returning.
   */
  static boolean beginRegistration(Context context, JSONObject session, String rawToken)
      throws Exception {
    // The result is discarded; the call only throws on a malformed token.
    token(rawToken);
    // A delayed result from an old Firebase token is not authority for current state.
    if (!registrationTokenCurrent(context, rawToken)) {
      return false;
    }
    String tuple = tuple(session, rawToken);
    long now = System.currentTimeMillis();
    synchronized (LOCK) {
      SharedPreferences preferences = preferences(context);
      // Refuses when the token was replaced, the session binding differs, or this exact tuple is
      // already confirmed.
      if (!rawToken.equals(preferences.getString("token", ""))
          || !tuple.substring(0, 64).equals(preferences.getString("sessionBinding", ""))
          || tuple.equals(preferences.getString("registeredTuple", ""))) {
        return false;
      }
      // The same tuple is retried at most once an hour: an attempt at now=0 stores 3,600,000, so a
      // call at 1,800,000 returns false and one at 3,600,001 proceeds. A different tuple is never
      // throttled by an older attempt.
      if (tuple.equals(preferences.getString("attemptTuple", ""))
          && preferences.getLong("nextAttemptAt", 0L) > now) {
        return false;
      }
      // The commit result is returned, so if the attempt cannot be stored the registration is not
      // sent.
      return preferences.edit().putString("attemptTuple", tuple)
          .putLong("nextAttemptAt", now + 3_600_000L).commit();
    }
  }

  static void registered(
          Context context, JSONObject session, String rawToken, JSONObject response)
      throws Exception {
    if (!registrationTokenCurrent(context, rawToken)) {
      return;
    }
    JSONObject profile = session.getJSONObject("profile");
    String uid = profile.getString("id");
    String binding = InvitationNotificationPolicy.binding(uid, session.getString("sessionId"));
    // Boolean.TRUE.equals needs a real JSON boolean; the string "true" fails, as does any mismatch
    // in recipient or binding.
    if (!Boolean.TRUE.equals(response.opt("registered"))
        || !uid.equals(response.optString("recipientUid"))
        || !binding.equals(response.optString("sessionBinding"))) {
      throw new Exception("Bildirim cihaz kaydı doğrulanamadı.");
    }
    synchronized (LOCK) {
      SharedPreferences preferences = preferences(context);
      // A changed binding or token wins over an older register response that returns later.
      if (binding.equals(preferences.getString("sessionBinding", ""))
          && rawToken.equals(preferences.getString("token", ""))) {
        // Storing the tuple makes beginRegistration refuse it from now on; it is removed whenever
        // the token or binding changes.
        preferences.edit().putString("registeredTuple", tuple(session, rawToken)).apply();
      }
    }
  }

  static String currentToken(Context context) {
    return preferences(context).getString("token", "");
  }

  static JSONArray records(SharedPreferences preferences) {
    try {
      String serialized = preferences.getString("records", "[]");
      // Content longer than 65,536 characters, or content that does not parse, reads as no records
      // at all.
      return serialized.length() <= 65_536 ? new JSONArray(serialized) : new JSONArray();
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  static void cancelRecords(Context context, JSONArray records) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    for (int index = 0; index < records.length(); index++) {
      JSONObject record = records.optJSONObject(index);
      if (record != null) {
        // Notifications are posted with the eventId as tag and id 0, so this removes exactly that
        // invitation.
        manager.cancel(record.optString("eventId"), 0);
      }
    }
  }

  private static boolean enabled(Context context) {
    // Below API 33 posting needs no runtime permission.
    return Build.VERSION.SDK_INT < 33
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
  }

  public static void requestPermission(MainActivity activity) {
    if (Build.VERSION.SDK_INT < 33 || enabled(activity)) {
      return;
    }
    SharedPreferences preferences = preferences(activity);
    // Ask only once.
    if (!preferences.getBoolean("permissionAsked", false)) {
      preferences.edit().putBoolean("permissionAsked", true).apply();
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
    }
  }

  public static void receive(Context context, Map<String, String> data) {
    try {
      long now = System.currentTimeMillis();
      InvitationNotificationPolicy.Invitation invitation =
          InvitationNotificationPolicy.parse(data, now);
      // A fresh nonce per stored record; the intents carry it and claim must see it again.
      String nonce = UUID.randomUUID().toString();
      synchronized (LOCK) {
        SharedPreferences preferences = preferences(context);
        // Invitations for another account or session are dropped without touching stored records.
        if (!invitation.recipientUid.equals(preferences.getString("recipientUid", ""))
            || !invitation.sessionBinding.equals(preferences.getString("sessionBinding", ""))) {
          return;
        }
        JSONArray records = records(preferences);
        JSONArray retained = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
          JSONObject record = records.optJSONObject(index);
          if (record == null) continue;
          // A repeated eventId returns without changes, so a redelivered push neither resets its
          // record nor shows it twice.
          if (invitation.eventId.equals(record.optString("eventId"))) return;
          // Expired records are dropped while copying; an expiry equal to now counts as expired.
          if (record.optLong("expiresAtMs", 0L) > now) retained.put(record);
        }
        // Evicts from the front, the oldest, until fewer than 32 remain, so the list holds at most
        // 32 after the new record: 32 retained becomes 31, then 32 again. Evicted notifications
        // are cancelled too.
        while (retained.length() >= 32) {
          JSONObject evicted = retained.optJSONObject(0);
          NotificationManager manager = (NotificationManager) context.getSystemService(
              Context.NOTIFICATION_SERVICE);
          if (manager != null && evicted != null) {
            manager.cancel(evicted.optString("eventId"), 0);
          }
          retained.remove(0);
        }
        retained.put(new JSONObject()
          .put("eventId", invitation.eventId)
          .put("expiresAtMs", invitation.expiresAt)
          .put("payload", invitation.json())
          .put("nonce", nonce)
          .put("used", false));
        // If the write fails nothing is shown, because claim could never find an unstored record.
        if (!preferences.edit().putString("records", retained.toString()).commit()) return;
      }
      // The record is kept even without permission; only posting depends on it.
      if (enabled(context)) {
        show(context, invitation, nonce);
      }
    } catch (Exception ignored) {
      // Invalid or unstorable invitations are dropped silently.
    }
  }

  private static PendingIntent pending(
      Context context, InvitationNotificationPolicy.Invitation invitation, String nonce,
      String action) {
    // The data URI differs per event and action, so the three PendingIntents sharing request code
    // 0 stay distinct instead of replacing each other, since extras do not count when intents are
    // compared.
    Intent intent = new Intent(context, MainActivity.class)
        .setAction(ACTION)
        .setData(Uri.parse("coderon-invitation://action/" + invitation.eventId + "/" + action))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("eventId", invitation.eventId)
        .putExtra("nonce", nonce)
        .putExtra("choice", action);
    // One-shot and immutable, so each action can fire only once and its extras cannot be altered.
    return PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void show(
      Context context, InvitationNotificationPolicy.Invitation invitation, String nonce) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Paylaşım davetleri",
        NotificationManager.IMPORTANCE_DEFAULT));
    Notification.Builder builder = new Notification.Builder(context, CHANNEL);
    // The timeout is at least 1 ms, so an invitation that is already expired disappears almost at
    // once instead of failing the builder.
    builder.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("CodeRon paylaşım daveti")
      .setContentText("Bir cihaz paylaşım davetin var.")
      .setCategory(Notification.CATEGORY_SOCIAL)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setTimeoutAfter(Math.max(1L, invitation.expiresAt - System.currentTimeMillis()))
      .setContentIntent(pending(context, invitation, nonce, "open"));
    builder.addAction(action("Kabul", pending(context, invitation, nonce, "accept")));
    builder.addAction(action("Reddet", pending(context, invitation, nonce, "reject")));
    // Checked again under the lock because bindAccount may have wiped the records after receive
    // stored this one.
    synchronized (LOCK) {
      SharedPreferences preferences = preferences(context);
      // Skip posting if the account binding changed since the record was stored.
      if (invitation.recipientUid.equals(preferences.getString("recipientUid", ""))
          && invitation.sessionBinding.equals(preferences.getString("sessionBinding", ""))) {
        manager.notify(invitation.eventId, 0, builder.build());
      }
    }
  }

  @SuppressWarnings("deprecation")
  private static Notification.Action action(String title, PendingIntent intent) {
    Notification.Action.Builder builder =
        new Notification.Action.Builder(null, title, intent);
    // On API 31 and later, accept and reject need the device unlocked; the content intent does
    // not.
    if (Build.VERSION.SDK_INT >= 31) {
      builder.setAuthenticationRequired(true);
    }
    return builder.build();
  }

  /**
   * Pairs the claimed invitation with the chosen action for the account layer.
   */
  static final class Choice {
    final InvitationNotificationPolicy.Invitation invitation;
    final String action;

    Choice(InvitationNotificationPolicy.Invitation invitation, String action) {
      this.invitation = invitation;
      this.action = action;
    }
  }

  /** Consumes one still-current local record while the lock is held. */
  static Choice claim(Context context, Intent intent) throws Exception {
    // Returns null for unrelated intents, while malformed invitation intents throw.
    if (intent == null || !ACTION.equals(intent.getAction())) return null;
    String eventId = intent.getStringExtra("eventId");
    String nonce = intent.getStringExtra("nonce");
    String action = intent.getStringExtra("choice");
    if (!InvitationNotificationPolicy.uuid(eventId)
        || !InvitationNotificationPolicy.uuid(nonce)
        || (!"open".equals(action) && !"accept".equals(action) && !"reject".equals(action))) {
      throw InvitationNotificationPolicy.invalid();
    }
    synchronized (LOCK) {
      SharedPreferences preferences = preferences(context);
      JSONArray records = records(preferences);
      for (int index = 0; index < records.length(); index++) {
        JSONObject record = records.optJSONObject(index);
        if (record == null || !eventId.equals(record.optString("eventId"))) continue;
        // The array is written back after claimRecord, so whatever it changes in the record is
        // saved; a failed claim throws before anything is written.
        InvitationNotificationPolicy.Invitation invitation =
            InvitationNotificationPolicy.claimRecord(
                record, eventId, nonce, action, preferences.getString("recipientUid", ""),
                preferences.getString("sessionBinding", ""), System.currentTimeMillis());
        // The claimed state must be persisted before the choice is returned.
        if (!preferences.edit().putString("records", records.toString()).commit()) {
          throw InvitationNotificationPolicy.invalid();
        }
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled only after the claimed state is saved.
        if (manager != null) manager.cancel(eventId, 0);
        return new Choice(invitation, action);
      }
    }
    // No stored record has this eventId, for example after eviction or an account change.
    throw InvitationNotificationPolicy.invalid();
  }

  public static boolean handle(MainActivity activity, Intent intent) {
    // False only for intents that are not invitation actions; true means the intent was consumed,
    // even when the claim failed.
    if (intent == null || !ACTION.equals(intent.getAction())) return false;
    try {
      Choice choice = claim(activity, intent);
      if (choice != null) {
        // The account's result is emitted as a string under the
        // CodeRonInvitationNotificationResult event.
        activity.coderonAccount.invitationNotification(choice, result ->
            activity.emit("CodeRonInvitationNotificationResult", result.toString()));
      }
    } catch (Exception ignored) {
      // Every failure reports the same generic message.
      activity.emit("toast", JSONObject.quote(
          "Bu davet bildirimi artık geçerli değil. Cihazlar ve paylaşım bölümünden güncel davetleri görebilirsin."));
    }
    return true;
  }
}
