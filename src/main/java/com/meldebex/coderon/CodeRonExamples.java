/*
 * Fetches example content from a public GitHub repository on a small worker pool and answers the
 * activity through reply with either a JSON result or an error message. A catalog request resolves
 * the main branch to a commit id and reads the catalog at that commit. Later package, description
 * and image requests must name that commit and a relative path, which path and raw validate before
 * building a raw-content address. Every download is capped in size and time, text is decoded as
 * strict UTF-8, and images must match a known file signature.
 */
package com.meldebex.coderon;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class CodeRonExamples {
    private static final String REPO = "Meldebex-CodeRon/coderon-examples";
    private final MainActivity activity;
    /**
     * Two threads plus a queue of four hold at most six fetches, and a seventh makes execute throw
     * inside request.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4));

    CodeRonExamples(MainActivity activity) { this.activity = activity; }

    /**
     * Rejects empty or over-240-character values, control characters, backslash, colon, percent,
     * question mark and hash, and any empty, . or .. segment. split with -1 keeps trailing
     * empties, so a/ and a//b fail just like a/../b.
     */
    static String path(String value) throws Exception {
        if (value == null || value.length() == 0 || value.length() > 240) throw new IOException("Güvensiz katalog dosya yolu.");
        for (char c : value.toCharArray()) if (c < 32 || "\\:%?#".indexOf(c) >= 0) throw new IOException("Güvensiz katalog dosya yolu.");
        for (String part : value.split("/", -1)) if (part.length() == 0 || part.equals(".") || part.equals("..")) throw new IOException("Güvensiz katalog dosya yolu.");
        return value;
    }

    private byte[] get(String address, int maximum) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so any 3xx response lands in the non-2xx error below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000); connection.setRequestProperty("User-Agent", "CodeRon-Examples");
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        // Besides the per-read timeouts, the whole body must arrive within 20 seconds of this
        // point; the check runs only after each read returns.
        long started = System.nanoTime();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException(code == 404
                    ? "Örnek kataloğu henüz main dalında yayımlanmamış."
                    : code == 403 || code == 429
                    ? "GitHub istek sınırına ulaşıldı. Daha sonra yenileyin."
                    : "GitHub yanıtı: " + code);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Size is checked before writing, so a body of exactly maximum bytes passes.
                    if (output.size() + count > maximum) throw new IOException("İndirme boyutu sınırı aşıldı.");
                    if (System.nanoTime() - started > TimeUnit.SECONDS.toNanos(20))
                        throw new IOException("Örnek indirme zaman aşımı.");
                    output.write(buffer, 0, count);
                }
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    /**
     * Strict decoding throws on malformed bytes instead of inserting replacement characters, so
     * binary content fails as text.
     */
    static String text(byte[] value) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value)).toString();
    }

    private String raw(String sha, String path) throws Exception {
        // Only a full 40-character lowercase hex commit id passes, never a branch name, so content
        // is pinned to one exact commit.
        if (sha == null || !sha.matches("[a-f0-9]{40}")) throw new IOException("Örnek sürüm kimliği geçersiz.");
        path(path); StringBuilder encoded = new StringBuilder();
        for (String part : path.split("/")) {
            if (encoded.length() > 0) encoded.append('/');
            // URLEncoder uses form encoding, so + becomes %20: segment my file.json becomes
            // my%20file.json, while the slashes between segments stay literal.
            encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return "https://raw.githubusercontent.com/" + REPO + "/" + sha + "/" + encoded;
    }

    JSONObject action(String action, JSONObject request) throws Exception {
        if (action.equals("catalog")) {
            // The catalog is read at the resolved commit, and that commit is returned so later
            // requests fetch files from the same snapshot.
            String sha = new JSONObject(text(get("https://api.github.com/repos/" + REPO + "/commits/main", 1000000)))
                .getString("sha");
            return new JSONObject().put("commit", sha).put("text", text(get(raw(sha, "catalog.json"), 1000000)));
        }
        if (!action.equals("package") && !action.equals("description") && !action.equals("image"))
            throw new IOException("Örnek isteği geçersiz.");
        byte[] bytes = get(raw(request.getString("commit"), request.getString("path")),
            action.equals("package") ? 4000000 : action.equals("image") ? 2000000 : 128000);
        if (action.equals("image")) {
            final String mime;
            // The type comes from the leading signature bytes, not the path: the 8-byte PNG
            // signature, FF D8 FF for JPEG, or RIFF plus WEBP at offset 8.
            if (bytes.length >= 8 && (bytes[0] & 255) == 0x89 && bytes[1] == 'P'
                    && bytes[2] == 'N' && bytes[3] == 'G' && bytes[4] == 0x0d
                    && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a) mime = "image/png";
            else if (bytes.length >= 3 && (bytes[0] & 255) == 0xff
                    && (bytes[1] & 255) == 0xd8 && (bytes[2] & 255) == 0xff) mime = "image/jpeg";
            else if (bytes.length >= 12 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    && new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) mime = "image/webp";
            else mime = "";
            if (mime.isEmpty()) throw new IOException("Görsel biçimi desteklenmiyor.");
            // NO_WRAP keeps the Base64 on one line, as a data URL requires.
            return new JSONObject().put("dataUrl", "data:" + mime + ";base64,"
                + Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        // Package and description results carry the byte count and the SHA-256 hex of exactly the
        // bytes downloaded, alongside the decoded text.
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
            digest.append(String.format(Locale.ROOT, "%02x", value & 255));
        return new JSONObject().put("text", text(bytes)).put("size", bytes.length).put("sha256", digest.toString());
    }

    /**
     * token is passed back to reply so the activity can match each answer to its request. reply is
     * called from the worker thread.
     */
    void request(int token, String action, String value) {
        try {
            if (value == null || value.length() > 2048) throw new IOException("Örnek isteği çok büyük.");
            workers.execute(() -> {
                try { activity.reply(token, action(action, new JSONObject(value)), null); }
                catch (Exception error) {
                    activity.reply(token, null, error.getMessage() == null ? "Örnek indirilemedi." : error.getMessage());
                }
            });
        } catch (Exception error) { activity.reply(token, null, "Diğer indirmelerin tamamlanmasını bekleyin."); }
    }

    /**
     * shutdownNow interrupts running downloads and discards queued ones.
     */
    void close() { workers.shutdownNow(); }
}
