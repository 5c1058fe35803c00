/*
 * Chooses, once per construction, which API roots and TLS trust the app uses, based on the
 * installed package name and an optional bundled staging profile asset, then hands out HTTP
 * connections confined to those roots. The release package gets fixed roots and reads no profile.
 * Any other package must ship a profile whose schema version selects one of four strict shapes,
 * each pinned to exact field values and to a matching package name. Only schema 1 installs a
 * socket factory that trusts a single bundled CA, and schema 2 adds an expiry after which openAt
 * refuses to connect. Any validation failure aborts construction with an IllegalStateException.
 */
package com.meldebex.coderon;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

final class CodeRonEnvironment {
    /**
     * remoteBase stays null for schemas 1 and 2, and openRemote then falls back to base. A
     * networkDeadline of 0 means the connection never expires.
     */
    final String base, remoteBase; final int remoteProtocol;
    /**
     * sockets is set only for schema 1, where it trusts just the bundled CA; null leaves the
     * platform's default TLS trust in place.
     */
    final SSLSocketFactory sockets; final long networkDeadline;
    CodeRonEnvironment(Context context) {
        // The release package returns before the asset is read, so a missing or malformed profile
        // can never break it.
        if ("com.meldebex.coderon".equals(context.getPackageName())) {
            base = "https://api.coderon-vendor.example/coderon/v1";
            remoteBase = "https://coderon-remote.workers-host.example/coderon/v1";
            remoteProtocol = 7; sockets = null; networkDeadline = 0; return;
        }
        try {
            // A missing asset, invalid JSON or an asset over 65536 bytes all throw here and end in
            // the catch below.
            JSONObject profile = new JSONObject(text(context, "staging-profile.json"));
            if (profile.optInt("schemaVersion") == 4) {
                Set<String> r06 = new HashSet<>(Arrays.asList("schemaVersion", "mode", "profileId", "apiBase", "remoteBase", "androidTransport"));
                // The key set is closed: any key outside the allowed names rejects the profile, so
                // a misspelt or extra setting cannot be silently ignored.
                for (Iterator<String> it = profile.keys(); it.hasNext();) if (!r06.contains(it.next())) throw new Exception("Bilinmeyen 0.6 staging alani.");
                // Every value must equal one fixed constant, and the package name must be the
                // matching staging package, so the file can only confirm the build's identity, not
                // redirect it.
                if (!"staging".equals(profile.getString("mode")) || !"remote06".equals(profile.getString("profileId"))
                    || !"https://api.coderon-vendor.example/coderon/v1".equals(profile.getString("apiBase"))
                    || !"https://coderon-remote-staging.workers-host.example/coderon/v1".equals(profile.getString("remoteBase"))
                    || !"internet-https".equals(profile.getString("androidTransport"))
                    || !context.getPackageName().equals("com.meldebex.coderon.staging.remote06"))
                    throw new Exception("0.6 staging profili gecersiz.");
                base = profile.getString("apiBase"); remoteBase = profile.getString("remoteBase");
                remoteProtocol = 6; sockets = null; networkDeadline = 0;
                return;
            }
            if (profile.optInt("schemaVersion") == 5) {
                // This is the schema 4 check plus remoteUploadDisabled, which must be present and
                // true; getBoolean throws if the key is missing or not a boolean.
                Set<String> r07 = new HashSet<>(Arrays.asList("schemaVersion", "mode", "profileId", "apiBase", "remoteBase", "androidTransport", "remoteUploadDisabled"));
                for (Iterator<String> it = profile.keys(); it.hasNext();) if (!r07.contains(it.next())) throw new Exception("Unknown 0.7 staging field.");
                if (!"staging".equals(profile.getString("mode")) || !"remote07".equals(profile.getString("profileId"))
                    || !"https://api.coderon-vendor.example/coderon/v1".equals(profile.getString("apiBase"))
                    || !"https://coderon-remote-staging.workers-host.example/coderon/v1".equals(profile.getString("remoteBase"))
                    || !"internet-https".equals(profile.getString("androidTransport"))
                    || !profile.getBoolean("remoteUploadDisabled")
                    || !context.getPackageName().equals("com.meldebex.coderon.staging.remote07"))
                    throw new Exception("Invalid 0.7 staging profile.");
                base = profile.getString("apiBase"); remoteBase = profile.getString("remoteBase");
                remoteProtocol = 7; sockets = null; networkDeadline = 0;
                return;
            }
            // Schemas 1 and 2 tie the package name to profileId, with hyphens mapped to
            // underscores because Java package segments cannot contain them: profileId lab-2
            // requires the package suffix lab_2.
            if (!context.getPackageName().equals("com.meldebex.coderon.staging."
                    + profile.getString("profileId").replace('-', '_')))
                throw new Exception("Uygulama kimligi staging profiliyle eslesmiyor.");
            // getInt throws when schemaVersion is absent or not numeric, unlike the optInt checks
            // above, which read it as 0.
            if (profile.getInt("schemaVersion") == 2) {
                Set<String> r2 = new HashSet<>(Arrays.asList("schemaVersion", "mode", "profileId", "apiBase", "androidTransport", "tls", "temporary", "stopAfterIstanbul"));
                for (Iterator<String> it = profile.keys(); it.hasNext();) if (!r2.contains(it.next())) throw new Exception("Bilinmeyen dis staging alani.");
                JSONObject tls = profile.getJSONObject("tls");
                // The nested tls object gets its own closed key set, and the later tls.length() !=
                // 4 test forces all four keys to be present.
                Set<String> t2 = new HashSet<>(Arrays.asList("trustMode", "verifyCertificate", "verifyHostname", "customCaFile"));
                for (Iterator<String> it = tls.keys(); it.hasNext();) if (!t2.contains(it.next())) throw new Exception("Bilinmeyen TLS alani.");
                // Boolean.TRUE.equals(get(...)) demands a real JSON true, so the string "true"
                // fails. customCaFile must be an explicit JSON null, because get throws on an
                // absent key.
                if (!"staging".equals(profile.getString("mode")) || !"internet".equals(profile.getString("profileId"))
                    || !"https://staging-tunnel.example/coderon/v1".equals(profile.getString("apiBase"))
                    || !"internet-https".equals(profile.getString("androidTransport"))
                    || !Boolean.TRUE.equals(profile.get("temporary"))
                    || !"2026-10-21T20:13:10+03:00".equals(profile.getString("stopAfterIstanbul"))
                    || tls.length() != 4 || !"system-public-pki".equals(tls.getString("trustMode"))
                    || !Boolean.TRUE.equals(tls.get("verifyCertificate"))
                    || !Boolean.TRUE.equals(tls.get("verifyHostname"))
                    || tls.get("customCaFile") != JSONObject.NULL)
                    throw new Exception("Dis staging profili veya standart TLS ayarlari gecersiz.");
                base = profile.getString("apiBase"); remoteBase = null; remoteProtocol = 1;
                // The timestamp's own offset is applied when converting to epoch milliseconds, and
                // openAt compares that value with the device clock.
                sockets = null; networkDeadline = OffsetDateTime.parse(profile.getString("stopAfterIstanbul")).toInstant().toEpochMilli();
                return;
            }
            // Schema 1 accepts only two fixed apiBase and transport pairs. profileId must be 1 to
            // 24 characters and start with a lowercase letter.
            if (profile.getInt("schemaVersion") != 1 || !"staging".equals(profile.getString("mode"))
                    || !profile.getString("profileId").matches("[a-z][a-z0-9-]{0,23}")
                    || !(("https://localhost:34443/coderon/v1".equals(profile.getString("apiBase"))
                    && "adb-reverse".equals(profile.getString("androidTransport")))
                    || ("https://192.168.1.209:34444/coderon/v1".equals(profile.getString("apiBase"))
                    && "wifi-lan".equals(profile.getString("androidTransport")))))
                throw new Exception("Staging API/transport profili eksik veya gecersiz.");
            String caFile = profile.getString("caFile");
            // The CA name must be a single plain file name ending in .pem or .crt, so no slash or
            // other path syntax reaches the asset lookup.
            if (!caFile.matches("[a-zA-Z0-9_-]+\\.(pem|crt)"))
                throw new Exception("CA dosya adi gecersiz.");
            String certificateText = text(context, caFile);
            // Rejecting private key text and any second BEGIN CERTIFICATE marker keeps the asset
            // to one public certificate. indexOf equals lastIndexOf also when no marker exists,
            // and the parser then rejects that text.
            if (certificateText.contains("PRIVATE KEY")
                    || certificateText.indexOf("-----BEGIN CERTIFICATE-----") !=
                    certificateText.lastIndexOf("-----BEGIN CERTIFICATE-----"))
                throw new Exception("Yalniz tek acik CA sertifikasi gerekli.");
            X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateText.getBytes("US-ASCII")));
            // checkValidity throws for an expired or not yet valid certificate, and a negative
            // basic-constraints value means it is not a CA certificate.
            ca.checkValidity();
            if (ca.getBasicConstraints() < 0) throw new Exception("CA sertifikasi gerekli.");
            // The fingerprint is 64 lowercase hex characters over the DER encoding. Masking with
            // 255 turns byte -1 into ff rather than a sign-extended value, so caSha256 must be
            // written the same way.
            StringBuilder sha256 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(ca.getEncoded()))
                sha256.append(String.format(Locale.ROOT, "%02x", b & 255));
            if (!sha256.toString().equals(profile.getString("caSha256")))
                throw new Exception("CA SHA-256 parmak izi eslesmiyor.");
            // The in-memory keystore starts empty and holds only this CA, so schema 1 connections
            // trust nothing else, not even the system roots.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType()); trustStore.load(null, null);
            trustStore.setCertificateEntry("coderon-staging-ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), new SecureRandom());
            sockets = ssl.getSocketFactory();
            base = profile.getString("apiBase"); remoteBase = null; remoteProtocol = 1;
            networkDeadline = 0;
        } catch (Exception error) {
            // Every failure, including JSON type errors and certificate parsing, surfaces as one
            // IllegalStateException, with the cause kept for diagnosis.
            throw new IllegalStateException("Staging TLS profili hazir degil: "
                + error.getMessage(), error);
        }
    }

    /**
     * Reads a whole asset as UTF-8, capped at 65536 bytes. The check runs before each write, so
     * exactly 65536 bytes pass and one more fails.
     */
    static String text(Context context, String name) throws Exception {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 65536) throw new IOException("Yapilandirma cok buyuk.");
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    HttpURLConnection open(String endpoint) throws Exception { return openAt(base, endpoint); }
    HttpURLConnection openRemote(String endpoint) throws Exception {
        // With no remote root configured, remote calls go to the main API root.
        String root = remoteBase == null ? base : remoteBase; return openAt(root, endpoint); }

    /**
     * Every connection passes through here, so the expiry and the address rules apply to both
     * roots.
     */
    private HttpURLConnection openAt(String root, String endpoint) throws Exception {
        if (root == null) throw new Exception("Uzaktan erisim profili secilmemis.");
        if (networkDeadline != 0 && System.currentTimeMillis() >= networkDeadline)
            throw new Exception("Gecici staging baglantisinin suresi doldu. Yeni profil gerekli.");
        URL url = new URL(root + endpoint);
        URL expected = new URL(root);
        // The joined URL must stay https on the root's exact host and port, sit strictly below the
        // root path and carry no user info. With root path /coderon/v1, endpoint /jobs gives
        // /coderon/v1/jobs and passes, but an empty endpoint gives /coderon/v1 and fails for
        // lacking the trailing slash.
        if (!"https".equals(url.getProtocol())
                || !url.getAuthority().equals(expected.getAuthority())
                || !url.getPath().startsWith(expected.getPath() + "/")
                || url.getUserInfo() != null)
            throw new Exception("CodeRon API adresi izinli degil.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The custom trust can only be attached to HTTPS connections, so any other connection type
        // is refused rather than opened with default trust.
        if (sockets != null) {
            if (!(connection instanceof HttpsURLConnection)) throw new Exception("HTTPS tasimasi gerekli.");
            ((HttpsURLConnection) connection).setSSLSocketFactory(sockets);
        }
        return connection;
    }
}
