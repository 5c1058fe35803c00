package com.meldebex.coderon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

final class AndroidProductionRegistration implements AndroidHostKey.Registration {
    final AndroidHostKey key;
    final CodeRonCloudApi api;
    final SharedPreferences preferences;
    final String installationId;
    final ProductionRegistration registration;

    AndroidProductionRegistration(AndroidHostKey key, CodeRonCloudApi api) throws Exception {
        this.key = key;
        this.api = api;
        preferences = key.context.getSharedPreferences("production-session-device-v2", Context.MODE_PRIVATE);
        String id = preferences.getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!preferences.edit().putString("installationId", id).commit())
                throw new Exception("registration_storage_unavailable");
        }
        installationId = ProductionRegistration.uuid(id);
        registration = new ProductionRegistration(new ProductionRegistration.Environment() {
            public JSONObject actor() throws Exception {
                JSONObject session = AndroidProductionRegistration.this.api.productionSession(key.account.remoteSession());
                return key.actor().put("sessionExpiresAtMs", session.getLong("accessExpiresAt") * 1000L);
            }
            public String installationId() { return AndroidProductionRegistration.this.installationId; }
            public JSONObject publicJwk(boolean ensure) throws Exception {
                JSONObject actor = key.actor();
                if (ensure) key.ensureKey(actor);
                return key.jwk(actor);
            }
            public String sign(String message) throws Exception { return key.sign(key.actor(), message); }
            public JSONObject read(String name) throws Exception {
                String value = AndroidProductionRegistration.this.preferences.getString("registration-" + name, null);
                if (value == null) return null;
                ProductionRegistration.require(value.length() <= 24576, "registration_journal_invalid");
                return new JSONObject(value);
            }
            public void write(String name, JSONObject record) throws Exception {
                String value = record.toString();
                ProductionRegistration.require(value.length() <= 24576, "registration_journal_invalid");
                if (!AndroidProductionRegistration.this.preferences.edit().putString("registration-" + name, value).commit())
                    throw new Exception("registration_storage_unavailable");
            }
            public JSONObject capabilities() throws Exception {
                return AndroidProductionRegistration.this.api.productionRegistrationCapabilities();
            }
            public JSONObject call(String operation, JSONObject body, String httpMethod) throws Exception {
                return AndroidProductionRegistration.this.api.productionRegistrationCall(operation, body, httpMethod, key.account.remoteSession());
            }
            public long now() { return System.currentTimeMillis(); }
        });
    }

    public String alias(JSONObject actor) throws Exception {
        return "CodeRon-Android-Production-" + HostProofs.hash(actor.getString("uid") + "\u0000" + installationId).substring(0, 48);
    }
    public JSONObject status() throws Exception { return registration.status(); }
    public JSONObject enrollment() throws Exception { return registration.ensure(); }
    public void invalidate() { registration.invalidate(); }
}
