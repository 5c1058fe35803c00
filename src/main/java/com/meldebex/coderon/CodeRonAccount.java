package com.meldebex.coderon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodeRonAccount {
  private static final String PREF = "coderon_account_session";
  private static final String ALIAS = "coderon_account_session_v1";
  private final MainActivity activity;
  private final CodeRonAccountService service;
  private final GoogleAccountSignIn google;
  private volatile CodeRonRemote remote;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService remoteWorker = Executors.newFixedThreadPool(3);
  private final AtomicLong notificationEpoch = new AtomicLong();
  private final RemoteUpdateContinuation updateContinuation = new RemoteUpdateContinuation();
  private volatile JSONObject session;

  public CodeRonAccount(MainActivity activity) {
    this(activity, defaultService(activity));
  }

  static CodeRonAccountService defaultService(MainActivity activity) {
    try {
      ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
        activity.getPackageName(),
        PackageManager.GET_META_DATA);
      boolean localAccount = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
        && info.metaData != null
        && info.metaData.getBoolean("CODERON_ACCOUNT_DEV", false);
      if (localAccount) return null;
    } catch (Exception ignored) {
    }
    return new CodeRonCloudApi(activity);
  }

  public CodeRonAccount(MainActivity activity, CodeRonAccountService service) {
    this.activity = activity;
    this.service = service;
    InvitationNotifications.attach(this);
    google = new GoogleAccountSignIn(
      new GoogleAccountSignIn.Environment() {
        public JSONObject request(String path, JSONObject payload) throws Exception {
          if (service instanceof CodeRonCloudApi) {
            return ((CodeRonCloudApi) service).googleRequest(path, payload);
          }
          if (path.equals("/capabilities")) {
            return new JSONObject()
              .put("enabled", false)
              .put("protocol", "google-auth-v1")
              .put("callbackUrl", "https://api.coderon.example/coderon/v1/auth-google.php?route=/callback");
          }
          throw new Exception("Google ile giriş gerçek hesap servisi gerektirir.");
        }
        public String context() {
          JSONObject current = session;
          JSONObject profile = current == null ? null : current.optJSONObject("profile");
          return current == null
            ? ""
            : (profile == null ? "" : profile.optString("id"))
              + "\u0000"
              + current.optString("sessionId");
        }
        public long now() { return System.nanoTime() / 1000000L; }
        public void browser(String url, GoogleAccountSignIn.BrowserGate gate)
          throws Exception {
          FutureTask<Void> open = new FutureTask<Void>(() -> {
            gate.run(() -> activity.startActivity(
              new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            return null;
          });
          activity.runOnUiThread(open);
          try { open.get(5, TimeUnit.SECONDS); }
          catch (Exception failed) {
            open.cancel(false);
            throw new Exception("Google giriş tarayıcısı açılamadı.");
          }
        }
        public JSONObject accept(JSONObject payload) throws Exception {
          JSONObject body = ((CodeRonCloudApi) service).googleSession(payload);
          body.put("development", false);
          if (remote != null) remote.invalidate();
          saveSession(body);
          registerProductionDevice();
          return publicProfile(body.getJSONObject("profile"));
        }
      }
    );
    if (service instanceof CodeRonCloudApi) {
      remote = new CodeRonRemote(activity, this, (CodeRonCloudApi) service);
    }
    if (service != null) service.bind(next -> {
      if (session == null
        || !session.optString("sessionId").equals(next.optString("sessionId"))) {
        throw new Exception("Hesap oturumu degisti.");
      }
      saveSession(next);
    });
  }

  JSONObject remoteSession() {
    return session;
  }

  synchronized CodeRonRemote remoteService() throws Exception {
    if (!(service instanceof CodeRonCloudApi)) {
      throw new Exception("Gercek hesap servisi gerekiyor.");
    }
    if (remote == null) remote = new CodeRonRemote(activity, this, (CodeRonCloudApi) service);
    return remote;
  }

  boolean remotePollDeferred() {
    return remote != null && remote.androidHost.hardwarePhase;
  }

  void remoteResume() {
    if (remote != null) remote.androidHost.resume();
  }

  void remotePause() {
    if (remote != null && !remote.androidHost.pause()) remote.invalidate();
  }

  void remoteSample(String route, JSONObject authorization, Object snapshot, String signature) {
    if (remote != null) remote.sample(route, authorization, snapshot, signature);
  }

  private void registerProductionDevice() {
    if (!(service instanceof CodeRonCloudApi)
      || !((CodeRonCloudApi) service).production()
      || session == null
      || session.optJSONObject("profile") == null
      || !session.optJSONObject("profile").optBoolean("emailVerified")) {
      return;
    }
    remoteWorker.execute(() -> {
      try {
        remoteService().androidHost.ensureProductionRegistration();
      } catch (Exception ignored) {
      }
    });
  }

  boolean development() throws Exception {
    ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
      activity.getPackageName(),
      PackageManager.GET_META_DATA);
    return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
      && info.metaData != null
      && info.metaData.getBoolean("CODERON_ACCOUNT_DEV", false);
  }

  boolean fakeEnabled() throws Exception {
    return service == null && development();
  }

  SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  JSONObject load() throws Exception {
    SharedPreferences preferences = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    String blob = preferences.getString("session", "");
    if (blob.isEmpty()) return null;
    String[] parts = blob.split(":");
    if (parts.length != 2) throw new Exception("Oturum kaydi okunamadi.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    JSONObject loaded = new JSONObject(
      new String(
        cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
        "UTF-8"));
    if (loaded.optBoolean("development")
      && (!development() || service != null)) {
      return null;
    }
    session = loaded;
    InvitationNotifications.bindAccount(activity, loaded);
    return publicProfile(loaded.getJSONObject("profile"));
  }

  JSONObject save(JSONObject profile) throws Exception {
    return saveSession(new JSONObject()
      .put("development", true)
      .put("token", UUID.randomUUID().toString())
      .put("profile", profile));
  }

  JSONObject publicProfile(JSONObject profile) throws Exception {
    JSONObject result = new JSONObject();
    for (String field : new String[] {
      "id",
      "firstName",
      "lastName",
      "email",
      "phone",
      "emailVerified",
      "username"
    }) {
      if (profile.has(field)) result.put(field, profile.get(field));
    }
    return result;
  }

  JSONObject saveSession(JSONObject body) throws Exception {
    rejectPassword(body);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
      + ":"
      + Base64.encodeToString(
        cipher.doFinal(body.toString().getBytes("UTF-8")),
        Base64.NO_WRAP);
    if (!activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
      .edit()
      .putString("session", encoded)
      .commit()) {
      throw new Exception("Oturum kaydedilemedi.");
    }
    session = body;
    InvitationNotifications.bindAccount(activity, body);
    return new JSONObject()
      .put("profile", publicProfile(body.getJSONObject("profile")));
  }

  void rejectPassword(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Iterator<String> names = object.keys();
      while (names.hasNext()) {
        String name = names.next();
        if (name.toLowerCase(Locale.ROOT)
          .matches(".*(password|passwd).*")) {
          throw new Exception("Sifre cihazda saklanamaz.");
        }
        rejectPassword(object.get(name));
      }
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) rejectPassword(array.get(i));
    }
  }

  String email(JSONObject request) throws Exception {
    String value = request.optString("email").trim().toLowerCase(Locale.ROOT);
    if (value.length() > 254 || !value.matches("\\S+@\\S+\\.\\S+")) {
      throw new Exception("Gecerli e-posta gir.");
    }
    return value;
  }

  String id(String email) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256")
      .digest(email.getBytes("UTF-8"));
    StringBuilder builder = new StringBuilder("dev-");
    for (byte current : digest) {
      builder.append(String.format(Locale.ROOT, "%02x", current & 255));
    }
    return builder.toString();
  }

  JSONObject profile(JSONObject request, String email) throws Exception {
    String first = request.optString("firstName").trim();
    String last = request.optString("lastName").trim();
    String phone = request.optString("phone").trim();
    if (first.isEmpty()
      || last.isEmpty()
      || first.length() > 80
      || last.length() > 80
      || phone.length() > 40) {
      throw new Exception("Ad, soyad veya telefon gecersiz.");
    }
    return new JSONObject()
      .put("id", id(email))
      .put("firstName", first)
      .put("lastName", last)
      .put("email", email)
      .put("phone", phone)
      .put("emailVerified", false);
  }

  JSONObject action(String type, JSONObject request) throws Exception {
    if (type.startsWith("google:")) {
      if (type.equals("google:cancel")) {
        GoogleAccountSignIn.Cancellation cancellation = google.invalidate();
        if (request.length() != 0) throw new Exception("Google giriş isteği geçersiz.");
        return google.cancel(cancellation);
      }
      return google.action(type.substring(7), request, google.generation());
    }
    if (type.startsWith("remote:")) {
      return remoteService().action(type.substring(7), request);
    }
    if (Arrays.asList(
      "logout",
      "login",
      "register",
      "deleteAccount",
      "deleteAccountCode",
      "reset").contains(type)) {
      google.invalidate();
      if (remote != null) remote.invalidate();
    }
    boolean development = development();
    if (type.equals("restoreLocal")) {
      JSONObject local = load();
      return new JSONObject()
        .put("profile", local == null ? JSONObject.NULL : publicProfile(local))
        .put("development", development && service == null);
    }
    if (type.equals("capabilities")) {
      if (service != null) {
        return service.request("capabilities", request, session)
          .put("development", false);
      }
      return new JSONObject()
        .put("development", development)
        .put("available", development);
    }
    if (type.equals("restore")) {
      load();
      if (service != null) {
        JSONObject restored = service.request("restore", request, session);
        if (restored.optBoolean("expired")) {
          activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove("session")
            .commit();
          session = null;
          InvitationNotifications.bindAccount(activity, null);
        } else if (restored.optJSONObject("profile") != null && session != null) {
          JSONObject synced = new JSONObject(session.toString())
            .put("profile", restored.getJSONObject("profile"));
          saveSession(synced);
          registerProductionDevice();
        }
        return restored.put("development", false);
      }
      JSONObject restored = session == null
        ? null
        : publicProfile(session.getJSONObject("profile"));
      return new JSONObject()
        .put("profile", restored == null ? JSONObject.NULL : restored)
        .put("development", development && service == null);
    }
    if (type.startsWith("username:")) {
      if (service == null || session == null
        || session.optBoolean("development")
        || !session.has("accessToken")
        || !session.has("sessionId")) {
        throw new Exception("Existing CodeRon session required.");
      }
      JSONObject started = session;
      String startedSession = started.getString("sessionId");
      String accountId = started.getJSONObject("profile").getString("id");
      JSONObject returned = service.request(type, request, started);
      if (session != started
        || !startedSession.equals(session.optString("sessionId"))
        || !accountId.equals(session.optJSONObject("profile").optString("id"))) {
        throw new Exception("Account changed during username request.");
      }
      boolean resolve = type.equals("username:resolve");
      if ((resolve
        ? !returned.optString("uid").matches(
          "(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-"
            + "[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        : !accountId.equals(returned.optString("uid")))
        || !returned.isNull("username")
        && !(returned.opt("username") instanceof String)) {
        throw new Exception("Username response does not match its required account context.");
      }
      if (!resolve) {
        JSONObject profile = new JSONObject(started.getJSONObject("profile").toString())
          .put(
            "username",
            returned.isNull("username") ? JSONObject.NULL : returned.getString("username"));
        JSONObject updated = new JSONObject(started.toString()).put("profile", profile);
        saveSession(updated);
      }
      return new JSONObject()
        .put("uid", returned.getString("uid"))
        .put(
          "username",
          returned.isNull("username")
            ? JSONObject.NULL : returned.getString("username"));
    }
    if (type.equals("logout")) {
      JSONObject revoked = session;
      boolean removed = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .edit()
        .remove("session")
        .commit();
      if (!removed) throw new Exception("Oturum kapatilamadi.");
      session = null;
      String pushToken = InvitationNotifications.currentToken(activity);
      InvitationNotifications.bindAccount(activity, null);
      if (service != null && revoked != null && !revoked.optBoolean("development")) {
        new Thread(() -> {
          try {
            if (service instanceof CodeRonCloudApi && !pushToken.isEmpty()) {
              try {
                ((CodeRonCloudApi) service).invitationPush(
                  "unregister",
                  pushToken,
                  revoked);
              } catch (Exception ignored) {
              }
            }
            service.request("logout", new JSONObject(), revoked);
          } catch (Exception ignored) {
          }
        }, "coderon-account-logout").start();
      }
      return new JSONObject();
    }
    if (service != null) {
      if ((type.equals("projectList")
        || type.equals("projectWrite")
        || type.equals("projectDelete")
        || type.equals("projectHistory")
        || type.equals("authorize"))
        && (session == null
        || session.optBoolean("development")
        || !session.getJSONObject("profile")
        .getString("id")
        .equals(request.optString("owner")))) {
        throw new Exception("Proje hesabi oturumla eslesmiyor.");
      }
      JSONObject result = service.request(type, request, session);
      JSONObject reply = new JSONObject();
      if (result.optBoolean("accountDeleted")) {
        boolean removed = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
          .edit()
          .remove("session")
          .commit();
        if (!removed) throw new Exception("Yerel oturum kaldirilamadi.");
        session = null;
        InvitationNotifications.bindAccount(activity, null);
        return reply.put(
          "message",
          "Hesap ve sunucu verileri silindi. Bu cihazdaki yerel projeler korundu.");
      }
      if (result.has("session")) {
        JSONObject body = result.getJSONObject("session");
        body.put("development", false);
        saveSession(body);
        registerProductionDevice();
        reply.put("profile", publicProfile(body.getJSONObject("profile")));
      }
      for (String field : new String[] {
        "message",
        "delivery",
        "expiresIn",
        "recorded",
        "account",
        "projects",
        "revision",
        "conflict",
        "snapshot",
        "operationId",
        "authorized",
        "resetComplete",
        "verificationDelivery",
        "available",
        "healthy",
        "development",
        "health",
        "capabilities",
        "expired",
        "deleted",
        "revisions"
      }) {
        if (result.has(field)) reply.put(field, result.get(field));
      }
      if (result.has("profile")) {
        JSONObject profile = result.getJSONObject("profile");
        if (!result.has("session") && session != null) {
          boolean verified = type.equals("verify");
          saveSession(new JSONObject(session.toString()).put("profile", profile));
          if (verified) registerProductionDevice();
        }
        reply.put("profile", publicProfile(profile));
      }
      return reply;
    }
    if (!development) {
      throw new Exception("CodeRon hesap servisi henuz yapilandirilmadi. Yerel kullanim devam ediyor.");
    }
    if (type.equals("login") || type.equals("register")) {
      String email = email(request);
      String password = request.optString("password");
      if (password.length() < 12 || password.length() > 256) {
        throw new Exception("Sifre 12-256 karakter olmali.");
      }
      JSONObject profile = type.equals("register")
        ? profile(request, email)
        : new JSONObject()
          .put("id", id(email))
          .put("firstName", "Gelistirme")
          .put("lastName", "Hesabi")
          .put("email", email)
          .put("phone", "")
          .put("emailVerified", true);
      return save(profile);
    }
    if (type.equals("forgot") || type.equals("resend")) {
      email(new JSONObject().put(
        "email",
        type.equals("resend") && session != null
          ? session.getJSONObject("profile").optString("email")
          : request.optString("email")));
      return new JSONObject().put("message", "Gelistirme servisi: gercek e-posta gonderilmedi.");
    }
    if (type.equals("reset")) {
      if (!request.optString("code").matches("[0-9]{8}")
        || !"00123456".equals(request.optString("code"))
        || request.optString("newPassword").length() < 12
        || request.optString("newPassword").length() > 256) {
        throw new Exception("Gelistirme sifirlama bilgileri gecersiz.");
      }
      return new JSONObject()
        .put("message", "Gelistirme servisi: parola sifirlama simule edildi.")
        .put("resetComplete", true);
    }
    if (session == null) throw new Exception("Once giris yap.");
    JSONObject profile = session.getJSONObject("profile");
    if (type.equals("authorize")) {
      boolean authorized = profile.getString("id")
        .equals(request.optString("owner"))
        && profile.optBoolean("emailVerified");
      return new JSONObject().put("authorized", authorized);
    }
    if (type.equals("verify")) {
      if (!"00123456".equals(request.optString("code"))) {
        throw new Exception("Gelistirme dogrulama kodu: 00123456");
      }
      return save(new JSONObject(profile.toString()).put("emailVerified", true));
    }
    if (type.equals("profile")) {
      JSONObject updated = profile(request, profile.getString("email"));
      updated.put("emailVerified", profile.getBoolean("emailVerified"));
      return save(updated);
    }
    throw new Exception("Hesap islemi gecersiz.");
  }

  void registerInvitationPush(String registrationToken) {
    if (!(service instanceof CodeRonCloudApi)
      || !InvitationNotifications.registrationTokenCurrent(activity, registrationToken)) {
      return;
    }
    long generation = notificationEpoch.get();
    try {
      worker.execute(() -> {
        try {
          if (generation != notificationEpoch.get()
            || !InvitationNotifications.registrationTokenCurrent(activity, registrationToken)) {
            return;
          }
          JSONObject captured = session;
          JSONObject profile = captured == null
            ? null : captured.optJSONObject("profile");
          if (captured == null || captured.optBoolean("development")
            || profile == null || !profile.optBoolean("emailVerified")
            || !((CodeRonCloudApi) service).production()) {
            return;
          }
          if (!InvitationNotifications.beginRegistration(
            activity,
            captured,
            registrationToken)) {
            return;
          }
          if (generation != notificationEpoch.get()
            || !InvitationNotifications.registrationTokenCurrent(activity, registrationToken)
            || session == null
            || !InvitationNotificationPolicy.binding(
            profile.getString("id"),
            captured.getString("sessionId")
          ).equals(InvitationNotificationPolicy.binding(
            session.getJSONObject("profile").getString("id"),
            session.getString("sessionId")
          ))) {
            return;
          }
          JSONObject policy = ((CodeRonCloudApi) service).invitationPush(
            "register",
            registrationToken,
            captured);
          if (generation == notificationEpoch.get()) {
            InvitationNotifications.registered(
              activity,
              captured,
              registrationToken,
              policy);
          }
        } catch (Exception ignored) {
        }
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  interface InvitationResult {
    void complete(JSONObject reply);
  }

  void invitationNotification(
    InvitationNotifications.Choice choice,
    InvitationResult result) {
    long generation = notificationEpoch.get();
    try {
      worker.execute(() -> {
        try {
          JSONObject reply = InvitationNotificationPolicy.execute(
            choice.invitation,
            choice.action,
            generation,
            new InvitationNotificationPolicy.ActionEnvironment() {
              public void restoreLocal() throws Exception {
                if (session == null) load();
                if (!(service instanceof CodeRonCloudApi)) {
                  throw new Exception("Davet için gerçek hesap servisi gerekli.");
                }
              }
              public JSONObject session() { return session; }
              public long epoch() { return notificationEpoch.get(); }
              public long now() {
                return System.currentTimeMillis();
              }
              public JSONArray invitations() throws Exception {
                return remoteService().remote07.notificationInvitations();
              }
              public JSONObject decide(
                InvitationNotificationPolicy.Invitation invitation,
                String operation)
                throws Exception {
                JSONObject request = new JSONObject()
                  .put("shareId", invitation.shareId)
                  .put("sessionId", invitation.shareId)
                  .put("stateId", invitation.stateId)
                  .put("version", invitation.version);
                return "accept".equals(operation)
                  ? remoteService().remote07.acceptInvitation(request)
                  : remoteService().remote07.rejectInvitation(request);
              }
            });
          result.complete(reply);
        } catch (Exception ignored) {
        }
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  private static boolean updateGuarded(String type) {
    return Arrays.asList(
      "remote:open",
      "remote:invite",
      "remote:permission",
      "remote:requestUpdate",
      "remote:prepareCompiled",
      "remote:controlledSend",
      "remote:approve").contains(type);
  }

  public void request(int id, String type, String payloadText) {
    if (activity.management != null
      && activity.management.blocked()
      && updateGuarded(type)
      && !"remote:requestUpdate".equals(type)) {
      activity.reply(id, null, activity.management.blockedMessage());
      return;
    }
    if ("remote:cancelCompiled".equals(type)) updateContinuation.clear();
    GoogleAccountSignIn.Cancellation cancellation = "google:cancel".equals(type)
      ? google.invalidate() : null;
    if (Arrays.asList(
      "logout",
      "login",
      "register",
      "deleteAccount",
      "deleteAccountCode",
      "reset").contains(type)) {
      notificationEpoch.incrementAndGet();
      updateContinuation.clear();
      google.invalidate();
    }
    long generation = google.generation();
    (type != null && type.startsWith("remote:") ? remoteWorker : worker).execute(() -> {
      try {
        if (type == null
          || payloadText == null
          || payloadText.length() > (
            "projectWrite".equals(type)
              || "remote:requestUpdate".equals(type)
              || "remote:prepareCompiled".equals(type)
              || "remote:controlledSend".equals(type)
              || "remote:approve".equals(type) ? 8_500_000 : 8192)) {
          throw new Exception("Hesap istegi gecersiz.");
        }
        JSONObject request = new JSONObject(payloadText);
        long eventGeneration = notificationEpoch.get();
        boolean continuedActive = "remote:requestUpdate".equals(type)
          && updateContinuation.consume(
            session,
            eventGeneration,
            request,
            SystemClock.elapsedRealtime());
        if (activity.management != null
          && activity.management.blocked()
          && updateGuarded(type)
          && !continuedActive) {
          throw new Exception(activity.management.blockedMessage());
        }
        RemoteUpdateContinuation.Admission preparedAdmission =
          "remote:prepareCompiled".equals(type)
            ? updateContinuation.capture(
                session,
                eventGeneration,
                request,
                SystemClock.elapsedRealtime())
            : null;
        JSONObject result;
        if (type.equals("google:cancel")) {
          if (request.length() != 0) {
            throw new Exception("Google giriş isteği geçersiz.");
          }
          result = google.cancel(cancellation);
        } else {
          result = type.startsWith("google:")
            ? google.action(type.substring(7), request, generation)
            : action(type, request);
        }
        if (preparedAdmission != null) {
          updateContinuation.prepared(
            preparedAdmission,
            session,
            notificationEpoch.get(),
            result,
            SystemClock.elapsedRealtime());
        }
        activity.reply(id, result, null);
      } catch (Exception error) {
        activity.reply(id, null, activity.error(error));
      }
    });
  }

  public void close() {
    notificationEpoch.incrementAndGet();
    updateContinuation.clear();
    InvitationNotifications.detach(this);
    google.close();
    if (remote != null) {
      remote.invalidate();
      remote.androidHost.shutdown();
    }
    worker.shutdown();
    remoteWorker.shutdown();
  }

  boolean signedIn() {
    JSONObject snapshot = session;
    return service instanceof CodeRonCloudApi
      && snapshot != null
      && !snapshot.optBoolean("development")
      && snapshot.has("accessToken");
  }

  JSONObject aiKey(String action, JSONObject parameters) throws Exception {
    JSONObject current = session;
    if (!signedIn() || current == null) {
      throw new Exception("CodeRon hesabına giriş yap.");
    }
    if (!action.startsWith("aiKey:")) throw new Exception("Hesap isteği geçersiz.");
    return service.request(action, parameters, current);
  }
}
