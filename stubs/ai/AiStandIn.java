/*
 * Stand-in for the AI services the code assistant uses, which can't be had here. As the sign-in
 * host (auth.openai.com) it publishes OpenID configuration and a JWKS, sends the browser back to
 * the app's loopback callback with a one-time code (registering a client for a new app), checks the
 * PKCE verifier when the code is exchanged, and signs RS256 ID tokens; it revokes refresh tokens.
 * As the model API (api.openai.com) it lists models and streams responses computed from the input.
 * As Gemini (generativelanguage.googleapis.com) it lists models and answers generateContent for
 * keys that the account cloud handed out. An input that mentions "usage limit" is answered with
 * the usage-limit error, as a plan that ran out would be.
 */
package ai;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import host.HttpsStandIn;
import host.HttpsStandIn.Request;
import host.HttpsStandIn.Response;

public final class AiStandIn {
    static final String AUTH = "https://auth.openai.com";
    final KeyPair key;
    final String kid = "standin-" + UUID.randomUUID().toString().substring(0, 8);
    final Map<String, JSONObject> codes = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    final Map<String, String> refresh = new ConcurrentHashMap<>();
    final Predicate<String> geminiKeys;
    public volatile long tokenSeconds = 3600;

    public AiStandIn(HttpsStandIn https, Predicate<String> geminiKeys) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        this.geminiKeys = geminiKeys;
        https.site("auth.openai.com", this::auth);
        https.site("api.openai.com", this::api);
        https.site("generativelanguage.googleapis.com", this::gemini);
    }

    static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static byte[] unsigned(BigInteger value) {
        byte[] raw = value.toByteArray();
        return raw[0] == 0 ? java.util.Arrays.copyOfRange(raw, 1, raw.length) : raw;
    }

    static Map<String, String> form(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty()) values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    String idToken(String client, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String header = b64(new JSONObject().put("alg", "RS256").put("kid", kid).put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        // The ID token always carries the same subject and email whoever signs in, whereas the
        // real sign-in host puts the signed-in user's claims there.
        String claims = b64(new JSONObject().put("iss", AUTH).put("aud", client).put("sub", "user-standin-1").put("email", "ada@okul.example")
                .put("nonce", nonce).put("iat", now).put("exp", now + 3600).toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
        return header + "." + claims + "." + b64(signer.sign());
    }

    Response auth(Request request) throws Exception {
        switch (request.path) {
            case "/.well-known/openid-configuration":
                return Response.json(200, new JSONObject().put("issuer", AUTH).put("jwks_uri", AUTH + "/.well-known/jwks.json")
                        .put("authorization_endpoint", AUTH + "/api/accounts/authorize").put("token_endpoint", AUTH + "/api/accounts/oauth/token")
                        .put("revocation_endpoint", AUTH + "/oauth/revoke"));
            case "/.well-known/jwks.json": {
                RSAPublicKey rsa = (RSAPublicKey) key.getPublic();
                return Response.json(200, new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("kid", kid)
                        .put("alg", "RS256").put("use", "sig").put("n", b64(unsigned(rsa.getModulus()))).put("e", b64(unsigned(rsa.getPublicExponent()))))));
            }
            case "/api/accounts/authorize": {
                // The user signs in and allows the app; the browser goes back to the app with a code.
                Map<String, String> query = form(request.query);
                String client = query.get("client_id"), redirect = query.get("redirect_uri");
                if (redirect == null || !redirect.matches("http://127\\.0\\.0\\.1:[0-9]+/auth/callback") || !"S256".equals(query.get("code_challenge_method")))
                    return Response.error(400, "invalid_request", "invalid_request");
                if (client.equals("dynamic_agent_client")) client = "app_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
                String code = UUID.randomUUID().toString();
                codes.put(code, new JSONObject().put("client", client).put("redirect", redirect).put("challenge", query.get("code_challenge"))
                        .put("nonce", query.get("nonce")));
                return new Response(302, "text/html", new byte[0]).header("Location", redirect + "?code=" + code + "&state="
                        + URLEncoder.encode(query.get("state"), "UTF-8") + "&client_id=" + client);
            }
            case "/api/accounts/oauth/token": {
                Map<String, String> form = form(request.text());
                // Only the authorization-code grant is handled, and grant_type is never read: a
                // refresh_token grant finds no code and gets invalid_grant, while the real token
                // endpoint renews access with refresh tokens.
                JSONObject grant = codes.remove(String.valueOf(form.get("code")));
                if (grant == null || !grant.getString("client").equals(form.get("client_id")) || !grant.getString("redirect").equals(form.get("redirect_uri"))
                        || !grant.getString("challenge").equals(b64(MessageDigest.getInstance("SHA-256").digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII)))))
                    return Response.json(400, new JSONObject().put("error", "invalid_grant"));
                String access = "at_" + UUID.randomUUID(), renewal = "rt_" + UUID.randomUUID();
                tokens.put(access, new JSONObject().put("expires", System.currentTimeMillis() + tokenSeconds * 1000));
                refresh.put(renewal, access);
                return Response.json(200, new JSONObject().put("access_token", access).put("refresh_token", renewal).put("token_type", "Bearer")
                        .put("expires_in", tokenSeconds).put("id_token", idToken(grant.getString("client"), grant.getString("nonce")))
                        .put("scope", "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct"));
            }
            case "/oauth/revoke":
                tokens.remove(String.valueOf(refresh.remove(String.valueOf(form(request.text()).get("token")))));
                return Response.json(200, new JSONObject());
            default:
                return Response.error(404, "not_found", "not_found");
        }
    }

    /** What the model answers: the request's lines, counted, with the code kept in a cpp block. */
    static String answer(String input) {
        String first = input.trim().split("\n", 2)[0];
        return "İstek " + input.length() + " karakter; ilk satır: " + first + "\n```cpp\n// Öneri\n" + input.trim() + "\n```\n";
    }

    Response api(Request request) throws Exception {
        JSONObject token = request.bearer() == null ? null : tokens.get(request.bearer());
        if (token == null || token.getLong("expires") < System.currentTimeMillis())
            return Response.json(401, new JSONObject().put("error", new JSONObject().put("code", "invalid_token").put("type", "invalid_request_error")));
        if (request.path.equals("/v1/models"))
            return Response.json(200, new JSONObject().put("models", new JSONArray()
                    .put(new JSONObject().put("slug", "gpt-standin").put("display_name", "Stand-in model").put("visibility", "list"))
                    .put(new JSONObject().put("slug", "gpt-internal").put("display_name", "Internal").put("visibility", "hide"))));
        if (!request.path.equals("/v1/responses")) return Response.error(404, "not_found", "not_found");
        JSONObject body = request.json();
        String input = body.getJSONArray("input").getJSONObject(0).getString("content");
        StringBuilder events = new StringBuilder();
        if (input.contains("usage limit")) {
            events.append("data: ").append(new JSONObject().put("type", "response.failed").put("response", new JSONObject()
                    .put("error", new JSONObject().put("code", "subscription_sharing_usage_limit_exceeded")))).append("\n\n");
        } else {
            String text = answer(input);
            for (int at = 0; at < text.length(); at += 16)
                events.append("data: ").append(new JSONObject().put("type", "response.output_text.delta")
                        .put("delta", text.substring(at, Math.min(text.length(), at + 16)))).append("\n\n");
            events.append("data: {\"type\":\"response.completed\"}\n\n");
        }
        return new Response(200, "text/event-stream", events.toString().getBytes(StandardCharsets.UTF_8)).header("x-request-id", "req_" + kid);
    }

    Response gemini(Request request) throws Exception {
        // The key is read only from the x-goog-api-key header; the Gemini API also accepts it as a
        // key query parameter, which gets 403 here.
        String key = request.headers.get("x-goog-api-key");
        if (key == null || !geminiKeys.test(key))
            return Response.json(403, new JSONObject().put("error", new JSONObject().put("code", 403).put("status", "PERMISSION_DENIED")
                    .put("message", "API key not valid.")));
        if (request.path.equals("/v1beta/models"))
            return Response.json(200, new JSONObject().put("models", new JSONArray()
                    .put(new JSONObject().put("name", "models/gemini-standin").put("displayName", "Gemini stand-in")
                            .put("supportedGenerationMethods", new JSONArray().put("generateContent").put("countTokens")))
                    .put(new JSONObject().put("name", "models/embedding-standin").put("supportedGenerationMethods", new JSONArray().put("embedContent")))));
        // Only gemini-standin's generateContent is answered; countTokens, though listed, and every
        // other model or method get 404, unlike the Gemini API.
        if (!request.path.equals("/v1beta/models/gemini-standin:generateContent"))
            return Response.json(404, new JSONObject().put("error", new JSONObject().put("code", 404).put("status", "NOT_FOUND")));
        String input = request.json().getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text");
        return Response.json(200, new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("finishReason", "STOP")
                .put("content", new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", answer(input))))))));
    }
}
